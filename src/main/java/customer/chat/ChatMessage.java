package customer.chat;

import android.content.ContentValues;

import customer.message.MessageBase;

import org.json.JSONObject;

import java.util.Date;
import java.util.Observable;

/**
 * One chat message, a row of wn_chat_messages. Its content is the JSON body sent over XMPP:
 * {"message_type":"prim_text","content":..}, {"message_type":"prim_image","image_name":..},
 * {"message_type":"audio","audio_file":..,"audio_url":..,"duration":..},
 * {"message_type":"location","lat":..,"lng":..,"country":..,"city":..,"address":..}, or a shop
 * message card built by PreMessage.toJSONString() ({message_type, message_id, entity_id,
 * message_content}). Holders observe it to redraw when its state changes.
 */
public class ChatMessage extends Observable {

	public static final String AUDIO_MESSAGE_AUDIO_FILE_KEY = "audio_file";
	public static final String AUDIO_MESSAGE_AUDIO_FILE_URL = "audio_url";
	public static final String AUDIO_MESSAGE_DURATION_KEY = "duration";

	private static final String TYPE_KEY = "message_type";
	private static final String TYPE_PRIM_TEXT = "prim_text";
	private static final String TYPE_PRIM_IMAGE = "prim_image";
	private static final String TYPE_AUDIO = "audio";
	private static final String TYPE_LOCATION = "location";

	/** The state of a message that is sent or played: audio is uploaded and played. */
	public enum MessageState {
		READY, LOADING, PLAYING, FAILED
	}

	public long mMessageId;
	public int mMessageLocalAccountId;
	public int mMessageRemoteAccountId;
	public int mMessageRemoteEntityId;
	public String mMessageRemoteUserType;
	public String mMessageType;
	public String mMessageContent;
	// 0 received, 1 sent.
	public int mMessageDirection;
	public Date mMessageCreateDate;
	public MessageState mMessageState = MessageState.READY;

	public static String genPrimTextMessageJSONString(String text) {
		return build(TYPE_PRIM_TEXT, "content", text);
	}

	public static String genPrimImageMessageJSONString(String imageName) {
		return build(TYPE_PRIM_IMAGE, "image_name", imageName);
	}

	public static String getAudioMessageJSONString(String localPath, String url, String duration) {
		return build(TYPE_AUDIO, AUDIO_MESSAGE_AUDIO_FILE_KEY, localPath, AUDIO_MESSAGE_AUDIO_FILE_URL, url,
				AUDIO_MESSAGE_DURATION_KEY, duration);
	}

	public static String genLocationMessageJSONString(double lat, double lng, String country, String city,
			String address) {
		try {
			JSONObject json = new JSONObject();
			json.put(TYPE_KEY, TYPE_LOCATION);
			json.put("lat", lat);
			json.put("lng", lng);
			json.put("country", country);
			json.put("city", city);
			json.put("address", address);
			return json.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static String build(String type, String... keysAndValues) {
		try {
			JSONObject json = new JSONObject();
			json.put(TYPE_KEY, type);
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				json.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
			}
			return json.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private JSONObject parsedJson;
	private String parsedFrom;

	/** Parses the body once; later reads use the result until the content changes. */
	public void parseMessageObject() {
		if (parsedFrom == null || !parsedFrom.equals(mMessageContent)) {
			parsedFrom = mMessageContent;
			try {
				parsedJson = new JSONObject(mMessageContent);
			} catch (Exception e) {
				parsedJson = null;
			}
		}
	}

	private JSONObject getJson() {
		parseMessageObject();
		return parsedJson;
	}

	/** The body as sent over XMPP. */
	public String getJsonContentString() {
		return mMessageContent;
	}

	public String getJSONStringValue(String key) {
		JSONObject json = getJson();
		return json == null || json.isNull(key) ? null : json.optString(key, null);
	}

	/**
	 * The kind of message, which picks its holder: 1 text, 2 image, 3 audio, 5 image-text card,
	 * 7 cash card, 8 coupon card, 9 recommendation card, 10 location. A body that isn't JSON is
	 * shown as text.
	 */
	public int getMessageType() {
		String type = getJSONStringValue(TYPE_KEY);
		if (type == null || TYPE_PRIM_TEXT.equals(type)) {
			return 1;
		} else if (TYPE_PRIM_IMAGE.equals(type)) {
			return 2;
		} else if (TYPE_AUDIO.equals(type)) {
			return 3;
		} else if (TYPE_LOCATION.equals(type)) {
			return 10;
		} else if ("cash".equals(type)) {
			return 7;
		} else if ("coupon".equals(type)) {
			return 8;
		} else if ("recom".equals(type)) {
			return 9;
		}
		return 5;
	}

	/** The shop message a card carries. */
	public MessageBase getCard() {
		MessageBase card = new MessageBase();
		card.message_type = getJSONStringValue(TYPE_KEY);
		card.message_content = getJSONStringValue("message_content");
		JSONObject json = getJson();
		if (json != null) {
			card.message_id = json.optInt("message_id");
			card.entity_id = json.optInt("entity_id");
		}
		return card;
	}

	/** The text to show: the words of a text message, the text of a card, else nothing. */
	public String getMessageContent() {
		int type = getMessageType();
		if (type == 1) {
			String text = getJSONStringValue("content");
			return text != null || getJson() != null ? text : mMessageContent;
		} else if (type >= 5 && type <= 9) {
			return getCard().getMessageContent();
		}
		return "";
	}

	public String getMessageTitle() {
		return getCard().getMessageTitle();
	}

	public String getMessageSummary() {
		return getCard().getMessageSummary();
	}

	public String getMessageLink() {
		return getCard().getMessageLink();
	}

	public String getDefaultImagePath() {
		return getCard().getDefaultImagePath();
	}

	public boolean getExpireDateFlag() {
		return getCard().getExpireDateFlag();
	}

	public long getMessageStartDateTimeStamp() {
		return getCard().getMessageStartDateTimeStamp();
	}

	public long getMessageEndDateTimeStamp() {
		return getCard().getMessageEndDateTimeStamp();
	}

	public String getTemplateType() {
		return getCard().getTemplateType();
	}

	public String getFirstPriceValue() {
		return getCard().getFirstPriceValue();
	}

	public String getFirstDiscountValue() {
		return getCard().getFirstDiscountValue();
	}

	public String getPrimImageMessageImageName() {
		return getJSONStringValue("image_name");
	}

	public String getAddress() {
		return getJSONStringValue("address");
	}

	public String getCountry() {
		return getJSONStringValue("country");
	}

	public String getCity() {
		return getJSONStringValue("city");
	}

	public double getLat() {
		JSONObject json = getJson();
		return json == null ? 0 : json.optDouble("lat", 0);
	}

	public double getLng() {
		JSONObject json = getJson();
		return json == null ? 0 : json.optDouble("lng", 0);
	}

	/** Changes the state and tells the holders that show this message. */
	public void updateMessageState(MessageState state) {
		mMessageState = state;
		setChanged();
		notifyObservers(state);
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("wn_cm_local_acct_id", mMessageLocalAccountId);
		values.put("wn_cm_create_date", mMessageCreateDate == null ? 0 : mMessageCreateDate.getTime());
		values.put("wn_cm_remote_acct_id", mMessageRemoteAccountId);
		values.put("wn_cm_remote_user_type", mMessageRemoteUserType);
		values.put("wn_cms_remote_entity_id", mMessageRemoteEntityId);
		values.put("wn_cm_msg_type", mMessageType);
		values.put("wn_cm_direction", mMessageDirection);
		values.put("wn_cm_msg_cnt", mMessageContent);
		return values;
	}
}
