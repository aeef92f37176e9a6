/*
 * Sends the help-category, nearby-user, upload-token and location-report requests through the
 * inherited sendRequest, always network-only with no cache. Each request follows one sequence:
 * read the callback from a weak reference and report onStart2 with a fixed tag, send, then on
 * reply either parse the body into a freshly built result with handleResponse or pass the status
 * code to onError under the same tag. Every handler calls removeRequest(this) last, whether or not
 * the callback still exists. postForm packs that sequence into one generic POST helper.
 */
package customer.api;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.HttpUtil;

import customer.account.UploadResponse;
import customer.http.Request;
import customer.parse.DataParser;
import customer.responses.SystemLabelsResponse;
import customer.model.NearbyUsersResult;
import customer.account.StatusResponse;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The weak reference lets a screen be collected while a request is in flight; when get() returns
 * null, no one receives the reply and only removeRequest runs.
 */
public class HelpApi extends HttpDataManager {

	public HelpApi(TaskState taskState) {
		super(taskState);
	}

	/**
	 * Posts the form (name, value, name, value...) to path, reports onStart2 with tag, and parses
	 * the reply into result, as the requests below do one by one.
	 */
	protected <T extends DataParser.ParseResult> void postForm(final String tag, String path, final T result,
			final WeakReference<HttpCallback> reference, String... namesAndValues) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Reads the arguments two at a time, and a trailing name with no value is dropped, so
		// ("a","1","b") yields only a=1 and no arguments yield an empty form.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		HttpCallback callback = reference.get();
		if (callback != null) {
			callback.onStart2(tag);
		}
		// The one result object passed in is what each reply is parsed into, so callers should
		// hand over a new one per call.
		sendRequest(path, list, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.ResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String responseString) {
						HttpCallback callback = reference.get();
						if (callback != null) {
							handleResponse(tag, callback, responseString, result);
						}
						// Sits outside the null check so the finished handler is removed even
						// after the callback has been collected.
						removeRequest(this);
					}

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = reference.get();
						if (callback != null) {
							callback.onError(tag, statusCode);
						}
						removeRequest(this);
					}
				});
	}

	/** The same request as loadHelpCategory, under the name the label screen uses. */
	public void loadHelpCategories(WeakReference<HttpCallback> reference) {
		loadHelpCategory(reference);
	}

	public void loadHelpCategory(final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		if (callback != null) {
			callback.onStart2("help_category");
		}
		// GET with no form fields; the cast fixes which sendRequest overload the bare null binds
		// to.
		sendRequest("apiv1/help/category",(List<NameValuePair>) null,HttpMethod.GET, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            // Each reply gets its own SystemLabelsResponse built inside the
                            // handler, so no parsed data carries over between calls.
                            SystemLabelsResponse response = new SystemLabelsResponse();
							handleResponse("help_category", callback, responseString, response);
                        }

                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("help_category", statusCode);
                        }

                        removeRequest(this);
                    }
                });
	}

	/**
	 * Coordinates go out exactly as the caller formatted them, lon before lat, and the reply
	 * parses into NearbyUsersResult.
	 */
	public void loadAroundUsers(String longitude, String latitude, final WeakReference<HttpCallback> reference) {
		HttpCallback callback = reference.get();
		if (callback != null) {
			callback.onStart2("around_users");
		}
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("lon", longitude));
		list.add(new BasicNameValuePair("lat", latitude));
		sendRequest("apiv1/help/searchrounduser",list,HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            NearbyUsersResult response = new NearbyUsersResult();
							handleResponse("around_users", callback, responseString, response);
                        }

                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = reference.get();
                        if (callback != null) {
                            callback.onError("around_users", statusCode);
                        }
                        removeRequest(this);
                    }
                });
	}

	public void loadQiniuToken(String audioPath, String imagePath, final WeakReference<HttpCallback> reference) {
		String url = "apiv1/image/uploadtoken";
		// A non-null audioPath switches from the image to the audio token endpoint, so passing
		// both paths asks for an audio token.
		if (audioPath != null) {
			url = "apiv1/audio/uploadtoken";
		}
		
		HttpCallback callback = reference.get();
		if (callback != null) {
			callback.onStart2("qinniu_token");
		}
		sendRequest(url, (List<NameValuePair>) null,HttpMethod.GET, Request.CachePolicy.READ_NETWORK_ONLY,new HttpUtil.ResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String responseString) {
                HttpCallback callback = reference.get();
                if (callback != null) {
                    UploadResponse response = new UploadResponse();
					// Trace: image only sets imagePath; audio only sets audioPath and clears
					// imagePath; both set only imagePath while the token came from the audio
					// endpoint; neither leaves both fields untouched.
					if (imagePath != null) {
						response.imagePath = imagePath;
					} else if (audioPath != null) {
						response.audioPath = audioPath;
						response.imagePath = null;
					}
                    handleResponse("qinniu_token", callback, responseString, response);
                }

                removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback callback = reference.get();
                if (callback != null) {
                    callback.onError("qinniu_token", statusCode);
                }

                removeRequest(this);
            }
        });
	}
	
	public void reportLocation(double latitude, double longitude, final WeakReference<HttpCallback> reference) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Doubles become text by concatenation, so 31.5 is sent as "31.5" while a tiny value such
		// as 0.0001 is sent as "1.0E-4".
		list.add(new BasicNameValuePair("account_lat", "" + latitude));
		list.add(new BasicNameValuePair("account_lon", "" + longitude));
		HttpCallback callback = reference.get();
		if (callback != null) {
			callback.onStart2("account_reportlocation");
		}
		sendRequest("apiv1/account/reportlocation", list, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.ResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        // These handlers reuse the callback read before sending instead of calling
                        // reference.get() again, so that listener stays strongly reachable until
                        // the reply arrives.
                        if (callback != null) {
                            StatusResponse location = new StatusResponse();
							handleResponse("account_reportlocation", callback, responseString,location);
                        }

                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        if (callback != null) {
                            callback.onError("account_reportlocation", statusCode);
                        }

                        removeRequest(this);

                    }
                });

	}

}
