/*
 * Loads the user's per-venue energy once, when the screen is created, and shows it as plain text
 * rows. onCreate builds the adapter over the rows list before fetchEnergyList runs, and the
 * response callback refills that same list and tells the adapter to redraw. A refused request
 * shows the server's msg, unreadable JSON shows parse_err and a failed request shows req_err, each
 * as a short toast.
 */
package com.sollenix.qjhulian.ui.frag;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's energy, which the server keeps per venue: one row "venue：energy" per venue.
 */
public class EnergyListActivity extends AppCompatActivity {

    /**
     * Cleared and refilled in place, never replaced, because the adapter keeps this list object
     * and would not see a new one.
     */
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3")));
            actionBar.setTitle("我的能量");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ListView listView = findViewById(R.id.list_energy);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        apiService = new ApiService(this);

        fetchEnergyList();
    }

    private void fetchEnergyList() {
        apiService.getRequest("user/login/get_energy_list.php",
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Only code 200 counts as success; any other code keeps the old rows and
                        // toasts msg, which is empty if the server sent none.
                        if (jsonResponse.getInt("code") == 200) {
                            JSONArray data = jsonResponse.getJSONArray("data");
                            rows.clear();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                // Each row joins venue_name and energy with a full-width colon; an
                                // item lacking either key throws JSONException and ends in the
                                // parse_err toast.
                                rows.add(item.getString("venue_name") + "：" + item.getString("energy"));
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, jsonResponse.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show()
        );
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow acts like the back key.
        onBackPressed();
        return true;
    }
}
