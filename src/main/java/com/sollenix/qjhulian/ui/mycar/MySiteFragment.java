/*
 * Shows a pull-to-refresh list of venues fetched from the server. onCreateView wires a SiteAdapter
 * to SiteList, then fires a label-config request and a venue request. onResume fires the venue
 * request again, so on first display the venue path is requested twice. Every venue response goes
 * through parseData, which clears and refills the one shared SiteList and notifies the adapter.
 * The refresh gesture uses a variant that also turns the spinner off on success, on a body that is
 * not JSON, and on a network error.
 */
package com.sollenix.qjhulian.ui.mycar;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.myset.Site;
import com.sollenix.qjhulian.ui.myset.SiteAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySiteFragment extends Fragment {

    private static final String TAG = "MySiteFragment";

    /**
     * The same list object is handed to SiteAdapter, so it is only ever changed in place with
     * clear and add, never reassigned.
     */
    private List<Site> SiteList = new ArrayList<>();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SiteAdapter adapter;
    /**
     * Set only when a label-config response has code 200 and order "4"; it then holds that
     * response's "params" string.
     */
    private String params4;
    private LinearLayout icon_camera;
    private LinearLayout icon_drive;
    private LinearLayout icon_rc_race;
    private LinearLayout icon_test;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_site, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Uses fetchAndStopRefreshing() rather than fetchData() because only it turns the
                // refresh spinner off again.
                fetchAndStopRefreshing(); // 刷新数据
            }
        });

        adapter = new SiteAdapter(getContext(), SiteList);
        recyclerView.setAdapter(adapter);
        // The two requests are independent of each other: parseData does not read params4, so
        // their response order does not matter.
        fetchLabelConfig();

        fetchData();
        return view;
    }
    /**
     * On first display this runs after onCreateView, which has already requested the venues once.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 当 Fragment 恢复时，重新获取数据并刷新列表
        fetchData();
    }
    private void fetchLabelConfig() {
        String fetchUrl = "index/indexlabe.php";

        ApiService apiService = new ApiService(getContext());
        apiService.getRequest(fetchUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("show: ", response);
                    JSONObject jsonResponse = new JSONObject(response);
                    // msg is read before the code check, so a response without "msg" throws here
                    // and is only logged, even when code is 200.
                    String msg = jsonResponse.getString("msg");

                    // 根据返回的 code 判断是否成功
                    if (jsonResponse.getInt("code") == 200) {

                        // 获取 data 对象
                        JSONObject dataObject = jsonResponse.getJSONObject("data");

                        // 获取 order 对应的 params
                        String order = dataObject.getString("order");
                        // getString turns a numeric order such as 4 into "4", so both forms match;
                        // any order other than "1" to "4" changes nothing.
                        if (order.equals("1")) {
                            dataObject.getString("params");

                        } else if (order.equals("2")) {
                            dataObject.getString("params");

                        } else if (order.equals("3")) {
                            dataObject.getString("params");

                        } else if (order.equals("4")) {
                            params4 = dataObject.getString("params");
                            Log.d("showCon: ", params4);

                        }
                    } else {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSON parsing error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Request error: " + error.toString());
            }
        });
    }
    // 从网络获取场地数据
    private void fetchData() {
        // Same path and parsing as fetchAndStopRefreshing; the only difference is that this one
        // never touches the refresh spinner.
        String url = "user/city/fetch_venues.php";
        ApiService apiService = new ApiService(getContext());
        apiService.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    Log.d(TAG, "Response: " + responseObject.toString());

                    // A body that is not a JSON object is caught below, so SiteList keeps its
                    // previous contents.
                    parseData(responseObject);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON parsing error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Request error: " + error.toString());
            }
        });
    }
    /**
     * The spinner is turned off in each of the three outcomes: parsed response, bad JSON body, and
     * request error.
     */
    private void fetchAndStopRefreshing() {
        String url = "user/city/fetch_venues.php";
        ApiService apiService = new ApiService(getContext());
        apiService.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    Log.d(TAG, "Response: " + responseObject.toString());

                    parseData(responseObject);
                    // Reached even when parseData hit a JSON error, because parseData catches its
                    // own JSONException and returns normally.
                    swipeRefreshLayout.setRefreshing(false); // 停止下拉刷新动画
                } catch (JSONException e) {
                    // Only a body that cannot be read as a JSON object lands here, since parseData
                    // never lets a JSONException out.
                    Log.e(TAG, "JSON parsing error: " + e.getMessage());
                    swipeRefreshLayout.setRefreshing(false); // 停止下拉刷新动画
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Request error: " + error.toString());
                swipeRefreshLayout.setRefreshing(false); // 停止下拉刷新动画
            }
        });
    }
    /**
     * Replaces SiteList with the venues in the "data" array. Every venue needs all nine keys. A
     * missing key throws, and the catch then notifies the adapter of the venues read before it.
     */
    private void parseData(JSONObject json) {
        try {
            JSONArray venues = json.getJSONArray("data");
            Log.d(TAG, "Parsing data, found " + venues.length() + " venues.");
            // Clearing before the loop makes a refresh replace the list instead of appending to
            // it. If "data" is missing, the line above throws first and the old list stays.
            SiteList.clear();
            for (int i = 0; i < venues.length(); i++) {
                JSONObject venueObject = venues.getJSONObject(i);
                // Android's JSONObject coerces types: an "online_vehicles" of 3 becomes "3", and
                // an "id" sent as the string "12" still gives 12 from getInt.
                Site site = new Site(
                        venueObject.getInt("id"),
                        venueObject.getString("image_url"),
                        venueObject.getString("venue_name"),
                        venueObject.getString("venue_description"),
                        venueObject.getString("online_vehicles"),
                        venueObject.getString("driving_vehicles"),
                        venueObject.getString("venue_tags"),
                        venueObject.getString("queue_length"),
                        venueObject.getString("venue_status")

                );

                SiteList.add(site);
            }
            Log.d(TAG, "Data parsed successfully, notifying adapter.");
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing data: " + e.getMessage());
            e.printStackTrace();
            // The list may already be cleared or partly refilled at this point, so the adapter is
            // told even on failure.
            adapter.notifyDataSetChanged();
        }
    }


}
