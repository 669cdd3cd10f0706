// Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginApi. No LINE app is installed
// here: getLoginIntent throws ActivityNotFoundException. A login result only exists when a caller
// (a test) hands in the Intent that LINE would send back; getLoginResultFromIntent reads these
// String extras of it: "response_code" (a LineApiResponseCode name: SUCCESS, CANCEL,
// AUTHENTICATION_AGENT_ERROR), "user_id", "display_name". No Intent or no "response_code" gives
// a CANCEL result; an unknown code gives AUTHENTICATION_AGENT_ERROR.
package com.linecorp.linesdk.auth;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginApi {
    public static final String EXTRA_RESPONSE_CODE = "response_code";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_DISPLAY_NAME = "display_name";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        throw new ActivityNotFoundException("LINE app (jp.naver.line.android) is not installed");
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String code = intent == null ? null : intent.getStringExtra(EXTRA_RESPONSE_CODE);
        if (code == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null);
        }
        LineApiResponseCode responseCode;
        try {
            responseCode = LineApiResponseCode.valueOf(code);
        } catch (IllegalArgumentException e) {
            responseCode = LineApiResponseCode.AUTHENTICATION_AGENT_ERROR;
        }
        LineProfile profile = responseCode == LineApiResponseCode.SUCCESS
                ? new LineProfile(intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_DISPLAY_NAME))
                : null;
        return new LineLoginResult(responseCode, profile);
    }
}
