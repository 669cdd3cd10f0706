/*
 * Binds a phone number to the current account with an SMS code and then moves on to
 * MyMainActivity. The send button posts the number to the code endpoint and then locks itself
 * behind a 60 second countdown. The bind button posts the number, the code, the launching Intent's
 * "type" extra and the "userInfo" string from AppPrefs. On success the returned token is written
 * to AppPrefs, a second request copies the user's profile into the UserData preferences, and this
 * screen finishes. Both network calls go through the one ApiService built in onCreate.
 */
package com.sollenix.qjhulian.ui.myset;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that binds a phone number with an SMS code. On success it stores the returned token and
 * the user's data and replaces itself with MyMainActivity.
 */
public class BindmobileActivity extends AppCompatActivity {

    private EditText etPhoneNumber, etVerificationCode;
    private Button btnGetVerificationCode, btnLogin;
    private static final String TAG = "bind_medie"; // 用于日志输出的标签

    /**
     * Taken unchanged from the starting Intent and only forwarded in the bind request; it is null
     * when the extra is absent.
     */
    private String type;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindmobile);
        type = getIntent().getStringExtra("type");
        apiService = new ApiService(this);

        etPhoneNumber = findViewById(R.id.et_phone_number);
        etVerificationCode = findViewById(R.id.et_verification_code);
        btnGetVerificationCode = findViewById(R.id.btn_get_verification_code);
        btnLogin = findViewById(R.id.btn_login);

        btnGetVerificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = etPhoneNumber.getText().toString().trim();
                // Only emptiness is checked after trimming, so any other text, such as "12ab", is
                // sent as it is.
                if (phoneNumber.isEmpty()) {
                    Toast.makeText(BindmobileActivity.this, R.string.nav_et_phone_password, Toast.LENGTH_SHORT).show();
                } else {
                    getVerificationCode(phoneNumber);
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = etPhoneNumber.getText().toString().trim();
                String verificationCode = etVerificationCode.getText().toString().trim();
                // Both fields must be non-empty after trimming; otherwise only a toast is shown
                // and no request is made.
                if (!phoneNumber.isEmpty() && !verificationCode.isEmpty()) {
                    // userInfo falls back to an empty string when AppPrefs has none, so the
                    // request always carries that key.
                    String userInfo = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                            .getString("userInfo", "");
                    Bindmobile(phoneNumber, verificationCode, userInfo);
                } else {
                    Toast.makeText(BindmobileActivity.this, R.string.ph_and_code, Toast.LENGTH_SHORT).show();
                }
            }


        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); // 当 Up 按钮被点击时，触发系统的 back 操作
        // Returning true reports the Up press as handled.
        return true;
    }

    /**
     * The request is sent and the lockout starts at once without waiting for the reply, so the
     * button stays disabled for the full minute even if sending fails.
     */
    private void getVerificationCode(String phoneNumber) {
        // 进行获取验证码的网络请求
        sendVerificationCode(phoneNumber);

        // 按钮改为倒计时显示
        btnGetVerificationCode.setEnabled(false); // 禁用按钮
        // onTick runs about every second, and integer division truncates, so 42 700 ms left shows
        // "42s"; onFinish restores the label and re-enables the button.
        new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                btnGetVerificationCode.setText(millisUntilFinished / 1000 + "s");
            }

            public void onFinish() {
                btnGetVerificationCode.setText(R.string.btn_send_code);
                btnGetVerificationCode.setEnabled(true);
            }
        }.start();
    }

    private void sendVerificationCode(String phoneNumber) {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("phoneNumber", phoneNumber);

            // Both handlers move onto the UI thread before showing a toast; only the success flag
            // picks the message, and the server's own text is not displayed.
            apiService.postJsonRequest("code/send-verification-code.php", jsonRequest,
                response -> runOnUiThread(() -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // optBoolean yields false when "success" is missing, so a reply without it
                        // counts as a failure.
                        boolean success = jsonResponse.optBoolean("success");
                        String message = jsonResponse.optString("message");
                        if (success) {
                            Toast.makeText(this, R.string.et_code_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, R.string.et_code_err, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                    }
                }),
                error -> runOnUiThread(() -> {
                    Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show();
                })
            );
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.et_json_err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the binding request and parses the reply here; a true "success" runs the three
     * follow-up steps in order.
     */
    private void Bindmobile(String phoneNumber, String verificationCode, String userInfo) {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("phoneNumber", phoneNumber);
            jsonRequest.put("verificationCode", verificationCode);
            // With org.json, putting a null value removes the key, so without a "type" extra the
            // request has no "type" field.
            jsonRequest.put("type", type);
            jsonRequest.put("userInfo",userInfo);

            apiService.postJsonRequest("user/login/Bindmobile.php", jsonRequest,
                    response -> {
                        // 响应中含有 token，不输出响应内容
                        Log.d(TAG, "Server Response received");
                        // 解析服务器返回的响应
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean success = jsonResponse.optBoolean("success");
                            String message = jsonResponse.optString("message");
                            // The server's message is shown in both branches, so the user sees its
                            // wording whether binding worked or not.
                            if (success) {
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                                // The token is written before verifyToken starts its request; a
                                // missing "token" key stores an empty string.
                                storeToken(jsonResponse.optString("token"));
                                verifyToken();
                                // verifyToken only starts a request, so this navigation does not
                                // wait for UserData to be filled.
                                navigateToMainActivity();
                            } else {
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Response parsing error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Toast.makeText(this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "JSON building error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void navigateToMainActivity() {
        Intent intent = new Intent(this, MyMainActivity.class);
        startActivity(intent);
        // finish takes this screen off the back stack, so Back from MyMainActivity does not return
        // here.
        finish(); // Close the current activity
    }

    // Stores the user's data as a login does (UserData.uid marks a logged-in user at the next start).
    private void verifyToken() {
        // All six fields are read before apply is reached, so if "data" or any field is missing,
        // the JSONException skips the whole write and UserData keeps its old values; failures are
        // only logged.
        apiService.getRequest("user/login/verifyToken.php", response -> {
            try {
                JSONObject data = new JSONObject(response).getJSONObject("data");
                getSharedPreferences("UserData", MODE_PRIVATE).edit()
                        .putInt("uid", data.getInt("uid"))
                        .putString("phone_number", data.getString("phone_number"))
                        .putString("wallet", data.getString("wallet"))
                        .putString("nickname", data.getString("nickname"))
                        .putString("vip_name", data.getString("vip_name"))
                        .putString("headimgurl", data.getString("headimgurl"))
                        .apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, "verifyToken: " + error));
    }

    /**
     * Overwrites any earlier "Token" in AppPrefs; apply updates memory at once and writes to disk
     * in the background.
     */
    private void storeToken(String token) {
        SharedPreferences sharedPref = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Token", token);
        editor.apply();
    }

}
