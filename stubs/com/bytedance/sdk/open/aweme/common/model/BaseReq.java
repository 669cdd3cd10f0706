// Stand-in for the Douyin OpenSDK's com.bytedance.sdk.open.aweme.common.model.BaseReq, a request
// from Douyin. None is ever made here; the type exists for IApiEventHandler.onReq.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
}
