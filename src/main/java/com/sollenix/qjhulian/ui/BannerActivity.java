/*
 * Shows a banner carousel and a two-column grid of zones, both filled from one JSON request.
 * onCreate finds the views, prepares the auto-scroll runnable and starts fetchBanners.
 * fetchBanners downloads and parses on a background thread, replaces bannerItems and zoneItems,
 * then builds both adapters on the main thread. The main-thread handler advances the carousel
 * every five seconds while the screen is resumed: onResume starts the loop, and onPause and
 * onDestroy stop it.
 */
package com.sollenix.qjhulian.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sollenix.qjhulian.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BannerActivity extends AppCompatActivity {

    private ViewPager2 bannerViewPager;
    private RecyclerView zonesRecyclerView;
    /**
     * fetchBanners replaces this list rather than changing it. BannerAdapter reads this field when
     * it binds, so it sees the list assigned before the adapter was created.
     */
    private List<BannerItem> bannerItems = new ArrayList<>();
    private List<ZoneItem> zoneItems = new ArrayList<>();

    private Handler handler;
    private Runnable autoScrollRunnable;
    private static final long AUTO_SCROLL_DELAY = 5000; // 5 seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);

        bannerViewPager = findViewById(R.id.bannerViewPager);
        zonesRecyclerView = findViewById(R.id.zonesRecyclerView);
        zonesRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));  // 两列网格布局
        handler = new Handler(Looper.getMainLooper());
        setupAutoScroll();

        fetchBanners();
    }

    /**
     * The runnable reposts itself after each step, so one post keeps it running until
     * removeCallbacks. With three banners and page 2 showing, (2 + 1) % 3 gives 0 and the carousel
     * wraps to the first page. With no banners, it only reschedules.
     */
    private void setupAutoScroll() {
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (bannerItems.size() > 0) {
                    int currentItem = bannerViewPager.getCurrentItem();
                    int nextItem = (currentItem + 1) % bannerItems.size();
                    bannerViewPager.setCurrentItem(nextItem, true);
                }
                handler.postDelayed(this, AUTO_SCROLL_DELAY);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts one loop and onPause removes it, so loops do not pile up across pause
        // and resume.
        handler.postDelayed(autoScrollRunnable, AUTO_SCROLL_DELAY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(autoScrollRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(autoScrollRunnable);
        handler = null;
    }

    private void fetchBanners() {
        // execute() blocks, and Android rejects network calls on the main thread, so the request
        // runs on its own thread. The lists are assigned there, and only the adapter setup goes to
        // the UI thread.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                // Uses the same base URL lookup as ApiService, but with a fresh OkHttpClient and
                // no token or language header.
                String url = System.getProperty("qjhulian.api.base", "https://app-server.example/app/") + "index/get_banners.php";

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes the response. Only the failure
                    // branch closes it explicitly.
                    String jsonData = response.body().string();
                    Log.d("BannerActivity", "JSON Data: " + jsonData);

                    Gson gson = new Gson();
                    // Gson fills fields by their exact names, so keys such as data, banners,
                    // zones, image_url and link_url must match. Unknown keys are ignored, and
                    // missing numbers stay 0.
                    BannerResponse bannerResponse = gson.fromJson(jsonData, BannerResponse.class);

                    if (bannerResponse != null && bannerResponse.data != null) {
                        // Gson leaves a list that is absent from the JSON null; the screen then
                        // keeps its empty list.
                        if (bannerResponse.data.banners != null) bannerItems = bannerResponse.data.banners;
                        if (bannerResponse.data.zones != null) zoneItems = bannerResponse.data.zones;

                        Log.d("BannerActivity", "Banners: " + bannerResponse.data.banners);
                        Log.d("BannerActivity", "Zones: " + bannerResponse.data.zones);

                        for (ZoneItem zone : zoneItems) {
                            Log.d("BannerActivity", "ZoneItem: " + zone.toString());
                        }
                        runOnUiThread(() -> {
                            setupBannerViewPager();
                            setupZonesRecyclerView();
                        });
                    } else {
                        Log.e("BannerActivity", "Invalid or empty JSON data");
                    }
                } else {
                    Log.e("BannerActivity", "Failed to fetch banners: " + response);
                    response.close();
                }
            } catch (Exception e) {
                // A failed request or a parse error is only logged and leaves both lists as they
                // were.
                Log.e("BannerActivity", "Exception in fetchBanners", e);
            }
        }).start();
    }

    private void setupBannerViewPager() {
        BannerAdapter bannerAdapter = new BannerAdapter();
        bannerViewPager.setAdapter(bannerAdapter);
        // Keeps three pages on each side of the current one laid out, so nearby banner images load
        // before the user swipes.
        bannerViewPager.setOffscreenPageLimit(3);
    }

    private void setupZonesRecyclerView() {
        Log.d("BannerActivity", "Setting up RecyclerView with " + zoneItems.size() + " items");
        ZoneAdapter zoneAdapter = new ZoneAdapter(zoneItems);
        zonesRecyclerView.setAdapter(zoneAdapter);
    }

    private class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

        @Override
        public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
            return new BannerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, int position) {
            BannerItem bannerItem = bannerItems.get(position);
            // Glide loads image_url asynchronously and ties the load to this activity's lifecycle.
            Glide.with(BannerActivity.this)
                    .load(bannerItem.image_url)
                    .into(holder.bannerImage);

            holder.itemView.setOnClickListener(v -> {
                // link_url must parse as a full URI. A banner without one, or with one that no app
                // handles, opens nothing.
                if (bannerItem.link_url == null) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerItem.link_url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("BannerActivity", "No app opens " + bannerItem.link_url, e);
                }
            });
        }

        @Override
        public int getItemCount() {
            return bannerItems.size();
        }

        class BannerViewHolder extends RecyclerView.ViewHolder {
            ImageView bannerImage;

            BannerViewHolder(View itemView) {
                super(itemView);
                bannerImage = itemView.findViewById(R.id.bannerImage);
            }
        }
    }

    /**
     * Gson-mapped shape of the reply: a data object that holds the banner and zone lists.
     */
    private static class BannerResponse {
        int code;
        String message;
        BannerData data;
    }

    private static class BannerData {
        List<BannerItem> banners;
        List<ZoneItem> zones;
    }

    /**
     * Banners are shown in the order the list arrives.
     */
    private static class BannerItem {
        int id;
        String image_url;
        String link_url;
        int sort_order;
    }

}
