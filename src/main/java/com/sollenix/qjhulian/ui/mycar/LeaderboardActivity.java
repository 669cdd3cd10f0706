/*
 * Shows a live leaderboard for one event and venue, with a countdown to the event's end. onCreate
 * reads the venue id and event id from the launching Intent. If the event id is non-zero it
 * requests the event details, and the parsed end time starts a CountDownTimer that writes into the
 * timer view. The leaderboard request runs once at once and then every 5000 ms through the handler
 * and runnable pair. Each response replaces the contents of leaderboardItemList, which is the same
 * list the LeaderboardAdapter reads. onDestroy cancels the timer and the pending refresh.
 */
package com.sollenix.qjhulian.ui.mycar;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends AppCompatActivity {

    private RecyclerView leaderboardRecyclerView;
    private LeaderboardAdapter leaderboardAdapter;
    private List<LeaderboardItem> leaderboardItemList;
    /**
     * Stays null unless the event details arrive and parse; onDestroy checks for that before
     * cancelling.
     */
    private CountDownTimer countDownTimer;
    private TextView timerView;
    /**
     * Venue id from the Intent extra "id"; it is sent as venue_id on every leaderboard request.
     */
    private String id;
    /**
     * Defaults to 0, which both means "no event" to onCreate and is the fallback passed to
     * getIntExtra.
     */
    private int event_id;

    /**
     * Created during construction on the main thread, so the no-argument Handler posts to the main
     * looper and the refresh runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Re-posts itself after each fetch, giving a fetch every 5 seconds until onDestroy removes it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            fetchLeaderboardData(); // Fetch the latest data
            handler.postDelayed(this, 5000); // Schedule the next refresh
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_leaderboard);

        // 找到计时器 TextView
        timerView = findViewById(R.id.timer);

        // Get the ID from Intent
        Intent intent = getIntent();
        if (intent != null) {
            id = intent.getStringExtra("id");
            // Passing the field as the default keeps it at 0 when the extra is absent.
            event_id = intent.getIntExtra("event_id", event_id);
            if (id != null) {
                Log.d("ReusableFragmentActivity", "Received ID: " + id);
            } else {
                Log.e("ReusableFragmentActivity", "ID not received");
            }
            // Event details are only requested for a real event id; without them no countdown
            // starts and the timer view keeps its layout text.
            if (event_id!=0) {
                fetchEventDetails(event_id);
            }
        }

        // 获取返回按钮并设置点击监听器
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击返回按钮后执行返回操作
                onBackPressed();
            }
        });

        // 初始化 RecyclerView
        leaderboardRecyclerView = findViewById(R.id.leaderboard_recyclerview);
        leaderboardRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 初始化空数据集
        leaderboardItemList = new ArrayList<>();
        leaderboardAdapter = new LeaderboardAdapter(leaderboardItemList);
        leaderboardRecyclerView.setAdapter(leaderboardAdapter);

        // 通过 API 获取排行榜数据
        fetchLeaderboardData();
        // The immediate fetch covers the first screen; this posts the first periodic refresh, and
        // each later one is scheduled by the runnable itself.
        handler.postDelayed(refreshRunnable, 5000);
    }

    private void fetchEventDetails(int eventId) {
        ApiService apiService = new ApiService(this);
        // The event id is appended as the eventId query parameter of a path relative to the API
        // host.
        String endpoint = "user/city/getEventDetails.php?eventId=" + eventId;

        apiService.getRequest(endpoint, response -> {
            Log.d("LeaderboardActivity", "Received data: " + response);
            parseEventDetails(response);
        }, error -> {
            Log.e("LeaderboardActivity", "Error fetching event details: " + error.toString());
            // The error is shown to the user, whereas leaderboard fetch errors are only logged.
            Toast.makeText(LeaderboardActivity.this, "无法获取活动详情，请检查网络连接", Toast.LENGTH_LONG).show();
        });
    }

    private void parseEventDetails(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray data = jsonResponse.getJSONArray("data");
            // Only the first element of "data" is used; an empty array leaves the timer unset, and
            // a missing key or field is caught and printed.
            if (data.length() > 0) {
                JSONObject event = data.getJSONObject(0);
                String endTimeStr = event.getString("end_time");
                setUpTimer(endTimeStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setUpTimer(String endTimeStr) {
        // The end time must match "yyyy-MM-dd HH:mm:ss" and is read in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date endTime = sdf.parse(endTimeStr);
            Date currentTime = new Date();
            // A negative value means the end time has already passed; CountDownTimer then calls
            // onFinish at once and the view shows the ended text.
            long millisInFuture = endTime.getTime() - currentTime.getTime();

            // Ticks every 1000 ms; the reference is kept so onDestroy can cancel it.
            countDownTimer = new CountDownTimer(millisInFuture, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remainder into days, hours, minutes and seconds by subtracting
                    // each unit in turn, e.g. 90061000 ms gives 1 day, 1 h, 1 min and 1 s.
                    long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                    millisUntilFinished -= TimeUnit.DAYS.toMillis(days);

                    long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                    millisUntilFinished -= TimeUnit.HOURS.toMillis(hours);

                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                    millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutes);

                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

                    // That example renders as "1天 - 01:01:01"; days are unpadded, the rest are two
                    // digits.
                    String timeLeftFormatted = String.format(Locale.getDefault(), "%d天 - %02d:%02d:%02d", days, hours, minutes, seconds);
                    timerView.setText(timeLeftFormatted);
                }

                @Override
                public void onFinish() {
                    timerView.setText("活动已结束");
                }
            }.start();

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Without this removal the runnable would keep re-posting itself and fetching after the
        // activity is gone.
        handler.removeCallbacks(refreshRunnable);
    }

    // 通过 API 获取排行榜数据
    private void fetchLeaderboardData() {
        // A new ApiService is built for every fetch, including each 5-second refresh.
        ApiService apiService = new ApiService(this);

        // API 的端点，根据活动 ID 和场地 ID 请求数据
        String url = "user/city/get_leaderboard_data.php" + "?event_id=" + event_id + "&venue_id=" + id;

        // The response listener rebuilds the shared list in place, so the adapter, which holds the
        // same list, sees the new rows after the notify.
        apiService.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // 解析响应数据并更新 leaderboardItemList
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    JSONArray leaderboardArray = jsonResponse.getJSONArray("data");

                    Log.d("UpdateStatuss", "Response: " + response);

                    // 清空之前的数据
                    leaderboardItemList.clear();

                    // 解析每个玩家的数据并添加到 leaderboardItemList
                    for (int i = 0; i < leaderboardArray.length(); i++) {
                        JSONObject playerObject = leaderboardArray.getJSONObject(i);

                        // A missing nickname shows as the anonymous label; a missing lap_time
                        // throws and ends the loop.
                        String name = playerObject.optString("nickname", "匿名用户");
                        String time = playerObject.getString("lap_time");
                        // The fallback avatar is a logo path on the host from the system property
                        // qjhulian.app.host, or a built-in host when that property is unset.
                        String avatarUrl = playerObject.optString("headimgurl", System.getProperty("qjhulian.app.host", "https://app.example") + "/img/logo.png");

                        leaderboardItemList.add(new LeaderboardItem(name, time, avatarUrl));
                    }

                    // 通知 RecyclerView 数据更新
                    leaderboardAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    // The list may by now be cleared or partly filled, so the view is still
                    // refreshed to match it.
                    Log.e("LeaderboardActivity", "JSON解析错误: " + e.getMessage());
                    leaderboardAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, and the previous rows stay on screen until the
                // next scheduled fetch.
                Log.e("LeaderboardActivity", "网络请求错误: " + error.getMessage());
            }
        });
    }
}
