/*
 * Opens one page, named by the URL extra, in a WebView with JavaScript on, under an action bar
 * with an empty title; a missing extra leaves the view blank.
 */
package com.sollenix.qjhulian.ui.frag;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页面内打开
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("URL");
        if (url != null) {
            // 相对路径拼在网页根地址后面
            webView.loadUrl(url.startsWith("http://") || url.startsWith("https://") ? url
                    : System.getProperty("qjhulian.web.base", "https://app-site.example/") + url);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes the screen; pages visited inside the WebView are not stepped back through.
        finish();
        return true;
    }
}
