/*
 * Lists cars shared with or by the user, in one column or a grid, and supports pull-to-refresh.
 * onCreate reads the id argument and onCreateView reads the type and column count; together these
 * set the request path, the grid span and the ShareAdapter view type. fetchData runs on creation
 * and again in each onResume, and a swipe runs the same request through fetchAndStopRefreshing,
 * which also stops the spinner. Both paths send their result to parseData, which refills the
 * shareList that the adapter also holds.
 */
package com.sollenix.qjhulian.ui.mycar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShareFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private String type;
    /**
     * Sent as the id query parameter; onCreate replaces it with the "id" argument whenever
     * arguments exist.
     */
    private String id = String.valueOf(0);
    private List<Share> shareList = new ArrayList<>();
    private ShareAdapter adapter;
    private ApiService apiService;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler handler = new Handler();
    /**
     * onPause removes this runnable from the handler.
     */
    private Runnable runnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_share, container, false);

        if (getArguments() != null) {
            // Passed to ShareAdapter; it stays null when the fragment has no arguments.
            type = getArguments().getString("type", "-1");
        }

        apiService = new ApiService(getContext());
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchAndStopRefreshing();
            }
        });
        // With arguments the column count defaults to 1, without any arguments to 2; newInstance
        // sets it explicitly.
        int columnCount = getArguments() != null ? getArguments().getInt(ARG_COLUMN_COUNT, 1) : 2;
        Log.e("onCreateView: ", String.valueOf(columnCount));
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));
        // e.g. a count of 2 gives view type 1 (grid cells) and a count of 1 gives 0 (single-column
        // rows).
        int viewType = columnCount > 1 ? 1 : 0; // 1 for multiple columns, 0 for a single column
        adapter = new ShareAdapter(getContext(), shareList, viewType, type);
        recyclerView.setAdapter(adapter);
        fetchData();
        return view;
    }
    /**
     * Uses the same endpoint as fetchData, and also ends the swipe spinner and reports the result.
     */
    private void fetchAndStopRefreshing() {
        String endpoint = "user/car/share_car.php?id=" + id;

        // 请求数据
        apiService.getRequest(endpoint, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                parseData(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Ensure refreshing is stopped after updating the data
                if (isAdded() && getActivity() != null) {
                    // The isAdded and activity checks skip UI work when the response comes after
                    // the fragment was detached; the finally block runs whether or not parsing
                    // succeeded.
                    getActivity().runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), "刷新成功", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        }, error -> {
            // Handle the error scenario and stop refreshing
            if (isAdded() && getActivity() != null) {
                // Stops the spinner on network failure too, or it would keep spinning.
                getActivity().runOnUiThread(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "刷新失败", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        // Remove pending handler callbacks
        handler.removeCallbacks(runnable);
    }

    /**
     * Only the column count is set, so a fragment made here gets a null id from onCreate.
     */
    public static MyShareFragment newInstance(int columnCount) {
        MyShareFragment fragment = new MyShareFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, in addition to the load in onCreateView.
        fetchData();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve ID from Bundle if available
        Bundle args = getArguments();
        if (args != null) {
            // getString without a default returns null when the key is absent, replacing the
            // initial "0".
            id = args.getString("id");
            Log.e("MyShareFragment", "Received ID: " + id);
        }
    }
    private void fetchData() {
        // Errors are ignored, so the list keeps its last contents.
        String endpoint = "user/car/share_car.php?id=" + id;

        // 请求数据
        apiService.getRequest(endpoint, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                parseData(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // 忽略错误
        });
    }

    private void parseData(JSONObject response) {
        try {
            // A missing "data" or "additional_data" is caught below before the clear, leaving the
            // old list.
            JSONObject data = response.getJSONObject("data");
            JSONArray additionalData = data.getJSONArray("additional_data");
            Log.d("MyShareFragment", "Parsing data, found " + additionalData.length() + " items.");
            shareList.clear();
            for (int i = 0; i < additionalData.length(); i++) {
                JSONObject shareData = additionalData.getJSONObject(i);
                // The first seven fields are required, and a missing one throws with the list
                // partly rebuilt; the rest fall back to the shown defaults.
                Share share = new Share(
                        shareData.getString("serial_number"),
                        shareData.getString("name"),
                        shareData.getString("photo_url"),
                        shareData.getString("status"),
                        shareData.getString("battery_level"),
                        shareData.getString("voltage"),
                        shareData.getString("vehicle_status"),
                        shareData.optString("ing_name", "未知分享状态"),
                        shareData.optString("driver", "未知驾驶人"),
                        shareData.optString("share_name", "来自未知用户的分享"),
                        shareData.optString("billing_name", "未知计费"),
                        shareData.optString("vip", "1"),
                        shareData.optString("vehicle_level", "1")
                );
                shareList.add(share);
                Log.d("MyShareFragment", "Added item to list: " + share.getName());
            }
            Log.d("MyShareFragment", "Data parsed successfully, notifying adapter.");
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("MyShareFragment", "Error parsing data: " + e.getMessage());
            e.printStackTrace();
            // Notifies even on failure so the view matches whatever the list now holds.
            adapter.notifyDataSetChanged();
        }
    }
}
