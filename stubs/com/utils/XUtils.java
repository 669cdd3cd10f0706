// Stand-in for com.utils.XUtils of the XM (Xiongmai) libraries: the one helper called here.
package com.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class XUtils {
    /** The app's versionName, or "" if it cannot be read. */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
