// Stand-in for the LINE SDK's com.linecorp.linesdk.LineApiResponseCode (the outcomes used here).
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL
}
