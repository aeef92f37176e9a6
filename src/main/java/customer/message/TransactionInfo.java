/*
 * Mutable holder for the state of one payment transaction. Every field is public and non-final, so
 * other code reads and writes it directly, with no accessors and no synchronization. Fields start
 * either as null or as empty strings, false or zero, so callers must check for null before using
 * the nullable ones. The constructor fills in the plugin handler and an empty item list; all other
 * values arrive by direct assignment after construction.
 */
package customer.message;

import customer.db.ModeConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransactionInfo {
    /**
     * Starts as the literal "1.8" and is not changed here; code needing another value must assign
     * it after construction.
     */
    public String version = "1.8";
    public String merchantId = null;
    public boolean initialized = false;
    public String orderId = null;
    public JSONArray accountList = null;
    public JSONObject billingInfo = null;
    public JSONObject configData = null;
    public String signature = null;
    /**
     * Starts as an empty string rather than null, like the other fields set to "", so string calls
     * on it do not throw before it is filled.
     */
    public String summary = "";
    public HashMap<String, String> extraParams = null;
    public List<Item>  items = null;

    public String fingerprint = null;
    public String serverUrl = null;
    public JSONArray cardList = null;
    public String transactionType = null;
    public JSONObject cardInfo = null;

    public JSONObject payInfo = null;

    public JSONObject riskInfo = null;

    public String tn = null;
    public JSONArray channelList = null;
    public String notifyUrl = "";
    public String returnUrl = "";
    public JSONObject extInfo = null;
    public JSONArray promotionList = null;
    public String statusText = "";

    public boolean finished = false;
    public JSONObject orderInfo = null;
    public JSONArray couponList = null;

    /**
     * Set by this initializer and then again in the constructor body, so each new instance ends up
     * holding the handler created in the constructor.
     */
    public com.unionpay.mobile.android.plugin.c pluginHandler = null;

    public boolean cancelled = false;

    public boolean verified = false;
    public boolean networkReady = false;

    /**
     * Held as a string starting at "0", so comparisons against it need string equality rather than
     * numeric checks.
     */
    public String payResult = "0";

    public int retryCount = 0;

    public String language = "";

    public String environment = null;
    public String appVersion = null;

    public String channel = "";

    public String productName = "";
    public JSONArray dataList = null;

    public boolean supportsNfc = false;
    public String deviceId = null;

    public String accountId = null;
    public JSONArray bankList = null;
    public JSONObject payResponseData = null;

    public JSONObject result = null;

    public JSONObject bankInfo = null;

    public List<Item> rowList = null;

    public JSONArray historyList = null;
    public JSONArray recordList = null;
    public String pageTitle = null;

    public String referer = "";

    public String displayMode = "";

    public int selectedIndex = 0;
    public String cardType = "";
    public String bankName = "";
    public String amount = "";

    public JSONObject extraData = null;
    public JSONObject userInfo = null;

    public String sessionKey = null;

    public int timeout = 0;

    public String requestId = "";

    public String pageUrl = null;

    public String callbackUrl = null;

    public String merchantName = null;

    public String payMethod = null;

    public JSONObject resultData = null;

    public JSONObject queryData = null;

    public boolean needsConfirm = false;
    public JSONObject securityInfo = null;
    public String token = null;
    public String publicKey = null;
    public String cardHolder = null;
    public String expiryDate = null;
    public String currency = null;
    public String merchantOrderId = null;
    public boolean paid = false;
    public int resultCode = 0;
    public int stepIndex = 0;
    /**
     * Both mode fields take the ModeConstants values when the object is built and can be
     * reassigned per instance afterwards.
     */
    public int primaryMode = ModeConstants.PRIMARY_MODE;
    public int secondaryMode = ModeConstants.SECONDARY_MODE;
    public String issuerName = null;
    public String cardBin = null;
    public String description = null;
    public JSONObject responseData = null;
    public boolean hasPending = false;
    public String redirectUrl = null;
    public String errorCode = null;
    public String errorMessage = null;
    public boolean closed = false;

    public TransactionInfo() {
        this.pluginHandler = new com.unionpay.mobile.android.plugin.c();

        // Creates the item list with room for one element, while rowList stays null until
        // something assigns it.
        this.items = new ArrayList<Item>(1);
    }
}
