/*
 * Lists the user's reservations from the server as inflated cards, and lets the user copy an order
 * number or cancel a pending reservation. onCreate styles the action bar and calls
 * fetchReservations. That method empties container and adds one card per entry of the reply's
 * "data" array through addReservationToLayout. A card's cancel button opens a confirmation dialog,
 * and confirming posts the order number to the cancel endpoint. A 200 reply to the cancel request
 * triggers fetchReservations again, so the whole list is rebuilt from scratch in the shared
 * container.
 */
package com.sollenix.qjhulian.ui.frag;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationActivity extends AppCompatActivity {

    /**
     * Parent view holding one card per reservation. Every fetch empties it first, then refills it.
     */
    private LinearLayout container;
    /**
     * Set in onCreate and used by cancelReservation, so it must be assigned before any cancel can
     * run.
     */
    private ApiService apiService;  // 使用 ApiService 进行请求

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);
        // 获取 ActionBar 对象并设置背景颜色
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 设置背景颜色
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3")));
        }
        getSupportActionBar().setTitle(R.string.reservation_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        container = findViewById(R.id.container);
        apiService = new ApiService(this); // 初始化 ApiService

        // The list loads once here. Afterwards, only a successful cancellation reloads it.
        fetchReservations();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Makes the action-bar up arrow behave like the back key and close this screen. Returning
        // true marks the event as handled.
        onBackPressed();  // 当点击返回按钮时，执行返回操作
        return true;
    }

    /**
     * Callers pass the full text of the order-number view, so the copied text includes the
     * R.string.order_number prefix as well as the number itself.
     */
    private void copyToClipboard(String orderNumber) {
        // 获取剪切板管理器
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // 创建剪切板数据对象
        ClipData clip = ClipData.newPlainText("预约编号", orderNumber);

        // 将文字复制到剪切板
        clipboard.setPrimaryClip(clip);

        // Toast 提示已复制
        Toast.makeText(this, R.string.order_copy_success, Toast.LENGTH_SHORT).show();
    }

    // 使用 ApiService 获取预约记录
    private void fetchReservations() {
        // Clearing before the request means a reload after cancelling never duplicates cards. If
        // the request fails, the list stays empty.
        container.removeAllViews();
        // This local instance serves only this request; the field is still used for cancellations.
        ApiService apiService = new ApiService(this);  // 创建 ApiService 实例

        // 发起请求
        apiService.getRequest("user/Order/GetReservations.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // 获取响应码
                    int code = jsonResponse.getInt("code");

                    // 根据响应码处理不同的逻辑
                    if (code == 200) {
                        // 成功
                        JSONArray dataArray = jsonResponse.getJSONArray("data");
                        // An empty "data" array leaves the container empty and only shows a toast.
                        if(dataArray.length()>0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject reservationObject = dataArray.getJSONObject(i);
                                // 将每一条预约数据添加到界面上
                                addReservationToLayout(reservationObject);
                            }
                        } else {
                            Toast.makeText(ReservationActivity.this, "没有预约记录", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // 请求失败
                        String errorMessage = jsonResponse.getString("msg");
                        // For a non-200 code the server's "msg" text is shown as is. If "msg" is
                        // missing, getString throws and the catch below handles it.
                        Toast.makeText(ReservationActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached for a non-JSON body, a missing "code" or "data", or any field
                    // missing inside addReservationToLayout. In the last case, cards added before
                    // the bad entry stay on screen.
                    Toast.makeText(ReservationActivity.this, "解析响应失败", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ReservationActivity.this, "网络错误", Toast.LENGTH_LONG).show();
            }
        });
    }

    // 将服务器返回的预约信息添加到页面上
    private void addReservationToLayout(JSONObject reservation) throws JSONException {
        // 动态创建 CardView 布局
        View cardView = LayoutInflater.from(this).inflate(R.layout.reservation_item, container, false);

        // The card is inflated with attachToRoot false, so it gets container's layout params but
        // appears only when addView runs at the end. getString throws for any missing field, so a
        // bad entry is never added.
        TextView tvOrderNumber = cardView.findViewById(R.id.tv_reservation_id);
        TextView tvOrderStatus = cardView.findViewById(R.id.tv_reservation_status);
        TextView tvReservationType = cardView.findViewById(R.id.tv_reservation_type);
        TextView tvLocation = cardView.findViewById(R.id.tv_reservation_place);
        TextView tvStartTime = cardView.findViewById(R.id.tv_reservation_time);
        TextView copyButton = cardView.findViewById(R.id.btn_copy);
        Button btnCancel = cardView.findViewById(R.id.btn_cancel_reservation);

        // 设置预约信息到对应的 TextView
        tvOrderNumber.setText(getString(R.string.order_number) + reservation.getString("order_number"));
        tvOrderStatus.setText(reservation.getString("order_status"));
        // Only the exact status "已取消" turns the status text gray; the text itself is shown
        // unchanged.
        if(reservation.getString("order_status").equals("已取消")){
            tvOrderStatus.setTextColor(ContextCompat.getColor(this, R.color.gray_424242));
        }
        tvReservationType.setText(getString(R.string.appointment_type) + reservation.getString("reservation_type"));
        tvLocation.setText(getString(R.string.appointment_venue) + reservation.getString("reservation_location"));
        // Each line is a localized prefix from resources joined directly to the raw server value,
        // with no separator added in code.
        tvStartTime.setText(getString(R.string.appointment_time) + reservation.getString("reservation_time"));

        // The font is loaded from assets again for every card. The single character set below is a
        // glyph from this font, so the button shows an icon rather than letters.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");
        copyButton.setTypeface(iconFont);
        copyButton.setText("\ue8b0");  // Unicode 代码

        // 复制按钮的点击事件
        copyButton.setOnClickListener(v -> copyToClipboard(tvOrderNumber.getText().toString()));

        //未完成订单才可取消
        if(tvOrderStatus.getText().toString().equals("等待驾驶")){
            // Only the exact status "等待驾驶" shows the cancel button; every other status, cancelled
            // included, hides it.
            btnCancel.setVisibility(View.VISIBLE);  // 显示按钮
        }else{
            btnCancel.setVisibility(View.GONE);  // 隐藏按钮
        }

        // The order number is read from the same JSON object again at click time. A JSONException
        // there is rethrown unchecked because a click listener cannot throw checked exceptions.
        btnCancel.setOnClickListener(v -> {
            try {
                showCancelConfirmationDialog(reservation.getString("order_number"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });

        // 添加动态生成的 CardView 到 container 中
        container.addView(cardView);
    }

    /**
     * Only the positive button leads to cancelReservation. The negative button has a null listener
     * and just closes the dialog.
     */
    private void showCancelConfirmationDialog(final String orderNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cancel_reservation);
        builder.setMessage(R.string.cancel_sure);

        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 确认取消，调用取消预约的方法
                cancelReservation(orderNumber);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        // 创建 AlertDialog
        AlertDialog alertDialog = builder.create();

        // 调整 AlertDialog 的大小
        alertDialog.setOnShowListener(dialog -> {
            // The window is resized in the show listener, after the dialog is displayed: full
            // screen width, height wrapping the content, centered by gravity.
            Window window = alertDialog.getWindow();
            if (window != null) {
                // 设置对话框的宽度为铺满，高度为自适应
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // 设置对话框居中显示
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
            }
        });

        alertDialog.show();  // 显示对话框
    }

    /**
     * Posts order_number as a form field. On code 200 it shows a toast and reloads the whole list,
     * so the card shows the new status and loses its cancel button.
     */
    private void cancelReservation(final String orderNumber) {
        // 使用 ApiService 发送请求
        Map<String,String> data = new HashMap<>();
        data.put("order_number",orderNumber);
        apiService.postRequest("user/Order/CancelReservation.php", data, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Logs the raw reply at error level before the code is checked.
                    Log.e("Play_vidos",response);

                    // 检查返回值
                    int code = jsonResponse.getInt("code");
                    if (code == 200) {
                        Toast.makeText(ReservationActivity.this, R.string.appointment_cancelled, Toast.LENGTH_SHORT).show();
                        fetchReservations();  // 重新加载预约记录
                    } else {
                        // As in fetchReservations, a non-200 reply shows the server's "msg". A
                        // missing "msg" throws and ends in the parse-error toast.
                        String errorMessage = jsonResponse.getString("msg");
                        Toast.makeText(ReservationActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ReservationActivity.this, R.string.parse_err, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the list is left as it was and only a toast is shown.
                Toast.makeText(ReservationActivity.this, R.string.req_err, Toast.LENGTH_LONG).show();
            }
        });
    }
}
