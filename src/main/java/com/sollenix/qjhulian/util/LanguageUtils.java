/*
 * Derives the app language from the system locale, stores a chosen language, and applies it.
 * mapToSupportedLanguage reduces any language tag to one of zh, zh-TW or en. setAppLocale saves
 * that value and pushes it into both the JVM default locale and the given context's resources.
 * isSameLang compares a tag with a Locale by language and country only.
 */
package com.sollenix.qjhulian.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * App language helpers. The chosen language is kept in prefs "AppSettings" under "Language",
 * one of the values of R.array.login_language_values (zh, zh-TW, en).
 */
public class LanguageUtils {

    // 设备（系统）的语言，例如 "zh-CN"、"zh-TW"、"en-US"
    public static String getDeviceLanguage(Context context) {
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        return locale.toLanguageTag();
    }

    // 映射到 App 支持的语言：简体 zh、繁体 zh-TW，其它都用 en
    public static String mapToSupportedLanguage(String lang) {
        Locale locale = Locale.forLanguageTag(lang);
        // Any non-Chinese tag becomes en. For example, "fr-FR" gives en, "zh-HK" gives zh-TW
        // (region match), "zh-Hant" gives zh-TW (script match), and "zh-SG" falls through to zh.
        if (!"zh".equals(locale.getLanguage())) {
            return "en";
        }
        String country = locale.getCountry();
        if ("Hant".equals(locale.getScript())
                || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
            return "zh-TW";
        }
        return "zh";
    }

    // 保存语言设置并应用到 context 的 resources
    public static void setAppLocale(Context context, String lang) {
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("Language", lang).apply();
        Locale locale = Locale.forLanguageTag(lang);
        // Locale.setDefault is process-wide, so later locale-dependent formatting anywhere in the
        // app follows this choice. updateConfiguration only changes the resources of the context
        // passed in.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // 比较语言和地区，忽略大小写
    public static boolean isSameLang(String lang, Locale locale) {
        Locale target = Locale.forLanguageTag(lang);
        // The script is ignored and an empty country is compared like any other value. So "zh-TW"
        // matches Locale zh_TW, but "zh" does not match zh_CN, because "" is not "CN".
        return target.getLanguage().equalsIgnoreCase(locale.getLanguage())
                && target.getCountry().equalsIgnoreCase(locale.getCountry());
    }
}
