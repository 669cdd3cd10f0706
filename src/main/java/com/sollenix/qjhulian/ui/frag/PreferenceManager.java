/*
 * Stores three boolean flags in the private "AppPreferences" SharedPreferences file through static
 * setter and getter pairs. Each getter returns false until its setter has stored a value. Setters
 * use apply, so they return at once and write to disk in the background, while later reads in the
 * same process already see the new value.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    private static final String PREF_NAME = "AppPreferences";
    private static final String KEY_IS_RUNNABLE_POSTED = "IsRunnablePosted";

    private static final String Ismd = "Ismd";

    private static final String Issp = "Issp";


    // Set the 'IsRunnablePosted' value
    public static void setRunnablePosted(Context context, boolean isPosted) {
        // The preferences are looked up on every call rather than cached, so any Context from the
        // app can be passed.
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_IS_RUNNABLE_POSTED, isPosted);
        editor.apply();
    }

    // Get the 'IsRunnablePosted' value
    public static boolean isRunnablePosted(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A key that was never written reads as false.
        return preferences.getBoolean(KEY_IS_RUNNABLE_POSTED, false);
    }

    // Set the 'Ismd' value
    public static void setis_md(Context context, boolean isMd) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Ismd, isMd);
        editor.apply();
    }

    // Get the 'Ismd' value
    public static boolean getis_md(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(Ismd, false);
    }

    public static void setis_sp(Context context, boolean isSp) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Issp, isSp); // 使用传入的isSp参数来保存状态
        editor.apply();
    }

    /**
     * Like the other getters, this returns false until setis_sp has stored a value.
     */
    public static boolean getis_sp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(Issp, false);
    }

}
