package customer.moments2;

import com.wn.wnbase.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.moments2.ThreadListResponse.ThreadReply;
import customer.parse.DataParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses one thread's replies into the same ThreadReply type that Thread uses.
 */
public class ReplyListResponse implements DataParser.Result, Serializable {
	public String code;
	public String error_message;

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	public ArrayList<ThreadReply> replies;

	@Override
	public String getErrorMsg() {

		return error_message;
	}

	@Override
	public void parse(String arg) throws AppException, AppDataException {
		JSONTokener jsonTokener = new JSONTokener(arg);
		try {
			JSONObject json = (JSONObject) jsonTokener.nextValue();
			code = json.getString("code");
			if (code != null && code.equalsIgnoreCase("success")) {
				JSONArray repliesJson = json.getJSONArray("replies");
				// The list is created only after "replies" is found, so a failed or missing array
				// leaves replies null.
				replies = new ArrayList<ThreadReply>();
				for (int i = 0; i < repliesJson.length(); i++) {
					ThreadReply reply = new ThreadReply();
					JSONObject replyJson = repliesJson.getJSONObject(i);
					reply.replyContent = replyJson.getString("reply_content");
					// 回复帖子的id就是基帖子的id
					reply.replyID = replyJson.getString("reply_thread_id");
					reply.parentID = replyJson.getString("reply_parent_id");
					// accountParentID, parentAuthorName and replyThreadID are not read here and
					// stay null.
					reply.accountID = replyJson.getString("reply_account_id");
					reply.baseInfoVersion = replyJson.getLong("reply_baseinfo_version_no");
					// Same seconds-to-milliseconds rule as ThreadListResponse.
					reply.time = DateUtil.millisToDate(reply.baseInfoVersion * 1000);
					reply.authorName = replyJson.getString("reply_user_name");
					replies.add(reply);
				}

			} else {
				error_message = json.getString("error_message");
			}

		} catch (JSONException e) {
			// Reported as a failure. replies keeps only the entries parsed before the failure.
			e.printStackTrace();
			code = null;
			error_message = e.getMessage();
		}
	}

}
