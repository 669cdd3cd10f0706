// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient.
// Its sign-in Intent names Play services' sign-in screen, which is not installed here, so
// launching it fails with ActivityNotFoundException.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }
}
