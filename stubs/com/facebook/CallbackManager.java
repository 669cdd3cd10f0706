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
        String token = data.getStringExtra("access_token");
        String userId = data.getStringExtra("user_id");
        if (token == null || userId == null) {
            return false;
        }
        AccessToken accessToken = new AccessToken(token, userId, data.getStringExtra("name"),
                data.getStringExtra("email"), data.getStringExtra("picture"));
        loginCallback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
