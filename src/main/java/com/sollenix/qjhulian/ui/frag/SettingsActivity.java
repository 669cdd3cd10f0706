/*
 * Offers two actions: choosing the app language from a spinner and logging out. The spinner starts
 * on the stored language; picking a different one hands it to LanguageUtils and restarts the main
 * screen in a fresh task. Logging out wipes the AppPrefs file and restarts at the login screen the
 * same way. The language lives in the separate AppSettings file, so it survives a logout.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.UserLoginActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;
import com.sollenix.qjhulian.ui.service.BaseActivity;
import com.sollenix.qjhulian.util.LanguageUtils;

/**
 * Settings: the app language (AppSettings/Language) and logging out.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3")));
            actionBar.setTitle("设置");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setupLanguageSpinner();

        // 退出登录：清除登录信息，回到登录页
        findViewById(R.id.btn_logout).setOnClickListener(v -> {
            // clear() removes every key in AppPrefs, not only the login ones; AppSettings is not
            // touched.
            getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().clear().apply();
            Intent intent = new Intent(this, UserLoginActivity.class);
            // NEW_TASK with CLEAR_TASK drops every activity in the task, so back from the login
            // screen cannot return to the logged-out user's pages; finish() then ends this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    private void setupLanguageSpinner() {
        Spinner spLanguage = findViewById(R.id.sp_language);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.login_language_entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLanguage.setAdapter(adapter);

        // The values array must line up index for index with the entries shown in the spinner,
        // since a spinner position is used directly as an index into it.
        String[] languageValues = getResources().getStringArray(R.array.login_language_values);
        // If the stored language matches no value, the spinner starts at index 0.
        int selectedIndex = 0;
        String storedLang = currentLanguage();
        for (int i = 0; i < languageValues.length; i++) {
            if (languageValues[i].equalsIgnoreCase(storedLang)) {
                selectedIndex = i;
                break;
            }
        }
        spLanguage.setSelection(selectedIndex, false);

        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedLanguage = languageValues[position];
                // 与当前语言相同（包括初始化时的回调）则不处理
                if (selectedLanguage.equalsIgnoreCase(currentLanguage())) {
                    return;
                }
                LanguageUtils.setAppLocale(SettingsActivity.this, selectedLanguage);
                // 主页重新启动，各页面以新语言显示
                Intent intent = new Intent(SettingsActivity.this, MyMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private String currentLanguage() {
        SharedPreferences prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String lang = prefs.getString("Language", "zh");
        // An unset language reads as zh, and the stored spelling ch-TW (in any letter case) reads
        // as zh-TW, so it can match that value in the array.
        return "ch-TW".equalsIgnoreCase(lang) ? "zh-TW" : lang;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
