/*
 * Shows the user's orders in a RecyclerView and lets an order that is in progress be completed.
 * onCreate builds the ApiService and an OrdersAdapter over the shared orders list, then calls
 * loadOrders. loadOrders fetches the list from the server, refills that list and notifies the
 * adapter. When a row's complete button is pressed, the adapter calls back onOrderComplete, which
 * posts the order id and pay type and, on a reply that parses, reloads the list so the row's new
 * status shows.
 */
package com.sollenix.qjhulian.ui.frag;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @noinspection ALL*/
public class My_Order extends AppCompatActivity implements OrdersAdapter.OnOrderCompleteListener{

    private RecyclerView recyclerView;
    private OrdersAdapter adapter;
    /**
     * Created once in the constructor and passed by reference to the adapter, so loadOrders clears
     * and refills this same object instead of assigning a new list; assigning a new one would
     * leave the adapter showing the old list.
     */
    private List<Order> orders;
    private ApiService apiService;

    public My_Order() {
        this.orders = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);

        getSupportActionBar().setTitle("我的驾驶记录"); // 设置标题为 “我的驾驶记录”
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 显示左上角返回按钮
        recyclerView = findViewById(R.id.rvOrders);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        apiService = new ApiService(this); // 确保 ApiService 在 loadOrders 之前初始化
        // This activity is passed as the adapter's OnOrderCompleteListener, which is how a row's
        // complete button reaches completeOrder.
        adapter = new OrdersAdapter(this, orders, this);
        recyclerView.setAdapter(adapter);
        // Runs after the adapter is attached, so the notifyDataSetChanged in the response callback
        // has a live adapter to refresh.
        loadOrders();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); // 处理返回按钮点击事件
        return true;
    }

    @Override
    public void onOrderComplete(String orderId,String payType) {
        completeOrder(orderId,payType);
    }

    /**
     * The server's msg is shown whatever it says, and the list is reloaded only after the reply
     * parses and contains msg, so a JSON error leaves the old rows on screen. Network failures are
     * only logged, and the user gets no toast for them.
     */
    private void completeOrder(String orderId,String payType) {
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orderId);
        params.put("pay",payType );

        apiService.postRequest("user/Order/CompleteOrder.php", params,
                response -> {
                    Log.d("UpdateStatuss", "Response: " + response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        String msg = jsonResponse.getString("msg");
                        Toast.makeText(My_Order.this, msg, Toast.LENGTH_SHORT).show();
                        loadOrders(); // 刷新数据
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Handle JSON parsing error
                        Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
                    }
                },
                error -> {
                    // 处理网络请求错误
                    Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                    // Volley leaves networkResponse null when no HTTP response arrived, so the
                    // status code can be logged only when one exists.
                    if (error.networkResponse != null) {
                        // Log the status code if available
                        Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
                    }
                });
    }

    private void setupRecyclerView() {
        adapter = new OrdersAdapter(this,orders,this);
        recyclerView.setAdapter(adapter); // Update adapter with new list
    }

    /**
     * Only code 200 refreshes the list; any other code shows the server's msg and keeps the
     * current rows. Every entry must have order_id, serial_number, status, duration,
     * payment_amount, start_time, end_time and pay_type, or a JSONException drops the whole batch
     * and shows "解析错误". billing_rules defaults to 0 and note to an empty string.
     */
    private void loadOrders(){
        apiService.getRequest("user/Order/get_orders.php", response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.getInt("code");
                Log.d("UpdateStatuss", "Response: " + response);
                if (code == 200) {
                    JSONArray ordersArray = jsonObject.getJSONObject("data").getJSONArray("orders");

                    // Filled separately so that a parse failure partway through, say at the third
                    // of five entries, leaves the shown orders untouched instead of a half-filled
                    // list.
                    List<Order> newOrders = new ArrayList<>(); // 创建新的订单列表
                    for (int i = 0; i < ordersArray.length(); i++) {
                        JSONObject orderJson = ordersArray.getJSONObject(i);

                        Order order = new Order(
                                orderJson.getString("order_id"),
                                orderJson.getString("serial_number"),
                                orderJson.getString("status"),
                                orderJson.optInt("billing_rules", 0),
                                orderJson.getInt("duration"),
                                orderJson.getString("payment_amount"),
                                orderJson.getString("start_time"),
                                orderJson.getString("end_time"),
                                orderJson.getString("pay_type"),
                                orderJson.optString("note", ""));
                        newOrders.add(order);
                    }
                    orders.clear(); // 清空现有订单列表
                    orders.addAll(newOrders); // 添加新获取的订单列表
                    // The whole list was replaced, so a full data-set change is reported rather
                    // than per-item changes.
                    adapter.notifyDataSetChanged();
                } else {
                    // 请求失败，显示服务器返回的错误信息
                    String message = jsonObject.getString("msg");
                    Toast.makeText(My_Order.this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(My_Order.this, "解析错误", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // 处理网络请求错误
            Toast.makeText(My_Order.this, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }
}
