// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app). There is no Alipay app here, so
// every payment ends as one the user did not pay.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Answers like Alipay when the user leaves without paying: resultStatus 6001. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消，未支付");
        return result;
    }
}
