/*
 * Keeps string values in the private "SpUtil" preferences file. putString writes with apply, which
 * updates memory at once and writes to disk later.
 */
package com.sollenix.qjhulian.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的字符串存取（记住的账号密码、WiFi 名称和密码）
 */
public class SpUtil {
    private static final String NAME = "SpUtil";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // 没有保存过时返回 ""，不返回 null
    public static String getString(Context context, String key) {
        return getSp(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).apply();
    }
}
