/*
 * Receives the authorization result from DouYinOpenApi, exchanges the auth code with the app
 * server and sends the user to the next screen. The SDK parses the launching intent in onCreate
 * and calls back onResp or onErrorIntent. On success, sendCodeToServer posts the code through
 * ApiService. Depending on the reply, the user goes to MyMainActivity after the token is stored
 * and a profile refresh is queued, or to BindmobileActivity with the raw userInfo saved. Token and
 * userInfo live in the AppPrefs preferences, which ApiService reads for its Authorization header.
 */
package com.sollenix.qjhulian.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.myset.BindmobileActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DouYinEntryActivity extends Activity implements IApiEventHandler {
    private static final String TAG = "dy_login";
    DouYinOpenApi douYinOpenApi;
    private ApiService apiService;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleIntent passes the launching intent to the SDK, which reports back through onResp
        // or onErrorIntent on this handler.
        douYinOpenApi = DouYinOpenApiFactory.create(this);
        douYinOpenApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // 授权回调
        if (resp.getType() == 2) {
            // Only responses of this type are handled, and the cast depends on that check. Any
            // other type leaves the activity open.
            Authorization.Response response = (Authorization.Response) resp;
            if (resp.isSuccess()) {
                Log.d(TAG, response.grantedPermissions);
                String authCode = response.authCode;
                // sendCodeToServer only queues the request, so finish() below runs before the
                // server replies. The reply listeners later act on this finishing activity.
                sendCodeToServer(authCode);
            }else {
                Toast.makeText(this, "授权失败" + response.grantedPermissions, Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    @Override
    public void onErrorIntent(Intent intent) {
        Toast.makeText(this, "intent出错啦", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Posts the auth code as form field code. optBoolean and optString turn missing keys into
     * false and empty strings, so a reply without code is handled as a code other than "200".
     */
    private void sendCodeToServer(String authCode) {
        ApiService apiService = new ApiService(this);
        Map<String, String> params = new HashMap<>();
        params.put("code", authCode);

        // 请求路径
        String path = "user/login/Dy_login.php";

        // 发送 POST 请求
        apiService.postRequest(path, params, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Server Response: " + response);
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.optBoolean("success");
                    String message = jsonResponse.optString("message");
                    String code = jsonResponse.optString("code");

                    if (success) {
                        String userinfo = jsonResponse.optString("userInfo");
                        String token = jsonResponse.optString("token");
                        // The token is stored before verifyToken because ApiService reads Token
                        // from AppPrefs when it builds headers, and apply() updates the in-memory
                        // preferences immediately.
                        storeToken(token);
                        // With code "200", the profile refresh is queued and the main screen opens
                        // without waiting for it. Any other code with success true saves userInfo
                        // as an unparsed string and opens BindmobileActivity.
                        if (code.equals("200")) {
                           verifyToken();
                            navigateToMainActivity();
                            Toast.makeText(DouYinEntryActivity.this, message, Toast.LENGTH_SHORT).show();
                        } else {
                            storeuserInfo(userinfo);
                            navigateToBindActivity();
                        }
                    } else {
                        Toast.makeText(DouYinEntryActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(DouYinEntryActivity.this, "Response parsing error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged, and the user sees no message.
                Log.e(TAG, "Error: " + error.toString());
            }
        });
    }

    private void navigateToMainActivity() {
        Intent intent = new Intent(this, MyMainActivity.class);
        // NEW_TASK with CLEAR_TOP brings MyMainActivity to the top and removes activities above an
        // existing instance. This entry screen is then closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void navigateToBindActivity() {
        Intent intent = new Intent(this, BindmobileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Sets extra type to "dy" for BindmobileActivity to read.
        intent.putExtra("type","dy");
        startActivity(intent);
        finish();
    }

    /**
     * Both store methods write to AppPrefs with apply(), which updates memory immediately and
     * writes to disk in the background.
     */
    private void storeuserInfo(String userInfo) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userInfo", userInfo);
        editor.apply();
    }

    private void storeToken(String token) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Token", token);
        editor.apply();
    }

    /**
     * Fetches the profile using the stored token and caches six of its fields in the UserData
     * preferences. Every field is read with a throwing getter before the editor opens, so one
     * missing or mistyped field shows the parse-error toast and stores nothing. A reply with
     * success false shows its message, and a network error shows a generic toast.
     */
    public void verifyToken() {
        apiService = new ApiService(this);
        String path = "user/login/verifyToken.php";

        apiService.getRequest(path,
                responseBody -> runOnUiThread(() -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject userData = jsonResponse.getJSONObject("data");
                            int uid = userData.getInt("uid");
                            String phoneNumber = userData.getString("phone_number");
                            String wallet = userData.getString("wallet");
                            String nickname = userData.getString("nickname");
                            String vipName = userData.getString("vip_name");
                            String headimgurl = userData.getString("headimgurl");

                            SharedPreferences preferences = getSharedPreferences("UserData", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("uid", uid);
                            editor.putString("phone_number", phoneNumber);
                            editor.putString("wallet", wallet);
                            editor.putString("nickname", nickname);
                            editor.putString("vip_name", vipName);
                            editor.putString("headimgurl", headimgurl);
                            editor.apply();

                        } else {
                            String message = jsonResponse.getString("message");
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "解析用户数据出错", Toast.LENGTH_LONG).show();
                    }
                }),
                error -> runOnUiThread(() -> {
                    Toast.makeText(this, "网络错误", Toast.LENGTH_LONG).show();
                }));

    }
}
