// Stand-in for the Douyin OpenSDK's com.bytedance.sdk.open.douyin.api.DouYinOpenApi. No Douyin app
// is installed here; a result only exists when a caller (a test) starts the entry activity with
// the Intent Douyin would send back. handleIntent reads these extras of it:
//   "type" (int, 2 = authorization result), "error_code" (int, 0 = success, the default),
//   "auth_code", "granted_permissions" (String).
// An authorization result goes to onResp(Authorization.Response); an Intent without one goes to
// onErrorIntent. Returns whether the Intent was handled.
package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public class DouYinOpenApi {
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (intent.getIntExtra("type", 0) != Authorization.Response.TYPE) {
            handler.onErrorIntent(intent);
            return false;
        }
        Authorization.Response response = new Authorization.Response();
        response.errorCode = intent.getIntExtra("error_code", 0);
        response.authCode = intent.getStringExtra("auth_code");
        response.grantedPermissions = intent.getStringExtra("granted_permissions");
        handler.onResp(response);
        return true;
    }
}
