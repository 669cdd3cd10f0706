/*
 * Reads the LINE login result from the launching intent once, in onCreate, and fills two text
 * views from it; nothing is requested from the network here.
 */
package com.sollenix.qjhulian.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.sollenix.qjhulian.R;

/**
 * Shows the LINE login result that UserLoginActivity hands over in the Parcelable extra
 * "line_login_result": the response code and, on success, the display name.
 */
public class LineLoginResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_login_result);
        TextView tvResponseCode = findViewById(R.id.tv_response_code);
        TextView tvDisplayName = findViewById(R.id.tv_display_name);

        // getParcelableExtra gives null when the extra is absent; that case shows "none" and
        // leaves the name view as the layout defines it.
        LineLoginResult result = getIntent().getParcelableExtra("line_login_result");
        if (result == null) {
            tvResponseCode.setText("LINE 登录结果: 无");
            return;
        }
        tvResponseCode.setText("LINE 登录结果: " + result.getResponseCode());
        // The name appears only when the code is SUCCESS and a profile came back; on CANCEL or an
        // error only the code line is filled.
        if (result.getResponseCode() == LineApiResponseCode.SUCCESS && result.getLineProfile() != null) {
            tvDisplayName.setText("昵称: " + result.getLineProfile().getDisplayName());
        }
    }
}
