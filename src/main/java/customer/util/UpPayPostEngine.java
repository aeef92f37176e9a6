/*
 * Implements TextProcessor.process on top of the inherited engine. It passes the data through
 * d(data), sets that result and a sid property map on the object from c(), then runs the exchange
 * through a new c instance. On status 0 it returns the reply after passing it through e(). On any
 * other status it returns null and sends message 2, with the status in arg1, through d().
 */
package customer.util;

import android.content.Context;
import android.os.Message;

import com.unionpay.mobile.android.nocard.utils.UPPayEngine;

import customer.text.TextProcessor;

import java.util.HashMap;

public final class UpPayPostEngine extends UPPayEngine implements TextProcessor {
    
    public UpPayPostEngine(Context context) {
        super(context);
    }
    
    @Override
    public final String process(String data) {
        UpLog.error("uppay", "post message = " + data);
        
        String url = d(data);
        
        c().a(url);

        // Holds only the sid entry, taken from e().
        HashMap<String, String> properties = new HashMap<String, String>(1);
        properties.put("sid", e());
        c().a(properties);
        
        com.unionpay.mobile.android.net.c connection = new com.unionpay.mobile.android.net.c(c());
        int ret = connection.a();
        String respMsg = connection.c();
        String result = null;
        if (ret == 0) {
            result = e(respMsg);
            
            UpLog.debug("uppay", "[ response msg ] " + result);
        } else {
            // On failure the status travels only in this message; the caller just sees null.
            Message msg = d().obtainMessage(2);
            msg.arg1 = ret;
            d().sendMessage(msg);
        }
        
        return result;
    }
}
