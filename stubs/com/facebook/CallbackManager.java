// Stand-in for the Facebook SDK's com.facebook.CallbackManager. No Facebook app is installed here,
// so a login result only arrives when a caller (a test) hands in the Intent that the Facebook app
// would send back. onActivityResult reads these extras of it:
//   "access_token" (String, required), "user_id" (String, required),
//   "name", "email", "picture" (String, optional: the picture URL).
// With RESULT_OK and both required extras it reports onSuccess(LoginResult) to the callback that
// LoginManager registered; otherwise it does nothing and returns false.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PICTURE = "picture";

    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || loginCallback == null) {
            return false;
        }
        String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
        String userId = data.getStringExtra(EXTRA_USER_ID);
        if (token == null || userId == null) {
            return false;
        }
        AccessToken accessToken = new AccessToken(token, userId, data.getStringExtra(EXTRA_NAME),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_PICTURE));
        loginCallback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
