/*
 * Shows the venues of zone 1 in a two-column grid. onCreate sets up the grid and starts
 * fetchVenues. That method downloads JSON on a background thread and parses it with Gson into
 * VenueResponse. Then, on the UI thread, it attaches a VenueAdapter over the parsed items.
 * Failures are only logged, and the grid stays empty.
 */
package com.sollenix.qjhulian.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sollenix.qjhulian.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VenueActivity extends AppCompatActivity {

    private RecyclerView venueRecyclerView;
    /**
     * Replaced wholesale by the parsed list on the worker thread; the adapter is built from it
     * only afterwards, on the UI thread.
     */
    private List<VenueItem> venueItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_list);

        venueRecyclerView = findViewById(R.id.venueRecyclerView);
        venueRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        fetchVenues();
    }

    private void fetchVenues() {
        // Network calls may not run on the main thread, so the request runs on a plain thread and
        // only the view work is posted back through runOnUiThread.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                // The host comes from the qjhulian.venue.host system property when it is set,
                // otherwise from the built-in default; the zone is fixed at 1.
                Request request = new Request.Builder()
                        .url(System.getProperty("qjhulian.venue.host", "http://venues.example") + "/app/venues/get_venues.php?zone_id=1")
                        .build();

                Response response = client.newCall(request).execute();
                // A non-success status ends the fetch with nothing shown; the response is closed
                // here because its body is never read.
                if (!response.isSuccessful()) {
                    Log.e("VenueActivity", "Failed to fetch venues: " + response);
                    response.close();
                    return;
                }

                // string() reads the whole body into memory and can be called only once per
                // response.
                String jsonData = response.body().string();
                Log.d("VenueActivity", "JSON Data: " + jsonData);

                Gson gson = new Gson();
                // Gson fills fields by matching JSON keys to field names, so VenueItem's
                // snake_case fields must keep the server's key names; keys that are missing leave
                // null or 0.
                VenueResponse venueResponse = gson.fromJson(jsonData, VenueResponse.class);
                // If parsing yields no data array, no adapter is set and the grid stays empty.
                if (venueResponse != null && venueResponse.data != null) {
                    venueItems = venueResponse.data;

                    runOnUiThread(() -> {
                        // Update the main thread with the data
                        setupVenueRecyclerView();
                    });
                }

            } catch (Exception e) {
                Log.e("VenueActivity", "Exception in fetchVenues", e);
            }
        }).start();
    }

    private void setupVenueRecyclerView() {
        // A new adapter is set on each successful fetch instead of notifying an existing one.
        VenueAdapter adapter = new VenueAdapter(venueItems);
        venueRecyclerView.setAdapter(adapter);
    }

    private class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.VenueViewHolder> {

        private List<VenueItem> items;

        public VenueAdapter(List<VenueItem> items) {
            this.items = items;
        }

        @Override
        public VenueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_venue, parent, false);
            return new VenueViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VenueViewHolder holder, int position) {
            VenueItem item = items.get(position);
            // Glide is tied to this activity, so pending image loads stop when the activity is
            // destroyed.
            Glide.with(VenueActivity.this)
                    .load(item.image_url)
                    .into(holder.venueImage);
            holder.venueName.setText(item.venue_name);
            holder.venueDescription.setText(item.venue_description);
            holder.venueTime.setText(item.start_time);
            // For a queue_length of 3 this reads 排队3人.
            holder.venueQueue.setText("排队" + item.queue_length + "人");
            holder.venueStatus.setText(item.venue_status); // 显示状态
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class VenueViewHolder extends RecyclerView.ViewHolder {
            ImageView venueImage;
            TextView venueName;
            TextView venueDescription;
            TextView venueTime;
            TextView venueQueue;
            TextView venueStatus; // 状态显示

            VenueViewHolder(View itemView) {
                super(itemView);
                venueImage = itemView.findViewById(R.id.venueImage);
                venueName = itemView.findViewById(R.id.venueName);
                venueDescription = itemView.findViewById(R.id.venueDescription);
                venueTime = itemView.findViewById(R.id.venueTime);
                venueQueue = itemView.findViewById(R.id.venueQueue);
                venueStatus = itemView.findViewById(R.id.venueStatus); // 初始化状态显示
            }
        }
    }

    /**
     * Mirrors the response envelope; only data is read, and code and message are parsed but not
     * looked at.
     */
    private static class VenueResponse {
        int code;
        String message;
        List<VenueItem> data;
    }

    /**
     * Field names double as JSON keys; only the image, name, description, start time, queue length
     * and status are displayed.
     */
    private static class VenueItem {
        int id;
        String venue_name;
        String venue_description;
        String image_url;
        String start_time;
        int queue_length;
        int zone_id;
        String venue_tags;
        String live_stream_url;
        int show_live_stream;
        int venue_type;
        String venue_status; // 状态字段
        int event_id;
        int is_banned;
    }
}
