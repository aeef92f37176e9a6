/*
 * Runs the customer account flow: sign-up, SMS verification, login by password or token, account
 * and profile queries, profile edits, message-alert settings and payment-order requests. It also
 * has static helpers that install a logged-in session or tear it down. Each instance method builds
 * form pairs, calls the caller's onStart2 and sends the request through the inherited sendRequest.
 * On success the body goes to a parser that reports through onComplete; on failure the caller gets
 * onError. Both paths then call removeRequest with the same anonymous callback. Session state
 * lives in the AppSession and AccountAdapter singletons: applyAccountResponse fills them after a
 * login, and logout empties them.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.NumberUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import customer.entity.AccountInfo;
import customer.entity.AccountInfoResponse;
import customer.account2.AccountResponse;
import customer.account.StatusResponse;
import customer.cart2.CartManager;
import customer.catalog.Entity2;
import customer.http.HttpDataService;
import customer.http.Request;
import customer.account.AppSession;
import customer.account.UserProfile;
import customer.account.UserPropertyStore;
import customer.parse.DataParser;
import customer.pay.OrderPayInfo;
import customer.database.AccountAdapter;
import customer.task.TaskState;

/**
 * Inherits sendRequest, removeRequest, handleResponse and resetSession from HttpDataManager. The
 * static members need no instance and act only on shared singletons.
 */
public class UserAccountManager extends HttpDataManager {
    /**
     * Reads from the persisted account store rather than from AppSession, so the two can differ
     * when only one of them has been updated.
     */
    public static AccountInfo getCurrentAccountInfo() {
        return AccountAdapter.getInstance().getCurrentAccount();
    }

    /**
     * Installs a parsed login reply into the session, the cart count, the account store, chat and
     * the property store, then announces the change. It reads getAccountInfo() without a null
     * check, so the response must carry an account.
     */
    public static void applyAccountResponse(AccountResponse accountResponse) {
        AccountInfo accountInfo = accountResponse.getAccountInfo();
        // The current flag is set before saveAccount, so the stored record carries it.
        accountInfo.currentFlag = 1;
        // AppSession receives the same AccountInfo object that is saved below, so the session and
        // the stored record both see the flag set above.
        AppSession.getInstance().setHasLogined(true);
        AppSession.getInstance().setAccountInfo(accountInfo);
        AppSession.getInstance().setPayKey(accountResponse.getPayKeys());
        // 购物车数量初始化
        CartManager.getInstance().setCartCount(accountResponse.getAccountInfo().getCart_product_amount());
        // The record is saved first and only then selected as current by its id.
        AccountAdapter adapter = AccountAdapter.getInstance();
        adapter.saveAccount(accountInfo);
        adapter.setCurrentAccount(accountInfo.getAccountId());
        // Only a build whose scheme name equals "wnentity" (any letter case) takes an entity, and
        // only the first one in a non-empty array. A null or empty array leaves the session entity
        // as it was.
        if ("wnentity".equalsIgnoreCase(WNBaseApplication.getAppInstance().getSchemeName())
                && accountResponse.getEntities() != null && accountResponse.getEntities().length > 0) {
            AppSession.getInstance().setEntity(accountResponse.getEntities()[0]);

        }
        // Chat login runs only in test mode. It also requires an account id and a chat status of
        // NOT_LOGIN, so calling this again while chat is logged in does not log in twice.
        if(WNBaseApplication.getInstance().isTestMode()){
            if(accountInfo.getAccountId()!=null && XMPPChatManager.getInstance().getLoginStatus() == XMPPChatManager.LoginStatus.NOT_LOGIN){
                // The chat user name is the account id followed by "_customer"; for example, id
                // "42" gives "42_customer".
                String name = accountInfo.getAccountId()+"_customer";
                XMPPChatManager.getInstance().login(name, "XMPP_PASSWORD_PLACEHOLDER");
                // The unread push count is loaded right after the chat login call, inside the same
                // guard.
                PushMessageManager.getInstance().loadUnreadCountAsync();
            }
        }

        // An existing property store is kept, and a fresh one is created only when none is set, so
        // logging in again keeps earlier properties.
        if(AppSession.getInstance().getmAccountProperties() == null){
            // 这里初始化属性
            AppSession.getInstance().setmAccountProperties(new UserPropertyStore());
        }
        // Runs last, so anything reacting to the user change sees the session, entity and
        // properties already in place.
        WNBaseApplication.getInstance().onUserChanged();
    }

    /**
     * Stops push and chat first, then drops the login flag. Next it removes the token from the
     * stored account and clears the session account. Finally it releases resources and clears
     * notifications and carts.
     */
    public static void logout() {
        PushMessageManager.getInstance().reset();
        XMPPChatManager.getInstance().stopWorking();
        AppSession.getInstance().setHasLogined(false);

        // The account is read from the persisted store so its token can be blanked and written
        // back while the rest of the record stays saved. With no current account, this step is
        // skipped.
        AccountInfo accountInfo = AccountAdapter.getInstance().getCurrentAccount();
        if (accountInfo != null) {
            accountInfo.setToken(null);
            AccountAdapter.getInstance().saveAccount(accountInfo);
        }
        // With the session account null, isCurrentUser and isAccountOwner return false until the
        // next login.
        AppSession.getInstance().setAccountInfo(null);
        // No current account is left to read back, or a guest screen would bring the logged-out user back (and chat as them).
        AppSession.getInstance().clearCurrentAccount();
        WNBaseApplication.getInstance().releaseResources();
        NewNotificationManager.getInstance().clearNewNotification();
        // Any exception from clearing the carts is caught and dropped, so logout still returns
        // normally after every step above has run.
        try {
            CartManager.getInstance().clearCarts();
            CartManager.getInstance().clearSelected();
        } catch (Exception e) {

        }
    }

    /**
     * True only when a session account exists, its id converted by NumberUtils.toInt equals
     * accountId, and entityId equals the session entity's id, with 0 meaning no entity. Example:
     * logged in as "42" with no entity, (42, 0) is true but (42, 7) is false.
     */
    public static boolean isCurrentUser(int accountId, int entityId) {
        if (null != AppSession.getInstance().getAccountInfo()) {
            int accountId2 = NumberUtils.toInt(AppSession.getInstance().getAccountInfo().getAccountId());
            int entityId2 = (AppSession.getInstance().getEntity() == null) ? 0 : AppSession.getInstance().getEntity().getEntity_id();
            return (accountId == accountId2 && entityId == entityId2);
        } else {
            return false;
        }
    }

    /**
     * Like isCurrentUser, except that with no session entity the entityId argument is ignored.
     * Logged in as "42" with no entity, both (42, 0) and (42, 7) return true; with an entity set,
     * both ids must match.
     */
    public static boolean isAccountOwner(int accountId, int entityId){
        final AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
        if (accountInfo == null){
            return false;
        }

        final Entity2 entity = AppSession.getInstance().getEntity();
        if (entity == null) {
            if (accountId != NumberUtils.toInt(accountInfo.getAccountId())){
                return false;
            }
        } else {
            if (accountId != NumberUtils.toInt(accountInfo.getAccountId()) || entityId != entity.getEntity_id()){
                return false;
            }
        }

        return true;
    }

    /**
     * The TaskState is passed straight to HttpDataManager. Apart from that, the only instance
     * state is the account set through setAccountInfo2.
     */
    public UserAccountManager(TaskState taskState) {
        super(taskState);
    }

    /**
     * Sends only the profile fields that are filled in. The password is Base64-encoded and the
     * avatar bitmap is turned into a string before sending. When there is no nickname but there is
     * a phone number, a masked name is built from the phone, so user_name is still sent.
     */
    public void updateUserInfo(final UserProfile user, final WeakReference<HttpCallback> callback) {

        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // The phone number is sent only when non-empty, and the same check controls the
        // masked-name fallback below.
        if (!com.wn.wnbase.util.StringUtils.isEmpty(user.phoneNumber)) {
            BasicNameValuePair phonePair = new BasicNameValuePair("cellphone_no", user.phoneNumber);
            params.add(phonePair);
        }
        if (!com.wn.wnbase.util.StringUtils.isEmpty(user.nickName)) {
            BasicNameValuePair namePair = new BasicNameValuePair("user_name", user.nickName);
            params.add(namePair);
        } else if (!com.wn.wnbase.util.StringUtils.isEmpty(user.phoneNumber)) {
            // Keeps the first three and last three characters around five asterisks: "13812345678"
            // becomes "138*****678". A phone number shorter than three characters makes substring
            // throw, so this expects a normal-length number.
            String nickName = user.phoneNumber.substring(0, 3) + "*****"
                    + user.phoneNumber.substring(user.phoneNumber.length() - 3, user.phoneNumber.length());
            BasicNameValuePair namePair = new BasicNameValuePair("user_name", nickName);
            params.add(namePair);
        }
        if (!com.wn.wnbase.util.StringUtils.isEmpty(user.userPassword)) {
            // The password is encoded here, unlike in updateAccount, which sends its password
            // exactly as stored.
            params.add(new BasicNameValuePair("password", com.wn.wnbase.util.Base64Util.encode(user.userPassword)));
        }
        // The avatar pairs are added only when both the image holder and its bitmap are non-null.
        // The name is a generated thumbnail name ending in ".jpg".
        if (null != user.userAvatarImage && null != user.userAvatarImage.bitmap) {
            String bitmapStr = com.wn.wnbase.util.StringUtils.encodeBitmap(user.userAvatarImage.bitmap);
            BasicNameValuePair avatarDataPair = new BasicNameValuePair("avatar_data", bitmapStr);
            params.add(avatarDataPair);
            String avatarName = com.wn.wnbase.util.ImageUtil.generateThumbName(".jpg");
            BasicNameValuePair avatarNamePair = new BasicNameValuePair("avatar_name", avatarName);
            params.add(avatarNamePair);
        }
        // Unlike the other fields, city is checked only for null, so an empty string is still
        // sent.
        if (null != user.userCity) {
            params.add(new BasicNameValuePair("city", user.userCity));
        }
        if (!com.wn.wnbase.util.StringUtils.isEmpty(user.countryCode)) {
            BasicNameValuePair countryCode = new BasicNameValuePair("country_code", user.countryCode);
            params.add(countryCode);
        }
        if (!com.wn.wnbase.util.StringUtils.isEmpty(user.country)) {
            BasicNameValuePair country = new BasicNameValuePair("country", user.country);
            params.add(country);
        }
        // updateAccount uses the same action name, but only this method passes the reply through
        // dispatchResponse.
        final String action = "account_update";
        // onStart2 runs synchronously before the request goes out. If the weak reference has
        // already been cleared, the request is still sent.
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        // dispatchResponse handles the reply under "account_update" and reports the server's own
        // success flag and error message.
        sendRequest("apiv1/account/baseinfo", params, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        // The reference is read again because the caller may have been
                        // garbage-collected between sending and the reply.
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            dispatchResponse(action, cb, responseString);
                        }
                        // Runs whether or not a callback was still reachable, so every finished
                        // request reaches removeRequest.
                        UserAccountManager.super.removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        // A failure reports only the status code; the exception itself is not
                        // passed on.
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            cb.onError(action, statusCode);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }
                });
    }

    /**
     * Clears cookies, then checks the SMS code for the profile's phone number. dispatchResponse
     * parses the reply as an AccountResponse under "register_verify", taking success and message
     * from the server's fields.
     */
    public void verifyAndRegister(String verifyCode, final UserProfile user,
                                  final WeakReference<HttpCallback> callback) {
        HttpDataService.clearCookies(true);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair phonePair = new BasicNameValuePair("cellphone_no", user.phoneNumber);
        BasicNameValuePair codePair = new BasicNameValuePair("verify_code", verifyCode);
        params.add(phonePair);
        params.add(codePair);
        final String action = "register_verify";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        sendRequest("apiv1/account/verification", params, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            dispatchResponse(action, cb, responseString);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            cb.onError(action, statusCode);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }
                });
    }

    /**
     * Clears cookies and starts a sign-up with the profile's phone number and country code. The
     * "register" branch of dispatchResponse parses a StatusResponse and passes on its isSuccess
     * and getErrorMsg.
     */
    public void registerByProfile(final UserProfile user, final WeakReference<HttpCallback> callback) {
        HttpDataService.clearCookies(true);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair phonePair = new BasicNameValuePair("cellphone_no", user.phoneNumber);
        BasicNameValuePair countryPair = new BasicNameValuePair("country_code", user.countryCode);
        params.add(phonePair);
        params.add(countryPair);
        final String action = "register";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        sendRequest("apiv1/account/signup", params, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        // The whole reply body is written to the debug log under the tag
                        // UserAccountManager before dispatch.
                        Log.d("UserAccountManager", responseString);
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            dispatchResponse(action, cb, responseString);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            cb.onError(action, statusCode);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }
                });
    }

    /**
     * Uses the same endpoint and action as registerByProfile, but the country code is always "CN"
     * instead of coming from a profile.
     */
    public void registerByPhone(String phoneNumber, final WeakReference<HttpCallback> callback) {
        HttpDataService.clearCookies(true);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair phonePair = new BasicNameValuePair("cellphone_no", phoneNumber);
        BasicNameValuePair countryPair = new BasicNameValuePair("country_code", "CN");
        params.add(phonePair);
        params.add(countryPair);
        final String action = "register";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        sendRequest("apiv1/account/signup", params, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        Log.d("UserAccountManager", responseString);
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            dispatchResponse(action, cb, responseString);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            cb.onError(action, statusCode);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }
                });
    }

    /**
     * Clears cookies and logs in with a saved token. The "login" branch of dispatchResponse
     * reports success for any body that parses, so a reply the server marked as failed still
     * arrives with success true; the AccountResponse itself carries the server's status.
     */
    public void loginByToken(String authToken, final WeakReference<HttpCallback> callback) {
        HttpDataService.clearCookies(true);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair tokenPair = new BasicNameValuePair("token", authToken);
        params.add(tokenPair);
        final String action = "login";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        sendRequest("apiv1/account/authenticate", params, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            dispatchResponse(action, cb, responseString);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            cb.onError(action, statusCode);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }
                });
    }

    /**
     * Fetches one account's details with a GET, putting the id in the query string; for example,
     * 42 gives "apiv1/account/query?account_id=42". The reply is parsed into an
     * AccountInfoResponse by the inherited handleResponse, not by dispatchResponse.
     */
    public void queryAccount(int accountId, final WeakReference<HttpCallback> callback) {
        final String action = "query_account";

        String requestUrl = "apiv1/account/query?account_id=" + accountId;

        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }

        // The parameter list is null because everything the request needs is in the URL.
        sendRequest(requestUrl, null, HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new com.wn.wnbase.util.HttpUtil.HttpCallback() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            AccountInfoResponse data = new AccountInfoResponse();
                            handleResponse(action, cb, responseString, data);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            cb.onError(action, statusCode);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }
                });
    }

    /**
     * member_query is always present: 1 when uuidFlag is true, 0 otherwise. For example, accountId
     * 42 with true gives "apiv1/account/profile?account_id=42&member_query=1".
     */
    public void queryProfile(int accountId, boolean uuidFlag, final WeakReference<HttpCallback> callback) {
        final String action = "query_profile";

        String requestUrl = "apiv1/account/profile?account_id=" + accountId;
        if(uuidFlag){
            requestUrl += "&member_query=1";
        }else{
            requestUrl += "&member_query=0";
        }

        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }

        sendRequest(requestUrl, null, HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {

            @Override
            public void onSuccess(int statusCode, String responseString) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    // The reply is parsed into the same AccountInfoResponse type as in
                    // queryAccount.
                    AccountInfoResponse data = new AccountInfoResponse();
                    handleResponse(action, cb, responseString, data);
                }
                UserAccountManager.super.removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    cb.onError(action, statusCode);
                }
                UserAccountManager.super.removeRequest(this);
            }
        });
    }

    /**
     * Picks the response type from the action, compared case-insensitively. "login" and
     * "register_verify" parse an AccountResponse; "register" and "account_update" parse a
     * StatusResponse. A parse exception reports failure with a fixed message and returns. Any
     * other action gets no callback at all, so a new action routed here needs its own branch.
     */
    private void dispatchResponse(String action, HttpCallback callback, String responseString) {
        if (callback != null) {
            if (action.equalsIgnoreCase("login")) {
                AccountResponse accountResponse = new AccountResponse();
                try {
                    DataParser.parseData(responseString, accountResponse);
                } catch (Exception e) {
                    // Reports the fixed text "Parse error" with a null result; the exception
                    // detail is not passed on.
                    callback.onComplete(action, false, "Parse error", null);
                    return;
                }
                // Success is true for any body that parses, and unlike the other branches no error
                // message is passed.
                callback.onComplete(action, true, null, accountResponse);
            } else if (action.equalsIgnoreCase("register")) {
                StatusResponse result = new StatusResponse();
                try {
                    DataParser.parseData(responseString, result);
                } catch (Exception e) {
                    callback.onComplete(action, false, "Parse error", null);
                    return;
                }
                // Here the server's own flag and message decide the outcome reported to the
                // caller.
                callback.onComplete(action, result.isSuccess(), result.getErrorMsg(), result);
            } else if (action.equalsIgnoreCase("register_verify")) {
                AccountResponse smsResponse = new AccountResponse();
                try {
                    DataParser.parseData(responseString, smsResponse);
                } catch (Exception e) {
                    callback.onComplete(action, false, "SMS verify parse error", null);
                    return;
                }
                // Reads the message through getError_message, not the getErrorMsg accessor used in
                // the "register" branch.
                callback.onComplete(action, smsResponse.isSuccess(), smsResponse.getError_message(), smsResponse);
            } else if (action.equalsIgnoreCase("account_update")) {
                StatusResponse updateResponse = new StatusResponse();
                try {
                    DataParser.parseData(responseString, updateResponse);
                } catch (Exception e) {
                    callback.onComplete(action, false, "User info update parse error", null);
                    return;
                }
                callback.onComplete(action, updateResponse.isSuccess(), updateResponse.getError_message(),
                        updateResponse);
            } else if (action.equalsIgnoreCase("login")) {
                AccountResponse loginResponse = new AccountResponse();
                try {
                    DataParser.parseData(responseString, loginResponse);
                } catch (Exception e) {
                    callback.onComplete(action, false, "login parse error", null);
                    return;
                }
                callback.onComplete(action, loginResponse.isSuccess(), loginResponse.getError_message(), loginResponse);
            }
        }
    }

    /**
     * 账号密码登陆
     *
     * @param number
     * @param password
     * @param callback
     */
    public void loginWithPassword(String number, String password, final WeakReference<HttpCallback> callback) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("cellphone_no", number));
        // The password is trimmed before Base64 encoding, while the number is sent as given. A
        // null password throws at trim.
        params.add(new BasicNameValuePair("password", com.wn.wnbase.util.Base64Util.encode(password.trim())));
        // resetSession runs after the pairs are built but before onStart2 and the send.
        HttpDataManager.resetSession();
        final String action = "login";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        // Uses the same "login" action and endpoint as loginByToken, so both replies go through
        // the same dispatch branch and success rule.
        sendRequest("apiv1/account/authenticate", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    cb.onError(action, statusCode);
                }
                UserAccountManager.super.removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    dispatchResponse(action, cb, responseString);
                }
                UserAccountManager.super.removeRequest(this);
            }
        });
    }

    /**
     * 获取短信验证码
     *
     * @param phoneNumber
     * @param callback
     */
    public void fetchSmsCode(String phoneNumber, final WeakReference<HttpCallback> callback) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("cellphone_no", phoneNumber));
        // As in the password login, the session is reset before the request is sent.
        HttpDataManager.resetSession();

        final String action = "fetch_sms_code";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        // The reply goes to parseRegisterResponse, which reports success whenever the body parses
        // as a StatusResponse.
        sendRequest("apiv1/account/generateverifycode?cellphone_no=", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    cb.onError(action, statusCode);
                }
                UserAccountManager.super.removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    parseRegisterResponse(action, cb, responseString);
                }
                UserAccountManager.super.removeRequest(this);
            }
        });
    }

    /**
     * 检验验证码 请求参数 cellphone_no, verify_code
     *
     * @param phoneNumber
     * @param verifyCode
     * @param callback
     */
    public void checkVerificationCode(String phoneNumber, String verifyCode,
                                      final WeakReference<HttpCallback> callback) {
        // Uses the same verification path as verifyAndRegister, but resets the session instead of
        // clearing cookies.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("cellphone_no", phoneNumber));
        params.add(new BasicNameValuePair("verify_code", verifyCode));
        HttpDataManager.resetSession();

        final String action = "check_verification_code";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        // The reply goes to parseLoginResponse, so the caller gets an AccountResponse with success
        // true whenever the body parses.
        sendRequest("apiv1/account/verification?cellphone_no=&verify_code=", params, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            cb.onError(action, statusCode);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            parseLoginResponse(action, cb, responseString);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }
                });
    }

    /**
     * The caller supplies both forms of the new password, and this method does no encoding itself.
     * It posts to the same endpoint as updateAccount, and the reply is a StatusResponse reported
     * as success whenever it parses.
     */
    public void resetPassword(String newPlainPassword, String newBase64Password,
                              final WeakReference<HttpCallback> callback) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("password", newBase64Password));
        params.add(new BasicNameValuePair("plain_password", newPlainPassword));

        final String action = "reset_password";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        sendRequest("apiv1/account/update", params, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            cb.onError(action, statusCode);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback cb = callback.get();
                        if (cb != null) {
                            parseUserInfoResponse(action, cb, responseString);
                        }
                        UserAccountManager.super.removeRequest(this);
                    }
                });
    }

    /**
     * Reports success for any body DataParser accepts, without reading the server's status in the
     * StatusResponse. Only a parse exception produces failure, with "Parse error".
     */
    private void parseRegisterResponse(String action, HttpCallback callback, String responseString) {
        if (callback != null) {
            try {
                StatusResponse result = new StatusResponse();
                DataParser.parseData(responseString, result);
                callback.onComplete(action, true, null, result);
            } catch (Exception e) {
                callback.onComplete(action, false, "Parse error", null);
            }
        }
    }

    /**
     * Same rule as parseRegisterResponse, but the result is an AccountResponse; used after code
     * verification.
     */
    private void parseLoginResponse(String action, HttpCallback callback, String responseString) {
        if (callback != null) {
            try {
                AccountResponse result = new AccountResponse();
                DataParser.parseData(responseString, result);
                callback.onComplete(action, true, null, result);
            } catch (Exception e) {
                callback.onComplete(action, false, "Parse error", null);
            }
        }
    }

    /**
     * Used by resetPassword. The reported flag only means the body parsed; the StatusResponse
     * passed along carries the server's own answer.
     */
    private void parseUserInfoResponse(String action, HttpCallback callback, String responseString) {
        if (callback != null) {
            try {
                StatusResponse updateResponse = new StatusResponse();
                DataParser.parseData(responseString, updateResponse);
                callback.onComplete(action, true, null, updateResponse);
            } catch (Exception e) {
                callback.onComplete(action, false, "Parse error", null);
            }
        }
    }

    /**
     * Holds the account whose fields updateAccount sends. It is set only through setAccountInfo2
     * and read without a null check, so it must be set before updateAccount runs.
     */
    private AccountInfo accountInfo;

    public void setAccountInfo2(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    /**
     * Builds pairs only from the stored account's non-empty fields and sends them to the account
     * update endpoint. The same password value goes into both password and plain_password without
     * encoding here, so the account must already hold it in the form the server accepts.
     */
    public void updateAccount(final WeakReference<HttpCallback> callback) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        if (!TextUtils.isEmpty(accountInfo.getPassword())) {
            params.add(new BasicNameValuePair("password", accountInfo.getPassword()));
            params.add(new BasicNameValuePair("plain_password", accountInfo.getPassword()));
        }
        if (!TextUtils.isEmpty(accountInfo.getUserName())) {
            params.add(new BasicNameValuePair("user_name", accountInfo.getUserName()));
        }
        // Avatar name and data are sent together or not at all.
        if (!TextUtils.isEmpty(accountInfo.getAvatarName()) && !TextUtils.isEmpty(accountInfo.getAvatarData())) {
            BasicNameValuePair avatarNamePair = new BasicNameValuePair("avatar_name", accountInfo.getAvatarName());
            BasicNameValuePair avatarDataPair = new BasicNameValuePair("avatar_data", accountInfo.getAvatarData());
            params.add(avatarNamePair);
            params.add(avatarDataPair);
        }
        if (!TextUtils.isEmpty(accountInfo.getCityCode())) {
            params.add(new BasicNameValuePair("city", accountInfo.getCityCode()));
        }
        final String action = "account_update";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        // The action name is "account_update", yet the reply goes to parseAccountUpdateResponse
        // rather than dispatchResponse, so success means only that the body parsed.
        sendRequest("apiv1/account/update", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    parseAccountUpdateResponse(action, cb, responseString);
                }
                UserAccountManager.super.removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    cb.onError(action, statusCode);
                }
                UserAccountManager.super.removeRequest(this);
            }
        });
    }

    private void parseAccountUpdateResponse(String action, HttpCallback callback, String responseString) {
        if (callback != null) {
            try {
                StatusResponse result = new StatusResponse();
                DataParser.parseData(responseString, result);
                callback.onComplete(action, true, null, result);
            } catch (Exception e) {
                callback.onComplete(action, false, "Parse error", null);
            }
        }
    }

    /**
     * Sends the alert type and status strings exactly as given. The reply is parsed as a
     * StatusResponse and reported as success whenever it parses.
     */
    public void updateMessageAdvise(String newMsgAdviseType, String newMsgAdviseStatus, final WeakReference<HttpCallback> callback) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("new_message_advise_type", newMsgAdviseType));
        params.add(new BasicNameValuePair("new_message_advise_status", newMsgAdviseStatus));
        final String action = "new_msg_advise_status";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        sendRequest("apiv1/account/updatenewmsgstatus", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    parseMessageAdviseResponse(action, cb, responseString);
                }
                UserAccountManager.super.removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    cb.onError(action, statusCode);
                }
                UserAccountManager.super.removeRequest(this);
            }
        });
    }

    /**
     * Same parse-only success rule as the other parse helpers, under the "new_msg_advise_status"
     * action.
     */
    private void parseMessageAdviseResponse(String action, HttpCallback callback, String responseString) {
        if (callback != null) {
            try {
                StatusResponse result = new StatusResponse();
                DataParser.parseData(responseString, result);
                callback.onComplete(action, true, null, result);
            } catch (Exception e) {
                callback.onComplete(action, false, "Parse error", null);
            }
        }
    }

    /**
     * 微信支付
     *
     * @param totalAmount
     * @param callback
     */
    public void weixinPay(String totalAmount, final WeakReference<HttpCallback> callback) {
        // The three payment methods share one request shape: the amount as a string, the entity id
        // from the session (or "0" when there is none), and an OrderPayInfo parsed by the
        // inherited handleResponse.
        Entity2 entity = AppSession.getInstance().getEntity();

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair amountPair = new BasicNameValuePair("product_amount", totalAmount);
        // With no session entity the value is "0"; with entity id 7 it is "7".
        BasicNameValuePair entityPair = new BasicNameValuePair("entity_id", "" + ((entity != null) ? entity.getEntity_id() : 0));
        params.add(amountPair);
        params.add(entityPair);

        final String action = "weixin_pay";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        sendRequest("apiv1/pay/wxpay", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    cb.onError(action, statusCode);
                }
                UserAccountManager.super.removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    // The payment reply is parsed into an OrderPayInfo, the same type all three
                    // payment methods use.
                    OrderPayInfo data = new OrderPayInfo();
                    handleResponse(action, cb, responseString, data);
                }
                UserAccountManager.super.removeRequest(this);
            }
        });
    }

    /**
     * 阿里支付
     *
     * @param totalAmount
     * @param callback
     */
    public void aliPay(String totalAmount, final WeakReference<HttpCallback> callback) {
        // Same request shape as weixinPay, differing only in endpoint and action name.
        Entity2 entity = AppSession.getInstance().getEntity();

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair amountPair = new BasicNameValuePair("product_amount", totalAmount);
        BasicNameValuePair entityPair = new BasicNameValuePair("entity_id", "" + ((entity != null) ? entity.getEntity_id() : 0));
        params.add(amountPair);
        params.add(entityPair);

        final String action = "ali_pay";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        sendRequest("apiv1/pay/alipay", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    cb.onError(action, statusCode);
                }
                UserAccountManager.super.removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    OrderPayInfo data = new OrderPayInfo();
                    handleResponse(action, cb, responseString, data);
                }
                UserAccountManager.super.removeRequest(this);
            }
        });
    }

    /**
     * 银联支付
     *
     * @param totalAmount
     * @param callback
     */
    public void unionPay(String totalAmount, final WeakReference<HttpCallback> callback) {
        // Same amount and entity pairs as the other payment methods, reported under the
        // "union_pay" action.
        Entity2 entity = AppSession.getInstance().getEntity();

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair amountPair = new BasicNameValuePair("product_amount", totalAmount);
        BasicNameValuePair entityPair = new BasicNameValuePair("entity_id", "" + ((entity != null) ? entity.getEntity_id() : 0));
        params.add(amountPair);
        params.add(entityPair);

        final String action = "union_pay";
        HttpCallback cb = callback.get();
        if (cb != null) {
            cb.onStart2(action);
        }
        sendRequest("apiv1/pay/", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.HttpCallback() {

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    cb.onError(action, statusCode);
                }
                UserAccountManager.super.removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                HttpCallback cb = callback.get();
                if (cb != null) {
                    OrderPayInfo data = new OrderPayInfo();
                    handleResponse(action, cb, responseString, data);
                }
                UserAccountManager.super.removeRequest(this);
            }
        });
    }
}
