/*
 * Lets the user link a device to the logged-in account by its MAC. The MAC is typed into the text
 * field or filled in from a scan result delivered to onActivityResult. The scan button opens the
 * scanner at once if the camera and media permissions are all held; otherwise it first requests
 * them through XXPermissions. Confirm checks that the trimmed MAC is non-empty and hands it to
 * bindDev. bindDev posts the MAC with the AppData auth values and, when the server returns code
 * 200, asks AppData to reload the user's device list.
 */
package com.sollenix.qjhulian.ui.dlg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.sollenix.http.FormKeyData;
import com.sollenix.http.HttpCallBack;
import com.sollenix.http.HttpOp;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.MyScanActivity;
import com.sollenix.qjhulian.ui.service.ApiUrl;
import com.sollenix.qjhulian.ui.service.AppData;
import com.yxing.ScanCodeConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BindDevFrag extends Fragment implements View.OnClickListener {

    private TextView scan;
    private EditText mac;
    private Button confirm;

    private HashMap<String, String> map = new HashMap<String, String>();
    public static final int REQUEST_CODE_SCAN_ONE = 202;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView= inflater.inflate(R.layout.frag_bind_dev, container, false);
        scan=contentView.findViewById(R.id.scanadd_scan);
        confirm=contentView.findViewById(R.id.scanadd_confirm);
        mac=contentView.findViewById(R.id.scanadd_devicemac);

        scan.setOnClickListener(this);
        confirm.setOnClickListener(this);
        map.clear();
        return contentView;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 1 is handled; a cancelled scan, or any other request
        // code, leaves the MAC field as it was.
        if (resultCode==Activity.RESULT_OK&&requestCode==1) {
            if (data!=null) {
                Bundle bundle=data.getExtras();
                if (bundle!=null) {
                    //如果为字符串则为扫描结果
                    String code=bundle.getString("code");
                    mac.setText(code);
                } else {
                    Log.i("wlb","扫描结果是空");
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scanadd_confirm://点击了确定
                Log.i("wlb","点击了确定");
                // Trimming first means a field holding only spaces counts as empty and shows the
                // toast; the same trimmed text is what gets bound.
                if (TextUtils.isEmpty(mac.getText().toString().trim())) {
                    Toast.makeText(getActivity(),getResources().getString(R.string.mac_is_nall),Toast.LENGTH_LONG).show();
                    return;
                }
                bindDev(mac.getText().toString().trim());
                break;
            case R.id.scanadd_scan://点击了扫一扫
                Log.i("wlb","点击了扫一扫");

                // isGranted is true only when every permission in this array is held, so a single
                // missing permission sends the flow into the request dialog.
                String[] permissions = {"android.permission.CAMERA",
                        "android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
                };
                if (XXPermissions.isGranted(getActivity(), permissions)) {
                    openScan();
                } else {
                    XXPermissions.with(getActivity())
                            .permission(permissions).request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean allGranted) {
                                    // 接收授予权限的结果
                                    openScan();
                                }
                                @Override
                                public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                    // 接收拒绝权限的结果
                                    if (doNotAskAgain) {
                                        // With doNotAskAgain set, the system dialog will not
                                        // appear again, so after the toast the user is sent to the
                                        // permission settings screen. Otherwise only a failure
                                        // toast is shown, and the next tap asks again because
                                        // isGranted is still false.
                                        Toast.makeText(getActivity(), getString(R.string.request_camera), Toast.LENGTH_LONG).show();
                                        XXPermissions.startPermissionActivity(getActivity(), permissions);
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.request_camera_fail), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                }
                break;
        }

    }

    // 把 MAC 绑定到当前登录的用户，成功后重新请求设备列表
    private void bindDev(String strMac) {
        // The form carries three fields, Mac, AuthId and AuthCode, with the auth values read from
        // AppData at the moment the request is built.
        AppData appData = AppData.GetAppData();
        List<FormKeyData> formKeys = new ArrayList<>();
        FormKeyData macKey = new FormKeyData();
        macKey.strKey = "Mac";
        macKey.strValue = strMac;
        formKeys.add(macKey);
        FormKeyData authIdKey = new FormKeyData();
        authIdKey.strKey = "AuthId";
        authIdKey.strValue = appData.GetAuthId();
        formKeys.add(authIdKey);
        FormKeyData authCodeKey = new FormKeyData();
        authCodeKey.strKey = "AuthCode";
        authCodeKey.strValue = appData.GetAuthCode();
        formKeys.add(authCodeKey);
        new HttpOp().SendPostFormData(ApiUrl.strBindUserDev, formKeys, new HttpCallBack() {
            @Override
            public void onFailure(String url, IOException e) {

            }
            @Override
            public void onResponse(String url, int code, String body) {
                // Success is decided by the code field inside the JSON body, not by the HTTP
                // status passed in as code; the device list is reloaded only on 200.
                JSONObject json = JSON.parseObject(body);
                if (json.getIntValue("code") == 200) {
                    appData.ReqUserDevList();
                }
                // The server's msg is shown for every parsed response, success or not, and is
                // posted to the UI thread through the activity.
                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), json.getString("msg"), Toast.LENGTH_LONG).show());
            }
        });
    }

    // 打开扫码界面
    private void openScan() {
        // The config is built with both the activity and this fragment, audio off and style 1001,
        // then start launches MyScanActivity; onActivityResult reads the scanned text from the
        // code extra.
        ScanCodeConfig scanCodeConfig = null;
        scanCodeConfig = ScanCodeConfig.create(getActivity(), this)
                .setStyle(1001)
                .setPlayAudio(false)
                .buidler();

        scanCodeConfig.start(MyScanActivity.class);
    }


}
