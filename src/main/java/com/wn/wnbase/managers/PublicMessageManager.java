/*
 * Each public message operation builds its form fields and goes through the private post helper,
 * which always sends POST through the inherited request with the operation's tag and an empty
 * response object to parse into. The list query pages back from a max_id, the detail query parses
 * into CouponMessageResponse, and create, update and batch delete all parse a StatusResponse.
 * Image uploads get their token from the inherited requestQiniuToken through fetchUploadToken.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;

import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import customer.account.StatusResponse;
import customer.coupon.CouponMessageResponse;
import customer.http.Request.CachePolicy;
import customer.message2.PublicMessageList;
import customer.parse.DataParser.ParseResult;
import customer.task.TaskState;

/**
 * Requests of a shop's public messages (the messages its followers receive): page through them,
 * read one, publish, edit and delete. The same request shape as the canned messages of
 * PreMessageManager, whose image upload token this reuses. Each request reports under the tag
 * named by the constants.
 */
public class PublicMessageManager extends PreMessageManager {

    /**
     * Tags that a shared callback compares to tell the replies of these requests apart.
     */
    public static final String queryAction = "query_public_message";
    public static final String singleQueryAction = "single_query_public_message";
    public static final String createAction = "create_public_message";
    public static final String updateAction = "update_public_message";
    public static final String batchDeleteAction = "batch_delete_public_message";

    public PublicMessageManager(TaskState taskState) {
        super(taskState);
    }

    /** Up to count messages of the shop older than maxId (all the newest when maxId is 0). */
    public void query(int entityId, int maxId, int count, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("max_id", "" + maxId));
        params.add(new BasicNameValuePair("count", "" + count));
        post("apiv1/publicmsg/query", params, queryAction, new PublicMessageList(), callbackRef);
    }

    public void singleQuery(int messageId, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("message_id", "" + messageId));
        // A single message is read into CouponMessageResponse, not into the PublicMessageList type
        // that query uses.
        post("apiv1/publicmsg/singlequery", params, singleQueryAction, new CouponMessageResponse(), callbackRef);
    }

    /** Publishes a message, made from the canned message preMessageId (0 for none). */
    public void create(int entityId, String messageType, String messageContent, int preMessageId,
                       WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("message_type", messageType));
        params.add(new BasicNameValuePair("message_content", messageContent));
        // The id is sent as decimal text, so 0 goes out as "0".
        params.add(new BasicNameValuePair("pre_message_id", "" + preMessageId));
        post("apiv1/publicmsg/create", params, createAction, new StatusResponse(), callbackRef);
    }

    public void update(int entityId, int messageId, String messageType, String messageContent,
                       WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Unlike create, an update names the message to change, sending both the shop id and the
        // message id.
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("message_id", "" + messageId));
        params.add(new BasicNameValuePair("message_type", messageType));
        params.add(new BasicNameValuePair("message_content", messageContent));
        post("apiv1/publicmsg/update", params, updateAction, new StatusResponse(), callbackRef);
    }

    public void batchDelete(int entityId, ArrayList<String> messageIds, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        // Ids are comma-joined in list order, so ["12", "15"] is sent as "12,15"; an empty list
        // sends an empty field.
        params.add(new BasicNameValuePair("message_ids", TextUtils.join(",", messageIds)));
        post("apiv1/publicmsg/batchdelete", params, batchDeleteAction, new StatusResponse(), callbackRef);
    }

    /** The upload token for the message image at the path. */
    public void fetchUploadToken(String imagePath, WeakReference<HttpCallback> callbackRef) {
        // Delegates to the token request inherited from PreMessageManager, passing the image path
        // through.
        requestQiniuToken(imagePath, callbackRef);
    }

    /**
     * Fixes the method to POST, so requests here differ only in path, fields, tag and parser.
     */
    private <T extends ParseResult> void post(String url, List<NameValuePair> params, final String tag, final T result,
                                             final WeakReference<HttpCallback> callbackRef) {
        request(url, params, HttpMethod.POST, tag, result, callbackRef);
    }
}
