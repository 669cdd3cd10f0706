/*
 * Runs the app's sign-in screen. On first launch it sets a locale from the device and shows a
 * consent dialog, and nothing else runs until the user accepts. On later launches it reconciles
 * the stored language and goes straight to the main screen when a token and a uid are already
 * stored; otherwise it builds the form. Users sign in with phone and password, with phone and SMS
 * code, or through LINE, Facebook or Google, and every entry point first checks the agreement box.
 * A successful login stores the server token in "AppPrefs" and starts verifyToken, which fills
 * "UserData" asynchronously while the activity moves on to the main screen. Social logins whose
 * server code is not 200 save the returned user info and open the phone-binding screen instead.
 */
package com.sollenix.qjhulian.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.frag.WebViewActivity;
import com.sollenix.qjhulian.ui.myset.BindmobileActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;
import com.sollenix.qjhulian.ui.service.AppData;
import com.sollenix.qjhulian.ui.service.IUIMessage;
import com.sollenix.qjhulian.util.LanguageUtils;
import com.sollenix.qjhulian.util.SpUtil;
import com.sollenix.qjhulian.ui.service.BaseActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity implements IUIMessage{
    /**
     * Preferences file that holds only the first-launch flag. KEY_FIRST_TIME is read with a
     * default of true, so a fresh install always shows the consent dialog once.
     */
    private static final String PREFS_NAME = "MyPrefsFile";
    private static final String KEY_FIRST_TIME = "firstTime";
    private Button btnSendCode, btnLogin;
    private TextInputEditText etPhonePassword, etPassword, etPhoneVerify,etCode;
    private LinearLayout layoutPassword, layoutVerify;
    private TextView tabPassword, tabVerify, tvServiceAgreement, tvPrivacyPolicy;
    private Spinner spLanguage;
    /**
     * rememberCheck decides whether the phone number and password are saved after a password
     * login. loginCheck is the agreement box that gates every login and code request; it is looked
     * up in onCreate rather than in initViews.
     */
    AppCompatCheckBox rememberCheck,loginCheck;
    /**
     * Shared by onRequestPermissionsResult and onActivityResult so that a storage-permission
     * result, whether from a runtime grant or from the all-files screen on API 30+, leads to
     * writeFile.
     */
    private static final int REQUEST_CODE = 1024;
    /**
     * Created in onCreate before any listener can fire; loginpass also creates one if it is still
     * null.
     */
    private ApiService apiService;
    /**
     * Kept in a field only so onDestroy can cancel a running countdown.
     */
    private CountDownTimer countDownTimer;

    /**
     * Read by the login button to pick between handlePasswordLogin and handleVerifyLogin;
     * switchLoginMode is the only place that changes it.
     */
    private boolean isPasswordMode = true; // 默认密码登录
    private ImageButton lineLoginButton,googleLoginButton,facebookLoginButton;

    private IWXAPI api;
    // 布局中的下划线
    ImageView underlinePassword,underlineVerify;
    private RequestQueue requestQueue;
    /**
     * Receives every onActivityResult call, which is how the Facebook callback registered in
     * onCreate gets its login result.
     */
    private CallbackManager callbackManager;
    private static final String TAG = "FacebookLogin";
    /**
     * Built in onCreate with options that ask for email, profile and an ID token; the Google
     * button takes its sign-in intent from it.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Passed to startActivityForResult by loginWithLine and matched in onActivityResult to route
     * the LINE result.
     */
    private static final int LINE_LOGIN_REQUEST_CODE = 1001;
    private static final int RC_SIGN_IN = 9001;

    /**
     * The launcher is registered in a field initializer, so registration happens during
     * construction, before the activity is started, as registerForActivityResult requires. Its
     * callback turns the returned intent into a sign-in task and hands it to
     * handleGoogleSignInResult.
     */
    private final ActivityResultLauncher<Intent> googleSignInLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Intent data = result.getData();
                        Log.d("GoogleSignIn", "resultCode=" + result.getResultCode()
                                + ", hasData=" + (data != null));
                        // Only RESULT_OK with a non-null intent goes on to account parsing. A
                        // cancel, or a result with no data, only shows a toast.
                        if (result.getResultCode() == RESULT_OK && data != null) {
                            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                            handleGoogleSignInResult(task);
                        } else {
                            Toast.makeText(this, "已取消或无返回数据", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
    /**
     * True while the language spinner's programmatic initial selection settles, so the listener
     * does not take it for a user choice and recreate the activity.
     */
    private boolean suppressInitCallback = false;


    /**
     * The order of steps matters. The first-launch check returns before setContentView, so no
     * views exist until consent is given. After that the language is reconciled, app data loading
     * starts, logged-in users leave at once, and only then are the form, the remembered
     * credentials and the three social-login buttons set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key counts as first launch; only the dialog's agree button writes false.
        boolean firstTime = prefs.getBoolean(KEY_FIRST_TIME, true);

        // The device language is mapped to a supported one and applied before the dialog inflates,
        // so the consent text is shown in that language. Returning here leaves the activity with
        // no content view. Agreeing calls recreate(), which runs onCreate again, this time down
        // the normal path.
        if (firstTime) {
            String localLang = LanguageUtils.getDeviceLanguage(this);
            String supportedLang = LanguageUtils.mapToSupportedLanguage(localLang);
            LanguageUtils.setAppLocale(this, supportedLang);
            showPrivacyPolicyDialog(savedInstanceState);
            return; // 等待用戶同意後
        }
        //每次启动都检查语言设置，看是否和app运行的语言相同
        checkAndApplyLanguage();
        // Runs before the logged-in check, so app data starts loading for returning users as well
        // as for new ones.
        initVideoAndConfig();
        // Requires both a stored token and a stored uid. The uid is written only by verifyToken,
        // so a login whose profile fetch failed brings the user back to this screen on the next
        // launch.
        if (isUserLoggedIn()) {
            navigateToMainActivity();
            return;
        }
        setContentView(R.layout.frag_user_login_new);
        initViews();
        setupLanguageSpinner();

        // Both values come from SpUtil. loginpass writes them after each successful password
        // login, as empty strings when "remember" is unchecked.
        String phoneNumber = SpUtil.getString(this, "username");
        String savedPass = SpUtil.getString(this, "password");

        // A saved phone number fills the field. The password is filled, and the remember box
        // ticked, only when a password was saved too.
        if (!TextUtils.isEmpty(phoneNumber)) {
            // 用户有记住手机号
            etPhonePassword.setText(phoneNumber);
            if (!TextUtils.isEmpty(savedPass)) {
                // 有记住密码
                etPassword.setText(savedPass);
                rememberCheck.setChecked(true);
            }
        } else {
            // 从未保存过，清除密码
            SpUtil.putString(this, "password", "");
        }
        loginCheck = findViewById(R.id.login_check);
        // Created before setupListeners so that the send-code and login handlers always find a
        // service.
        apiService = new ApiService(this);
		setupListeners();

        lineLoginButton = findViewById(R.id.imageButton1);
        // LINE login starts only with the agreement box ticked; otherwise a long toast asks the
        // user to accept first.
        lineLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginCheck.isChecked()) {
                    loginWithLine();
                }else {
                    Toast.makeText(UserLoginActivity.this,R.string.check_agreement,Toast.LENGTH_LONG).show();
                }

            }
        });
        requestQueue = Volley.newRequestQueue(this);

        // Initialize Facebook Login
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton = findViewById(R.id.imageButton3);
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginCheck.isChecked()) {
                    // Asks for the public_profile and email permissions. The outcome comes back
                    // through onActivityResult to callbackManager and then to the callback
                    // registered below.
                    LoginManager.getInstance().logInWithReadPermissions(UserLoginActivity.this, Arrays.asList("public_profile", "email"));
                }else {
                    Toast.makeText(UserLoginActivity.this,R.string.check_agreement,Toast.LENGTH_LONG).show();
                }

            }
        });
        // Registered once per onCreate. Success passes the access token to
        // handleFacebookAccessToken; cancel and error only log and toast.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {


                        Log.d(TAG, "Facebook login success");
                        // The SDK result has only a token, so the profile is fetched by a separate
                        // Graph request before anything reaches the server.
                        handleFacebookAccessToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "Facebook login canceled");
                        Toast.makeText(UserLoginActivity.this, "登录已取消", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e(TAG, "Facebook login error", error);
                        Toast.makeText(UserLoginActivity.this, "登录失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
        String web_client_id = getString(R.string.google_client_id);
        Log.i("GoogleSignIn", "Using Web Client ID: " + web_client_id);
        // The ID token is requested for the client ID in the google_client_id resource; the same
        // resource is logged on the line above.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(getString(R.string.google_client_id)) // 重要！
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        googleLoginButton = findViewById(R.id.imageButton2);
        // Checks run in a fixed order: agreement box first, then Google Play services
        // availability, and only then the sign-in launch. Each failed check returns early with a
        // message.
        googleLoginButton.setOnClickListener(v -> {

            // 1) 未勾選 → 提示先同意條款
            if (!loginCheck.isChecked()) {
                Toast.makeText(this, R.string.check_agreement, Toast.LENGTH_LONG).show();
                return;
            }

            // 2) 沒有 Google Play 服務或版本不足
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (status != ConnectionResult.SUCCESS) {
                // A user-resolvable status, such as an outdated Play services version, shows the
                // platform's repair dialog. Any other status shows a toast. Either way the sign-in
                // is not launched.
                if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                    GoogleApiAvailability.getInstance()
                            .getErrorDialog(this, status, LINE_LOGIN_REQUEST_CODE).show();
                } else {
                    Toast.makeText(this, "当前设备没有可用的 Google Play 服务，无法使用 Google 登录", Toast.LENGTH_LONG).show();
                }
                return;
            }

            // 3) 进行登入流程
            try {
                // Any Throwable from building or launching the intent is caught, so a failure here
                // shows a toast and the activity stays up.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                Log.d("GoogleSignIn", "Launching sign-in intent…");
                googleSignInLauncher.launch(signInIntent);
            } catch (Throwable t) {
                Log.e("GoogleSignIn", "launch error", t);
                Toast.makeText(this, "无法启动 Google 登录：" + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * finish() takes the login screen off the back stack, so pressing back from the main screen
     * does not return here.
     */
    private void navigateToMainActivity() {
        startActivity(new Intent(UserLoginActivity.this, MyMainActivity.class));
        finish(); // 结束当前登录 Activit
    }

    /**
     * Returns true only when "AppPrefs" holds a non-null "Token" and "UserData" holds a "uid" key.
     * storeToken and verifyToken write these two values separately.
     */
    private boolean isUserLoggedIn() {
        SharedPreferences appPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        String token = appPreferences.getString("Token", null);
        if (token == null) {
            return false;
        }
        SharedPreferences userPreferences = getSharedPreferences("UserData", MODE_PRIVATE);
        if (!userPreferences.contains("uid")) {
            return false;
        }
        return true;
    }

    /**
     * Must run after setContentView; every lookup here depends on views from frag_user_login_new.
     */
    private void initViews() {
        tabPassword = findViewById(R.id.tab_password);
        tabVerify = findViewById(R.id.tab_verify);
        layoutPassword = findViewById(R.id.layout_password);
        layoutVerify = findViewById(R.id.layout_verify);
        etPhonePassword = findViewById(R.id.et_phone_password);
        etPassword = findViewById(R.id.et_password);
        etPhoneVerify = findViewById(R.id.et_phone_verify);
        etCode = findViewById(R.id.et_code);
        btnSendCode = findViewById(R.id.btn_send_code);
        btnLogin = findViewById(R.id.btn_login);
        underlinePassword = findViewById(R.id.underline_password);
        underlineVerify = findViewById(R.id.underline_verify);
        rememberCheck = findViewById(R.id.remember_check);
        tvServiceAgreement = findViewById(R.id.tv_service_agreement);
        tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
        spLanguage = findViewById(R.id.sp_language);
    }

    /**
     * Wires the mode tabs, send-code, login and the two policy links. loginCheck must already be
     * assigned, which onCreate does just before calling this.
     */
    private void setupListeners() {

        // 切换登录模式
        tabPassword.setOnClickListener(v -> switchLoginMode(true));
        tabVerify.setOnClickListener(v -> switchLoginMode(false));

        // Checks the agreement box, then requires an 11-character phone number. After that it
        // moves focus to the code field, shows the keyboard and starts the countdown before
        // sending the request, so the button is disabled for 60 seconds even if the request fails.
        btnSendCode.setOnClickListener(v -> {
            if (!loginCheck.isChecked()) {
                Toast.makeText(this,getString(R.string.check_agreement),Toast.LENGTH_LONG).show();
            }else {
                if (validatePhone()) {
                    etCode.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(etCode, InputMethodManager.SHOW_IMPLICIT);
                    }
                    startCountDown();
                    // 调用发送验证码API
                    String phoneNumber = etPhoneVerify.getText().toString().trim();
                    sendVerificationCode(phoneNumber);
                }
            }

        });

        // 登录按钮点击
        btnLogin.setOnClickListener(v -> {
            if (!loginCheck.isChecked()) {
                Toast.makeText(this,getString(R.string.check_agreement),Toast.LENGTH_LONG).show();
            }else {
                // The mode flag set by the tabs picks the handler. Only the password path
                // validates its input locally.
                if (isPasswordMode) {
                    handlePasswordLogin();
                } else {
                    // 处理验证码登录
                    handleVerifyLogin();
                }
            }

        });


        // 服务协议和隐私条款
        tvServiceAgreement.setOnClickListener(v -> {
            // Opens the in-app web view with a relative page path in the "URL" extra; the privacy
            // link below does the same.
            Intent in = new Intent(this, WebViewActivity.class);
            in.putExtra("URL", "policy/user_agreement.html");
            startActivity(in);
        });

        tvPrivacyPolicy.setOnClickListener(v -> {
            Intent in = new Intent(this, WebViewActivity.class);
            in.putExtra("URL", "policy/privacy_policy.html");
            startActivity(in);

        });
    }

    /**
     * Toggles the two input panels with GONE, so only one takes space. The underlines use
     * INVISIBLE, so both keep their room and the tabs do not shift when the selection changes.
     */
    private void switchLoginMode(boolean passwordMode) {
        isPasswordMode = passwordMode;
        layoutPassword.setVisibility(passwordMode ? View.VISIBLE : View.GONE);
        layoutVerify.setVisibility(passwordMode ? View.GONE : View.VISIBLE);

        if (passwordMode) {
            // 设置密码标签为选中样式
            tabPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_text_selected));
            tabVerify.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_text_normal));
            tabPassword.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tabVerify.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
            underlineVerify.setVisibility(View.INVISIBLE);
            underlinePassword.setVisibility(View.VISIBLE);
        } else {
            // 设置验证码标签为选中样式
            tabVerify.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_text_selected));
            tabPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_text_normal));
            tabVerify.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tabPassword.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
            underlinePassword.setVisibility(View.INVISIBLE);
            underlineVerify.setVisibility(View.VISIBLE);
        }
    }

    // 倒计时逻辑
    private void startCountDown() {
        // The button stays disabled for 60 000 ms and is relabelled about once a second. Integer
        // division truncates, so 45 200 ms remaining shows "45s".
        btnSendCode.setEnabled(false);
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                btnSendCode.setText((millisUntilFinished / 1000) + "s");
            }

            // When the countdown ends the button is relabelled and enabled again for a resend.
            public void onFinish() {
                btnSendCode.setText("重新发送");
                btnSendCode.setEnabled(true);
            }
        }.start();
    }

    // 验证手机号
    private boolean validatePhone() {
        // Only the trimmed length is checked, not the characters. "138 0000 0000" keeps its inner
        // spaces, has 13 characters and is rejected, while any 11 characters pass.
        String phone = etPhoneVerify.getText().toString().trim();
        if (phone.length() != 11) {
            Toast.makeText(this, R.string.ph_format_err, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // 处理密码登录
    private void handlePasswordLogin() {
        // Both fields are trimmed, so a password with leading or trailing spaces is sent without
        // them. The username must have exactly 11 characters, the same rule validatePhone applies.
        String username = etPhonePassword.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (username.length() != 11 || password.isEmpty()) {
            Toast.makeText(this, R.string.complete_information, Toast.LENGTH_SHORT).show();
            return;
        }
        // The click handler has already checked the box; this second check keeps the method's
        // precondition on its own.
        if (!loginCheck.isChecked()) {
            Toast.makeText(this,getString(R.string.check_agreement),Toast.LENGTH_LONG).show();
            return;
        }
        loginpass(username, password);
    }

    // 处理验证码登录
    private void handleVerifyLogin() {
        // The phone number and code go to the server as typed and trimmed, with no local checks;
        // the server's "success" flag decides the outcome.
        String phoneNumber = etPhoneVerify.getText().toString().trim();
        String verificationCode = etCode.getText().toString().trim();
        loginUser(phoneNumber,verificationCode);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops later onTick and onFinish calls from updating the button of a destroyed
        // activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends {"phoneNumber": ...} as JSON. The response handler runs through runOnUiThread because
     * it shows toasts. Only the boolean "success" chooses which toast appears.
     */
    private void sendVerificationCode(String phoneNumber) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("phoneNumber", phoneNumber);

            apiService.postJsonRequest(
                    "code/send-verification-code.php",
                    postData,
                    response -> runOnUiThread(() -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // optBoolean gives false when "success" is missing or not a boolean,
                            // so such a reply takes the failure toast.
                            boolean success = jsonResponse.optBoolean("success");
                            String message = jsonResponse.optString("message");

                            if(success) {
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
     * Rather than reading grantResults, it checks both storage permissions again. It calls
     * writeFile only when read and write are both granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "存储权限获取失败", Toast.LENGTH_SHORT).show();

            } else {

                writeFile();
            }
        }
    }


    /**
     * Three independent checks run in sequence. The storage-manager result is handled only on API
     * 30+, the LINE result is forwarded, and every call, whatever its request code, is passed on
     * to the Facebook callbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {

                writeFile();

            } else {
                Toast.makeText(this, "存储权限获取失败", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == LINE_LOGIN_REQUEST_CODE) {
            // The result is parsed from the returned intent and forwarded whatever its status, so
            // success, cancel and error are all handled by LineLoginResultActivity.
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);

            // 传递LINE登录结果到新Activity
            Intent intent = new Intent(this, LineLoginResultActivity.class);
            intent.putExtra("line_login_result", result);
            startActivity(intent);
        }
		
		// Placed outside the request-code checks so that the Facebook login result, which arrives
		// with the SDK's own request code, reaches the registered callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    private void writeFile() {
        // Builds a folder path at the root of external storage, named after the app_name string
        // and ending in a separator.
        String szPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator;
        Log.i("wlb", "szPath ---> " + szPath);
        File file = new File(szPath);
        if (!file.exists()) {
            // mkdir creates only the last path segment, which is enough here because the parent is
            // the storage root.
            file.mkdir();
            Log.i("wlb", "不存在 ---> 创建");
        } else {
            Log.i("wlb", "存在 ---> 不创建");
        }
    }

    /**
     * Verification-code login. On success it stores the token, starts verifyToken, opens the main
     * screen, finishes and shows the server's message. On failure it shows the message, so the
     * text comes from the server in both cases.
     */
    private void loginUser(String phoneNumber, String verificationCode) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("phoneNumber", phoneNumber);
            postData.put("verificationCode", verificationCode);

            apiService.postJsonRequest(
                    "user/login/login.php",
                    postData,
                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean success = jsonResponse.optBoolean("success");
                            String message = jsonResponse.optString("message");

                            if (success) {
                                // optString returns an empty string when "token" is missing, and
                                // that empty value is what gets stored.
                                String token = jsonResponse.optString("token");
                                storeToken(token);
                                verifyToken();
                                // 登录成功
                                Intent intent = new Intent(UserLoginActivity.this, MyMainActivity.class);
                                startActivity(intent);
                                finish();

                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            } else {
                                // 登录失败
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // 处理JSON解析错误
                            Toast.makeText(this, "Response parsing error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // 网络或服务器错误处理
                        Toast.makeText(this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
            // 处理JSON构建错误
            Toast.makeText(this, "JSON building error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Password login sends form parameters, unlike the JSON body of the code login. The null guard
     * matters only if this runs before onCreate has created the service.
     */
    private void loginpass(String username, String password) {
        if (apiService == null) {
            apiService = new ApiService(this);
        }


        Map<String, String> params = new HashMap<>();
        params.put("phone_number", username);
        params.put("password", password);

        apiService.postRequest("user/login/password_login.php", params,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        boolean success = jsonResponse.optBoolean("success");
                        String message = jsonResponse.optString("message");

                        if (success) {
                            String token = jsonResponse.optString("token");
                            storeToken(token);
                            verifyToken();
                            // 勾选记住密码则保存账号和密码，否则清空
                            SpUtil.putString(UserLoginActivity.this, "username", rememberCheck.isChecked() ? username : "");
                            SpUtil.putString(UserLoginActivity.this, "password", rememberCheck.isChecked() ? password : "");
                            // 登录成功，跳转到主页面
                            Intent intent = new Intent(UserLoginActivity.this, MyMainActivity.class);
                            startActivity(intent);
                            finish();

                        } else {
                            // 登录失败，显示错误消息
                            Toast.makeText(UserLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // 处理JSON解析错误
                        e.printStackTrace();
                        Toast.makeText(UserLoginActivity.this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // 处理API请求错误
                    Toast.makeText(UserLoginActivity.this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * Writes the token under the "Token" key that isUserLoggedIn reads. apply() writes to disk
     * asynchronously, but later reads in this process see the new value right away.
     */
    private void storeToken(String token) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Token", token); // 存储Token
        editor.apply();
    }

    /**
     * Sends a GET with no parameters from this class. On success it copies six profile fields from
     * "data" into "UserData". getInt and getString throw if any field is missing, so a partial
     * reply stores nothing and shows the parse-error toast. Callers start this and then finish the
     * activity without waiting for it.
     */
    public void verifyToken() {
        apiService.getRequest("user/login/verifyToken.php",
                response -> runOnUiThread(() -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        boolean verified = jsonResponse.getBoolean("success");
                        if (verified) {
                            // Token 验证成功，提取用户数据
                            JSONObject data = jsonResponse.getJSONObject("data");
                            int uid = data.getInt("uid");
                            String phoneNumber = data.getString("phone_number");
                            String wallet = data.getString("wallet");
                            String nickname = data.getString("nickname");
                            String vipName = data.getString("vip_name");
                            String headimgurl = data.getString("headimgurl");

                            SharedPreferences userPreferences = getSharedPreferences("UserData", MODE_PRIVATE);
                            SharedPreferences.Editor editor = userPreferences.edit();
                            editor.putInt("uid",uid);
                            editor.putString("phone_number",phoneNumber);
                            editor.putString("wallet",wallet);
                            editor.putString("nickname",nickname);
                            editor.putString("vip_name",vipName);
                            editor.putString("headimgurl",headimgurl);
                            // This is the only place the shown code writes "uid", the key
                            // isUserLoggedIn needs before it skips the login screen.
                            editor.apply();
                        } else {
                            // Token 验证失败，显示错误消息
                            String message = jsonResponse.getString("message");
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // 处理 JSON 解析错误

                        Toast.makeText(this, R.string.parse_err, Toast.LENGTH_LONG).show();
                    }
                }),
                error -> runOnUiThread(() -> {
                    // 处理网络或服务器错误
                    Toast.makeText(this, R.string.inter_err, Toast.LENGTH_LONG).show();
                })
        );
    }

    /**
     * Shows the consent dialog on first launch. Only the title substring inside the policy text is
     * clickable, and it opens the privacy page in the web view.
     */
    public void showPrivacyPolicyDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_privacy_policy, null);
        builder.setView(view);

        TextView textView = view.findViewById(R.id.text_view_privacy_policy);
        String privacyPolicy = getString(R.string.app_privacy_policy);
        SpannableString spannableString = new SpannableString(privacyPolicy);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent in = new Intent(UserLoginActivity.this, WebViewActivity.class);
                // The page URL is built from the "qjhulian.web.base" system property, with a
                // built-in base used when the property is unset.
                in.putExtra("URL", System.getProperty("qjhulian.web.base", "https://app-site.example/") + "policy/privacy_policy.html");
                startActivity(in);
            }
        };
        String clickableText = getString(R.string.app_privacy_policy_title);
        // The title string must occur inside the policy string; otherwise indexOf returns -1 and
        // setSpan throws. The span covers exactly the title's characters, exclusive at both ends.
        spannableString.setSpan(clickableSpan, privacyPolicy.indexOf(clickableText), privacyPolicy.indexOf(clickableText) + clickableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // The dialog cannot be dismissed with back or an outside tap, so the user has to choose
        // one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Clearing the flag and then recreating runs onCreate again, now past the
                // first-launch branch, which builds the normal login screen.
                editor.putBoolean(KEY_FIRST_TIME, false);
                editor.apply();
                recreate();
            }
        });
        builder.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Leaves the flag true and finishes, so the dialog appears again on the next
                // launch.
                editor.putBoolean(KEY_FIRST_TIME, true);
                editor.apply();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        // The window is resized in the show listener because the dialog's window settles its
        // layout only when shown; the result is full width, content height, centred.
        dialog.setOnShowListener(dialogInterface -> {
            Window window = dialog.getWindow();
            if (window != null) {
                // 宽度全屏，高度自适应
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // 将对话框居中
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
            }
        });
        dialog.show();


    }

    /**
     * Stores the language of the current configuration's locale under "Language" and applies it.
     * Only the language part is kept, so a zh_TW configuration is stored as "zh".
     */
    protected void setAppLocale() {
        String deviceLanguage = getResources().getConfiguration().locale.getLanguage();

        SharedPreferences prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Language", deviceLanguage);
        editor.apply();

        Locale locale = new Locale(deviceLanguage);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();

        configuration.setLocale(locale);

        // 更新 Resources 配置
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Reads the stored language, defaulting to "zh" and mapping "ch-TW" to "zh-TW", and compares
     * it with the locale the resources use now. On a mismatch it applies the stored one and calls
     * recreate(); recreate() only schedules the rebuild, so the rest of onCreate still runs first.
     */
    private void checkAndApplyLanguage() {
        // 获取当前SharedPreferences中存储的语言
        SharedPreferences prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String storedLang = prefs.getString("Language", "zh");

        if ("ch-TW".equalsIgnoreCase(storedLang)) {
            storedLang = "zh-TW";
        }

        // 获取当前应用的语言
        Locale currentLocale;
        // From API 24 the configuration holds a locale list, and its first entry is the one in
        // effect; older versions expose a single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = getResources().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = getResources().getConfiguration().locale;
        }

        // 使用 LanguageUtils 来比较语言是否一致，会处理语言标签的差异
        if (!LanguageUtils.isSameLang(storedLang, currentLocale)) {
            applyLanguage();  // 更新应用语言
            recreate();  // 重新创建Activity以应用新的语言设置
        }
    }

    protected void applyLanguage() {
        SharedPreferences prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String language = prefs.getString("Language", "zh");

        if ("ch-TW".equalsIgnoreCase(language)) {
            language = "zh-TW";
        }

        Locale locale;
        // A hyphenated tag must go through forLanguageTag. "zh-TW" then becomes language zh with
        // region TW, whereas new Locale("zh-TW") would take the whole string as the language.
        if (language.contains("-")) {
            locale = Locale.forLanguageTag(language);
        } else {
            locale = new Locale(language);
        }
        // The locale is set both as the JVM default and on the resources configuration, so
        // formatting and string lookup agree.
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
    /**
     * Casts the application object to AppData, so the manifest's application class must be AppData
     * or this throws ClassCastException.
     */
    public void initVideoAndConfig() {
        ((AppData) getApplication()).loadInitialData();
    }

    /**
     * getResult throws ApiException when sign-in failed, and the catch block turns that into a
     * toast with the status code. On success, email, display name, account id and photo URL go to
     * the server as form parameters.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                String gmail = account.getEmail();
                String displayName = account.getDisplayName();
                String unionId = account.getId();
                // String.valueOf on a null photo Uri gives the text "null", which is what is sent
                // for an account without a photo.
                String headImgUrl = String.valueOf(account.getPhotoUrl());

                Log.i("GoogleSignIn", "email=" + gmail + ", displayName=" + displayName
                        + ", id=" + unionId + ", idToken=" + headImgUrl);
                Map<String, String> params = new HashMap<>();
                params.put("gmail", gmail);
                params.put("displayName", displayName);
                params.put("unionId", unionId);
                params.put("headImgUrl", headImgUrl);
                apiService.postRequest("user/login/google_login.php", params,
                        response -> {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                boolean success = jsonResponse.optBoolean("success");
                                // When "success" is true, code 200 leads to verifyToken and the
                                // main screen. Any other code stores "userInfo" and opens phone
                                // binding with type "google". When "success" is false nothing
                                // further happens and no message is shown.
                                int code = jsonResponse.optInt("code");

                                if (success) {
                                    String userInfo =  jsonResponse.optString("userInfo");
                                    String token = jsonResponse.optString("token");
                                    storeToken(token);
                                    if (code == 200) {
                                        verifyToken();
                                        startActivity(new Intent(UserLoginActivity.this, MyMainActivity.class));
                                        finish();
                                    } else {
                                        storeuserInfo(userInfo);
                                        navigateToBindActivity("google");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            // 网络或服务器错误处理
                            Toast.makeText(this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                );
            }
        } catch (ApiException e) {
            Log.e("GoogleSignIn", "statusCode=" + e.getStatusCode() + ", message=" + e.getMessage(), e);
            Toast.makeText(this, "Google 登录失败，code=" + e.getStatusCode(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the server's userInfo text as a raw string under "AppPrefs", next to the token.
     */
    private void storeuserInfo(String userInfo) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userInfo", userInfo); // 存储用户信息
        editor.apply();
    }

    /**
     * CLEAR_TOP with NEW_TASK, together with finish(), leaves the binding screen without this
     * login screen behind it. The "type" extra tells it which provider started the flow.
     */
    private void navigateToBindActivity(String option) {
        Intent intent = new Intent(UserLoginActivity.this, BindmobileActivity.class);
        // 设置 Intent 的标志，清除之前的所有 Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // 将登录类型传给 BindmobileActivity
        intent.putExtra("type", option);
        startActivity(intent);
        finish();
    }

    /**
     * Requests the profile, OpenID Connect and email scopes for the channel ID in resources. The
     * result comes back through onActivityResult under LINE_LOGIN_REQUEST_CODE.
     */
    private void loginWithLine() {
        String channelId = getString(R.string.line_channel_id);
        LineAuthenticationParams params = new LineAuthenticationParams.Builder()
                .scopes(Arrays.asList(Scope.PROFILE, Scope.OPENID_CONNECT, Scope.OC_EMAIL))
                .build();

        try {
            Intent intent = LineLoginApi.getLoginIntent(this, channelId, params);
            startActivityForResult(intent, LINE_LOGIN_REQUEST_CODE);
        } catch (Exception e) {
            // 检查是否是应用未安装的异常
            if (e instanceof android.content.ActivityNotFoundException) {
                handleLineAppNotInstalled();
            } else {
                Toast.makeText(this, R.string.line_login_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleLineAppNotInstalled() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.line_app_required_title)
                .setMessage(R.string.line_app_required_message)
                .setPositiveButton(R.string.install, (dialog, which) -> {
                    // The store app is tried first through its market scheme. If no activity
                    // handles that, the same listing opens as a web page.
                    try {
                        // 优先尝试打开应用商店
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=jp.naver.line.android"));
                        startActivity(marketIntent);
                    } catch (ActivityNotFoundException e) {
                        // 如果没有安装应用商店，则打开浏览器
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android"));
                        startActivity(webIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

	/**
	 * Fetches the user's profile with the SDK token. The id and name are required, and getString
	 * throws if either is missing, which shows a parse toast. Email is optional and may be empty.
	 * The picture URL is read from picture.data.url.
	 */
	private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken: " + token);

        // 获取用户信息
        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A Graph error ends the flow here with a toast; nothing is sent to the
                        // server.
                        if (response.getError() != null) {
                            // 处理错误
                            Log.e(TAG, "Facebook Graph API error", response.getError().getException());
                            Toast.makeText(UserLoginActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            String userId = object.getString("id");
                            String userName = object.getString("name");
                            String userEmail = object.optString("email", "");
                            String userPictureUrl = "";

                            // 获取用户头像
                            JSONObject pictureObj = object.optJSONObject("picture");
                            if (pictureObj != null) {
                                JSONObject data = pictureObj.optJSONObject("data");
                                if (data != null) {
                                    userPictureUrl = data.optString("url", "");
                                }
                            }

                            // 如果没有获取到头像URL，使用默认URL
                            if (userPictureUrl.isEmpty()) {
                                userPictureUrl = "https://graph.facebook.com/" + userId + "/picture?type=large";
                            }

                            Log.d(TAG, "User Info: " + userName + ", " + userEmail + ", " + userPictureUrl);

                            // 发送到服务器
                            sendAccessTokenToServer(userId, userName, userEmail, userPictureUrl, token.getToken());

                        } catch (JSONException e) {
                            Log.e(TAG, "JSON parsing error", e);
                            Toast.makeText(UserLoginActivity.this, "解析用户信息失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        Bundle parameters = new Bundle();
        // The fields parameter limits the reply to what the callback reads and asks for the large
        // picture variant. executeAsync returns at once, and the callback above runs when the
        // reply arrives.
        parameters.putString("fields", "id,name,email,picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Sends the Facebook profile and access token to the server and handles the reply like the
     * Google flow: code 200 means a finished login, and any other successful code leads to phone
     * binding with type "facebook".
     */
    private void sendAccessTokenToServer(String userId, String userName, String userEmail, 
                                       String userPictureUrl, String accessToken) {
        // 准备发送到服务器的数据
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("id", userId);
        params.put("name", userName);
        params.put("email", userEmail);
        params.put("picture", userPictureUrl);

        apiService.postRequest("user/login/facebook_login.php", params,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        boolean success = jsonResponse.optBoolean("success");
                        int code = jsonResponse.optInt("code");
                        // A reply with "success" false, or one that cannot be parsed, leaves the
                        // user on this screen with no message; only network errors show a toast.
                        if (success) {
                            String userInfo =  jsonResponse.optString("userInfo");
                            String token = jsonResponse.optString("token");
                            storeToken(token);
                            if (code == 200){//登录成功
                                verifyToken();
                                startActivity(new Intent(UserLoginActivity.this, MyMainActivity.class));
                                finish();
                            }else {
                                storeuserInfo(userInfo);
                                navigateToBindActivity("facebook");
                            }
                        }
                    } catch (JSONException e) {
                        // 处理JSON解析错误
                        e.printStackTrace();
                    }
                },
                error -> {
                    // 处理API请求错误
                    Toast.makeText(UserLoginActivity.this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
        );
    }


    /**
     * The entries array supplies the labels and the values array the codes by position, so the two
     * arrays must have the same order and length. The stored language is matched against the
     * values ignoring case; if nothing matches, for example a stored "fr" that is not listed, the
     * first item stays selected.
     */
    private void setupLanguageSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.login_language_entries, android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLanguage.setAdapter(adapter);

        // 读取当前设置的语言，回显到下拉列表（忽略大小寫比較）
        SharedPreferences prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String storedLang = prefs.getString("Language", "zh");

        if ("ch-TW".equalsIgnoreCase(storedLang)) {
            storedLang = "zh-TW";
        }
        String[] languageValues = getResources().getStringArray(R.array.login_language_values);
        int selectedIndex = 0;
        for (int i = 0; i < languageValues.length; i++) {
            if (languageValues[i].equalsIgnoreCase(storedLang)) {
                selectedIndex = i;
                break;
            }
        }
        // The flag stays true until the posted runnable runs, so an onItemSelected from this
        // programmatic selection that arrives before then is ignored. Passing false also skips the
        // selection animation.
        suppressInitCallback = true;
        spLanguage.setSelection(selectedIndex, false);
        spLanguage.post(() -> suppressInitCallback = false);

        // 監聽用戶手動選擇語言
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Drops the callback caused by the initial selection above.
                if (UserLoginActivity.this.suppressInitCallback) return;
                String selectedLanguage = getResources().getStringArray(R.array.login_language_values)[position];

                // 讀取已儲存的語系，若與選中相同，則不重建
                SharedPreferences prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
                String currentLang = prefs.getString("Language", "zh");
                if ("ch-TW".equalsIgnoreCase(currentLang)) {
                    currentLang = "zh-TW";
                }

                // 忽略大小寫比較，相同就直接 return
                if (selectedLanguage.equalsIgnoreCase(currentLang)) {
                    return;
                }

                // 如果選擇的語系與當前不同，則真正設定並重建介面
                LanguageUtils.setAppLocale(UserLoginActivity.this, selectedLanguage);
                // recreate() runs onCreate again, which rebuilds the screen and reapplies the
                // language through checkAndApplyLanguage.
                recreate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // not use
            }
        });
    }
    /**
     * Returns false for every message, so this screen handles none of them.
     */
    @Override
    public boolean OnUIMessage(Message msg) {
        return false;
    }
}
