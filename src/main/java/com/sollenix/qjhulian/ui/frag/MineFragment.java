/*
 * Shows the signed-in user's profile page. It fills the views from the cached "UserData"
 * preferences first. It then calls verifyToken, whose reply goes through processResponse either to
 * updateUserData, which refreshes some views and rewrites the cache, or to a login prompt. The
 * fields uid, nickname, phoneNumber, headimgurl, vip, cumulativeSpending and levelMessage are
 * shared state that the click handlers read when they build URLs and request parameters, so each
 * holds either the cached value or the last verified one. verifyToken and GetUpgradeRequirement
 * drop their reply when the fragment has no activity, and otherwise post their work to the UI
 * thread.
 */
package com.sollenix.qjhulian.ui.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.UserLoginActivity;
import com.sollenix.qjhulian.ui.mycar.CarListActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment {
    private boolean isFirstLoad = true;
    private TextView vipRemarkTextView, levelTextView, energyTextView, usernameTextView;
    private ShapeableImageView profileImageView;
    private TextView tv_energy_value, uidTextView;
    ImageView vip_image, vip_detail_image;
    private Button btn_recharge;
    private TextView vip_detail_level;
    /**
     * headimgurl, uid, phoneNumber and nickname start from the cache in initViews and are
     * overwritten by updateUserData. The support-chat link and the nickname request read whatever
     * value is current at click time.
     */
    private String headimgurl;
    private int uid;
    /**
     * cumulativeSpending has no cached source and stays null until a successful verifyToken. vip
     * falls back to "1" when nothing is cached.
     */
    private String phoneNumber, nickname, cumulativeSpending, vip;
    private ApiService apiService;
    /**
     * Holds the server's "nextLevel" number. It is 0 until updateUserData runs and goes unchanged
     * into the member-center query.
     */
    private int levelMessage;
    /**
     * Registered in onCreate. The Codes screen is launched through it, so its result can trigger a
     * refresh.
     */
    private ActivityResultLauncher<Intent> redeemCodeLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        initViews(view);
        setListeners(view);
        // apiService is created after the listeners are attached. This works because handlers and
        // verifyToken run only later, from onViewCreated or a click.
        apiService = new ApiService(getContext());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The icon font is read from assets on each view creation and handed to every arrow view
        // through setArrowIcon.
        Typeface iconfont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/iconfont.ttf");

        TextView arrow1 = view.findViewById(R.id.gengdu1);
        TextView arrow2 = view.findViewById(R.id.gengdu2);
        TextView arrow11 = view.findViewById(R.id.gengdu11);
        TextView arrow6 = view.findViewById(R.id.gengdu6);
        TextView arrow12 = view.findViewById(R.id.gengdu12);
        setArrowIcon(arrow1, iconfont);
        setArrowIcon(arrow2, iconfont);
        setArrowIcon(arrow11, iconfont);
        setArrowIcon(arrow6, iconfont);
        setArrowIcon(arrow12, iconfont);
        // Runs after initViews has shown the cached values, so the screen shows stored data first
        // and is updated when the reply arrives.
        verifyToken();
        Log.d("onViewCreated: ", "页面被加载");
    }

    private void setArrowIcon(TextView textView, Typeface typeface) {
        textView.setTypeface(typeface);
        // The character shows as the intended icon only while the typeface set just above is
        // applied to the view.
        textView.setText("\ue60b");
    }

    @SuppressLint("SuspiciousIndentation")
    private void initViews(View view) {
        usernameTextView = view.findViewById(R.id.username);
        levelTextView = view.findViewById(R.id.level);
        energyTextView = view.findViewById(R.id.money_nub);
        profileImageView = view.findViewById(R.id.profile_image);
        tv_energy_value = view.findViewById(R.id.tv_energy_value);
        uidTextView = view.findViewById(R.id.uidd);
        vip_image = view.findViewById(R.id.vip_image);
        vip_detail_image = view.findViewById(R.id.vip_detail_image);
        vipRemarkTextView = view.findViewById(R.id.vip_remark);
        vip_detail_level = view.findViewById(R.id.vip_detail_level);
        // When nothing is cached, for example before any login, the values fall back to an empty
        // string, 0, or "1" for vip.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        String savedHeadImgUrl = sharedPreferences.getString("headimgurl", "");
        String wallet = sharedPreferences.getString("wallet", "");
        nickname = sharedPreferences.getString("nickname", "");
        String vipname = sharedPreferences.getString("vip_name", "");
        // With no cached account this label reads "ID:0".
        String uidText = "ID:" + sharedPreferences.getInt("uid", 0);
        // the stored account until verifyToken answers
        uid = sharedPreferences.getInt("uid", 0);
        phoneNumber = sharedPreferences.getString("phone_number", "");
        headimgurl = savedHeadImgUrl;
        vip = sharedPreferences.getString("vip", "1");
        // The host comes from a system property, with a default when it is unset. For example, vip
        // "3" makes the path end in /app/img/vip/new_3.png.
        String vipBadgeUrl = System.getProperty("qjhulian.app.host", "https://app.example") + "/app/img/vip/new_" + vip + ".png";

        // Both badge views load the same URL. updateUserData does not reload them, so a new vip
        // level shows its badge only when the view is created again.
        Glide.with(this)
                .load(vipBadgeUrl)
                .into(vip_image);
        Glide.with(this)
                .load(vipBadgeUrl)
                .into(vip_detail_image);
            energyTextView.setText(wallet);
            usernameTextView.setText(nickname);
            levelTextView.setText(vipname);
            vip_detail_level.setText(vipname);
            uidTextView.setText(uidText);
            // DiskCacheStrategy.ALL keeps the avatar on disk, so an avatar loaded before can be
            // shown from disk.
            Glide.with(this)
                    .load(savedHeadImgUrl)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(profileImageView);
        Log.d("MySetFragment", "初次载入");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("onViewCreated: ", "0122" + "页面被加载");

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // Only the wallet is re-read on resume, which picks up a balance written to "UserData"
        // while the fragment was paused. The other views keep the text set by initViews or
        // updateUserData.
        String wallet = sharedPreferences.getString("wallet", "");

        energyTextView.setText(wallet);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered here because the fragment result API accepts registration
        // only before the fragment reaches the started state.
        redeemCodeLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any other result code, such as a cancelled redemption, leaves the shown
                        // data unchanged.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Log.d("MySetFragment", "兑换成功，刷新数据");
                            verifyToken();
                        }
                    }
                }
        );
    }

    private void setListeners(View view) {
        view.findViewById(R.id.vip).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), Codes.class);
            redeemCodeLauncher.launch(intent);
        });

        view.findViewById(R.id.report_feedback).setOnClickListener(v -> startActivity(new Intent(getActivity(), FeedbackActivity.class)));

        view.findViewById(R.id.layout_share).setOnClickListener(v -> startActivity(new Intent(getActivity(), My_Orders.class)));

        view.findViewById(R.id.layout_about).setOnClickListener(v -> startActivity(new Intent(getActivity(), AboutActivity.class)));

        view.findViewById(R.id.layout_set).setOnClickListener(v -> startActivity(new Intent(getActivity(), SettingsActivity.class)));

        view.findViewById(R.id.Reservation).setOnClickListener(v -> startActivity(new Intent(getActivity(), ReservationActivity.class)));

        view.findViewById(R.id.nub).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            StringBuilder urlBuilder = new StringBuilder("https://chatbot.weixin.qq.com/webapp/auth/YOUR_CHATBOT_ID?openid=");
            // Nickname, phone and avatar are URL-encoded, but uid and the fixed robotName part are
            // appended as they are. For example, uid 42, nickname "abc" and phone "123" give
            // openid=42&nickname=abc(123)&avatar=...
            urlBuilder.append(uid)
                    .append("&nickname=")
                    .append(Uri.encode(nickname)).append("(")
                    .append(Uri.encode(phoneNumber)).append(")")
                    .append("&avatar=").append(Uri.encode(headimgurl))
                    .append("&robotName=小熊远控");
            String fullUrl = urlBuilder.toString();
            intent.putExtra("URL", fullUrl);
            startActivity(intent);
        });

        btn_recharge = view.findViewById(R.id.btn_recharge);
        btn_recharge.setOnClickListener(v -> startActivity(new Intent(getActivity(), PurchaseActivity.class)));

        view.findViewById(R.id.left_layout).setOnClickListener(v -> startActivity(new Intent(getActivity(), EnergyListActivity.class)));
        view.findViewById(R.id.username).setOnClickListener(v -> showEditNicknameDialog());
        view.findViewById(R.id.level).setOnClickListener(v -> GetUpgradeRequirement());
        view.findViewById(R.id.uidd).setOnClickListener(v -> {
            // The copied text is the label as displayed, including the "ID:" prefix added in
            // initViews.
            String userCode = ((TextView) v).getText().toString();
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("UserID", userCode);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), R.string.user_id_copied, Toast.LENGTH_SHORT).show();
        });
        view.findViewById(R.id.vip_detail).setOnClickListener(v -> {
            if (cumulativeSpending == null) return; // only verifyToken gives it
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
            // The language is read from a separate preferences file, "AppSettings", and defaults
            // to "zh".
            String language = sharedPreferences.getString("Language", "zh");
            // The spending string is rounded to the nearest whole number. For example, "1234.5"
            // becomes 1235 and "99.4" becomes 99.
            int cumulative = (int) Math.round(Double.parseDouble(cumulativeSpending));
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            // Only a relative page name and query go to WebViewActivity, for example
            // memberCenter.html?level=3&cumulative=1235&levelMessage=500&language=zh.
            StringBuilder urlBuilder = new StringBuilder("memberCenter.html?");
            urlBuilder.append("level=")
                    .append(vip)
                    .append("&cumulative=")
                    .append(cumulative)
                    .append("&levelMessage=")
                    .append(levelMessage)
                    .append("&language=")
                    .append(language);
            String fullUrl = urlBuilder.toString();
            intent.putExtra("URL", fullUrl);
            startActivity(intent);
        });
        view.findViewById(R.id.cony_link).setOnClickListener(v -> copyAppLink());
    }

    private void showEditNicknameDialog() {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_edit_nickname);

        EditText editNickname = dialog.findViewById(R.id.edit_nickname);
        Button btnEdit = dialog.findViewById(R.id.btn_edit);
        Button btnClose = dialog.findViewById(R.id.btn_close);

        btnEdit.setOnClickListener(v -> {
            // The input is trimmed, so a nickname made only of spaces counts as empty and no
            // request is sent.
            String newNickname = editNickname.getText().toString().trim();
            if (!newNickname.isEmpty()) {
                // The dialog is passed along so the request callbacks can close it once the server
                // answers.
                updateNickname(newNickname, dialog);
            } else {
                Toast.makeText(getActivity(), R.string.nickname_empty, Toast.LENGTH_SHORT).show();
            }
        });

        btnClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void updateNickname(String newNickname, Dialog dialog) {
        Map<String, String> params = new HashMap<>();
        // The uid sent is the current field value, which is still the cached one if verifyToken
        // has not replied yet.
        params.put("uid", String.valueOf(uid));
        params.put("nickname", newNickname);

        apiService.postRequest("user/set/updateNickname.php", params,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply without a "success" key throws JSONException and ends up in the
                        // catch below.
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            Toast.makeText(getActivity(), "昵称修改成功", Toast.LENGTH_SHORT).show();
                            // On success this updates the label and the cached "nickname". The
                            // nickname field used for the support link is set only by
                            // updateUserData.
                            usernameTextView.setText(newNickname);
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("nickname", newNickname);
                            editor.apply();
                        } else {
                            String message = jsonObject.getString("message");
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), "更新昵称失败", Toast.LENGTH_SHORT).show();
                    } finally {
                        // The finally block closes the dialog after success, server refusal or a
                        // parse failure alike. The network-error callback closes it on its own.
                        dialog.dismiss();
                    }
                },
                error -> {
                    Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
        );
    }

    public void GetUpgradeRequirement() {
        // Fetches the upgrade message and shows it both as a long toast and in the remark line,
        // replacing the text updateUserData put there.
        apiService.getRequest("user/top/GetUpgradeRequirement.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Activity activity = getActivity();
                // The reply is ignored when the fragment has no activity. Otherwise the view work
                // is posted to the UI thread.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        try {
                            Log.e("GetUpgradeRequirement: ", response);
                            JSONObject jsonObject = new JSONObject(response);
                            String message = jsonObject.getString("message");
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            vipRemarkTextView.setText(message);
                        } catch (JSONException e) {
                            Toast.makeText(activity, "解析用户数据出错", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, error -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "网络错误", Toast.LENGTH_LONG).show());
            }
        });
    }

    public void verifyToken() {
        // No parameters are passed here, so the request carries only what ApiService adds itself.
        apiService.getRequest("user/login/verifyToken.php",
                response -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            try {
                                processResponse(response);
                            } catch (JSONException e) {
                                Toast.makeText(activity, "解析用户数据出错", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                },
                error -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> Toast.makeText(activity, "网络错误", Toast.LENGTH_LONG).show());
                    }
                });
    }


    /**
     * A reply missing "success", or a success reply without a "data" object, throws JSONException
     * up to verifyToken, which shows the parse-error toast.
     */
    private void processResponse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        Log.e("verifyToken: ", response);
        boolean success = jsonObject.getBoolean("success");

        if (success) {
            updateUserData(jsonObject.getJSONObject("data"));
        } else {
            // A failed check opens a login prompt. Its positive button clears the whole "AppPrefs"
            // file, not "UserData", before opening UserLoginActivity.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("登录提醒")
                    .setMessage("登陆账号，可查看更多内容")
                    .setPositiveButton("去登陆", (dialog, which) -> {
                        @SuppressLint("UseRequireInsteadOfGet") SharedPreferences sharedPref = requireActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.clear();
                        editor.apply();

                        Intent intent = new Intent(getActivity(), UserLoginActivity.class);
                        startActivity(intent);
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        dialog.dismiss();
                    });

            AlertDialog dialog = builder.create();

            // Width and gravity are applied in the show listener, once the dialog window exists.
            // This makes the prompt span the screen width and sit centred.
            dialog.setOnShowListener(dialogInterface -> {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.gravity = Gravity.CENTER;
                    window.setAttributes(layoutParams);
                }
            });

            dialog.show();
        }
    }

    private void updateUserData(JSONObject data) throws JSONException {
        // Each key is required, because getInt and getString throw JSONException when a key is
        // missing. That ends the method at that point: fields read earlier keep their new values,
        // while the views and the cache below stay untouched.
        uid = data.getInt("uid");
        phoneNumber = data.getString("phone_number");
        String wallet = data.getString("wallet");
        nickname = data.getString("nickname");
        String vipName = data.getString("vip_name");
        headimgurl = data.getString("headimgurl");
        String energy =data.getString("energy");
        vip = data.getString("vip");
        cumulativeSpending = data.getString("cumulative_spending");
        levelMessage = data.getInt("nextLevel");
        // For example, nextLevel 500 shows the two string resources with 500 between them.
        vipRemarkTextView.setText(getString(R.string.upgrades_are_needed) + levelMessage + getString(R.string.upgrade_battery_unit));

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only the energy, wallet and remark views get new text here. Username, level and avatar
        // are written to the cache and appear at the next initViews. Energy and cumulativeSpending
        // are not cached.
        tv_energy_value.setText(energy);
        energyTextView.setText(wallet);
        editor.putInt("uid", uid);
        editor.putString("phone_number", phoneNumber);
        editor.putString("wallet", wallet);
        editor.putString("nickname", nickname);
        editor.putString("vip_name", vipName);
        editor.putString("vip", vip);
        editor.putString("headimgurl", headimgurl);
        // apply writes in the background. initViews and onResume read these keys back later.
        editor.apply();
    }

    public void copyAppLink() {
        // Asks the version endpoint for the download URL and, on success, opens a dialog that
        // offers to copy it.
        apiService.getRequest("api/check_version.php", response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean("success");

                if (success) {
                    String apkUrl = jsonObject.getString("apk_url");
                    showSimpleCopyDialog(apkUrl);
                } else {
                    String message = jsonObject.getString("message");
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), R.string.parse_err, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }, error -> {
            Toast.makeText(getActivity(), R.string.req_err, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });
    }

    private void showSimpleCopyDialog(String apkUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.copy_app_link);

        builder.setPositiveButton(R.string.copy_link, (dialog, which) -> {
            copyToClipboard(apkUrl);
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the buttons only after show(), which is why the colours are set after
        // that call.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(getActivity(), R.color.all_menu_type));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(getActivity(), R.color.all_menu_type));
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // This replaces the current clipboard content. The label is metadata; only the text is
        // pasted.
        ClipData clip = ClipData.newPlainText("下载链接", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), R.string.copy_link_success, Toast.LENGTH_SHORT).show();
    }
}
