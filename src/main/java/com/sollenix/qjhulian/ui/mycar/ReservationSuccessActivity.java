/*
 * Shows one reservation, passed in as a JSON string extra "reservation_data", and lets the user
 * cancel it. onCreate binds the views first, then copies order number, type, location, time and
 * wait time from the extra into them. Tapping cancel opens a confirm dialog. Confirming posts the
 * order number shown on screen to the cancel endpoint, and a code of 200 closes the screen. The
 * displayed order number is the only state carried from parsing to cancelling.
 */
package com.sollenix.qjhulian.ui.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationSuccessActivity extends AppCompatActivity{
    private TextView reservationSuccess;
    private TextView orderNumberLabel;
    private TextView orderNumber;
    private TextView typeLabel;
    private TextView type;
    private TextView laneLabel;
    private TextView lane;
    private TextView timeLabel;
    private TextView time;
    private TextView waitTimeLabel;
    private TextView waitTime;
    private Button backToList;
    private ApiService apiService;
    private ImageView backButton;
    private TextView title;
    private TextView cancelReservation;
    private ImageView icon;
    private TextView reminderTitle;
    private TextView reservationNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_success);
        // This needs the activity theme to supply a support action bar, since the result is used
        // without a null check.
        getSupportActionBar().setTitle(R.string.reservation_details);
        apiService = new ApiService(this);

        // 启用 Toolbar 上的返回按钮
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This must run before the parsing and the listener setup below, because both use the view
        // fields it fills.
        initView();

        // 获取传递的预约信息
        String reservationData = getIntent().getStringExtra("reservation_data");

        // With a missing or empty extra, the value views keep their layout text and only a toast
        // is shown.
        if (reservationData != null && !reservationData.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(reservationData);
                // Any of these four keys that is missing throws, and the fields set before it stay
                // set. wait_time alone is optional and falls back to "N/A".
                orderNumber.setText(jsonObject.getString("order_number"));
                type.setText(jsonObject.getString("reservation_type"));
                lane.setText(jsonObject.getString("reservation_location"));
                time.setText(jsonObject.getString("reservation_time"));
                waitTime.setText(jsonObject.optString("wait_time", "N/A"));
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "数据解析失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "没有传递预约数据", Toast.LENGTH_SHORT).show();
        }

        // 设置取消预约的点击事件
        cancelReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelConfirmationDialog();
            }
        });

        // 设置返回按钮的点击事件
        backToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回上一页
                finish(); // 这将关闭当前 Activity，返回到上一页
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave exactly like the back key.
        onBackPressed(); // 处理返回逻辑
        return true;
    }

    private void showCancelConfirmationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.cancel_reservation)
                .setMessage(R.string.cancel_sure)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        cancelReservation();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        // 设置宽度占满屏幕
        dialog.setOnShowListener(dialogInterface -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = Gravity.CENTER;
                window.setAttributes(layoutParams);
            }
        });

        dialog.show();
    }
    private void cancelReservation() {
        // The order number is read back from the view, so it is whatever onCreate displayed, or
        // the layout text if no data was passed.
        String orderNumberStr = orderNumber.getText().toString();
        Map<String, String> params = new HashMap<>();

        params.put("order_number", orderNumberStr);

        apiService.postRequest("user/Order/CancelReservation.php", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // A missing "code" throws and ends in the parse-error toast; any other code
                    // shows the server's "msg" and keeps the screen open.
                    if (jsonResponse.getInt("code") == 200) {
                        Toast.makeText(ReservationSuccessActivity.this, R.string.appointment_cancelled, Toast.LENGTH_SHORT).show();

                        finish();// 处理成功响应
                    } else {
                        String message = jsonResponse.getString("msg");
                        Toast.makeText(ReservationSuccessActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ReservationSuccessActivity.this, R.string.parse_err, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures show a generic toast, and the screen stays open so the
                // user can try again.
                Toast.makeText(ReservationSuccessActivity.this, R.string.inter_err, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * findViewById returns null for an id that is not in activity_reservation_success, and the
     * fields used in onCreate would then fail there.
     */
    private void initView() {
        title = findViewById(R.id.title);
        cancelReservation = findViewById(R.id.cancel_reservation);
        icon = findViewById(R.id.icon);
        reservationSuccess = findViewById(R.id.reservation_success);
        orderNumberLabel = findViewById(R.id.order_number_label);
        orderNumber = findViewById(R.id.order_number);
        typeLabel = findViewById(R.id.type_label);
        type = findViewById(R.id.type);
        laneLabel = findViewById(R.id.lane_label);
        lane = findViewById(R.id.lane);
        timeLabel = findViewById(R.id.time_label);
        time = findViewById(R.id.time);
        waitTimeLabel = findViewById(R.id.wait_time_label);
        waitTime = findViewById(R.id.wait_time);
        backToList = findViewById(R.id.back_to_list);
        reminderTitle = findViewById(R.id.reservation_succe);
        reservationNotice = findViewById(R.id.reservation_notice);
    }
}
