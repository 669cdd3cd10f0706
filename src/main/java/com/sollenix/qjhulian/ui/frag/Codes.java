/*
 * Redeems an energy code. The trimmed input is posted as "codes", and a code-200 reply shows the
 * redeemed energy_value in a dialog; its confirm button sets RESULT_OK and closes the activity, so
 * the caller can react in its result handler. Empty input stops at a toast and no request is sent.
 * A server refusal shows the reply's "message" field.
 */
package com.sollenix.qjhulian.ui.frag;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Codes extends AppCompatActivity {

    private EditText etRedeemCode;
    private Button btnRedeem;

    private ApiService apiService;

    private TextView tvCurrentEnergy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codes);

        // 设置 ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3")));
        }
        getSupportActionBar().setTitle(R.string.vip_Title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 初始化视图
        etRedeemCode = findViewById(R.id.etRedeemCode);
        btnRedeem = findViewById(R.id.btnRedeem);
        apiService = new ApiService(this);


        // 按钮点击事件
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemCode();
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back, closing the page without setting a result.
        onBackPressed();
        return true;
    }


    private void submitRedeemCode(String code) {
        // 创建请求参数
        Map<String, String> params = new HashMap<>();
        params.put("codes", code);

        apiService.postRequest(
                "user/login/redeemEnergyCode.php",
                params,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Both code and, on success, energy_value are read as top-level integers;
                        // a missing one throws JSONException and shows the parse error toast
                        // instead of the dialog.
                        int resultCode = jsonResponse.getInt("code");
                        if (resultCode == 200) {
                            int energyValue = jsonResponse.getInt("energy_value");
                            showRedeemSuccessDialog(energyValue);
                        } else {
                            // Refusals are read from "message", not "msg"; if that key is absent,
                            // getString throws and the parse error toast shows instead.
                            Toast.makeText(this, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "解析错误", Toast.LENGTH_SHORT).show();
                        Log.d("showBillingRuleDialog: ", response);
                    }
                },
                error -> {
                    Toast.makeText(this, "请求失败", Toast.LENGTH_SHORT).show();
                }
        );
    }

    private void showRedeemSuccessDialog(int energyValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("兑换成功")
                .setMessage("本次兑换电池值为: " + energyValue)
                .setPositiveButton("确定", (dialog, which) -> {
                    // 返回成功结果并关闭页面
                    Intent intent = new Intent();
                    // The result intent carries no extras; only RESULT_OK tells the opener that a
                    // redemption went through.
                    setResult(RESULT_OK, intent);
                    finish();
                });
        // Closing the page happens only in the button handler. Dismissing the dialog with back or
        // an outside tap skips it, so no result is set and the page stays open.
        builder.create().show();
    }

    private void redeemCode() {
        // Surrounding spaces are trimmed, so input of only spaces counts as empty and gets the
        // prompt toast.
        String code = etRedeemCode.getText().toString().trim();
        if (!code.isEmpty()) {
            submitRedeemCode(code);
        } else {
            Toast.makeText(this, "请输入兑换码", Toast.LENGTH_SHORT).show();
        }
    }
}
