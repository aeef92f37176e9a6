/*
 * Issues POST requests for nearby seckill commodities, brand and branch searches, popularity and
 * category searches, homepage data and an entity's hot products, each through the inherited
 * sendRequest. Every public method runs the same sequence. It reads the caller's HttpCallback from
 * a WeakReference and calls onStart2 with a fixed tag string, builds a list of form name/value
 * pairs, then sends them with an anonymous HttpUtil.ResponseCallback. On success that handler
 * creates an empty result object of the type matching the endpoint and passes it, with the raw
 * body, to the inherited handleResponse; on failure it calls onError with the same tag and the
 * error code. Both completion paths then call removeRequest with the handler itself. The seckill,
 * category, homepage and hot-product calls use READ_CACHE_IF_NEEDED, while the brand, branch and
 * popularity searches use READ_NETWORK_ONLY.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;
import customer.catalog.BranchListResponse;
import customer.catalog.BrandSearchResult;
import customer.catalog.EntityListResponse;
import customer.catalog.ProductListResponse;
import customer.catalog.SeckillCommoditiesResult;
import customer.config.ApiPaths;
import customer.homepage.HomepageResponse;
import customer.http.Request;
import customer.task.TaskState;

/**
 * No fields are declared here, so concurrent calls share only whatever state HttpDataManager
 * keeps. Callers tell responses apart solely by the tag passed to onStart2, onError and
 * handleResponse; the two V2Alt methods reuse the v2 tags, so a caller running both a V2 and a
 * V2Alt method cannot tell their results apart by tag.
 */
public class FindOutManager extends HttpDataManager {

	/**
	 * The TaskState goes straight to HttpDataManager; this class does not read it itself.
	 */
	public FindOutManager(TaskState taskState) {
		super(taskState);
	}

	/**
	 * Fetches one page of nearby seckill commodities, starting from maxId, and parses the body
	 * into a SeckillCommoditiesResult. lat and lng become text through string concatenation, which
	 * uses Double.toString, so 31.23 is sent as "31.23"; distance is sent unchanged.
	 */
	public void findNearbySecondKillCommodity(int maxId, double lat, double lng, String distance, final WeakReference<HttpCallback> callbackRef){
		// onStart2 fires before the parameters are built and sent, and only if the caller has not
		// been garbage-collected; if the reference is already empty, the start notice is skipped
		// but the request is still sent.
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("find_nearby_second_kill_commodity");
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("lat", "" + lat));
		params.add(new BasicNameValuePair("lng", "" + lng));
		params.add(new BasicNameValuePair("max_id", "" + maxId));
		// Page size is fixed at 20 here; between calls to this method only maxId and the location
		// values vary.
		params.add(new BasicNameValuePair("count", "20"));
		params.add(new BasicNameValuePair("distance", distance));
		
		// sendRequest receives the relative path, the pair list, POST and the cache policy;
		// completion is reported only through the anonymous handler passed last.
		sendRequest("apiv1/seckill/search", params, HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseCallback() {
					@Override
					public void onFailure(int errorCode, Exception e) {
						// The weak reference is read again at completion instead of reusing the
						// earlier local, so the handler never holds the caller strongly; if the
						// caller was collected in the meantime, the error is dropped.
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							// Only the numeric error code is forwarded; the exception itself is
							// not passed on to the caller.
							callback.onError("find_nearby_second_kill_commodity", errorCode);
						}
						// removeRequest runs on both completion paths and whether or not the
						// caller still exists, always passing this handler instance.
						removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String response) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							// A fresh, empty result object is created for each response and handed
							// to handleResponse together with the tag, the callback and the raw
							// body.
							final SeckillCommoditiesResult req = new SeckillCommoditiesResult();
							handleResponse("find_nearby_second_kill_commodity", callback, response, req);
						}
						removeRequest(this);
					}

				});
	}
	
	/**
	 * Same flow as findNearbySecondKillCommodity, but it posts to the searchv2 path, reports under
	 * its own _v2 tag and adds a new_user flag.
	 */
	public void findNearbySecondKillCommodityV2(int maxId, double lat, double lng, String distance, boolean isNewUser, final WeakReference<HttpCallback> callbackRef){
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("find_nearby_second_kill_commodity_v2");
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("lat", "" + lat));
		params.add(new BasicNameValuePair("lng", "" + lng));
		params.add(new BasicNameValuePair("max_id", "" + maxId));
		params.add(new BasicNameValuePair("count", "20"));
		params.add(new BasicNameValuePair("distance", distance));
		// The flag is always sent, as "1" for true and "0" for false, so the parameter is never
		// missing from this request.
		if (isNewUser) {
			params.add(new BasicNameValuePair("new_user", "1"));
		} else {
			params.add(new BasicNameValuePair("new_user", "0"));
		}
		sendRequest("apiv1/seckill/searchv2", params, HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseCallback() {
					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError("find_nearby_second_kill_commodity_v2", errorCode);
						}
						removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String response) {
						// Same late read of the weak reference as in the v1 handler; when the
						// caller is gone, no result object is built and handleResponse is not
						// called.
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							final SeckillCommoditiesResult req = new SeckillCommoditiesResult();
							handleResponse("find_nearby_second_kill_commodity_v2", callback, response, req);
						}
						removeRequest(this);
					}

				});
	}
	
	/**
	 * Searches brands in a city, paging from maxId with a caller-chosen count, unlike the other
	 * paged methods here, which fix it at 20. The body is parsed into BrandSearchResult, and the
	 * request always goes out network-only.
	 */
	public void searchBrand(int maxId,int count,String city,final WeakReference<HttpCallback> callbackRef){
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("entity_searchbrand");
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("max_id", "" + maxId));
		params.add(new BasicNameValuePair("count", "" + count));
		params.add(new BasicNameValuePair("city", city));
		
		sendRequest("apiv1/entity/searchbrand", params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.ResponseCallback() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					final BrandSearchResult req = new BrandSearchResult();
					handleResponse("entity_searchbrand", callback, response, req);
				}
				removeRequest(this);
			}
			
			@Override
			public void onFailure(int errorCode, Exception e) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("entity_searchbrand", errorCode);
				}
				removeRequest(this);
				
			}
		});
		
	}
	
	/**
	 * Lists the branches of one entity near the given point in a city and parses the body as
	 * BranchListResponse. No paging parameters are sent, so the whole result comes back in a
	 * single response.
	 */
	public void searchBranch(String entityId,double lat,double lng,String city,final WeakReference<HttpCallback> callbackRef){
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("entity_searchbranch");
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("entity_id", entityId));
		params.add(new BasicNameValuePair("lng", lng+""));
		params.add(new BasicNameValuePair("lat", lat+""));
		params.add(new BasicNameValuePair("city", city));
		
		sendRequest("apiv1/entity/searchbranch", params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.ResponseCallback() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					final BranchListResponse req = new BranchListResponse();
					handleResponse("entity_searchbranch", callback, response, req);
				}
				removeRequest(this);
				
			}
			
			@Override
			public void onFailure(int errorCode, Exception e) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("entity_searchbranch", errorCode);
				}
				removeRequest(this);
				
			}
		});
		
	}
	/**
	 * Takes the same four parameters as searchBranch and sends them under the same names, but
	 * posts to searchbrandglobal and parses the body as ProductListResponse instead.
	 */
	public void searchBrandGlobal(String entityId,double lat,double lng,String city,final WeakReference<HttpCallback> callbackRef){
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("entity_searchbrandglobal");
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("entity_id", entityId));
		params.add(new BasicNameValuePair("lng", lng+""));
		params.add(new BasicNameValuePair("lat", lat+""));
		params.add(new BasicNameValuePair("city", city));
		
		
		sendRequest("apiv1/entity/searchbrandglobal", params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.ResponseCallback() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					// ProductListResponse is used here, so a caller listening for this tag
					// receives products rather than branches.
					final ProductListResponse req = new ProductListResponse();
					handleResponse("entity_searchbrandglobal", callback, response, req);
				}
				removeRequest(this);
			}
			
			@Override
			public void onFailure(int errorCode, Exception e) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("entity_searchbrandglobal", errorCode);
				}
				removeRequest(this);
				
			}
		});
		
	}

    /**
     * Popularity search around a point: a page of 20 from maxId, filtered by distance and city,
     * with the body parsed into EntityListResponse.
     */
    public void findNearbyHotEntity(int maxId, double lat, double lng, String distance,String city, final WeakReference<HttpCallback> callbackRef) {
        // The path comes from ApiPaths rather than a literal, as it does in all the popularity,
        // category and homepage methods below.
        String path = ApiPaths.popularitySearchPath;
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("find_nearby_hot_entity");
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lat", "" + lat));
        params.add(new BasicNameValuePair("lng", "" + lng));
        params.add(new BasicNameValuePair("max_id", "" + maxId));
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("distance", distance));
        params.add(new BasicNameValuePair("city", city));

        // The popularity searches use READ_NETWORK_ONLY, whereas the category searches further
        // down use READ_CACHE_IF_NEEDED.
        sendRequest(path, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.ResponseCallback() {
            @Override
            public void onFailure(int errorCode, Exception e) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError("find_nearby_hot_entity", errorCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    final EntityListResponse req = new EntityListResponse();
                    handleResponse("find_nearby_hot_entity", callback, response, req);
                }
                removeRequest(this);
            }

        });
    }

    /**
     * Like findNearbyHotEntity but on the v2 popularity path, with an optional category filter and
     * its own tag.
     */
    public void findNearbyHotEntityV2(int maxId, double lat, double lng, String distance,String city,final ArrayList<String> categories, final WeakReference<HttpCallback> callbackRef) {
        String path = ApiPaths.popularitySearchV2Path;
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("find_nearby_hot_entity_v2");
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lat", "" + lat));
        params.add(new BasicNameValuePair("lng", "" + lng));
        params.add(new BasicNameValuePair("max_id", "" + maxId));
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("distance", distance));
        params.add(new BasicNameValuePair("city", city));

        //categories数据格式：数组
        if (categories != null) {
            // Each category becomes its own "categories[]" pair, so ["food","bar"] yields
            // categories[]=food and categories[]=bar; a null or empty list adds no pair. Unlike
            // the category-search methods below, the values are not URL-encoded here.
            for (int i = 0; i < categories.size(); i ++) {
                params.add(new BasicNameValuePair("categories[]", categories.get(i)));
            }
        }

        sendRequest(path, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.ResponseCallback() {
            @Override
            public void onFailure(int errorCode, Exception e) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError("find_nearby_hot_entity_v2", errorCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    final EntityListResponse req = new EntityListResponse();
                    handleResponse("find_nearby_hot_entity_v2", callback, response, req);
                }
                removeRequest(this);
            }

        });
    }

    /**
     * Identical to findNearbyHotEntityV2 except for the path, popularitySearchV3Path. It reports
     * under the find_nearby_hot_entity_v2 tag, so any handler keyed on that tag treats results
     * from both paths alike.
     */
    public void findNearbyHotEntityV2Alt(int maxId, double lat, double lng, String distance,String city,final ArrayList<String> categories, final WeakReference<HttpCallback> callbackRef) {
        String path = ApiPaths.popularitySearchV3Path;
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("find_nearby_hot_entity_v2");
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lat", "" + lat));
        params.add(new BasicNameValuePair("lng", "" + lng));
        params.add(new BasicNameValuePair("max_id", "" + maxId));
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("distance", distance));
        params.add(new BasicNameValuePair("city", city));

        //categories数据格式：数组
        if (categories != null) {
            for (int i = 0; i < categories.size(); i ++) {
                params.add(new BasicNameValuePair("categories[]", categories.get(i)));
            }
        }

        sendRequest(path, params, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.ResponseCallback() {
            @Override
            public void onFailure(int errorCode, Exception e) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError("find_nearby_hot_entity_v2", errorCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    final EntityListResponse req = new EntityListResponse();
                    // The result type is EntityListResponse for all three popularity search
                    // methods.
                    handleResponse("find_nearby_hot_entity_v2", callback, response, req);
                }
                removeRequest(this);
            }

        });
    }

    /**
     * Category search over searchAllPath with distance, sort, optional categories and tags,
     * fetching a page of 20 from maxId. No city is sent, unlike in the popularity searches.
     */
    public void findNearbyHotEntityWithCategory(int maxId, double lat, double lng, final ArrayList<String> categories, final String tags, final String distance, final String sort, final WeakReference<HttpCallback> callbackRef) {
        String path = ApiPaths.searchAllPath;
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("find_nearby_hot_entity_with_category");
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lat", "" + lat));
        params.add(new BasicNameValuePair("lng", "" + lng));
        params.add(new BasicNameValuePair("distance", distance));
        params.add(new BasicNameValuePair("max_id", String.valueOf(maxId)));
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("sort", sort));
        // Categories are sent as a single entity_category value joined with '|', not as repeated
        // keys; a null or empty list leaves the parameter out entirely.
        if(categories != null && categories.size() > 0) {
            try {
                StringBuilder categoryBuilder = new StringBuilder();
                for(int i = 0; i < categories.size(); i++) {
                    categoryBuilder.append(categories.get(i));
                    // if it's not last category add '|' to its last
                    if(i != categories.size() - 1) {
                        categoryBuilder.append("|");
                    }
                }
                // encode category in utf-8
                String encodedCategory = URLEncoder.encode(categoryBuilder.toString(), "utf-8");
                // The value is already percent-encoded when it goes into the pair: ["food","bar"]
                // joins to "food|bar", which encodes to "food%7Cbar".
                params.add(new BasicNameValuePair("entity_category", encodedCategory));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run; if it does, entity_category is left out and the request still
                // goes out without a category filter.
                Log.d("FindOutManager", "Invalid category found " + e.getMessage());
            }
        }
        // TextUtils.isEmpty is true for both null and "", so either one leaves entity_tags out of
        // the request.
        if(!TextUtils.isEmpty(tags)) {
            try {
                // encode tags in utf-8
                String encodedTags = URLEncoder.encode(tags, "utf-8");
                // URLEncoder applies form encoding, so a space in tags becomes "+" and a comma
                // becomes "%2C"; the encoded text is placed in the pair as it is.
                params.add(new BasicNameValuePair("entity_tags", encodedTags));
            } catch (UnsupportedEncodingException e) {
                Log.d("FindOutManager", "Invalid tags found (" + tags + "), error: " + e.getMessage());
            }
        }
        sendRequest(path, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Exception error) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // The first onFailure argument is named statusCode here, but it is forwarded
                    // to onError in the same way as errorCode is in the methods above.
                    callback.onError("find_nearby_hot_entity_with_category", statusCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    final EntityListResponse req = new EntityListResponse();
                    handleResponse("find_nearby_hot_entity_with_category", callback, responseBody, req);
                }
                removeRequest(this);
            }
        });
    }

    /**
     * Same parameters, join and encoding as findNearbyHotEntityWithCategory, but posted to
     * searchAllV2Path and reported under the _v2 tag.
     */
    public void findNearbyHotEntityWithCategoryV2(int maxId, double lat, double lng, final ArrayList<String> categories, final String tags, final String distance, final String sort, final WeakReference<HttpCallback> callbackRef) {
        String path = ApiPaths.searchAllV2Path;
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("find_nearby_hot_entity_with_category_v2");
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lat", "" + lat));
        params.add(new BasicNameValuePair("lng", "" + lng));
        params.add(new BasicNameValuePair("distance", distance));
        params.add(new BasicNameValuePair("max_id", String.valueOf(maxId)));
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("sort", sort));
        // The join rule matches the v1 method; a single category such as "food" is sent with no
        // separator at all.
        if(categories != null && categories.size() > 0) {
            try {
                StringBuilder categoryBuilder = new StringBuilder();
                for(int i = 0; i < categories.size(); i++) {
                    categoryBuilder.append(categories.get(i));
                    // if it's not last category add '|' to its last
                    if(i != categories.size() - 1) {
                        categoryBuilder.append("|");
                    }
                }
                // encode category in utf-8
                String encodedCategory = URLEncoder.encode(categoryBuilder.toString(), "utf-8");
                params.add(new BasicNameValuePair("entity_category", encodedCategory));
            } catch (UnsupportedEncodingException e) {
                Log.d("FindOutManager", "Invalid category found " + e.getMessage());
            }
        }
        if(!TextUtils.isEmpty(tags)) {
            try {
                // encode tags in utf-8
                String encodedTags = URLEncoder.encode(tags, "utf-8");
                params.add(new BasicNameValuePair("entity_tags", encodedTags));
            } catch (UnsupportedEncodingException e) {
                Log.d("FindOutManager", "Invalid tags found (" + tags + "), error: " + e.getMessage());
            }
        }
        sendRequest(path, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Exception error) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError("find_nearby_hot_entity_with_category_v2", statusCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    final EntityListResponse req = new EntityListResponse();
                    handleResponse("find_nearby_hot_entity_with_category_v2", callback, responseBody, req);
                }
                removeRequest(this);
            }
        });
    }

    /**
     * Differs from findNearbyHotEntityWithCategoryV2 only in using searchAllV3Path; it shares the
     * find_nearby_hot_entity_with_category_v2 tag for start, error and response.
     */
    public void findNearbyHotEntityWithCategoryV2Alt(int maxId, double lat, double lng, final ArrayList<String> categories, final String tags, final String distance, final String sort, final WeakReference<HttpCallback> callbackRef) {
        String path = ApiPaths.searchAllV3Path;
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("find_nearby_hot_entity_with_category_v2");
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lat", "" + lat));
        params.add(new BasicNameValuePair("lng", "" + lng));
        params.add(new BasicNameValuePair("distance", distance));
        params.add(new BasicNameValuePair("max_id", String.valueOf(maxId)));
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("sort", sort));
        if(categories != null && categories.size() > 0) {
            try {
                StringBuilder categoryBuilder = new StringBuilder();
                // The check against size minus one puts '|' only between items, so categories a,
                // b, c give "a|b|c" with no trailing bar.
                for(int i = 0; i < categories.size(); i++) {
                    categoryBuilder.append(categories.get(i));
                    // if it's not last category add '|' to its last
                    if(i != categories.size() - 1) {
                        categoryBuilder.append("|");
                    }
                }
                // encode category in utf-8
                String encodedCategory = URLEncoder.encode(categoryBuilder.toString(), "utf-8");
                params.add(new BasicNameValuePair("entity_category", encodedCategory));
            } catch (UnsupportedEncodingException e) {
                Log.d("FindOutManager", "Invalid category found " + e.getMessage());
            }
        }
        if(!TextUtils.isEmpty(tags)) {
            try {
                // encode tags in utf-8
                String encodedTags = URLEncoder.encode(tags, "utf-8");
                params.add(new BasicNameValuePair("entity_tags", encodedTags));
            } catch (UnsupportedEncodingException e) {
                Log.d("FindOutManager", "Invalid tags found (" + tags + "), error: " + e.getMessage());
            }
        }
        sendRequest(path, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Exception error) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError("find_nearby_hot_entity_with_category_v2", statusCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String responseBody) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    final EntityListResponse req = new EntityListResponse();
                    // EntityListResponse is the result type for all three category search methods,
                    // so callers parse them alike.
                    handleResponse("find_nearby_hot_entity_with_category_v2", callback, responseBody, req);
                }
                removeRequest(this);
            }
        });
    }


    /**
     * Posts only the city to homepagePath, using READ_CACHE_IF_NEEDED, and parses the body as
     * HomepageResponse.
     */
    public void findEntityCategory(String city,final WeakReference<HttpCallback> callbackRef){
		String path = ApiPaths.homepagePath;
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("find_entity_category");
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("city", city));

		sendRequest(path, params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseCallback() {
					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError("find_entity_category", statusCode);
						}
						removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String responseBody) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							// HomepageResponse is constructed only while a caller remains, so no
							// parsing happens for a caller that has been collected.
							final HomepageResponse req = new HomepageResponse();
							handleResponse("find_entity_category", callback, responseBody, req);
						}
						removeRequest(this);
					}
					
				});
	}
	
	/**
	 * Requests an entity's hot products. lat and lng arrive as strings and are sent unchanged,
	 * with no number formatting, and the body is parsed as EntityListResponse rather than a
	 * product-list type.
	 */
	public void entityHotProduct(String entity_id,String lat,String lng,final WeakReference<HttpCallback> callbackRef){
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("entity_hot_product");
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("entity_id", entity_id));
		params.add(new BasicNameValuePair("lat", lat));
		params.add(new BasicNameValuePair("lng", lng));
		sendRequest("apiv1/entity/hotproduct", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseCallback() {
				
			@Override
			public void onFailure(int statusCode, Exception error) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("entity_hot_product", statusCode);
				}
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String responseBody) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					final EntityListResponse req = new EntityListResponse();
					handleResponse("entity_hot_product", callback, responseBody, req);
				}
				// As in every handler here, handleResponse runs before removeRequest, so the
				// caller gets the result before this handler is removed.
				removeRequest(this);
			}
			
		});
			
	}
	
}
