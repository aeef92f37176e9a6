/*
 * Turns a JSON text into either an error message or one TradeComment read from the top-level
 * object itself, not from a nested element. parse fills the public fields in place. JSON errors
 * are logged and not thrown, so callers check isSuccess before reading lastTradeComment.
 */
package customer.order2;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.wn.wnbase.util.DateUtil;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;

public class LastTradeCommentResult implements DataParser.StringResult, Serializable {
	
	private static final String TAG = "WNLastTradeComment";
	
	public String code;
	public String error_message;
	public TradeComment lastTradeComment;
	
	@Override
	public void parse(String json) throws AppException, AppDataException {
		JSONTokener jsonTokener = new JSONTokener(json);
		try {
			JSONObject jsonRoot;

			// A missing or mistyped key throws JSONException, which is caught below. Parsing stops
			// there; a partly read success result is cleared, other fields set so far remain,
			// and nothing reaches the caller.
			jsonRoot = (JSONObject) jsonTokener.nextValue();
			code = jsonRoot.getString("code");
			if (code != null) {
				// A non-success code needs only error_message; no comment fields are read in that
				// case.
				if (!code.equalsIgnoreCase("success")) {
					error_message = jsonRoot.getString("error_message");
				} else {
					lastTradeComment = new TradeComment();
					// The comment keys sit beside code at the root, so the root object is reused
					// as the comment source.
					JSONObject commentRoot = jsonRoot;
					
					lastTradeComment.accountID = commentRoot.getInt("account_id");
					lastTradeComment.commentContent = commentRoot.getString("comment_content");
					lastTradeComment.commentStar = commentRoot.getInt("comment_star");
					lastTradeComment.commentID = commentRoot.getInt("account_comment_id");
					// The date arrives in seconds and is scaled to milliseconds, e.g. 1500 becomes
					// 1500000. commentType is never set here and stays null.
					long createdSeconds = commentRoot.getLong("comment_create_date");
					lastTradeComment.createDate = DateUtil.millisToDate(createdSeconds * 1000);
					lastTradeComment.tradeID = commentRoot.getInt("account_trade_id");
					lastTradeComment.usefulCount = commentRoot.getInt("useful_count");
					lastTradeComment.commentUserName = commentRoot.getString("comment_user_name");
					lastTradeComment.entityID = commentRoot.getInt("entity_id");
					lastTradeComment.commentCount = commentRoot.getInt("entity_comment_count");
					lastTradeComment.totalCommentStars = commentRoot.getInt("entity_comment_total_stars");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
			// Clearing code makes isSuccess false, so a caller never sees success with a
			// half-filled comment. A failure code is left as it is, and error_message may then be
			// null.
			if (isSuccess()) {
				code = null;
				lastTradeComment = null;
			}
		}
	}

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
	
	
	

}
