// Stand-in for XXPermissions' com.hjq.permissions.OnPermissionCallback (XXPermissions is not
// served by any registry here).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean allGranted);

    void onDenied(List<String> permissions, boolean doNotAskAgain);
}
