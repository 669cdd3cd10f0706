// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn. Play
// services are missing here, so a sign-in result only exists when a caller (a test) hands in the
// Intent that the sign-in screen would send back. getSignedInAccountFromIntent reads these
// String extras of it: "id", "email", "display_name", "photo_url". With none of them (or no
// Intent) the Task fails with ApiException 12501 (sign-in cancelled).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_PHOTO_URL = "photo_url";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    public static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        String displayName = data == null ? null : data.getStringExtra(EXTRA_DISPLAY_NAME);
        String photoUrl = data == null ? null : data.getStringExtra(EXTRA_PHOTO_URL);
        if (id == null && email == null && displayName == null && photoUrl == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return new Task<>(new GoogleSignInAccount(id, email, displayName,
                photoUrl == null ? null : Uri.parse(photoUrl)), null);
    }
}
