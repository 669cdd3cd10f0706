// Stand-in for the Douyin OpenSDK's com.bytedance.sdk.open.aweme.authorize.model.Authorization:
// its Response is the result of an authorization (type 2) with the auth code to exchange.
package com.bytedance.sdk.open.aweme.authorize.model;

import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Authorization {
    public static class Response extends BaseResp {
        public static final int TYPE = 2;

        public String authCode;
        public String grantedPermissions;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
