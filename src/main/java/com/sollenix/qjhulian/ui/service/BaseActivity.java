/*
 * Base activity that applies the stored language to its resources. The language code comes from
 * the "Language" preference in "AppSettings", default "zh", with "ch-TW" mapped to "zh-TW".
 * setAppLocale saves the code back and updates the default Locale and the resource configuration.
 * Each onResume compares the stored code with the current locale tag and recreates the activity
 * when they differ, so a change made in another screen shows on return.
 */
package com.sollenix.qjhulian.ui.service;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 1. 先执行父类 onCreate，触发 Activity 创建和主题解析
        super.onCreate(savedInstanceState);
        // 2. 再注入语言上下文，后续 inflate 的视图就能用多语言 resources
        applyLanguage();
    }

    /**
     * After recreate, onCreate applies the stored language again, so on the next resume the tags
     * match and no further recreate happens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkAndApplyLanguage();
    }

    protected void applyLanguage() {
        SharedPreferences prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String lang = prefs.getString("Language", "zh"); // 默认中文
        if ("ch-TW".equalsIgnoreCase(lang)) {
            lang = "zh-TW";
        }

        // Saves the normalized value, so a stored "ch-TW" becomes "zh-TW" from then on.
        setAppLocale(lang);
    }
    private void checkAndApplyLanguage() {
        SharedPreferences prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String lang = prefs.getString("Language", "zh");
        if ("ch-TW".equalsIgnoreCase(lang)) {
            lang = "zh-TW";
        }
        // Compares against the BCP 47 tag, ignoring case. For example, "zh-TW" built with
        // forLanguageTag yields the tag "zh-TW", and new Locale("zh") yields "zh"; both match
        // their stored codes.
        String currentLang = getResources().getConfiguration().locale.toLanguageTag();
        if (!lang.equalsIgnoreCase(currentLang)) {
            recreate();
        }
    }

    protected void setAppLocale(String lang) {
        getSharedPreferences("AppSettings", MODE_PRIVATE).edit().putString("Language", lang).apply();
        Locale locale;
        // Tags with a hyphen, such as "zh-TW", need forLanguageTag to split language and region;
        // new Locale would take the whole string as the language.
        if (lang.contains("-")) {
            // 推荐用 forLanguageTag
            locale = Locale.forLanguageTag(lang);
        } else {
            locale = new Locale(lang);
        }
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
