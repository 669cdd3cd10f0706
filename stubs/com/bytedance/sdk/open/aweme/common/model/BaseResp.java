// Stand-in for the Douyin OpenSDK's com.bytedance.sdk.open.aweme.common.model.BaseResp, a result
// sent back by Douyin: error code 0 is success.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    public int errorCode;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
