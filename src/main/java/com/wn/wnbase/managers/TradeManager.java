/*
 * Sends trade, coupon, comment, seckill-comment and username requests to the server and reports
 * each outcome to a listener held through a WeakReference. Each public method builds form
 * parameters (or, for the username lookup, a query string), fires onStart2 with a fixed tag and
 * posts with READ_CACHE_IF_NEEDED. The response callback looks up the listener again, then calls
 * onError with the same tag or passes the body to one of the private parse helpers. Each helper
 * fills a typed result with DataParser.parseData and reports it through onComplete, or reports a
 * "Parse error". Every public method returns true regardless of outcome, and each callback calls
 * the inherited removeRequest when it finishes.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import customer.entity.UserInfoResponse;
import customer.http.Request.CachePolicy;
import customer.parse.DataParser;
import customer.account.StatusResponse;
import customer.task.TaskState;
import customer.order2.SeckillCommentListResult;
import customer.order2.TradeCommentListResult;
import customer.order2.TradeListResult;

public class TradeManager extends HttpDataManager {

	public TradeManager(TaskState taskState) {
		super(taskState);
	}

	/**
	 * Registers a coupon. The three ints are sent as decimal text, and message_type and
	 * message_from are passed through as given; the reply is read as a StatusResponse.
	 */
	public boolean registerCoupon(int entity_id, int account_id,
			final String message_type, int org_message_id,
			String message_from, final WeakReference<HttpCallback> callback) {
		String url = "apiv1/trade/registerCoupon";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("org_message_id", ""
				+ org_message_id));
		params.add(new BasicNameValuePair("entity_id", ""
				+ entity_id));
		params.add(new BasicNameValuePair("account_id", ""
				+ account_id));
		params.add(new BasicNameValuePair("message_type",
				message_type));
		params.add(new BasicNameValuePair("message_from",
				message_from));

		// onStart2 fires only after the parameters are built, and before the request is sent, so
		// the start tag always comes before the matching error or completion.
		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("register_coupon");
		}

		// Every call in this class posts with READ_CACHE_IF_NEEDED.
		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							// The received statusCode is passed through, as in every other
							// method.
							listener.onError("register_coupon", statusCode);
						}
						// The qualified TradeManager.super is needed because a plain super inside
						// the anonymous callback would refer to that callback's own superclass. It
						// runs on both paths even when the listener has been collected.
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							// parseCouponResult is the shared status parser, also used for
							// add_comment, add_seckill_comment and register_trade.
							parseCouponResult("register_coupon",
									listener, content);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Parses content into a new StatusResponse and reports onComplete(tag, true, null, result).
	 * Any exception in the try block leads to onComplete(tag, false, "Parse error", null),
	 * including one thrown by the listener's own success onComplete, in which case the listener is
	 * called a second time. It checks for a null listener itself, so it does not rely on the
	 * caller's check.
	 */
	private void parseCouponResult(String requestTag,
			HttpCallback listener, String content) {
		if (listener != null) {
			try {
				StatusResponse result = new StatusResponse();
				DataParser.parseData(content, result);
				listener.onComplete(requestTag, true, null, result);
			} catch (Exception e) {
				listener.onComplete(requestTag, false, "Parse error", null);
			}
		}
	}

	/**
	 * Posts a star rating and comment text for a trade. The two ids and the star count go out as
	 * decimal text, and the reply is read as a plain status.
	 */
	public boolean addComment(int entity_id, int account_trade_id,
			int comment_star, String comment_content,
			final WeakReference<HttpCallback> callback) {
		String url = "apiv1/trade/addcomment";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account_trade_id", ""
				+ account_trade_id));
		params.add(new BasicNameValuePair("entity_id", ""
				+ entity_id));
		params.add(new BasicNameValuePair("comment_star", ""
				+ comment_star));
		params.add(new BasicNameValuePair("comment_content",
				comment_content));

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("add_comment");
		}

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("add_comment",
									statusCode);
						}
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							parseCouponResult("add_comment",
									listener, content);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Comments on a seckill trade identified by its trade number. Because of the "" +
	 * concatenation, a null trade_no is sent as the text "null".
	 */
	public boolean addSeckillComment(String trade_no, int comment_star,
			String comment_content, final WeakReference<HttpCallback> callback) {
		String url = "apiv1/seckill/createcomment";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("trade_no", ""
				+ trade_no));
		params.add(new BasicNameValuePair("comment_star", ""
				+ comment_star));
		params.add(new BasicNameValuePair("comment_content",
				comment_content));

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("add_seckill_comment");
		}

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("add_seckill_comment",
									statusCode);
						}
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							parseCouponResult("add_seckill_comment",
									listener, content);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Fetches the caller's own comments for one seckill; the reply goes through
	 * parseSeckillYourCommentsResult into a SeckillCommentListResult.
	 */
	public boolean querySeckillOwnComments(int seckill_comm_id,
			final WeakReference<HttpCallback> callback) {
		String url = "apiv1/seckill/queryyourcomments";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("seckill_comm_id", ""
				+ seckill_comm_id));

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("query_my_seckill_comments");
		}

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError(
									"query_my_seckill_comments",
									statusCode);
						}
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							parseSeckillYourCommentsResult(
									"query_my_seckill_comments",
									listener, content);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Fetches a page of comments for a seckill and its entity, parsed into a
	 * SeckillCommentListResult under "query_seckill_comments".
	 */
	public boolean querySeckillComments(int comm_id, int entity_id,
			int max_id, int count, final WeakReference<HttpCallback> callback) {
		String url = "apiv1/seckill/querycomments";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("seckill_comm_id", ""
						+ comm_id));
		params.add(new BasicNameValuePair(
				"seckill_entity_id", ""
						+ entity_id));
		// max_id is always sent, with any value of zero or below sent as "0": -5 gives "0", while
		// 20 gives "20".
		if (max_id > 0) {
			params.add(new BasicNameValuePair("max_id", ""+ max_id));
		} else {
			params.add(new BasicNameValuePair("max_id", "0"));
		}
		// count is left out entirely when it is zero or negative, so the server's own default
		// applies.
		if (count > 0) {
			params.add(new BasicNameValuePair("count", ""
					+ count));
		}

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("query_seckill_comments");
		}

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError(
									"query_seckill_comments",
									statusCode);
						}
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							parseSeckillCommentsResult(
									"query_seckill_comments",
									listener, content);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Registers a trade for an account and entity. The amount, commodity and count are optional
	 * strings, and the reply is read as a plain status.
	 */
	public boolean registerTrade(int entity_id, int account_id,
			String trade_amount, String trade_commodity, String trade_count,
			final WeakReference<HttpCallback> callback) {
		String url = "apiv1/trade/register";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account_id", ""
				+ account_id));
		params.add(new BasicNameValuePair("entity_id", ""
				+ entity_id));
		// Each optional field is sent only when it is neither null nor "", so trade_amount ""
		// produces no trade_amount parameter at all.
		if (trade_amount != null && !TextUtils.isEmpty(trade_amount)) {
			params.add(new BasicNameValuePair("trade_amount", ""
					+ trade_amount));
		}
		if (trade_commodity != null && !TextUtils.isEmpty(trade_commodity)) {
			params.add(new BasicNameValuePair("trade_commodity",
					trade_commodity));
		}
		if (trade_count != null && !TextUtils.isEmpty(trade_count)) {
			params.add(new BasicNameValuePair("trade_count",
					trade_count));
		}

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("register_trade");
		}

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("register_trade",
									statusCode);
						}
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							parseCouponResult("register_trade",
									listener, content);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Pages through trades. last_trade_id acts as a cursor and max_count as a page size, and
	 * either one is sent only when it is positive.
	 */
	public boolean queryTrade(int last_trade_id, int max_count,
			final WeakReference<HttpCallback> callback) {
		String url = "apiv1/trade/queryTrade";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A first page passes 0 for last_trade_id, so the request carries no cursor.
		if (last_trade_id > 0) {
			params.add(new BasicNameValuePair("last_trade_id", ""
					+ last_trade_id));
		}
		if (max_count > 0) {
			params.add(new BasicNameValuePair("max_count", ""
					+ max_count));
		}

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("query_trade");
		}

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("query_trade",
									statusCode);
						}
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							parseTradeResult("query_trade", listener,
									content);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Same parse-and-report pattern as parseCouponResult, but it fills a TradeListResult; on any
	 * exception it reports "Parse error" with a null result.
	 */
	private void parseTradeResult(String requestTag,
			HttpCallback listener, String content) {
		if (listener != null) {
			try {
				TradeListResult result = new TradeListResult();
				DataParser.parseData(content, result);
				listener.onComplete(requestTag, true, null, result);
			} catch (Exception e) {
				listener.onComplete(requestTag, false, "Parse error", null);
			}
		}
	}

	/**
	 * Uses the same URL, tag and parser as queryTrade but always adds entity_id, so listeners
	 * receive both under "query_trade".
	 */
	public boolean queryTradeByEntity(int entity_id, int last_trade_id,
			int max_count, final WeakReference<HttpCallback> callback) {
		String url = "apiv1/trade/queryTrade";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity_id", ""
				+ entity_id));
		if (last_trade_id > 0) {
			params.add(new BasicNameValuePair("last_trade_id", ""
					+ last_trade_id));
		}
		if (max_count > 0) {
			params.add(new BasicNameValuePair("max_count", ""
					+ max_count));
		}

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("query_trade");
		}

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("query_trade",
									statusCode);
						}
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							parseTradeResult("query_trade", listener,
									content);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Pages through comments for an account and entity. The cursor and page size follow the same
	 * positive-only rule as queryTrade.
	 */
	public boolean queryComments(int account_id, int entity_id,
			int last_comment_id, int max_count,
			final WeakReference<HttpCallback> callback) {
		String url = "apiv1/trade/querycomments";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account_id", ""
				+ account_id));
		params.add(new BasicNameValuePair("entity_id", ""
				+ entity_id));
		// last_comment_id 0 means no cursor and so the first page; 42 is sent as "42".
		if (last_comment_id > 0) {
			params.add(new BasicNameValuePair("last_comment_id",
					"" + last_comment_id));
		}
		if (max_count > 0) {
			params.add(new BasicNameValuePair("max_count", ""
					+ max_count));
		}

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("query_comments");
		}

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("query_comments",
									statusCode);
						}
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							parseCommentsResult("query_comments",
									listener, content);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Parses into a TradeCommentListResult. Its body matches parseYourCommentsResult, so both
	 * comment queries produce the same result type.
	 */
	private void parseCommentsResult(String requestTag,
			HttpCallback listener, String content) {
		if (listener != null) {
			try {
				TradeCommentListResult result = new TradeCommentListResult();
				DataParser.parseData(content, result);
				listener.onComplete(requestTag, true, null, result);
			} catch (Exception e) {
				listener.onComplete(requestTag, false, "Parse error", null);
			}
		}
	}

	/**
	 * Fills a SeckillCommentListResult. parseSeckillYourCommentsResult has the same body, so both
	 * seckill comment queries deliver this type.
	 */
	private void parseSeckillCommentsResult(String requestTag,
			HttpCallback listener, String content) {
		if (listener != null) {
			try {
				SeckillCommentListResult result = new SeckillCommentListResult();
				DataParser.parseData(content, result);
				listener.onComplete(requestTag, true, null, result);
			} catch (Exception e) {
				listener.onComplete(requestTag, false, "Parse error", null);
			}
		}
	}

	/**
	 * Used by queryYourComments; apart from its name it does the same as parseCommentsResult.
	 */
	private void parseYourCommentsResult(String requestTag,
			HttpCallback listener, String content) {
		if (listener != null) {
			try {
				TradeCommentListResult result = new TradeCommentListResult();
				DataParser.parseData(content, result);
				listener.onComplete(requestTag, true, null, result);
			} catch (Exception e) {
				listener.onComplete(requestTag, false, "Parse error", null);
			}
		}
	}

	/**
	 * Used by querySeckillOwnComments; apart from its name it does the same as
	 * parseSeckillCommentsResult.
	 */
	private void parseSeckillYourCommentsResult(String requestTag,
			HttpCallback listener, String content) {
		if (listener != null) {
			try {
				SeckillCommentListResult result = new SeckillCommentListResult();
				DataParser.parseData(content, result);
				listener.onComplete(requestTag, true, null, result);
			} catch (Exception e) {
				listener.onComplete(requestTag, false, "Parse error", null);
			}
		}
	}

	/**
	 * Fetches the caller's comments for one entity, sending only entity_id, and parses the reply
	 * into a TradeCommentListResult under "query_your_comments".
	 */
	public boolean queryYourComments(int entity_id,
			final WeakReference<HttpCallback> callback) {
		String url = "apiv1/trade/queryyourcomments";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity_id", ""
				+ entity_id));

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("query_your_comments");
		}

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("query_your_comments",
									statusCode);
						}
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							parseYourCommentsResult(
									"query_your_comments", listener,
									content);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}

	public boolean queryUsername(int account_id,
			final WeakReference<HttpCallback> callback) {
		// The account id goes into the URL query string, so account 15 produces
		// "apiv1/account/queryusername?account_id=15".
		String url = "apiv1/account/queryusername?account_id=" + account_id;

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("query_username");
		}

		// The parameter list is null here, since the only input already travels in the URL.
		sendRequest(url, null, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("query_username",
									statusCode);
						}
						TradeManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							// Unlike the other methods in this class, this one uses the inherited
							// handleResponse with a UserInfoResponse instead of a private parse
							// helper.
							UserInfoResponse response = new UserInfoResponse();
							handleResponse("query_username",
									listener, content, response);
						}
						TradeManager.super.removeRequest(this);
					}
				});

		return true;
	}
}
