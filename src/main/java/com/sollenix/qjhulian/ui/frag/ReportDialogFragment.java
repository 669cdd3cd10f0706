/*
 * Shows a dialog in which the user ticks one or more report reasons for a device and posts them to
 * the server. newInstance stores the device id in the fragment arguments, and onCreateView reads
 * it back and wires the two buttons. On submit, the checked reasons are joined into one
 * comma-separated string that uploadReport sends together with the id. The server's JSON reply
 * picks the toast, and the dialog closes after any reply that parses.
 */
package com.sollenix.qjhulian.ui.frag;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDialogFragment extends DialogFragment {
    private static final String ARG_DEVICE_ID = "device_id";
    private ApiService apiService;  // 使用 ApiService 来发送请求

    /**
     * Use this factory instead of the constructor: the id goes into the argument Bundle, so it is
     * still there when the system recreates the fragment.
     */
    public static ReportDialogFragment newInstance(String deviceId) {
        ReportDialogFragment fragment = new ReportDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_report, container, false);

        // 初始化 ApiService
        apiService = new ApiService(getContext());

        // 获取传递过来的 device_id
        String deviceId = getArguments().getString(ARG_DEVICE_ID, "No ID");

        // UI 初始化
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnSubmit = view.findViewById(R.id.btn_submit);
        CheckBox cbSexual = view.findViewById(R.id.cb_sexual);
        CheckBox cbIllegal = view.findViewById(R.id.cb_illegal);
        CheckBox cbPolitical = view.findViewById(R.id.cb_political);
        CheckBox cbViolence = view.findViewById(R.id.cb_violence);

        // 设置取消按钮事件
        btnCancel.setOnClickListener(v -> dismiss());

        // 设置提交按钮事件
        btnSubmit.setOnClickListener(v -> {
            // Reasons are appended in a fixed order, each followed by ", ". For example, ticking
            // the illegal and violence boxes gives "违法犯罪, 网络暴力, ".
            StringBuilder selectedOptions = new StringBuilder();

            if (cbSexual.isChecked()) {
                selectedOptions.append("色情低俗, ");
            }
            if (cbIllegal.isChecked()) {
                selectedOptions.append("违法犯罪, ");
            }
            if (cbPolitical.isChecked()) {
                selectedOptions.append("政治敏感, ");
            }
            if (cbViolence.isChecked()) {
                selectedOptions.append("网络暴力, ");
            }

            // 去除最后的逗号和空格
            if (selectedOptions.length() > 0) {
                // Cuts the trailing ", " from the last reason, turning the example above into
                // "违法犯罪, 网络暴力". This runs only when something was appended, so the length here is
                // at least four.
                selectedOptions.setLength(selectedOptions.length() - 2);
                uploadReport(selectedOptions.toString(), deviceId);  // 传递 report_reasons 和 device_id
            } else {
                // With no box ticked, nothing is sent and the dialog stays open.
                Toast.makeText(getContext(), R.string.select_reason, Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Sends both values as POST form fields through ApiService. On a network or HTTP error only
     * the failure toast appears and the dialog stays open.
     */
    private void uploadReport(String reportReasons, String deviceId) {
        // 准备参数
        Map<String, String> params = new HashMap<>();
        params.put("report_reasons", reportReasons);
        params.put("device_id", deviceId);

        // 使用 ApiService 发送请求
        apiService.postRequest("user/FaultReport/submit_report.php", params,
                response -> {
                    Log.d("UpdateStatuss", "Response: " + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        // getString throws JSONException when "msg" is absent, which jumps to the
                        // catch below before any toast or dismiss.
                        String msg = json.getString("msg");  // 从响应中获取 msg

                        // 检查 code 字段
                        int code = json.getInt("code");
                        // Only code 200 counts as success. Any other code shows the failure toast,
                        // and in both cases the dialog is then dismissed.
                        if (code == 200) {
                            Toast.makeText(getContext(), R.string.report_successful, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), R.string.report_failed, Toast.LENGTH_LONG).show();
                        }

                        // 关闭 DialogFragment
                        dismiss();
                    } catch (JSONException e) {
                        // A body that is not JSON, or lacks "msg" or "code", is only printed; no
                        // toast is shown and the dialog stays open.
                        e.printStackTrace();
                    }
                },
                error -> Toast.makeText(getContext(), R.string.report_failed, Toast.LENGTH_LONG).show());
    }

}
