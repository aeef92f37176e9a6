/*
 * Wraps a shop message row whose message_content is JSON text, and reads the parts of that text
 * lazily. getContentJson caches one parsed JSONObject, and every content getter goes through it;
 * the image and summary helpers build on those getters. The row fields are plain public fields
 * with matching accessors. Dates in the content and message_create_date are in seconds and become
 * Date values when multiplied by 1000.
 */
package customer.message;

import customer.state.ImageUrlHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A shop message (public message, pre-message, saved message, moment message). The row fields
 * keep the server's key names; message_content is the JSON text the shop wrote
 * ({title, content, summary, link, images:[{img_normal}], expire_date, template_type,
 * start_date, end_date, referee/referant rights}), and the getters below read it.
 * Dates are in seconds.
 */
public class MessageBase implements Serializable {

	private static final long serialVersionUID = 1L;

	public int message_id;
	public String message_type;
	public String message_content;
	public int message_status;
	public long message_create_date;
	public long message_update_time;
	public int entity_id;
	public int pre_message_id;
	public int moments_id;
	public int moments_msg_count;
	public int post_id;
	public boolean selectedFlag;

	/**
	 * The last parse result; it is transient, so it is not serialized and is rebuilt from
	 * message_content after deserialization.
	 */
	private transient JSONObject parsedContent;
	/**
	 * The exact String object that parsedContent came from; it is compared by reference, so
	 * assigning a new message_content forces a new parse.
	 */
	private transient String parsedFrom;

	/** The content as JSON; an empty object when it is missing or not JSON. */
	protected JSONObject getContentJson() {
		// Parses again only when there is no cache or message_content is now a different String
		// object; a null or malformed content lands in the catch and caches an empty object, so
		// callers never get null.
		if (parsedContent == null || parsedFrom != message_content) {
			parsedFrom = message_content;
			try {
				parsedContent = new JSONObject(message_content);
			} catch (Exception e) {
				parsedContent = new JSONObject();
			}
		}
		return parsedContent;
	}

	protected String getContentString(String key) {
		JSONObject json = getContentJson();
		// isNull is true for both a missing key and a JSON null, so both give null; other values,
		// such as numbers, come back as their text.
		return json.isNull(key) ? null : json.optString(key, null);
	}

	/** A message is data, not a reply: once parsed it has nothing that failed. */
	public boolean isSuccess() {
		return true;
	}

	public String getErrorMsg() {
		return null;
	}

	public String getMessageTitle() {
		return getContentString("title");
	}

	public String getMessageSummary() {
		return getContentString("summary");
	}

	public String getMessageContent() {
		return getContentString("content");
	}

	public String getMessageLink() {
		return getContentString("link");
	}

	public String getTemplateType() {
		return getContentString("template_type");
	}

	public boolean getExpireDateFlag() {
		// A missing expire_date reads as false.
		return getContentJson().optBoolean("expire_date", false);
	}

	public long getMessageStartDateTimeStamp() {
		return getContentJson().optLong("start_date", 0);
	}

	public long getMessageEndDateTimeStamp() {
		return getContentJson().optLong("end_date", 0);
	}

	public Date getMessageStartDate() {
		// Returns null when start_date is absent, whereas the timestamp getter yields 0 in that
		// case; a value of 90 seconds becomes new Date(90000).
		return getContentJson().has("start_date") ? new Date(getMessageStartDateTimeStamp() * 1000L) : null;
	}

	public Date getMessageEndDate() {
		return getContentJson().has("end_date") ? new Date(getMessageEndDateTimeStamp() * 1000L) : null;
	}

	public Date getMessageCreateDate() {
		return new Date(message_create_date * 1000L);
	}

	/** The image name of the first picture, or null when the message has none. */
	public String getDefaultImagePath() {
		ArrayList<String> names = getImageNames();
		return names.isEmpty() ? null : names.get(0);
	}

	/** The full URLs of all pictures. */
	public ArrayList<String> getImagesUrlList() {
		ArrayList<String> urls = new ArrayList<String>();
		for (String name : getImageNames()) {
			// Each image name becomes a full URL through ImageUrlHelper, in the same order as the
			// images array.
			urls.add(ImageUrlHelper.toFullUrl(name));
		}
		return urls;
	}

	private ArrayList<String> getImageNames() {
		ArrayList<String> names = new ArrayList<String>();
		JSONArray images = getContentJson().optJSONArray("images");
		if (images != null) {
			for (int i = 0; i < images.length(); i++) {
				JSONObject image = images.optJSONObject(i);
				// An entry may be an object, whose img_normal is taken, or a bare string:
				// [{"img_normal":"a.jpg"},"b.jpg",{}] gives ["a.jpg","b.jpg"], because the empty
				// object yields null and the check below drops it.
				String name = image == null ? images.optString(i, null) : image.optString("img_normal", null);
				if (name != null && name.length() > 0) {
					names.add(name);
				}
			}
		}
		return names;
	}

	public ArrayList<SummaryToken> getSummaryTokens() {
		// Tokens come only from the summary field; when there is no summary, SummaryParser returns
		// an empty list.
		return SummaryParser.parse(getMessageSummary());
	}

	public String getFirstPriceValue() {
		return firstToken(SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_PRICE);
	}

	public String getFirstDiscountValue() {
		return firstToken(SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT);
	}

	/**
	 * Returns the value of the first token of the given kind, in summary order, or "" when no
	 * token matches; for the summary "现价20元 8折", a price lookup gives "现价20元".
	 */
	private String firstToken(SummaryToken.SummaryTokenContentType type) {
		for (SummaryToken token : getSummaryTokens()) {
			if (token.mSummaryTokenContentType == type) {
				return token.mValue;
			}
		}
		return "";
	}

	public int getMessage_id() {
		return message_id;
	}

	public void setMessage_id(int message_id) {
		this.message_id = message_id;
	}

	public String getMessage_type() {
		return message_type;
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public String getMessage_content() {
		return message_content;
	}

	public void setMessage_content(String message_content) {
		this.message_content = message_content;
	}

	public int getMessage_status() {
		return message_status;
	}

	public void setMessage_status(int message_status) {
		this.message_status = message_status;
	}

	public long getMessage_create_date() {
		return message_create_date;
	}

	public void setMessage_create_date(long message_create_date) {
		this.message_create_date = message_create_date;
	}

	public long getMessage_update_time() {
		return message_update_time;
	}

	public void setMessage_update_time(long message_update_time) {
		this.message_update_time = message_update_time;
	}

	public int getEntity_id() {
		return entity_id;
	}

	public void setEntity_id(int entity_id) {
		this.entity_id = entity_id;
	}

	public int getPre_message_id() {
		return pre_message_id;
	}

	public void setPre_message_id(int pre_message_id) {
		this.pre_message_id = pre_message_id;
	}

	public int getMoments_id() {
		return moments_id;
	}

	public void setMoments_id(int moments_id) {
		this.moments_id = moments_id;
	}

	public int getMoments_msg_count() {
		return moments_msg_count;
	}

	public void setMoments_msg_count(int moments_msg_count) {
		this.moments_msg_count = moments_msg_count;
	}

	public int getPost_id() {
		return post_id;
	}

	public void setPost_id(int post_id) {
		this.post_id = post_id;
	}

	public boolean isSelectedFlag() {
		return selectedFlag;
	}

	public void setSelectedFlag(boolean selectedFlag) {
		this.selectedFlag = selectedFlag;
	}
}
