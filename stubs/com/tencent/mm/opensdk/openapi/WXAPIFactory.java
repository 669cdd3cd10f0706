// Stand-in for the WeChat OpenSDK's WXAPIFactory (com.tencent.mm.opensdk.openapi). There is no
// WeChat app here: registering and sending fail, so nothing is paid.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.w("WXAPIFactory", "WeChat is not installed; app " + id + " not registered");
                return false;
            }

            @Override
            public boolean sendReq(PayReq req) {
                Log.w("WXAPIFactory", "WeChat is not installed; request not sent");
                return false;
            }
        };
    }
}
