/*
 * Shows a two-column grid of venues, a rotating notification bar and a link-copy button, all
 * filled from server requests made through ApiService. Venues are fetched when the view is
 * created, on each resume and on pull-to-refresh; parseData refills SiteList, which the adapter
 * holds by reference, and then tells the adapter to redraw. Notifications are fetched on each
 * resume and then every 60 seconds until the next pause; each successful fetch replaces
 * notificationItems and restarts the carousel, which steps through them with slide animations.
 * Views and the adapter are set up in onCreateView before any request is sent, since the response
 * handlers write to them.
 */
package com.sollenix.qjhulian.ui.myset;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.frag.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySiteFragment extends Fragment {

    private RecyclerView recyclerView;
    private SiteAdapter adapter;
    private ApiService apiService;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The adapter is given this same list object, so parseData clears and refills it in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<Site> SiteList = new ArrayList<>();
    private CardView message_topic;
    private TextView notificationTextView;
    private ImageView notificationImage;
    /**
     * Drives the carousel loop; startNotificationCarousel empties the old handler's queue before
     * replacing it, so only one loop advances the index at a time.
     */
    private Handler notificationHandler;
    /**
     * This and the runnable below are non-null only between startAutoRefresh and stopAutoRefresh,
     * that is from onResume to onPause.
     */
    private Handler autoRefreshHandler; // 类级别
    private Runnable autoRefreshRunnable; // 类级别
    /**
     * Position in notificationItems of the message on screen; set to 0 on each successful fetch
     * with items and wrapped with modulo size as the carousel advances.
     */
    private int currentMessageIndex = 0;

    /**
     * Set only when the label config answers with order "4"; it then holds that response's params
     * string.
     */
    private String params4;
    /**
     * Cleared and refilled in place by getCarouseMessage and read by the carousel runnable on
     * every tick.
     */
    private List<NotificationItem> notificationItems = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         // Views and the adapter are assigned before the requests at the end of this method,
         // because their response handlers use these fields.
         View root =inflater.inflate(R.layout.fragment_my_site, container, false);

        recyclerView = root.findViewById(R.id.recycler_view);
        int spacingDp = 8; // 间距
        int spacingPx = GridSpacingItemDecoration.dpToPx(spacingDp);

        // Two columns; the spacing decoration below is given the same count, so the two numbers
        // must change together.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacingPx, true));

        // 初始化 ApiService
        apiService = new ApiService(getContext());

        // 获取控件
        notificationTextView = root.findViewById(R.id.notificationTextView);
        notificationImage = root.findViewById(R.id.notificationImage);
        message_topic = root.findViewById(R.id.message_topic);

        // 初始化 SwipeRefreshLayout
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);

        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Calls the venue fetch variant that also turns the spinner off on success, on parse
            // errors and on request errors.
            @Override
            public void onRefresh() {
                // 刷新数据时重新请求数据
                fetchVenuesOnRefresh();
            }
        });

        // 点击事件监听器，复制链接
        root.findViewById(R.id.index_cp_link).setOnClickListener(v -> copyAppLink());

        // 初始化适配器
        adapter = new SiteAdapter(getContext(), SiteList);

        // 设置适配器
        recyclerView.setAdapter(adapter);


        // 加载数据
        fetchLabelConfig();
        // Two independent GET requests; their responses may arrive in either order.
        fetchData();

        return root;  // 返回布局视图
    }

    /**
     * startAutoRefresh only schedules its first run 60 seconds out, so getCarouseMessage is also
     * called here to fill the bar right away.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 页面恢复时继续刷新提醒内容
        startAutoRefresh(); // 恢复自动刷新
        getCarouseMessage();  // 立即获取最新提醒
        fetchData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the pending run stops the notification requests while the fragment is paused;
        // the next onResume schedules a fresh one.
        stopAutoRefresh(); // 停止自动刷新
    }


    /**
     * Reads the label config. On code 200 it checks data.order; any other code shows the server's
     * msg in a Toast, while JSON and network errors are only logged.
     */
    private void fetchLabelConfig() {
        String url = "index/indexlabe.php";  // 请求的 API 路径

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("show: ", response);

                    // 将后端返回的 JSON 字符串转换为 JSONObject
                    JSONObject jsonObject = new JSONObject(response);

                    // 获取返回的响应信息
                    String msg = jsonObject.getString("msg");
                    // msg is read before this line, so a body without msg goes to the catch even
                    // when code is 200.
                    int code = jsonObject.getInt("code");

                    if (code == 200) {
                        // 获取数据部分
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        String order = dataObject.getString("order");

                        // Only order "4" keeps its params, in params4; for orders 1 to 3 params
                        // must still be present, or getString throws and the catch logs it.
                        if (order.equals("1")) {
                            String params = dataObject.getString("params");
                        } else if (order.equals("2")) {
                            String params = dataObject.getString("params");
                        } else if (order.equals("3")) {
                            String params = dataObject.getString("params");
                        } else if (order.equals("4")) {
                            params4 = dataObject.getString("params");
                            Log.d( "showCon: ",params4);
                        }

                    } else {
                        // 请求失败，错误信息弹出 Toast
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Log.e("MySiteFragment", "JSON parsing error: " + e.getMessage());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 请求失败处理
                Log.e("MySiteFragment", "Request error: " + error.toString());
            }
        };

        // 使用 ApiService 发起 GET 请求
        apiService.getRequest(url, responseListener, errorListener);
    }


    /**
     * Loads venues into SiteList through parseData; request failures are only logged, so the grid
     * keeps what it showed before.
     */
    private void fetchData() {
        String url = "user/city/fetch_venues.php";  // API路径

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // 打印返回的原始数据
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d("MySiteFragment", "Response: " + jsonObject.toString());  // 输出返回的 JSON 数据

                    // 解析返回的JSON数据
                    parseData(jsonObject);

                } catch (JSONException e) {
                    Log.e("MySiteFragment", "JSON parsing error: " + e.getMessage());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 请求失败处理
                Log.e("MySiteFragment", "Request error: " + error.toString());
            }
        };

        // 使用 ApiService 发起 GET 请求
        apiService.getRequest(url, responseListener, errorListener);
    }

    /**
     * Same request and parsing as fetchData, but every outcome ends the pull-to-refresh spinner;
     * leaving out any of the three setRefreshing(false) calls would keep it spinning in that case.
     */
    private void fetchVenuesOnRefresh() {
        String url = "user/city/fetch_venues.php";  // API路径

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // 打印返回的原始数据
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d("MySiteFragment", "Response: " + jsonObject.toString());  // 输出返回的 JSON 数据

                    // 解析返回的JSON数据
                    parseData(jsonObject);

                    // 数据加载完成，停止刷新动画
                    swipeRefreshLayout.setRefreshing(false);  // 停止刷新

                } catch (JSONException e) {
                    // Reached only when the body is not a JSON object at all, since parseData
                    // catches its own JSON errors.
                    Log.e("MySiteFragment", "JSON parsing error: " + e.getMessage());
                    // 如果解析失败，停止刷新
                    swipeRefreshLayout.setRefreshing(false);  // 停止刷新
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 请求失败处理
                Log.e("MySiteFragment", "Request error: " + error.toString());
                // 请求失败时停止刷新
                swipeRefreshLayout.setRefreshing(false);  // 停止刷新
            }
        };

        // 使用 ApiService 发起 GET 请求
        apiService.getRequest(url, responseListener, errorListener);
    }


    /**
     * Expects an object whose data array holds one object per venue, with id read as an int and
     * the other eight fields read through getString before Site turns the three counts into ints.
     */
    private void parseData(JSONObject jsonObject) {
        try {
            JSONArray dataArray = jsonObject.getJSONArray("data");
            // The list is cleared only after "data" is found as an array. A response without it
            // leaves the old venues on screen. A bad item later in the array leaves the list
            // partly filled, and the catch notifies the adapter of it.
            Log.d("MySiteFragment", "Parsing data, found " + dataArray.length() + " venues.");

            // 清空旧数据，添加新数据
            SiteList.clear();  // 清空现有数据

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject siteObject = dataArray.getJSONObject(i);

                int id = siteObject.getInt("id");
                String imageUrl = siteObject.getString("image_url");
                String venueName = siteObject.getString("venue_name");
                String venueDescription = siteObject.getString("venue_description");
                String onlineVehicles = siteObject.getString("online_vehicles"); // 变更为String类型
                String driving_vehicles = siteObject.getString("driving_vehicles"); // 变更为String类型
                String venueTags = siteObject.getString("venue_tags");
                String queue_length = siteObject.getString("queue_length");
                String status = siteObject.getString("venue_status");

                // 创建 Site 对象
                Site site = new Site(id, imageUrl, venueName, venueDescription, onlineVehicles, driving_vehicles, venueTags, queue_length, status);

                // 将新数据添加到列表
                SiteList.add(site);
            }

            // 数据加载完成，通知适配器刷新数据
            Log.d("MySiteFragment", "Data parsed successfully, notifying adapter.");
            // A full-list notify, since every row may have changed.
            adapter.notifyDataSetChanged();  // 更新适配器

        } catch (JSONException e) {
            Log.e("MySiteFragment", "Error parsing data: " + e.getMessage());
            e.printStackTrace();  // 打印异常堆栈
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Each call builds a new Handler on the main looper and a runnable that re-posts itself, so
     * notifications are fetched 60 s, 120 s, 180 s and so on after the call, until stopAutoRefresh
     * removes it.
     */
    private void startAutoRefresh() {
        autoRefreshHandler = new Handler(Looper.getMainLooper());
        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                getCarouseMessage(); // 获取最新的提醒消息
                Log.d("startAutoRefresh","更新执行中");
                autoRefreshHandler.postDelayed(this, 60000); // 每60秒刷新一次
            }
        };
        autoRefreshHandler.postDelayed(autoRefreshRunnable, 60000); // 延迟60秒执行一次
    }


    /**
     * Drops the action when the fragment has no activity, rather than calling into null.
     */
    private void runOnUiThread(Runnable action) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(action);
        }
    }


    /**
     * Posts an empty body to the message endpoint. On code 200 it rebuilds notificationItems from
     * each item's content and imageUrl, shows or hides the bar and restarts the carousel; on any
     * other code it only hides the bar, leaving the list and any running loop as they were.
     */
    public void getCarouseMessage() {
        // 请求体
        Map<String, String> jsonParams = new HashMap<>();


        // 确保 API 方法能处理 HashMap
        apiService.postRequest("index/carouse_messages.php", jsonParams, response -> {

            Log.d("getCarouseMessage", "Response: " + response);
            try {
                // 将响应转换为 JSONObject，解析数据类型
                JSONObject jsonResponse = new JSONObject(response);

                // 直接获取 code 和 message
                int code = jsonResponse.getInt("code");
                // message is read before the code check, so a body lacking it lands in the catch
                // whatever the code.
                String errorMessage = jsonResponse.getString("message");

                // 根据返回的 code 处理
                if (code == 200) {
                    // 成功时，打印成功消息
                    Log.d("CarouseMessageResponse", "errorMessage: " + errorMessage);

                    // 处理 notifications 数组
                    JSONArray notificationsArray = jsonResponse.getJSONArray("notifications");


                    // 清空现有列表
                    notificationItems.clear();

                    // 检查数组中是否有消息
                    if (notificationsArray.length() > 0) {
                        // 遍历数组，解析每条消息
                        for (int i = 0; i < notificationsArray.length(); i++) {
                            // A missing content, iconType or imageUrl key throws here, leaving the
                            // list partly rebuilt and the carousel not restarted.
                            JSONObject notification = notificationsArray.getJSONObject(i);
                            String message = notification.getString("content");
                            String iconType = notification.getString("iconType");
                            String imageUrl = notification.getString("imageUrl");

                            // 将每条消息添加到列表中
                            notificationItems.add(new NotificationItem( message,imageUrl));
                        }

                        // 在这里更新 UI，将第一条消息显示出来
                        if (isAdded() && getView() != null) {
                            View container = getView().findViewById(R.id.notificationContainer);
                            if (container != null) {
                                container.setVisibility(View.VISIBLE);  // 显示容器
                            }
                            // Set back so the carousel starts from the first item of the new list.
                            currentMessageIndex = 0; // 初始化为第一条消息

                            // 在 UI 线程中更新视图
                            runOnUiThread(() -> {
                                if (!notificationItems.isEmpty()) {
                                    // 获取第一条消息并显示
                                    NotificationItem firstNotification = notificationItems.get(0);
                                    notificationTextView.setText(firstNotification.getMessage());

                                }
                            });
                        }
                    } else {
                        // 如果没有数据，隐藏公告栏
                        if (isAdded() && getView() != null) {
                            View container = getView().findViewById(R.id.notificationContainer);
                            if (container != null) {
                                container.setVisibility(View.GONE);  // 隐藏容器
                            }

                        }
                    }


                    // 启动轮播
                    startNotificationCarousel();

                } else {
                    // 错误时，还是隐藏公告栏
                    if (isAdded() && getView() != null) {
                        View container = getView().findViewById(R.id.notificationContainer);
                        if (container != null) {
                            container.setVisibility(View.GONE);  // 隐藏容器
                        }
                    }

                    // 打印错误消息
                    Log.e("CarouseMessageResponse", "errorMessage: " + errorMessage);
                }
            } catch (JSONException e) {
                // Parse errors are only printed; the bar keeps whatever state it had.
                e.printStackTrace();
            }
        }, error -> {
            // 处理错误响应
            Log.e("CarouseMessageResponse", "error");
        });
    }


    /**
     * Clearing both fields lets the next startAutoRefresh begin from scratch; a second call in a
     * row finds them null and does nothing.
     */
    private void stopAutoRefresh() {
        if (autoRefreshHandler != null && autoRefreshRunnable != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
            autoRefreshHandler = null;  // 清空 Handler
            autoRefreshRunnable = null; // 清空 Runnable
        }
    }


    /**
     * Shows item 0 at once, runs the first tick after 4.5 s and the next ones 5 s apart. A tick
     * shows the item at currentMessageIndex, and once its image is settled, if there are several
     * items, slides it out, advances the index and slides the next in. With three items: 0 at
     * start, the 4.5 s tick moves to 1, the 9.5 s tick to 2, the 14.5 s tick back to 0.
     */
    private void startNotificationCarousel() {
        // 确保移除任何现有的 Handler
        if (notificationHandler != null) {
            // Emptying the old handler's queue stops its loop, so repeated fetches never leave two
            // loops running.
            notificationHandler.removeCallbacksAndMessages(null);
        }

        notificationHandler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 检查 Fragment 是否已附加到活动中
                if (!isAdded() || getView() == null || isDetached()) {

                    // This return, like the empty-list one below, skips the re-post at the end, so
                    // the loop stays stopped until startNotificationCarousel runs again.
                    return;
                }

                // 检查列表是否为空
                if (notificationItems.isEmpty()) {
                    // 列表为空时，停止执行轮播
                    return;
                }

                // 如果 currentMessageIndex 超出范围，将其重置到0
                if (currentMessageIndex >= notificationItems.size()) {
                    // Covers an index past the end of a shorter list, e.g. index 3 with two items
                    // falls back to item 0.
                    currentMessageIndex = 0;
                }

                NotificationItem currentNotification = notificationItems.get(currentMessageIndex);

                // 更新 TextView 的文本
                notificationTextView.setText(currentNotification.getMessage());

                // 加载当前消息的图片
                loadImageForItem(currentNotification, () -> {
                    // 多于一条消息时，继续处理轮播动画
                    if (notificationItems.size() > 1) {
                        // 创建动画，将当前消息往上移动
                        Animation slideOutTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
                        // With 500 ms out and 500 ms in, the whole step takes about a second plus
                        // image loading, inside the 5 s gap between ticks.
                        slideOutTop.setDuration(500);

                        slideOutTop.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // 更新索引到下一个消息
                                currentMessageIndex = (currentMessageIndex + 1) % notificationItems.size();
                                // The index advances only here, after the slide-out ends, so with
                                // a single item it stays at 0.
                                NotificationItem nextNotification = notificationItems.get(currentMessageIndex);
                                notificationTextView.setText(nextNotification.getMessage());

                                // 加载下一个消息的图片
                                loadImageForItem(nextNotification, () -> {
                                    // 创建从底部滑入的动画
                                    Animation slideInBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
                                    slideInBottom.setDuration(500);

                                    // 开始从底部滑入的动画
                                    notificationTextView.startAnimation(slideInBottom);
                                    notificationImage.startAnimation(slideInBottom);
                                });
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });

                        // 开始将当前消息往上移动的动画
                        notificationTextView.startAnimation(slideOutTop);
                        // One Animation object drives both views, so text and image move out
                        // together.
                        notificationImage.startAnimation(slideOutTop);
                    }
                });

                // 设置下一个轮播的时间
                notificationHandler.postDelayed(this, 5000); // 每5秒轮播一次
            }
        };

        // 延迟启动第一条消息的轮播
        if (!notificationItems.isEmpty()) {
            NotificationItem firstNotification = notificationItems.get(0);
            notificationTextView.setText(firstNotification.getMessage());
            loadImageForItem(firstNotification, null);
            notificationHandler.postDelayed(runnable, 4500); // 延迟开始轮播
        } else {
            // 如果列表为空，隐藏公告栏并返回
            if (isAdded() && getView() != null) {
                View container = getView().findViewById(R.id.notificationContainer);
                if (container != null) {
                    container.setVisibility(View.GONE);  // 隐藏容器
                }
            }
            return;
        }
    }


    /**
     * Clears and hides the image, then loads the item's URL unless it is null, empty or the word
     * "null". onComplete runs once the load succeeds or fails, or at once when there is no URL;
     * when the fragment has no view nothing runs, so that tick gets no animation.
     */
    private void loadImageForItem(NotificationItem item, Runnable onComplete) {
        if (!isAdded() || getView() == null || isDetached()) {
            return;  // 如果 Fragment 已被销毁，退出操作
        }

        // 重置 ImageView 并隐藏
        Glide.with(getContext()).clear(notificationImage);
        notificationImage.setVisibility(View.GONE);

        // The case-insensitive compare makes "null", "NULL" and "Null" all count as having no
        // image.
        if (item.getImageUrl() != null && !item.getImageUrl().isEmpty() && !item.getImageUrl().equalsIgnoreCase("null")) {
            Glide.with(getContext())
                    .load(item.getImageUrl())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (onComplete != null) {
                                onComplete.run();  // 图片加载失败，执行回调
                            }
                            // Returning false in both listener methods keeps Glide's normal
                            // handling, so the loaded image, or any error drawable, is still set
                            // on the view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            if (onComplete != null) {
                                onComplete.run();  // 图片加载成功，执行回调
                            }
                            return false;
                        }
                    })
                    .into(notificationImage);
            // Made visible when the request starts, not when it ends, so the view may stay blank
            // until the image arrives.
            notificationImage.setVisibility(View.VISIBLE);
        } else {
            notificationImage.setVisibility(View.GONE);
            if (onComplete != null) {
                onComplete.run();  // 如果没有图片 URL，执行回调
            }
        }
    }


    /**
     * Asks the version endpoint for the APK address; when success is true it copies apk_url to the
     * clipboard as plain text and confirms, otherwise it shows the server's message. Parse and
     * network failures each show their own string resource.
     */
    public void copyAppLink() {
        apiService.getRequest("api/check_version.php", response -> {
            // The user may have left the screen before the answer; then nothing is copied or shown.
            if (getActivity() == null) return;
            try {
                // 解析服务器返回的 JSON 数据
                JSONObject jsonResponse = new JSONObject(response);
                boolean success = jsonResponse.getBoolean("success");

                if (success) {
                    // 获取 APK 的下载路径
                    String downloadUrl = jsonResponse.getString("apk_url");

                    // 获取剪贴板管理器
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                    // 创建 ClipData 对象
                    ClipData clip = ClipData.newPlainText("下载链接", downloadUrl);

                    // 将 ClipData 设置到剪贴板
                    clipboard.setPrimaryClip(clip);

                    // 显示成功提示
                    Toast.makeText(getActivity(), R.string.copy_link_success, Toast.LENGTH_SHORT).show();
                } else {
                    String errorMessage = jsonResponse.getString("message");
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Toast.makeText(getActivity(), R.string.parse_err, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }, error -> {
            // Same guard as the success path: no Toast once the activity is gone.
            if (getActivity() == null) return;
            // 处理请求错误
            Toast.makeText(getActivity(), R.string.req_err, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });
    }

}
