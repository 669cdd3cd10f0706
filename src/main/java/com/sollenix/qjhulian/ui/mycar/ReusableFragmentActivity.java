/*
 * Shows one venue from the id extra: a self-advancing image pager, venue figures, a live-stream
 * button and a drive button whose action depends on whether a reservation already exists.
 * checkReservation decides that state. It sets type to "1" or "0", rebinds the drive button,
 * replaces MyShareFragment with the new type and stores type in preferences. With no reservation,
 * the button opens a bottom sheet: fetchPricingOptions fills a plan grid and enables the confirm
 * button, then handlePaymentSelection routes the chosen plan to a balance reservation or to Alipay
 * or WeChat Pay. Closing the sheet reruns checkReservation, and so does a successful balance
 * reservation.
 */
package com.sollenix.qjhulian.ui.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.UserLoginActivity;
import com.sollenix.qjhulian.ui.service.BaseActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every endpoint below appends the venue id by string concatenation, so a missing id extra is sent
 * as the text null.
 */
public class ReusableFragmentActivity extends BaseActivity {
    /**
     * Log tag for the Alipay result handling.
     */
    private static final String TAG = "wx_tcpay";
    private ApiService apiService;
    private IWXAPI api;
    /**
     * Built anew by each successful pricing load; handlePaymentSelection treats null as no plan
     * loaded and asks the user to pick one.
     */
    private PackagesAdapter packagesAdapter;
    private TextView myRank;
    private TextView myRankTitle;
    private CircleImageView topFirstAvatar;
    private CircleImageView topSecondAvatar;
    private CircleImageView topThirdAvatar;
    private TextView topFirstName;
    private TextView topSecondName;
    private TextView topThirdName;
    private TextView topFirstTime;
    private TextView topSecondTime;
    private TextView topThirdTime;
    /**
     * Looked up again after a configuration change, because inflating the layout again replaces
     * the view.
     */
    private TextView view_leaderboard;
    /**
     * Energy label of the most recently opened sheet, bound in setupBasicUI and written by
     * fetchPricingOptions; until the next sheet binds it, it still points at the previous sheet's
     * view.
     */
    private TextView energyView;
    /**
     * Venue id from the launching intent, sent as venue_id, id, reservation_location,
     * bind_location_id, device_id or reservation_id depending on the endpoint.
     */
    private String id;
    /**
     * A fragment added on a fresh start always receives "-1", because checkReservation only
     * answers after onCreate has built the fragment arguments.
     */
    private String type = "-1"; // 默认"-1"，由预约的 driver_status 计算：1 或 0
    /**
     * checkReservation is started in onCreate before this is assigned, and its callback writes to
     * the button, so it relies on the response arriving after onCreate returns.
     */
    private Button driveNowButton;
    /**
     * Raised when fetch_venues starts and lowered on success, on a parse error and on a network
     * error.
     */
    private boolean isFetchingVenues = false; // 是否正在请求场地信息
    /**
     * Energy text from the pricing response, copied into every PackageOption built from that
     * response and shown in the sheet label.
     */
    private String energy;
    /**
     * Filled from the venue response; it stays 0 until that arrives, so opening the leaderboard
     * earlier passes 0.
     */
    private int event_id;


    private boolean isget = false;

    /**
     * Codes read by handlePaymentSelection and updateCardSelection: 0 Alipay, 1 WeChat Pay, 2
     * balance; the balance card's click handler writes 2.
     */
    private int selectedPaymentMethod = 2; // 默认选择余额支付
    /**
     * Read from the pricing response's data object together with energy; a missing flag aborts the
     * whole pricing parse.
     */
    private int show_alipay;
    private int show_wechat;


    /**
     * Reads the venue id, starts the image, reservation and venue requests, and adds
     * MyShareFragment only on a fresh start, because after recreation the fragment manager brings
     * back the earlier fragment itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any
        // content is set, so this has to stay ahead of setContentView.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Built before any request, since every loader below sends through it.
        apiService = new ApiService(this);

        setContentView(R.layout.activity_reusable_fragment);

        // 获取传递的 ID
        Intent intent = getIntent();
        // When the extra is absent, id stays null and every request still goes out.
        if (intent != null) {
            id = intent.getStringExtra("id");
            if (id != null) {
                // ID 成功接收
                Log.d("ReusableFragmentAc", "Received ID: " + id);
            } else {
                // ID 未传递
                Log.e("ReusableFragmentAc", "ID not received");
            }
        }

        // 设置图片轮播
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        loadImagesFromServer(viewPager);
        // Started before driveNowButton is looked up further down; the button is only touched
        // inside the response callback.
        checkReservation();

        fetch_venues(); // 异步获取场地信息

        // Restored instances skip this so a second copy of the fragment is not stacked into the
        // container.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putString("type", type);
            Log.d("onBindViewHolderss", type);
            MyShareFragment myShareFragment = new MyShareFragment();
            myShareFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, myShareFragment)
                    .commit();
        }

        driveNowButton = findViewById(R.id.drive_now_button);

        // 为返回按钮设置点击事件
        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(view -> onBackPressed());

        view_leaderboard = findViewById(R.id.view_leaderboard);
        // event_id is read when the click happens, so the leaderboard gets whatever fetch_venues
        // has stored by then.
        view_leaderboard.setOnClickListener(view -> {
            Intent leaderboard = new Intent(this, LeaderboardActivity.class);
            leaderboard.putExtra("id", id);
            leaderboard.putExtra("event_id", event_id);
            startActivity(leaderboard);
        });

        // 调用方法初始化全面屏支持
        adjustFullscreen(getResources().getConfiguration());
    }

    /**
     * On success a new adapter replaces the pager's contents and a new auto-slide loop starts; on
     * failure only a toast appears and the pager keeps what it had.
     */
    private void loadImagesFromServer(ViewPager2 viewPager) {
        String endpoint = "index/venun.php?venue_id=" + id;

        apiService.getRequest(endpoint, response -> {
            List<String> imagePaths = parseImageUrls(response);
            ImageSliderAdapter adapter = new ImageSliderAdapter(this, imagePaths);
            viewPager.setAdapter(adapter);
            // Started only after the adapter is set, because each slider tick reads the adapter's
            // item count.
            setupImageAutoSlider(viewPager);
        }, error -> Toast.makeText(this, "Error fetching images: " + error.getMessage(), Toast.LENGTH_LONG).show());
    }

    /**
     * URLs parsed before a failure are kept. A bad third entry yields the first two, and a body
     * that is not JSON yields an empty list along with the toast.
     */
    private List<String> parseImageUrls(String response) {
        List<String> urls = new ArrayList<>();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray dataArray = jsonResponse.getJSONArray("data");

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject imageObject = dataArray.getJSONObject(i);
                urls.add(imageObject.getString("image_url")); // image_url 字段
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error parsing images: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return urls;
    }


    //  自动轮播逻辑
    private void setupImageAutoSlider(ViewPager2 viewPager) {
        // Index held inside the runnable and advanced per tick. With 3 images, ticks show pages 0,
        // 1 and 2, the fourth tick only resets the index, and the fifth shows page 0, so a cycle
        // takes four 3-second ticks. With 0 images every tick just resets and reposts.
        final Runnable sliderRunnable = new Runnable() {
            int currentIndex = 0;

            @Override
            public void run() {
                if (currentIndex < viewPager.getAdapter().getItemCount()) {
                    viewPager.setCurrentItem(currentIndex++);
                    viewPager.postDelayed(this, 3000); // 每 3 秒切换
                } else {
                    currentIndex = 0; // 重置到第一张图片
                    viewPager.postDelayed(this, 3000);
                }
            }
        };
        // The runnable keeps reposting itself on the pager, so the loop lasts as long as that
        // view's message queue runs it.
        viewPager.postDelayed(sliderRunnable, 3000); // 延迟 3 秒开始轮播
    }

    /**
     * Called when the activity handles a configuration change itself instead of being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustFullscreen(newConfig); // 每次配置变化时调用全面屏方法
        // Inflating the layout again discards the text, images and click listeners set earlier,
        // so they are set again on the new views and both requests below are rerun to refill it.
        setContentView(R.layout.activity_reusable_fragment); // 重新设置布局，以适应新的屏幕方向
        loadImagesFromServer(findViewById(R.id.view_pager));
        driveNowButton = findViewById(R.id.drive_now_button);
        findViewById(R.id.back_button).setOnClickListener(view -> onBackPressed());
        view_leaderboard = findViewById(R.id.view_leaderboard);
        view_leaderboard.setOnClickListener(view -> startActivity(new Intent(this, LeaderboardActivity.class).putExtra("id", id).putExtra("event_id", event_id)));
        // The live button's visibility and click target come back only through this call, since
        // updateLiveStreamVisibility is what sets them on the new layout.
        fetch_venues(); // 异步获取场地信息
        checkReservation();
    }

    /**
     * 全面屏适配方法：横屏时隐藏状态栏，竖屏时恢复
     */
    private void adjustFullscreen(Configuration newConfig) {
        // Any orientation other than landscape or portrait leaves the window flags unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏时隐藏状态栏，启用全面屏显示
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏时显示状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Only the first entry of data is used; an empty array leaves the texts, live button and
     * event_id as they were. A missing key throws before event_id and the views are touched, so a
     * partial response changes nothing on screen.
     */
    private void fetch_venues() {
        String url = "user/city/fetch_venues.php?id=" + id;
        // 标记请求开始
        isFetchingVenues = true;

        apiService.getRequest(url, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                JSONArray dataArray = jsonResponse.getJSONArray("data");
                Log.d("showBillingRule: ", String.valueOf(jsonResponse));
                // 处理第一个元素
                if (dataArray.length() > 0) {
                    JSONObject data = dataArray.getJSONObject(0);
                    String venueName = data.getString("venue_name");
                    String venueDescription = data.getString("venue_description");
                    String onlineVehicles = data.getString("online_vehicles");
                    String drivingVehicles = data.getString("driving_vehicles");
                    // queueCount is read from the top level of the response, not from the venue
                    // entry.
                    String queueLength = jsonResponse.getString("queueCount");
                    String startTime = data.getString("start_time");
                    String venue_type = data.getString("venue_type");
                    String liveStreamUrl = data.getString("live_stream_url");
                    // getInt also accepts a numeric string here; any other missing or non-numeric
                    // value ends in the JSONException branch.
                    int liveStreamToggle = data.getInt("show_live_stream");
                    // Stored before the views are updated, so the leaderboard sees the new value
                    // even if a view lookup fails.
                    event_id = data.getInt("event_id");

                    updateLiveStreamVisibility(liveStreamToggle, liveStreamUrl);

                    updateTextView(R.id.venue_name, venueName);
                    updateTextView(R.id.venue_description, venueDescription);
                    updateTextView(R.id.online_vehicles, onlineVehicles);
                    updateTextView(R.id.driving_vehicles, drivingVehicles);
                    updateTextView(R.id.queue_length, queueLength);
                    updateTextView(R.id.start_time, startTime);
                }
                // 标记请求结束
                isFetchingVenues = false;
            } catch (JSONException e) {
                // 标记请求结束
                isFetchingVenues = false;
                e.printStackTrace();
                Log.d("showBillingRuleDialog: ", "Parsing error: " + e.getMessage());
            }
        }, error -> {
            // 标记请求结束
            isFetchingVenues = false;
            Log.e("showBillingRule: ", "Network error", error);
        });
    }

    /**
     * Any flag other than 1 hides the button; the URL is captured in the listener and parsed only
     * when tapped.
     */
    public void updateLiveStreamVisibility(int showLiveStream, String liveUrl) {
        // 获取直播按钮
        ImageView liveButton = findViewById(R.id.live);

        // 检查按钮是否存在，避免空指针异常
        if (liveButton != null) {
            if (showLiveStream == 1) {
                liveButton.setVisibility(View.VISIBLE);
                liveButton.setOnClickListener(v -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(liveUrl));
                    // Checking for a handler first avoids the exception startActivity raises when
                    // no app can open the URI, and shows a toast instead.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.pi_application, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                liveButton.setVisibility(View.GONE);
            }
        } else {
            Log.e("ReusableFragmentAc", "Live stream icon not found");
        }
    }

    /**
     * A missing view is skipped without a log, so a layout without one of these ids just loses
     * that value.
     */
    private void updateTextView(int resourceId, String text) {
        TextView textView = findViewById(resourceId);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Runs after onCreate as well, so a first launch sends the venue and reservation requests
     * twice; each later return to the screen refreshes both.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetch_venues(); // 异步获取场地信息
        checkReservation();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Overwrites the one type entry in MyPreferences; apply updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    private void saveTypeToPreferences(String type) {
        SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("type", type);
        editor.apply();
    }

    /**
     * Code 200 means a reservation exists here. The first entry's driver_status sets type (1 gives
     * "1", anything else "0"), order_status becomes the button text, and a click opens
     * ReservationSuccessActivity. Any other code resets type to "0" and makes the button open the
     * booking sheet. Both paths then rebuild the fragment and save type. A parse error skips all
     * of this and keeps the previous state.
     */
    private void checkReservation() {
        // 构造Order状态查询接口的URL
        String orderStatusUrl = "user/Order/CheckReservation.php?reservation_location=" + id;
        apiService.getRequest(orderStatusUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    Log.e("onResponse: ", response);
                    if (jsonResponse.getInt("code") == 200) {
                        // 解析数据部分
                        JSONArray dataArray = jsonResponse.getJSONArray("data");
                        // 检查数据数组是否非空
                        if (dataArray.length() > 0) {
                            // 使用JSONObject获取第一个元素的详细信息
                            JSONObject dataObject = dataArray.getJSONObject(0);
                            String orderStatus = dataObject.getString("order_status");
                            String status = dataObject.getString("status");
                            // A missing or non-numeric driver_status throws here, before type or
                            // the button text change.
                            int driverStatus = dataObject.getInt("driver_status");

                            // 根据 driver_status 的值设置全局变量 type
                            if (driverStatus == 1) {
                                type = "1";
                            } else {
                                type = "0";
                            }

                            // 根据状态更新按钮文本
                            driveNowButton.setText(orderStatus);
                        } else {
                            // 数据数组为空
                            Log.e("Order", "No orders found");
                        }
                        // Bound even when data is empty; then type and the button text keep their
                        // earlier values and the click opens ReservationSuccessActivity without a
                        // reservation_data extra.
                        driveNowButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 创建Intent并传递预约数据
                                Intent intent = new Intent(ReusableFragmentActivity.this, ReservationSuccessActivity.class);
                                try {
                                    // Read again from the response captured by this listener, so
                                    // the extra carries the first reservation of the response that
                                    // bound the button.
                                    JSONArray dataArray = jsonResponse.getJSONArray("data");
                                    if (dataArray.length() > 0) {
                                        JSONObject reservationData = dataArray.getJSONObject(0);
                                        intent.putExtra("reservation_data", reservationData.toString());
                                    }
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                startActivity(intent);
                            }
                        });
                    } else {
                        // 当返回的code不是200时的逻辑处理
                        type = "0"; // 默认设置为 "0"
                        // Resets the text, because an earlier response may have set it to an order
                        // status.
                        driveNowButton.setText(R.string.drive_now);
                        driveNowButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showBottomSheetDialog(); // 显示预约选择对话框
                            }
                        });
                    }
                    // 确保在每次 type 更新后刷新 Fragment
                    updateFragmentWithType(type);

                    // 保存 type 值到 SharedPreferences
                    saveTypeToPreferences(type);
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                    Log.e("checkReservation: ", "Parsing error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener()

        {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("checkReservation: ", "Network error", error);
            }
        }

        );
    }

    // 用新的 type 重建 MyShareFragment
    private void updateFragmentWithType(String type) {
        // 检查Activity是否有效
        if (isFinishing() || isDestroyed()) {
            // Responses can arrive after the user has left; the rebuild is skipped for a finishing
            // or destroyed activity.
            Log.e("updateFragmentWithType", "Activity is not in a state to commit Fragment transactions.");
            return;
        }
        // 准备传递的数据
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);

        // 创建新的 Fragment 实例
        MyShareFragment myShareFragment = new MyShareFragment();
        myShareFragment.setArguments(bundle);

        // 使用FragmentManager开始一个Fragment事务
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace removes whatever fragment sits in the container. commitAllowingStateLoss lets
        // the commit run even after the state has been saved, at the cost that this change may be
        // missing if that saved state is restored later.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, myShareFragment)
                .commitAllowingStateLoss(); // 使用commitAllowingStateLoss避免某些状态下的异常
    }

    /**
     * Without a stored token only a login prompt appears. Otherwise the sheet opens with the
     * confirm button disabled and the balance card hidden until the plans load. On success the
     * payment part is shown and confirm is enabled; on failure a toast appears and the sheet
     * closes itself.
     */
    private void showBottomSheetDialog() {
        SharedPreferences preferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // A missing Token entry falls back to the default, which the check below treats as logged
        // out.
        String token = preferences.getString("Token", "");
        if (token.isEmpty()) {
            // 弹出提示对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.not_logged_in)
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.go_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 跳转到登录页
                            Intent loginIntent = new Intent(ReusableFragmentActivity.this, UserLoginActivity.class);
                            startActivity(loginIntent);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ReusableFragmentActivity.this, R.style.dialog_translucen);
        bottomSheetDialog.setContentView(R.layout.dialog_drive_now);

        setupBasicUI(bottomSheetDialog);
        // Hidden first so no payment choice is offered before pricing has loaded.
        hidePaymentUI(bottomSheetDialog);

        RecyclerView recyclerViewPricingOptions = bottomSheetDialog.findViewById(R.id.recyclerView_pricing_options);
        // Plans are laid out two per row, so four plans fill two rows.
        recyclerViewPricingOptions.setLayoutManager(new GridLayoutManager(this, 2));

        Button confirmButton = bottomSheetDialog.findViewById(R.id.button_confirm);

        if (confirmButton != null) {
            // Confirm stays disabled until pricing succeeds; after a failed load it is never
            // enabled and the sheet dismisses itself 2000 ms later.
            confirmButton.setEnabled(false);
            confirmButton.setAlpha(0.5f);
        }

        fetchPricingOptions(recyclerViewPricingOptions, new PricingOptionsCallback() {
            @Override
            public void onOptionsFetched(boolean success, String errorMessage) {
                // Callbacks from fetchPricingOptions may arrive on the main thread; runOnUiThread
                // then runs this at once rather than queuing it.
                runOnUiThread(() -> {
                    if (success) {
                        setupPaymentUI(bottomSheetDialog, confirmButton);
                    } else {
                        Toast.makeText(ReusableFragmentActivity.this, R.string.failed_to_load, Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(() -> bottomSheetDialog.dismiss(), 2000);
                    }
                });
            }
        });
        // 设置对话框关闭时的监听器
        bottomSheetDialog.setOnDismissListener(dialog -> {
            // 调用checkReservation方法
            checkReservation();
            // Every way of closing the sheet reaches this listener. Confirm dismisses the sheet
            // before the reservation request answers, so this check can run before the new
            // reservation exists; makeReservation checks again once the server confirms.
            Log.e("checkReservation: ", "预约选择页面关闭，刷新预约信息");
        });
        bottomSheetDialog.show();
    }

    // 初始化对话框UI组件
    private void setupBasicUI(BottomSheetDialog dialog) {
        // Binds energyView to this sheet, so the energy text from the pricing load lands in the
        // sheet being shown; the icon font is loaded from assets for each new sheet.
        TextView moneyIcon = dialog.findViewById(R.id.money_icon);
        TextView closeIcon = dialog.findViewById(R.id.close_icon);
        energyView = dialog.findViewById(R.id.energy);
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");

        // 设置图标字体
        if (moneyIcon != null) {
            moneyIcon.setTypeface(iconFont);
        }
        if (closeIcon != null) {
            closeIcon.setTypeface(iconFont);
        }

        // 设置关闭按钮事件
        if (closeIcon != null) {
            closeIcon.setOnClickListener(v -> dialog.dismiss());
        }
    }

    // 隐藏支付相关UI
    private void hidePaymentUI(BottomSheetDialog dialog) {
        // Hidden only when present; a layout without the card leaves nothing to hide.
        CardView balanceCard = dialog.findViewById(R.id.card_balance);
        if (balanceCard != null) {
            balanceCard.setVisibility(View.GONE);
        }
    }

    // 设置支付相关UI
    private void setupPaymentUI(BottomSheetDialog dialog, Button confirmButton) {
        // 设置余额支付选项
        CardView balanceCard = dialog.findViewById(R.id.card_balance);
        // Shown once pricing has loaded, alongside enabling confirm below.
        if (balanceCard != null) {
            balanceCard.setVisibility(View.VISIBLE);
        }
        // Colours the card from the stored method, so a sheet opened later shows the last choice.
        updateCardSelection(balanceCard, selectedPaymentMethod);

        // 支付卡片点击事件
        if (balanceCard != null) {
            // Tapping the balance card selects method 2 and repaints it.
            balanceCard.setOnClickListener(v -> {
                selectedPaymentMethod = 2;
                updateCardSelection(balanceCard, selectedPaymentMethod);
            });
        }

        // 启用并设置确认按钮
        if (confirmButton != null) {
            confirmButton.setEnabled(true);
            confirmButton.setAlpha(1f);
            // The listener is set only after pricing succeeds, so handlePaymentSelection always
            // runs with the adapter from a completed load of this sheet.
            confirmButton.setOnClickListener(v -> handlePaymentSelection(dialog));
        }
    }

    // 处理支付选择
    private void handlePaymentSelection(BottomSheetDialog dialog) {
        // getSelectedItemId supplies the plan id that all three paths send as shop_id.
        if (packagesAdapter != null) {
            int selectedItemId = packagesAdapter.getSelectedItemId();
            Log.d("Confirm Button", "Selected Item ID: " + selectedItemId);

            // A method outside 0 to 2 matches no case; the sheet still closes below.
            switch (selectedPaymentMethod) {
                case 0: // AliPay
                    initiateAlipayPayment(selectedItemId);
                    break;
                case 1: // WeChat Pay
                    initiatePayment(selectedItemId);
                    break;
                case 2: // Balance Payment
                    makeReservation(dialog, selectedItemId);
                    break;
            }
        } else {
            Toast.makeText(this, R.string.select_a_plan, Toast.LENGTH_SHORT).show();
        }
        // Dismissed at once, before any payment or reservation request answers, which triggers the
        // dismiss listener's reservation check.
        dialog.dismiss();
    }

    /**
     * Reads WECHAT_APP_ID from the app's manifest meta-data; the result is null when the key or
     * the whole meta-data bundle is absent, or when the package lookup fails.
     */
    private String getWeChatAppId() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString("WECHAT_APP_ID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the plan as shop_id and the venue id as device_id. A 200 response must carry an
     * order_info string, which is handed to the Alipay SDK. Every other outcome ends in a toast.
     */
    private void initiateAlipayPayment(int shopId) {
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", String.valueOf(shopId));
        params.put("device_id", id);

        // 调用ApiService的postRequest方法请求后端生成支付宝支付订单信息
        apiService.postRequest("pay/AlipayPackagePayment.php", params, response -> {
            Log.d("zfbPay", response);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optInt("code") == 200) {
                    // getString throws for a missing key, which lands in the catch below and shows
                    // the parse error toast.
                    String orderInfo = jsonResponse.getString("order_info");
                    if (orderInfo != null) {
                        payWithAlipay(orderInfo);
                    } else {
                        Toast.makeText(this, R.string.p_iim, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String msg = jsonResponse.optString("msg", "未知错误");
                    Toast.makeText(this, R.string.inf_failed, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * payV2 blocks until the Alipay flow returns, so it runs on a new worker thread, and the
     * result map is handed back to the UI thread for the toasts.
     */
    private void payWithAlipay(final String paramInfo) {
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(ReusableFragmentActivity.this);
            Map<String, String> result = alipay.payV2(paramInfo, true);
            runOnUiThread(() -> handleAlipayResult(result));
        };
        new Thread(payRunnable).start();
    }

    /**
     * Any status other than the one checked counts as failure, including a null status when the
     * key is absent; the toast does not show the memo text.
     */
    private void handleAlipayResult(Map<String, String> result) {
        Log.d(TAG, "Alipay Result: " + result.toString());
        // 支付结果的状态码，"9000"代表支付成功
        String resultStatus = result.get("resultStatus");
        // 有的情况下 trade_status 可以用来判断支付状态
        String tradeStatus = result.get("trade_status");
        if ("9000".equals(resultStatus)) {
            Toast.makeText(ReusableFragmentActivity.this, R.string.pay_success, Toast.LENGTH_SHORT).show();
        } else {
            String memo = result.get("memo");
            if (memo == null) {
                memo = result.get("sub_memo");
            }
            Toast.makeText(ReusableFragmentActivity.this, R.string.pay_err, Toast.LENGTH_LONG).show();
            Log.e(TAG, "支付失败 - 状态码: " + resultStatus + ", 交易状态: " + tradeStatus);
        }
    }

    /**
     * Creates and registers the WeChat API with the manifest app id, asks the server to sign an
     * app payment for the plan, and passes the returned fields to the WeChat SDK. Without an app
     * id nothing is sent and only a log line is written.
     */
    private void initiatePayment(int shopId) {
        String appId = getWeChatAppId();
        if (appId != null) {
            // The field is replaced on each call and the response callback reads the field, so the
            // request goes through the instance registered most recently.
            api = WXAPIFactory.createWXAPI(this, appId, true);
            api.registerApp(appId);

            // 发起支付
            Map<String, String> params = new HashMap<>();
            params.put("shop_id", String.valueOf(shopId));
            params.put("device_id", id);

            // 调用后端生成微信支付参数
            apiService.postRequest("pay/PackagePayment.php", params,
                    response -> {
                        try {
                            Log.d("WeChatPay", response);

                            // 解析返回的订单参数
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.optInt("code") == 200) {
                                // optJSONObject gives null both when app_pay_params is missing and
                                // when it is not an object, and both lead to the
                                // missing-parameters toast.
                                JSONObject payParams = jsonResponse.optJSONObject("app_pay_params");
                                if (payParams != null) {
                                    // 构造支付对象
                                    PayReq request = new PayReq();
                                    // Each field is copied from the server as given, and any
                                    // missing one throws into the parse error toast before
                                    // sendReq.
                                    request.appId = payParams.getString("appid");
                                    request.partnerId = payParams.getString("partnerid");
                                    request.prepayId = payParams.getString("prepayid");
                                    request.packageValue = payParams.getString("package");
                                    request.nonceStr = payParams.getString("noncestr");
                                    request.timeStamp = payParams.getString("timestamp");
                                    request.sign = payParams.getString("sign");

                                    // 发起支付
                                    api.sendReq(request);
                                } else {
                                    Toast.makeText(this, R.string.miss_pay_paramer, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                String msg = jsonResponse.optString("msg", "未知错误");
                                Toast.makeText(this, R.string.failed_to_obtain, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show();
                    }
            );
        } else {
            Log.e("wx_tcpay", "微信AppID获取失败");
        }
    }

    // 更新卡片选中样式
    private void updateCardSelection(CardView selectedCard, int paymentMethod) {
        // Only the balance choice, or any value other than 0 and 1, gets the highlight colour; 0
        // and 1 paint the given card with the normal colour.
        if (paymentMethod == 0) { // Alipay
            Log.e("checkReservation: ", "支付宝支付");
            selectedCard.setCardBackgroundColor(getResources().getColor(R.color.normal_item_color));
        } else if (paymentMethod == 1) { // WeChat Pay
            Log.e("checkReservation: ", "微信支付");
            selectedCard.setCardBackgroundColor(getResources().getColor(R.color.normal_item_color));
        } else { // Balance Payment (paymentMethod == 2)
            Log.e("checkReservation: ", "余额支付");
            selectedCard.setCardBackgroundColor(getResources().getColor(R.color.makingrecord_qing));
        }

    }

    /**
     * Parses energy, both payment flags and the usage_based array from data, in that order, and
     * builds one PackageOption per entry with the shared energy text. A missing key anywhere
     * aborts, and the callback reports failure. On success the adapter is set before the callback
     * fires, so confirm never sees the previous adapter.
     */
    private void fetchPricingOptions(RecyclerView recyclerView, PricingOptionsCallback callback) {
        String url = "user/pricing_options/fetch_pricing_options.php?bind_location_id=" + id;

        apiService.getRequest(url, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                Log.e("onResponse: ", response);
                // Stored before the plan list is parsed, so a later parse failure still leaves the
                // new energy text in place.
                energy = jsonResponse.getJSONObject("data").getString("energy");
                show_alipay = jsonResponse.getJSONObject("data").getInt("show_alipay");
                show_wechat = jsonResponse.getJSONObject("data").getInt("show_wechat");
                JSONArray usageBasedArray = jsonResponse.getJSONObject("data").getJSONArray("usage_based");

                List<PackageOption> options = new ArrayList<>();

                // Each entry needs ID, Title, Minutes, Battery, Notes, BindLocation and
                // PricingType; a non-numeric ID, Minutes or BindLocation throws just like a
                // missing key.
                for (int i = 0; i < usageBasedArray.length(); i++) {
                    JSONObject item = usageBasedArray.getJSONObject(i);
                    PackageOption option = new PackageOption(
                            item.getInt("ID"),
                            item.getString("Title"),
                            item.getInt("Minutes"),
                            item.getString("Battery"),
                            item.getString("Notes"),
                            item.getInt("BindLocation"),
                            item.getString("PricingType"),
                            energy
                    );
                    options.add(option);
                    Log.d("PackageOption Added", item.getString("Title") + ", Minutes: " + item.getInt("Minutes"));
                }

                // Label and value are joined with no separator. energyView is null only if no sheet
                // has bound it yet.
                if (energyView != null) {
                    String energyText = getString(R.string.energy_venue);
                    energyView.setText(energyText + energy);
                } else {
                    Log.e("onBindViewHolder", "TextView is null"); // 日志记录 TextView 是否为空
                }


                // 更新RecyclerView
                runOnUiThread(() -> {
                    // A new adapter is built on every load, so any plan chosen in an earlier sheet
                    // is lost.
                    packagesAdapter = new PackagesAdapter(ReusableFragmentActivity.this, options);
                    recyclerView.setAdapter(packagesAdapter);
                });

                // Reached only after every entry parsed, so success always comes with a full plan
                // list.
                callback.onOptionsFetched(true, null);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("fetchPricingOptions", "Parsing error: " + e.getMessage());
                callback.onOptionsFetched(false, "解析套餐信息失败: " + e.getMessage());
            }
        }, error -> {
            Log.e("fetchPricingOptions", "Network error", error);
            // The network error text is passed on; showBottomSheetDialog shows its own generic
            // toast instead.
            callback.onOptionsFetched(false, "获取套餐信息失败: " + error);
        });
    }

    /**
     * 提交预约信息的方法
     *
     * @param dialog           BottomSheetDialog实例，用于关闭对话框
     * @param shopId           用户选择的套餐 ID，作为 shop_id 提交
     */
    private void makeReservation(BottomSheetDialog dialog, int shopId) {
        // 准备请求参数
        Map<String, String> params = new HashMap<>();
        params.put("reservation_type", "1");
        params.put("reservation_id", id);
        params.put("shop_id", String.valueOf(shopId));

        // 使用ApiService发起POST请求
        apiService.postRequest("user/Order/addReservation.php", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The sheet was already dismissed by handlePaymentSelection, so this call finds it
                // closed.
                dialog.dismiss();
                try {
                    // 解析响应内容
                    JSONObject jsonResponse = new JSONObject(response);
                    Log.e("onResponse: ", response);
                    if (jsonResponse.getInt("code") == 200) {
                        checkReservation();
                        Toast.makeText(ReusableFragmentActivity.this, R.string.appointment_was_successful, Toast.LENGTH_LONG).show();
                    } else {
                        String msg = jsonResponse.getString("msg");
                        Toast.makeText(ReusableFragmentActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 打印响应内容
                    Log.e("onResponse: ", response);
                    // 提示用户解析错误
                    Toast.makeText(ReusableFragmentActivity.this, R.string.parse_err, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            // A network failure shows a toast and starts no new reservation check; the one from
            // the sheet's dismiss listener has already been sent.
            @Override
            public void onErrorResponse(VolleyError error) {
                // 提示用户网络错误
                Toast.makeText(ReusableFragmentActivity.this, R.string.inter_err, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reports whether a pricing load finished. fetchPricingOptions passes a null message on
     * success and a description on failure.
     */
    public interface PricingOptionsCallback {
        void onOptionsFetched(boolean success, String errorMessage);
    }

}
