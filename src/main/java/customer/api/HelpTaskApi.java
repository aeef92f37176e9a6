/*
 * Extends HelpApi with the task-flow calls: following tags, listing followed tags, paging nearby
 * requests, reading a request's detail, signing up, accepting or rejecting an applicant,
 * commenting, and querying a person's profile, comments and own grabs. Each method builds its
 * form, reports onStart2 with its own tag, sends through the inherited sendRequest with a
 * network-only policy, and on reply either parses into a new response object whose type is fixed
 * per call or hands the status code to onError under the same tag. Because one callback may serve
 * several calls, the tag is what it uses to tell replies apart. Paged calls send max_id with a
 * count fixed at 20.
 */
package customer.api;

import com.wn.wnbase.util.HttpUtil;

import customer.http.Request;
import customer.response.AssignCommentResult;
import customer.response.AssignPersonalResult;
import customer.response.ResultResponse;
import customer.account.StatusResponse;
import customer.response.HelpDetailResponse;
import customer.responses.FollowLabelsResponse;
import customer.response.MyGrabResponse;
import customer.model.HelpSearchResponse;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HelpTaskApi extends HelpApi{

	public HelpTaskApi(TaskState taskState) {
		super(taskState);
	}

	/**
	 * Follows one tag by name; the reply parses into ResultResponse, while the other write calls
	 * here (sign-up, accept, reject, comment) use StatusResponse.
	 */
	public void followTag(String tagName, final WeakReference<HttpCallback> reference) {
		// The callback read here serves only onStart2; each handler reads the reference again
		// because the screen may be gone by the time the reply comes.
		HttpCallback callback = reference.get();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("tag_name", tagName));
		if (callback != null) {
			callback.onStart2("help_followtag");
		}
		sendRequest("apiv1/help/followtag", list, HttpMethod.POST,Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            ResultResponse response = new ResultResponse();
							handleResponse("help_followtag", callback, responseString, response);
                        }

                        // Runs for every reply, callback or not, as in each handler of this class.
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_followtag", statusCode);
                        }

                        removeRequest(this);
                    }
                });
	}

	/**
	 * GET with no parameters; the result parses into FollowLabelsResponse.
	 */
	public void loadMyFollowTags(final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		if (callback != null) {
			callback.onStart2("help_myfollowtag");
		}
		sendRequest("apiv1/help/myfollowtag", (List<NameValuePair>) null, HttpMethod.GET, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            // Followed tags parse into FollowLabelsResponse, a different type from
                            // the SystemLabelsResponse that HelpApi uses for categories.
                            FollowLabelsResponse myfollowtagList = new FollowLabelsResponse();
							handleResponse("help_myfollowtag", callback, responseString, myfollowtagList);
                        }

                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_myfollowtag", statusCode);
                        }

                        removeRequest(this);
                    }
                });
	}

	/**
	 * pageIndex goes out as max_id with count fixed at 20, so page 3 sends max_id=3 and count=20;
	 * the coordinates are doubles turned into text by concatenation, and distance is sent as
	 * given.
	 */
	public void searchNearHelp(int pageIndex, double longitude, double latitude, String distance , final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("max_id", "" + pageIndex));
		list.add(new BasicNameValuePair("count", "" + 20));
		list.add(new BasicNameValuePair("lon", "" + longitude));
		list.add(new BasicNameValuePair("lat", "" + latitude));
		list.add(new BasicNameValuePair("distance", distance));
		if (callback != null) {
			callback.onStart2("help_searchnearhelp");
		}
		sendRequest("apiv1/help/searchnearhelp", list,HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            HelpSearchResponse nearHelpList = new HelpSearchResponse();
							handleResponse("help_searchnearhelp", callback, responseString, nearHelpList);
                        }

                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_searchnearhelp", statusCode);
                        }

                        removeRequest(this);
                    }
                });
	}

	/**
	 * help_id and the coordinates arrive as strings and pass through unchanged, while the int
	 * entityId is turned into text, so 7 becomes "7"; lat is added before lon, the reverse of
	 * searchNearHelp.
	 */
	public void queryGrabAndAssignDetail(String help_id, String latitude, String longitude, int entityId, final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("help_id", help_id));
		list.add(new BasicNameValuePair("lat", latitude));
		list.add(new BasicNameValuePair("lon", longitude));
		list.add(new BasicNameValuePair("entity_id", "" + entityId));
		if (callback != null) {
			callback.onStart2("help_query_detail");
		}
		sendRequest("apiv1/help/querygrabandassigndetail", list, HttpMethod.POST,Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            HelpDetailResponse helpDetail = new HelpDetailResponse();
							// The detail reply parses into HelpDetailResponse under the tag
							// help_query_detail, and the callback must match that tag to route it.
							handleResponse("help_query_detail", callback, responseString, helpDetail);
                        }

                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_query_detail", statusCode);
                        }
                        removeRequest(this);
                    }
                });
	}

	/**
	 * Sends eight fields: the price travels as offer_price, and the comment, city, address and
	 * coordinates get an applicant_ prefix. Only entityId is converted; the strings are passed to
	 * BasicNameValuePair as they are, null included.
	 */
	public void signUp(String helpId, String applicantCommentPrice, String applicantMessageComment, String applicantCity, String applicantAddress, String lat, 
			String lon,int entityId, final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("help_id", helpId));
		list.add(new BasicNameValuePair("offer_price", applicantCommentPrice));
		list.add(new BasicNameValuePair("applicant_comment", applicantMessageComment));
		list.add(new BasicNameValuePair("applicant_city", applicantCity));
		list.add(new BasicNameValuePair("applicant_address", applicantAddress));
		list.add(new BasicNameValuePair("applicant_lat", lat));
		list.add(new BasicNameValuePair("applicant_lon", lon));
		list.add(new BasicNameValuePair("entity_id", "" + entityId));
		if (callback != null) {
			callback.onStart2("help_signup");
		}
		sendRequest("apiv1/help/signup", list, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            // Sign-up parses into StatusResponse, the same type reportLocation in
                            // HelpApi uses.
                            StatusResponse signup = new StatusResponse();
							handleResponse("help_signup", callback, responseString, signup);
                        }

                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_signup", statusCode);
                        }

                        removeRequest(this);
                    }
                });
	}

	/**
	 * Accept and reject differ only in path and tag; both parse into StatusResponse.
	 */
	public void acceptApplicant(String applicantId, final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// The form carries only applicant_id; the help request it belongs to is not sent.
		list.add(new BasicNameValuePair("applicant_id", applicantId));
		if (callback != null) {
			callback.onStart2("help_accept");
		}
		// A failure here reports help_accept with the status code, which keeps it apart from a
		// reject failure reported as help_reject.
		sendRequest("apiv1/help/accept", list, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            StatusResponse response = new StatusResponse();
							handleResponse("help_accept", callback, responseString, response);
                        }

                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_accept", statusCode);
                        }

                        removeRequest(this);
                    }
                });
	}

	public void rejectApplicant(String applicantId, final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("applicant_id", applicantId));
		if (callback != null) {
			callback.onStart2("help_reject");
		}
		sendRequest("apiv1/help/reject", list, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            StatusResponse response = new StatusResponse();
							handleResponse("help_reject", callback, responseString, response);
                        }

                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_reject", statusCode);
                        }

                        removeRequest(this);
                    }
                });
	}

	/**
	 * Like queryAssignCommentList, and unlike the detail, sign-up and grab calls, this call takes
	 * entityId as a String and sends it unchanged; commentStar is also a plain string, so the
	 * caller decides its range.
	 */
	public void grabComment(String helpId, String commentContent, String commentStar, String account_id, String entityId ,final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("help_id", helpId));
		list.add(new BasicNameValuePair("comment_content", commentContent));
		list.add(new BasicNameValuePair("comment_star", commentStar));
		list.add(new BasicNameValuePair("account_id", account_id));
		list.add(new BasicNameValuePair("entity_id", entityId));
		if (callback != null) {
			callback.onStart2("help_grabcomment");
		}
		sendRequest("apiv1/help/grabcomment", list, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            StatusResponse response = new StatusResponse();
							// Posting a comment gets back only a StatusResponse, with no comment
							// data parsed.
							handleResponse("help_grabcomment", callback, responseString, response);
                        }

                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_grabcomment", statusCode);
                        }

                        removeRequest(this);
                    }
                });
	}

	/**
	 * Fetches one account's details from account_id alone, and the reply parses into
	 * AssignPersonalResult.
	 */
	public void queryAssignPersonal(String accountId, final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("account_id", accountId));
		if (callback != null) {
			callback.onStart2("help_queryassignpersonal");
		}
		sendRequest("apiv1/help/queryassignpersonal", list,HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            AssignPersonalResult detailInfo = new AssignPersonalResult();
							handleResponse("help_queryassignpersonal", callback, responseString, detailInfo);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_queryassignpersonal", statusCode);
                        }
                        removeRequest(this);
                    }
                });
	}
	
	/**
	 * pageIndex becomes max_id with count fixed at 20, and accountId and entityId are sent as
	 * given, so page 2 for account "a1" sends max_id=2, count=20, account_id=a1.
	 */
	public void queryAssignCommentList(int pageIndex, String accountId, String entityId, final WeakReference<HttpCallback> reference){
		HttpCallback callback = reference.get();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("max_id", "" + pageIndex));
		list.add(new BasicNameValuePair("count", "" + 20));
		list.add(new BasicNameValuePair("account_id", accountId));
		list.add(new BasicNameValuePair("entity_id", entityId));
		if (callback != null) {
			callback.onStart2("help_queryassigncommentlist");
		}
		sendRequest("apiv1/help/queryassigncommentlist", list,HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            // Each page parses into its own AssignCommentResult, and merging pages
                            // is left to the callback.
                            AssignCommentResult assignCommentList = new AssignCommentResult();
							handleResponse("help_queryassigncommentlist", callback, responseString, assignCommentList);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_queryassigncommentlist", statusCode);
                        }
                        removeRequest(this);
                    }
                });
	}

	/**
	 * last_id fills max_id with count fixed at 20, so 120 sends max_id=120 and count=20; no
	 * account field is sent, only entity_id.
	 */
	public void searchMyGrab(int last_id ,int entityId, final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("max_id", "" + last_id));
		list.add(new BasicNameValuePair("count", "" + 20));
		list.add(new BasicNameValuePair("entity_id", "" + entityId));
		if (callback != null) {
			callback.onStart2("help_searchmygrab");
		}
		sendRequest("apiv1/help/searchmygrab", list,HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            // Grab lists parse into MyGrabResponse under the tag
                            // help_searchmygrab.
                            MyGrabResponse searchMyGrab = new MyGrabResponse();
							handleResponse("help_searchmygrab", callback, responseString, searchMyGrab);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_searchmygrab", statusCode);
                        }
                        removeRequest(this);
                    }
                });
	}
}
