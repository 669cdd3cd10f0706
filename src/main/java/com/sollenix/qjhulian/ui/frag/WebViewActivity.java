package com.sollenix.qjhulian.ui.frag;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sollenix.qjhulian.R;

/**
 * Shows the page of the "URL" extra. An absolute http(s) URL is loaded as it is; a relative one
 * (e.g. policy/privacy_policy.html) is loaded from the web site.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3")));
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 链接在本页面内打开
        webView.setWebViewClient(new WebViewClient());
        // 标题栏显示网页标题
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.setTitle(title);
                }
            }
        });

        String url = getIntent().getStringExtra("URL");
        if (url != null) {
            webView.loadUrl(toFullUrl(url));
        }
    }

    private static String toFullUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        // 网页根地址，相对路径拼在它后面
        String base = System.getProperty("qjhulian.web.base", "https://app-site.example/");
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + (url.startsWith("/") ? url.substring(1) : url);
    }

    @Override
    public void onBackPressed() {
        // 先在网页里后退
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
