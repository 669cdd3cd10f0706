/*
 * Shows the about screen: the app version from XUtils prefixed with "V", plus two list items that
 * each open WebViewActivity with a relative policy page path in the "URL" extra. onCreate binds
 * the views before writing the version into them, then applies the fullscreen rule for the current
 * orientation. onConfigurationChanged reapplies the same rule whenever the system delivers a
 * configuration change to the running activity.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sollenix.qjhulian.R;
import com.utils.XUtils;
import com.xm.ui.widget.ListSelectItem;

public class AboutActivity extends AppCompatActivity {

    private TextView tvVersion;
    private ListSelectItem lsiPrivacyPolicy; // 隐私协议
    private ListSelectItem lsiUserAgreement; // 用户协议
    private ListSelectItem user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // 设置 ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3")));
        }
        getSupportActionBar().setTitle(R.string.text_view_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 初始化 View
        initView();

        // 设置应用程序版本号
        tvVersion.setText("V"+ XUtils.getVersion(this));

        // Applying the rule here covers an activity that starts already in landscape, since
        // onConfigurationChanged only fires on later changes.
        adjustFullscreen(getResources().getConfiguration()); // 根据当前配置调整全屏设置
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustFullscreen(newConfig); // 根据新的配置调整全屏设置
    }

    /**
     * Landscape adds FLAG_FULLSCREEN to hide the status bar and portrait clears it; any other
     * orientation value leaves the window flags as they were. In landscape the title and up arrow
     * are set again, with the same values onCreate uses.
     */
    private void adjustFullscreen(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportActionBar().setTitle(R.string.text_view_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // 横屏时隐藏状态栏，进入全屏模式
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏时显示状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the action bar up arrow like the back button, so this screen closes and the
        // previous one shows; returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    private void initView() {
        tvVersion = findViewById(R.id.txtVersion);
        lsiPrivacyPolicy = findViewById(R.id.privacy_policy);
        lsiUserAgreement = findViewById(R.id.user_agreement);

        // 设置隐私协议的点击事件
        lsiPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                // The extra holds a relative page path, not a full address; the two list items
                // differ only in this path.
                intent.putExtra("URL", "policy/privacy_policy.html");
                startActivity(intent);
            }
        });

        // 设置用户协议的点击事件
        lsiUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("URL", "policy/user_agreement.html");
                startActivity(intent);
            }
        });
    }
}
