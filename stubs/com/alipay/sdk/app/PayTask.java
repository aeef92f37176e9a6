// Stand-in for the Alipay SDK payment (the Alipay service cannot be had). Every payment answers
// unpaid, as cancelled by the user: resultStatus 6001 in the SDK's result text
// "resultStatus={...};memo={...};result={...}". No Alipay account is found on the device.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={user cancelled};result={}";
    }

    public boolean checkAccountIfExist() {
        return false;
    }
}
