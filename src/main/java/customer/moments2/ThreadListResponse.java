package customer.moments2;

import com.wn.wnbase.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;
import customer.state.ImageUrlHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the threads of a moment. Each Thread carries its own replies and like users.
 */
public class ThreadListResponse implements DataParser.Result, Serializable {
	public String code;
	public String errorMessage;
	public Thread[] posts;

	/**
	 * Only momentID is set. Other fields keep defaults and both lists start empty.
	 */
	public static Thread newPost(String momentID) {

		return new Thread(momentID);
	}

	@Override
	public void parse(String body) throws AppException, AppDataException {
		JSONTokener jsonTokener = new JSONTokener(body);
		try {
			JSONObject json = (JSONObject) jsonTokener.nextValue();
			code = json.getString("code");

			if (code != null && code.equalsIgnoreCase("success")) {
				JSONArray momentsJson = json.getJSONArray("threads");
				// The array is sized up front, so a failure mid-loop leaves null entries after the
				// last good thread; the reply then counts as failed.
				posts = new Thread[momentsJson.length()];
				for (int i = 0; i < momentsJson.length(); i++) {
					JSONObject threadJson = momentsJson.getJSONObject(i);
					// momentID comes from each thread's own "thread_moments_id", not from the
					// request.
					Thread thread = new Thread(threadJson.getString("thread_moments_id"));
					thread.threadID = threadJson.getString("thread_id");
					thread.threadContent = threadJson.getString("thread_content");
					thread.topic = threadJson.getString("thread_topic");
					thread.threadStatus = threadJson.getInt("thread_status");
					thread.replyCount = threadJson.getInt("thread_reply_count");
					thread.authorName = threadJson.getString("thread_user_name");
					thread.authorAccountID = threadJson.getInt("thread_account_id");
					// thread_entity_name and a reply's parent account are the only optional
					// keys here. Every other key is required.
					if (threadJson.has("thread_entity_name")) {
						thread.entityName = threadJson.getString("thread_entity_name");
					}
					thread.likeCount = threadJson.getInt("thread_like_count");
					thread.authorImage = ImageUrlHelper.toFullUrl(threadJson.getString("thread_avatar_path"));
					thread.baseInfoVersion = threadJson.getLong("thread_baseinfo_version_no");
					// The version number is treated as seconds since the epoch, e.g. 1500000000
					// becomes 1500000000000 ms.
					thread.time = DateUtil.millisToDate(thread.baseInfoVersion * 1000);
					// Only "Y", in any case, marks the thread as liked.
					thread.liked = threadJson.getString("thread_has_like").equalsIgnoreCase("Y");

					JSONArray imageJsonArray = threadJson.getJSONArray("thread_images");

					// Both arrays get the same length, so index j pairs a thumbnail with its full
					// image.
					thread.threadImageThumbnails = new String[imageJsonArray.length()];
					thread.threadImages = new String[imageJsonArray.length()];

					for (int j = 0; j < imageJsonArray.length(); j++) {
						JSONObject imageJson = imageJsonArray.getJSONObject(j);
						thread.threadImageThumbnails[j] = ImageUrlHelper.toFullUrl(imageJson.getString("thumbnail"));
						thread.threadImages[j] = ImageUrlHelper.toFullUrl(imageJson.getString("img_name"));

					}

					JSONArray reposeJsonArray = threadJson.getJSONArray("replies");
					for (int j = 0; j < reposeJsonArray.length(); j++) {
						ThreadReply reply = new ThreadReply();
						JSONObject replyJson = reposeJsonArray.getJSONObject(j);
						reply.replyContent = replyJson.getString("reply_content");
						reply.replyID = replyJson.getString("reply_thread_id");// 被回复的threadID
						reply.parentID = replyJson.getString("reply_parent_id");
						reply.accountID = replyJson.getString("reply_account_id");
						reply.baseInfoVersion = replyJson.getLong("reply_baseinfo_version_no");
						reply.time = DateUtil.millisToDate(reply.baseInfoVersion * 1000);
						reply.authorName = replyJson.getString("reply_user_name");

						// Only this parser fills the parent account fields. ReplyListResponse
						// leaves them null, and so does a reply to the thread itself, which
						// carries no parent account.
						if (replyJson.has("reply_account_parent_id")) {
							reply.accountParentID = replyJson.getString("reply_account_parent_id");
							reply.parentAuthorName = replyJson.getString("reply_account_parent_user_name");
						}

						reply.replyThreadID = replyJson.getString("reply_id");// 这条回复的threadID
						thread.replies.add(reply);
					}

					// The array key is "thread_like_name", yet each element holds both an id and a
					// name.
					JSONArray likeJsonArray = threadJson.getJSONArray("thread_like_name");
					for (int j = 0; j < likeJsonArray.length(); j++) {
						ThreadLikeUser threadLikeUser = new ThreadLikeUser();
						JSONObject likeJson = likeJsonArray.getJSONObject(j);
						threadLikeUser.userID = likeJson.getString("thread_like_account_id");
						threadLikeUser.userName = likeJson.getString("thread_like_user_name");
						thread.likes.add(threadLikeUser);
					}

					posts[i] = thread;

				}
			} else {
				errorMessage = json.getString("error_message");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			code = null;
		}
	}

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errorMessage;
	}

	public static class ThreadReply implements Serializable {
		public String replyID;
		public String replyContent;
		/**
		 * Neither parser here sets threadID. The replied thread's id is kept in replyID.
		 */
		public String threadID;
		// 回复帖子的人
		public String accountID;
		public String authorName;
		// 被回复的人
		public String parentID;
		public String parentAuthorName;
		public String accountParentID;
		// 这条回复的id
		public String replyThreadID;
		public Date time;
		/**
		 * Seconds value from the server. time is derived from it times 1000.
		 */
		public long baseInfoVersion;
	}

	public static class ThreadLikeUser implements Serializable {
		public String userID;
		public String userName;
	}

	public static class Thread implements Serializable {
		public String momentID;
		public String threadID;
		public long baseInfoVersion;
		public Date time;
		public String topic;
		public int threadStatus;
		public String threadContent;
		public String[] threadImages;
		public String[] threadImageThumbnails;
		public String authorImage;
		public String entityName;
		public int replyCount;
		public int likeCount;
		public int authorAccountID;

		public Thread(String momentID) {

			this.momentID = momentID;
		}

		public String authorName;
		public boolean liked;

		public ArrayList<ThreadReply> replies = new ArrayList<ThreadReply>();

		public ArrayList<ThreadListResponse.ThreadLikeUser> likes = new ArrayList<ThreadListResponse.ThreadLikeUser>();

		/**
		 * parse never fills these two arrays, so parsed threads keep them null.
		 */
		public String[] threadImagesDestFileNames;
		public String[] threadImageThumbnailsDestFileNames;

	}
}
