// Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineAuthenticationParams. No LINE app is
// installed here, so no login ever reads them.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;

import java.util.List;

public class LineAuthenticationParams {
    public static final class Builder {
        public Builder scopes(List<Scope> scopes) {
            return this;
        }

        public LineAuthenticationParams build() {
            return new LineAuthenticationParams();
        }
    }
}
