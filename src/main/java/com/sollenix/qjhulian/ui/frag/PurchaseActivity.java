/*
 * Runs the recharge screen: it loads recharge tiers from the backend into a grid, lets the user
 * pick a tier or type a custom amount, and starts a WeChat or Alipay payment for that choice.
 * onCreate wires the views, registers the WeChat API with the app id from manifest meta-data and
 * requests the product list. After that the recharge button checks the input and hands off to one
 * of the two initiate methods, each of which posts to its own endpoint and passes the order data
 * from the server to the matching SDK. Every resume checks the login token again, refreshes the
 * balance and caches the user record in SharedPreferences.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity {

    private static final String TAG = "wx_pay";

    private TextView balanceTextView;
    private GridView gridView;
    private TextView agreementTextView;
    private Button rechargeButton;
    private RechargeOptionsAdapter adapter;
    /**
     * Same list object the adapter was built with; parseProducts appends to it and then notifies
     * the adapter, so the grid and this list never diverge.
     */
    private List<RechargeOption> options;

    private ApiService apiService;
    /**
     * Set only when a WeChat app id is found; otherwise onCreate returns before any listener that
     * could reach the WeChat pay path is attached.
     */
    private IWXAPI api;  // WeChat API instance
    
    private CheckBox checkBoxWeChat;
    private CheckBox checkBoxZfb;
    private LinearLayout layoutWeChat; // WeChat 层
    private LinearLayout layoutAlipay;  // Alipay 层

    /**
     * Flags read from the products response, where a value of 1 hides that payment row in
     * updatePaymentOptionsVisibility. They stay 0 until parseProducts sets them.
     */
    private int show_alipay;
    private int show_wechat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3")));
        }

        getSupportActionBar().setTitle(R.string.btn_battery_recharge);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 初始化 UI 元素
        balanceTextView = findViewById(R.id.textViewBalance);
        gridView = findViewById(R.id.gridView);
        rechargeButton = findViewById(R.id.rechargeButton);
        agreementTextView = findViewById(R.id.agreementTextView);
        checkBoxWeChat = findViewById(R.id.checkBoxWeChat);
        checkBoxZfb = findViewById(R.id.checkBoxZfb);

        options = new ArrayList<>();
        adapter = new RechargeOptionsAdapter(this, options);
        gridView.setAdapter(adapter);
        apiService = new ApiService(this);

        // 获取微信 AppID 并注册 API
        String wechatAppId = getWeChatAppId();
        // With no WECHAT_APP_ID meta-data, onCreate stops here: the layout lookups, checkbox
        // handlers, product fetch and both click listeners are never set up. onResume still runs
        // verifyToken.
        if (wechatAppId != null) {
            api = WXAPIFactory.createWXAPI(this, wechatAppId, true);
            api.registerApp(wechatAppId);
        } else {
            Log.e(TAG, "微信AppID获取失败");
            return; // 如果获取失败，退出初始化
        }

        // 初始化 WeChat 和 Alipay 层
        layoutWeChat = findViewById(R.id.layoutWeChat);
        layoutAlipay = findViewById(R.id.layoutAlipay);

        // 添加 CheckBox 之间的互斥逻辑
        setupCheckboxBehavior();

        // Fetch product list from backend
        fetchProductList();

        rechargeButton.setOnClickListener(v -> {

            // A payment method is required before anything else is checked, so with no box ticked
            // the amount field is not even read.
            if (!checkBoxWeChat.isChecked() && !checkBoxZfb.isChecked()) {
                Toast.makeText(this, R.string.title_payment_method, Toast.LENGTH_SHORT).show();
                return;
            }

            // Get the selected product information
            RechargeOption selectedOption = adapter.getSelectedOption();
            EditText customRechargeEditText = findViewById(R.id.editTextCustomRecharge);
            String customRechargeValue = customRechargeEditText.getText().toString();
            // An empty field still sends custom_amount, as "0.0" from String.valueOf(0.0); typing
            // "10" sends "10.0".
            boolean customProvided = !customRechargeValue.isEmpty();
            double customPrice = customProvided ? Double.parseDouble(customRechargeValue) : 0.0;
    
            // If the custom value is entered and less than 4.00, show an error
            if (customProvided && customPrice < 4.00) {
                Toast.makeText(this, R.string.error_minimum_recharge, Toast.LENGTH_SHORT).show();
                return;
            }
    
            // A typed amount does not clear the tier selection, so the selected tier's id and the
            // custom amount are sent together.
            if (selectedOption != null || customProvided) {
                // If the WeChat checkbox is checked, call initiateWeChatPayment
                if (checkBoxWeChat.isChecked()) {
                    initiateWeChatPayment(selectedOption, String.valueOf(customPrice));
                }
                // If the Alipay checkbox is checked, call initiateAlipayPayment
                else if (checkBoxZfb.isChecked()) {
                    initiateAlipayPayment(selectedOption, String.valueOf(customPrice));
                }
            } else {
                Toast.makeText(this, R.string.prompt_select_recharge, Toast.LENGTH_SHORT).show();
            }
        });

        agreementTextView.setOnClickListener(v -> {
            Intent intent = new Intent(PurchaseActivity.this, WebViewActivity.class);
            intent.putExtra("URL", "policy/pay_agreement.html");  // Passing the page path to WebViewActivity
            startActivity(intent);
        });
    }

    /**
     * Makes the two checkboxes act as a radio pair and lets a tap on a whole row toggle its box.
     * Checking one box calls setChecked(false) on the other, which fires the other listener with
     * isChecked false, so the two listeners do not loop. Both boxes can still end up unchecked,
     * because tapping the row of a checked box clears it.
     */
    private void setupCheckboxBehavior() {
        checkBoxWeChat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkBoxZfb.setChecked(false); // 如果 WeChat 被选中，取消 Alipay 的选中状态
            }
        });

        checkBoxZfb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkBoxWeChat.setChecked(false); // 如果 Alipay 被选中，取消 WeChat 的选中状态
            }
        });

        // 点击整个 WeChat 层的响应
        layoutWeChat.setOnClickListener(v -> {
            // 切换 WeChat 的 checkbox 状态
            checkBoxWeChat.setChecked(!checkBoxWeChat.isChecked());
        });

        // 点击整个 Alipay 层的响应
        layoutAlipay.setOnClickListener(v -> {
            // 切换 Alipay 的 checkbox 状态
            checkBoxZfb.setChecked(!checkBoxZfb.isChecked());
        });
    }

    /**
     * Posts the selected product id and the custom amount string to the Alipay order endpoint; on
     * code 200 the returned order_info goes to payWithAlipay. optInt gives 0 for a missing code,
     * which shows the failure toast. A missing order_info makes getString throw, which shows the
     * parse-error toast.
     */
    private void initiateAlipayPayment(RechargeOption selectedOption, String customPrice) {
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", String.valueOf(selectedOption.getProductId()));
        params.put("custom_amount", customPrice);

        apiService.postRequest("pay/AlipayPay.php", params,
                response -> {
                    Log.d("zfbPay", response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        int code = jsonResponse.optInt("code");
                        if (code == 200) {
                            String orderInfo = jsonResponse.getString("order_info");
                            if (orderInfo != null) {
                                payWithAlipay(orderInfo); // 调用支付宝支付方法
                            } else {
                                Toast.makeText(this, R.string.p_iim, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String message = jsonResponse.optString("msg", "未知错误");
                            Toast.makeText(this, R.string.inf_failed, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show()
        );
    }

    private void payWithAlipay(String orderInfo) {
        // payV2 runs on a new thread, and its result map comes back through runOnUiThread because
        // handleAlipayResult shows toasts.
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(PurchaseActivity.this);
            Map<String, String> result = alipay.payV2(orderInfo, true);
            runOnUiThread(() -> handleAlipayResult(result));
        };
        new Thread(payRunnable).start();
    }
    
    /**
     * Only a resultStatus of "9000" counts as success. Any other value, including a missing key,
     * shows the failure toast and logs the status together with trade_status.
     */
    private void handleAlipayResult(Map<String, String> result) {
        Log.d(TAG, "Alipay Result: " + result.toString());
        // 获取支付结果状态码
        String resultStatus = result.get("resultStatus");
        String tradeStatus = result.get("trade_status");
    
        if ("9000".equals(resultStatus)) {
            // 支付成功
            Toast.makeText(this, R.string.pay_success, Toast.LENGTH_SHORT).show();
        } else {
            // 支付失败
            String memo = result.get(result.get("memo") == null ? "sub_memo" : "memo");
            Toast.makeText(this, R.string.pay_err, Toast.LENGTH_LONG).show();
    
            // 记录错误日志，方便排查问题
            Log.e(TAG, "支付失败 - 状态码: " + resultStatus + ", 交易状态: " + tradeStatus);
        }
    }

    /**
     * Reads WECHAT_APP_ID from this app's own manifest meta-data. Returns null when there is no
     * meta-data, the key is absent or the package lookup fails.
     */
    private String getWeChatAppId() {
        String appId = null;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                appId = appInfo.metaData.getString("WECHAT_APP_ID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appId;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Called only from onCreate; the success callback hands the raw body to parseProducts, and a
     * network error only shows a toast.
     */
    private void fetchProductList() {
        apiService.getRequest("pay/getProductList.php",
                response -> parseProducts(response),
                error -> Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show()
        );
    }

    /**
     * Expects code plus data holding show_alipay, show_wechat and a products array of title, price
     * and id. Every key is read with a get method, so a missing one throws and shows the
     * parse-error toast before the adapter is notified.
     */
    private void parseProducts(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            int code = jsonResponse.getInt("code");

            if (code == 200) {
                JSONObject data = jsonResponse.getJSONObject("data");
                show_alipay = data.getInt("show_alipay");
                show_wechat = data.getInt("show_wechat");

                JSONArray products = data.getJSONArray("products");
            
                // Tiers are appended in server order; each price is read as a whole integer and
                // later shown by the adapter as the amount in yuan.
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    String title = product.getString("title");
                    int price = product.getInt("price");
                    int id = product.getInt("id");
                    options.add(new RechargeOption(title, price, id));
                }
                // The grid is refreshed first, then the flags read above are applied to the
                // payment rows.
                adapter.notifyDataSetChanged();
                updatePaymentOptionsVisibility();
            } else {
                Toast.makeText(this, R.string.error_fetch_products, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A flag equal to 1 hides its row and any other value shows it. When both flags are 1, the
     * recharge button is disabled, and nothing here enables it again.
     */
    private void updatePaymentOptionsVisibility() {
        layoutWeChat.setVisibility(show_wechat == 1 ? View.GONE : View.VISIBLE);
        layoutAlipay.setVisibility(show_alipay == 1 ? View.GONE : View.VISIBLE);

        if (show_wechat == 1 && show_alipay == 1) {
            rechargeButton.setEnabled(false);
        }
    }

    /**
     * Posts the same two parameters as the Alipay path, but to the WeChat order endpoint. On code
     * 200 each field of app_pay_params is copied into a PayReq and sent through the registered
     * IWXAPI. A missing field throws and shows the parse-error toast. This method neither waits
     * for nor handles the payment outcome.
     */
    private void initiateWeChatPayment(RechargeOption selectedOption, String customPrice) {
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", String.valueOf(selectedOption.getProductId()));
        params.put("custom_amount", customPrice);

        apiService.postRequest("pay/pay.php", params,
                response -> {
                    try {
                        Log.d("WeChatPay", response);
                        JSONObject jsonResponse = new JSONObject(response);
                        int code = jsonResponse.optInt("code");

                        if (code == 200) {
                            JSONObject appPayParams = jsonResponse.optJSONObject("app_pay_params");
                            if (appPayParams != null) {
                                PayReq req = new PayReq();
                                req.appId = appPayParams.getString("appid");
                                req.partnerId = appPayParams.getString("partnerid");
                                req.prepayId = appPayParams.getString("prepayid");
                                req.packageValue = appPayParams.getString("package");
                                req.nonceStr = appPayParams.getString("noncestr");
                                req.timeStamp = appPayParams.getString("timestamp");
                                req.sign = appPayParams.getString("sign");

                                api.sendReq(req);
                            } else {
                                Toast.makeText(this, R.string.miss_pay_paramer, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String message = jsonResponse.optString("msg", "未知错误");
                            Toast.makeText(this, R.string.failed_to_obtain, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show()
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        verifyToken();
    }
    
    /**
     * Checks the stored login with the server. On success it shows the wallet value as the balance
     * and caches uid, phone number, wallet, nickname, vip name and avatar URL in the private
     * "UserData" preferences. Both callbacks post to the UI thread before touching views. A false
     * success shows the server's message. All fields are read before anything is written, so a
     * missing key shows the parse-error toast and changes nothing.
     */
    public void verifyToken() {
        apiService.getRequest("user/login/verifyToken.php", response -> runOnUiThread(() -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getBoolean("success")) {
                    // Get user information
                    JSONObject data = jsonResponse.getJSONObject("data");
                    int id = data.getInt("uid");
                    String phoneNumber = data.getString("phone_number");
                    String wallet = data.getString("wallet");
                    String nickname = data.getString("nickname");
                    String vipName = data.getString("vip_name");
                    String headimgurl = data.getString("headimgurl");
    
                    // Save user data to local storage
                    SharedPreferences sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    balanceTextView.setText(wallet);
                    editor.putInt("uid", id);
                    editor.putString("phone_number", phoneNumber);
                    editor.putString("wallet", wallet);
                    editor.putString("nickname", nickname);
                    editor.putString("vip_name", vipName);
                    editor.putString("headimgurl", headimgurl);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.apply(); // Save data
    
                } else {
                    // Token verification failed
                    String errorMessage = jsonResponse.getString("message");
                    Toast.makeText(PurchaseActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(PurchaseActivity.this, R.string.parse_err, Toast.LENGTH_LONG).show();
            }
        }), error -> runOnUiThread(() -> {
            // Handle network error
            Toast.makeText(PurchaseActivity.this, R.string.inter_err, Toast.LENGTH_LONG).show();
        }));
    }
}
