// Stand-in for the UnionPay plugin's payment screen (the UnionPay service cannot be had). It
// answers at once, unpaid, as cancelled by the user: result extra "pay_result" = "cancel".
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", "cancel");
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /** Object registered under the key (a type's name) for the plugin's pages; none is registered here. */
    public Object a(String key) {
        return null;
    }
}
