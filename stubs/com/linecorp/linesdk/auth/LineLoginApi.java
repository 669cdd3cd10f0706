// Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginApi. No LINE app is installed
// here: getLoginIntent throws ActivityNotFoundException. A login result only exists when a caller
// (a test) hands in the Intent that LINE would send back; getLoginResultFromIntent reads its
// String extras "response_code" (SUCCESS or CANCEL) and "display_name". No Intent or no
// "response_code" gives a CANCEL result.
package com.linecorp.linesdk.auth;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginApi {
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        throw new ActivityNotFoundException("LINE app (jp.naver.line.android) is not installed");
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String code = intent == null ? null : intent.getStringExtra("response_code");
        if (code == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null);
        }
        LineApiResponseCode responseCode = LineApiResponseCode.valueOf(code);
        return new LineLoginResult(responseCode, responseCode == LineApiResponseCode.SUCCESS
                ? new LineProfile(intent.getStringExtra("display_name")) : null);
    }
}
