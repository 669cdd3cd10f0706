/*
 * Lists the user's orders as inflated views appended straight into a LinearLayout, with no
 * RecyclerView or adapter. onCreate styles the action bar, finds the container and calls
 * fetchReservations. fetchReservations clears the container, requests the orders and passes each
 * entry to addReservationToLayout, which fills one row and appends it. Each row can copy its order
 * label to the clipboard and, when the server allows an appeal, open BookingComplaintsActivity
 * with the order id.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class My_Orders extends AppCompatActivity {

    private LinearLayout container;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);

        ActionBar actionBar = getSupportActionBar(); // 获取当前 Activity 的 ActionBar 对象，以便对其进行自定义设置，如设置背景颜色。
        if (actionBar != null) {
            // 设置 ActionBar 的背景颜色。
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3"))); // 使用十六进制颜色值 #78c5c3 设置背景颜色。
        }
        getSupportActionBar().setTitle(R.string.share_view_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 显示左上角返回按钮
        container = findViewById(R.id.containers_new); // 确保这里的ID与XML中的ID匹配
        apiService = new ApiService(this);

        fetchReservations();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); // 处理返回按钮点击事件
        return true;
    }

    /**
     * Stores the text as plain clipboard data and confirms with a toast; callers pass the whole
     * row label, so the copied text includes its prefix.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("预约编号", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(My_Orders.this, R.string.order_copy_success, Toast.LENGTH_SHORT).show();
    }

    private void fetchReservations() {
        // Clearing happens before the request, so rows from an earlier call disappear even if this
        // request then fails.
        container.removeAllViews(); // 清空容器以避免重复内容

        ApiService apiService = new ApiService(this);
        apiService.getRequest("user/Order/get_orders.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    int code = jsonResponse.getInt("code");
                    // Only code 200 renders rows; an empty orders array shows the no-record toast
                    // instead, and any other code shows the server's msg as a long toast.
                    if (code == 200) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        JSONArray orders = data.getJSONArray("orders");

                        if (orders.length() > 0) {
                            // If an entry lacks a field read while building its row, the
                            // JSONException ends the loop: rows already appended stay, later ones
                            // are skipped, and the parse-error toast follows.
                            for (int i = 0; i < orders.length(); i++) {
                                JSONObject order = orders.getJSONObject(i);
                                addReservationToLayout(order);
                            }
                        } else {
                            Toast.makeText(My_Orders.this, R.string.no_driving_record, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String message = jsonResponse.getString("msg");
                        Toast.makeText(My_Orders.this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(My_Orders.this, R.string.parse_err, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
                public void onErrorResponse(VolleyError error) {
                Toast.makeText(My_Orders.this, R.string.inter_err, Toast.LENGTH_LONG).show();
                }
        });
    }

    /**
     * Inflates with the container as parent so layout params apply, but with attach false, because
     * the row is only added by addView after it is filled. Each label is a localized prefix
     * followed by the raw field text. billing_rules is read with getString, so a numeric value is
     * shown as its text form.
     */
    private void addReservationToLayout(JSONObject reservation) throws JSONException {
        LayoutInflater inflater = LayoutInflater.from(this);
        View reservationView = inflater.inflate(R.layout.activity_my_orders_item, container, false);

        TextView tvOrderId = reservationView.findViewById(R.id.tv_myOrders_id);
        TextView tvStatus = reservationView.findViewById(R.id.tv_myOrders_type);
        TextView tvBillingRules = reservationView.findViewById(R.id.tv_myOrders_battery);
        TextView tvStartTime = reservationView.findViewById(R.id.tv_myOrders_time);
        TextView tvEndTime = reservationView.findViewById(R.id.tv_myOrders_endTime);
        TextView tvNote = reservationView.findViewById(R.id.tv_myOrders_remark);
        TextView copy = reservationView.findViewById(R.id.tv_myOrders_copy);
        TextView btn_complaint_text = reservationView.findViewById(R.id.btn_complaint_text);
        ImageButton btn_complaint = reservationView.findViewById(R.id.btn_complaint);

        tvOrderId.setText(getString(R.string.order_number) + reservation.getString("order_id"));
        tvStatus.setText(getString(R.string.car_stats) + reservation.getString("status"));
        tvBillingRules.setText(getString(R.string.use_batteries) + reservation.getString("billing_rules"));
        tvStartTime.setText(getString(R.string.start_time) + reservation.getString("start_time"));
        tvEndTime.setText(getString(R.string.end_time) + reservation.getString("end_time"));
        tvNote.setText(R.string.customer_service_processing);

        // 设置字体
        copy.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf"));

        // 设置文本
        copy.setText("\ue8b0");

        // Copies the TextView text, which starts with the order_number prefix, not the bare
        // order_id value.
        copy.setOnClickListener(v -> copyToClipboard(tvOrderId.getText().toString()));

        btn_complaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reads order_id again from the captured JSON at click time; the label above
                    // already read it successfully, so the same value comes back here.
                    openComplaint(reservation.getString("order_id"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // can_appeal must be present as an int. A value of 0 hides both the complaint button and
        // its caption, and any other value shows both; each row sets both states explicitly.
        if (reservation.getInt("can_appeal") == 0) {
            btn_complaint.setVisibility(View.GONE);
            btn_complaint_text.setVisibility(View.GONE);
        } else {
            btn_complaint.setVisibility(View.VISIBLE);
            btn_complaint_text.setVisibility(View.VISIBLE);
        }

        container.addView(reservationView);
    }

    private void openComplaint(String orderId) {
        Intent intent = new Intent(this, BookingComplaintsActivity.class);
        // The id is passed under the extra key "tvOrderId", so the receiving activity must read
        // that exact key.
        intent.putExtra("tvOrderId", orderId);
        startActivity(intent);
    }
}
