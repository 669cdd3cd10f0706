// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn. Play
// services are missing here, so a sign-in result only exists when a caller (a test) hands in the
// Intent that the sign-in screen would send back. getSignedInAccountFromIntent reads these
// String extras of it: "id", "email", "display_name", "photo_url". Without an "id" the Task fails
// with ApiException 12501 (GoogleSignInStatusCodes.SIGN_IN_CANCELLED).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data.getStringExtra("id");
        if (id == null) {
            return new Task<>(null, new ApiException(12501));
        }
        String photoUrl = data.getStringExtra("photo_url");
        return new Task<>(new GoogleSignInAccount(id, data.getStringExtra("email"), data.getStringExtra("display_name"),
                photoUrl == null ? null : Uri.parse(photoUrl)), null);
    }
}
