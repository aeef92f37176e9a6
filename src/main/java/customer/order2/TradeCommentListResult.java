/*
 * Reads a JSON text into either an error message or a list of TradeComment objects, one per
 * element of the comments array. Unlike the single-comment result, a JSON error here is logged and
 * rethrown as AppDataException, so callers get an exception rather than a quiet failure.
 */
package customer.order2;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.wn.wnbase.util.DateUtil;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;

/**
 * Parses the comments array by hand. Each element must have every key read below, or parsing
 * fails.
 */
public class TradeCommentListResult implements DataParser.StringResult, Serializable {
	private static final String TAG = "WNTradeCommentList";
	public String code;
	public String error_message;
	public ArrayList<TradeComment> tradeCommentsList;

	@Override
	public void parse(String json) throws AppException, AppDataException {
		JSONTokener jsonTokener = new JSONTokener(json);
		try {
			JSONObject jsonRoot;

			jsonRoot = (JSONObject) jsonTokener.nextValue();
			code = jsonRoot.getString("code");
			if (code != null) {
				if (!code.equalsIgnoreCase("success")) {
					error_message = jsonRoot.getString("error_message");
				} else {
					// Created only on success. A success with an empty comments array leaves an
					// empty list, while a failure code leaves it null.
					tradeCommentsList = new ArrayList<TradeComment>();
					JSONArray jsonArray = jsonRoot.getJSONArray("comments");
					if (jsonArray.length() > 0) {
						for (int index = 0; index < jsonArray.length(); index++) {
							JSONObject commentRoot = jsonArray.getJSONObject(index);
							TradeComment tradeComment = new TradeComment();
							tradeComment.accountID = commentRoot.getInt("account_id");
							tradeComment.commentContent = commentRoot.getString("comment_content");
							tradeComment.commentStar = commentRoot.getInt("comment_star");
							tradeComment.commentID = commentRoot.getInt("account_comment_id");
							// Seconds times 1000 gives milliseconds, e.g. 90 becomes 90000. The
							// product is computed as a long, so large second counts do not
							// overflow int.
							long createdSeconds = commentRoot.getLong("comment_create_date");
							tradeComment.createDate = DateUtil.millisToDate(createdSeconds * 1000);
							tradeComment.entityID = commentRoot.getInt("entity_id");
							tradeComment.tradeID = commentRoot.getInt("account_trade_id");
							tradeComment.usefulCount = commentRoot.getInt("useful_count");
							tradeComment.commentUserName = commentRoot.getString("comment_user_name");
							// comment_type is required here, unlike in LastTradeCommentResult,
							// which never reads it.
							tradeComment.commentType = commentRoot.getString("comment_type");
							tradeCommentsList.add(tradeComment);
						}
					}
				}
			}
		} catch (JSONException e) {
			// A missing key in any comment fails the whole parse, not just the rest of the list.
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
			// The success code and any comments added before the failing element remain on this
			// object after the throw.
			throw new AppDataException(e);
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
