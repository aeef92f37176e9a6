/*
 * Receives push service callbacks and routes them into the app. A successful bind saves the ids in
 * PushSettings, broadcasts them as AppUserInfo and registers this receiver on the application bus;
 * a successful unbind clears the bind state. Pass-through messages are parsed from their
 * "custom_content" JSON and dispatched to the public-message, moments or notification handling.
 * Notification arrival and click both read biz_type and biz_id, store them with the description in
 * the default SharedPreferences, and send a local AssignHelpRequest broadcast when the app is in
 * the foreground. Tag, list and unbind results, and every bind result, end in broadcastStatus,
 * which here only logs.
 */
package com.wn.wnbase.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.MomentsMessageManager;
import com.wn.wnbase.managers.NewNotificationManager;
import com.wn.wnbase.managers.PushMessageManager;
import com.wn.wnbase.util.BuildInfo;
import com.wn.wnbase.util.PushSettings;
import com.wn.wnbase.util.SoundManager;

import customer.message2.PublicMessage;
import customer.moments2.MomentMessage;
import customer.support.AppUserInfo;
import customer.support.AssignHelpRequest;
import customer.tagged.DataChange;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushMessageReceiver extends PushMessageReceiver {
	/** TAG to Log */
	public static final String TAG = BaiduPushMessageReceiver.class
			.getSimpleName();

	@Override
	public void onBind(Context context, int errorCode, String appid,
					   String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

		// Only errorCode 0 is treated as success; any other code skips saving and broadcasting and
		// just reports the status string.
		if (errorCode == 0) {
			// 绑定成功
			PushSettings.saveBindInfo(context, channelId, appid, userId);
			PushSettings.setBindState(context, true);
			// The three ids are packed into AppUserInfo so listeners of the bind action get them
			// in one extra.
			AppUserInfo info = new AppUserInfo();
			info.appID = appid;
			info.channelID = channelId;
			info.userID = userId;
			sendBindBroadcast(context, info);

			// The bus registration happens only on a successful bind, so this instance joins the
			// bus only after the push channel is usable.
			WNBaseApplication.getBus().register(this);
		}

		broadcastStatus(context, responseString);
	}

	@Override
	public void onMessage(Context context, String message,
						  String customContentString) {
		final String messageString = "透传消息 message=\"" + message
				+ "\" customContentString=" + customContentString;
		Log.d(TAG, messageString);

		// A null or empty payload is ignored without logging an error.
		if (!TextUtils.isEmpty(message)) {
			try {
				JSONObject jsonWrapper = new JSONObject(message);
				// Only the nested "custom_content" object is inspected; a payload without it is
				// dropped.
				if (jsonWrapper.has("custom_content")) {
					JSONObject jsonMessage = jsonWrapper
							.getJSONObject("custom_content");
					if (jsonMessage.has("message_category")
							&& jsonMessage.getString("message_category") != null) {

						// Every field is read with a throwing getter, so a missing or mistyped
						// message_id, create_date, entity_id, message_content or message_type
						// raises JSONException, which also skips the content_type handling below.
						PublicMessage publicMessage = new PublicMessage();
						publicMessage.setMessage_content(jsonMessage
								.getString("message_content"));
						publicMessage.setMessage_id(jsonMessage
								.getInt("message_id"));
						publicMessage.setMessage_create_date(jsonMessage
								.getLong("create_date"));
						publicMessage.setMessage_type(jsonMessage
								.getString("message_type"));
						publicMessage.setEntity_id(jsonMessage
								.getInt("entity_id"));

						PushMessageManager.getInstance().onNewMessage(
								publicMessage);
					}
					// Checked independently of message_category, so one payload carrying both keys
					// runs both the public-message and the content_type branches.
					if (jsonMessage.has("content_type")) {
						final String content_type = jsonMessage
								.getString("content_type");
						if (content_type != null
								&& "moments".equalsIgnoreCase(content_type)) {
							MomentMessage momentMessage = new MomentMessage();
							momentMessage.setEntity_id(jsonMessage
									.getInt("entity_id"));
							momentMessage.setMoments_id(jsonMessage
									.getInt("moments_id"));
							momentMessage.setPost_id(jsonMessage
									.getInt("post_id"));

							MomentsMessageManager.getInstance().onNewMoment(
									momentMessage);

						} else if (content_type != null
								&& "notification".equalsIgnoreCase(content_type)) {
							NewNotificationManager.getInstance()
									.markNewNotification();
							SoundManager.getInstance().playOnEvent(3, 0);

							// optString yields an empty string when business_type is absent, so
							// the comparison below fails quietly instead of throwing.
							final String business_type = jsonMessage
									.optString("business_type");
							if ("grabbed".equalsIgnoreCase(business_type)) {
								// The DataChange event is posted only for the "grabbed" business
								// type; other notification types stop after the sound.
								WNBaseApplication.getBus().post(
										new DataChange(11, 2, business_type));
							}
						}
					}
				}

			} catch (JSONException e) {
				// A malformed payload is logged and dropped; managers already called before the
				// failing field keep what they received.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNotificationClicked(Context context, String title,
									  String description, String customContentString) {
		String responseString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		Log.d(TAG, responseString);

		// Nothing happens for empty custom content or a null biz_type; biz_id is read with
		// getString, so a missing biz_id throws and skips everything below.
		if (!TextUtils.isEmpty(customContentString)) {
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				if (!customJson.isNull("biz_type")) {
					String bizType = customJson.getString("biz_type");
					String bizId = customJson.getString("biz_id");
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

					// isHelpAssign is true only for the three help types listed, so "help_new"
					// gives true and any other biz_type gives false.
					boolean isHelpAssign = true;
					switch (bizType) {
						case "help_new":
						case "help_grab_assigned":
						case "help_grab_completed":
							break;
						default:
							isHelpAssign = false;
							break;
					}
					// The stored flag is written only while it is still false, so once a help type
					// has set it to true a later non-help notification does not reset it.
					if (!sharedPref.getBoolean("is_help_assign", false)) {
						sharedPref.edit().putBoolean("is_help_assign", isHelpAssign).apply();
					}

					//save the important recentPushNotification value
					sharedPref.edit().putString("biz_type", bizType).apply();
					sharedPref.edit().putString("biz_id", bizId).apply();
					sharedPref.edit().putString("description", description).apply();

					Intent intent;
					// In the foreground the request goes out as a local broadcast; otherwise a
					// launch intent is built for the package named by getPushPackageName, with
					// flags for a new or reset task.
					if (BuildInfo.isAppForeground(context)) {
						sendArrivedBroadcast(context, new AssignHelpRequest(description, bizType, bizId, isHelpAssign));
					} else {
						intent = context.getPackageManager().getLaunchIntentForPackage(getPushPackageName());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	public void onNotificationArrived(Context context, String title,
									  String description, String customContentString) {
		String responseString = "通知到达 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		Log.d(TAG, responseString);

		// Empty custom content is deliberately a no-op.
		if (TextUtils.isEmpty(customContentString)) {
		}
		else {
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				// Same storage and foreground broadcast as a click, but with no launch intent when
				// the app is in the background; the saved values stay in preferences either way.
				if (!customJson.isNull("biz_type")) {
					String bizType = customJson.getString("biz_type");
					String bizId = customJson.getString("biz_id");
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

					boolean isHelpAssign = true;
					switch (bizType) {
						case "help_new":
						case "help_grab_assigned":
						case "help_grab_completed":
							break;
						default:
							isHelpAssign = false;
							break;
					}
					if (!sharedPref.getBoolean("is_help_assign", false)) {
						sharedPref.edit().putBoolean("is_help_assign", isHelpAssign).apply();
					}

					//save the important recentPushNotification value
					sharedPref.edit().putString("biz_type", bizType).apply();
					sharedPref.edit().putString("biz_id", bizId).apply();
					sharedPref.edit().putString("description", description).apply();

					if (BuildInfo.isAppForeground(context)) {
						sendArrivedBroadcast(context, new AssignHelpRequest(description, bizType, bizId, isHelpAssign));
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	public void onSetTags(Context context, int errorCode,
						  List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

		// Tag results have no side effects beyond the log line and broadcastStatus.
		broadcastStatus(context, responseString);
	}

	@Override
	public void onDelTags(Context context, int errorCode,
						  List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

		broadcastStatus(context, responseString);
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
						   String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
		Log.d(TAG, responseString);

		broadcastStatus(context, responseString);
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
		Log.d(TAG, responseString);

		// A failed unbind leaves the stored bind state as it was.
		if (errorCode == 0) {
			PushSettings.setBindState(context, false);
		}

		broadcastStatus(context, responseString);
	}

	private void sendBindBroadcast(Context context, AppUserInfo info) {
		// Sent with context.sendBroadcast, so any receiver registered for this exact action string
		// can get the bind info.
		Intent intent = new Intent("wn.weneber.baidu_push_binded_action");
		intent.putExtra("baidu_push_bind_info", info);
		context.sendBroadcast(intent);
	}

	private void sendArrivedBroadcast(Context context, AssignHelpRequest info) {
		// Sent through LocalBroadcastManager, so only receivers registered in this process with
		// this action see the AssignHelpRequest.
		Intent intent = new Intent("wn.weneber.baidu_push_arrived_action");
		intent.putExtra("baidu_push_arrived_info", info);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Passes a null custom content; updateContent logs a fixed message and uses neither the title
	 * nor the custom content.
	 */
	private void broadcastStatus(Context context, String status) {
		updateContent(context, status, null);
	}

	private void updateContent(Context context, String title,
							   String customContentString) {
		Log.d(TAG, "updateContent");
	}

	/**
	 * Protected hook whose result names the package for the click launch intent; this base
	 * implementation returns null.
	 */
	protected String getPushPackageName() {
		return null;
	}
}
