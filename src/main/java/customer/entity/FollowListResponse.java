/*
 * Parses a followed-entities reply from a JSON string into two parallel lists, one of follow
 * records and one of entity details. parse reads the status code first; on a non-success code it
 * keeps only the error text. On success it walks follow_records, filling an AccountFollow and an
 * EntityDetail from each record and its nested entity object. isSuccess and getErrorMsg report on
 * the parsed state, so they only mean something after parse has run.
 */
package customer.entity;

import java.io.Serializable;
import java.util.ArrayList;

import customer.parse.DataParser;
import customer.exception.AppDataException;
import customer.exception.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FollowListResponse implements Serializable,DataParser.StringResult{
	public String code;
	/**
	 * Index n here pairs with index n in entityInfos, since both are appended together for each
	 * record.
	 */
	public ArrayList<AccountFollow> followEntities;//已关注店铺列表
	public ArrayList<EntityDetail> entityInfos;//已关注店铺信息列表
	public String error_message;
	@Override
	public void parse(String data) throws AppException, AppDataException {
		// nextValue must yield a JSON object; any other top-level value makes the cast throw
		// ClassCastException, which the JSONException handler does not catch.
		JSONTokener jsonTokener = new JSONTokener(data);
		JSONArray array;
		try {
			JSONObject object = (JSONObject) jsonTokener.nextValue();
	        code = object.getString("code");
	        if (code == null) {
	            return;
	        }
	        if (!code.equalsIgnoreCase("success")) {
	            // getString throws when error_message is absent, sending control to the catch
	            // block with code already set.
	            this.error_message = object.getString("error_message");
	            return;
	        }
	        // A missing or non-array follow_records leaves both lists null even on success.
	        array = object.optJSONArray("follow_records");
	        if (array == null) {
	            return;
	        }
	        // The lists are created only here, so their being non-null tells the catch block that
	        // record parsing had begun.
	        followEntities = new ArrayList<AccountFollow>();
	        entityInfos = new ArrayList<EntityDetail>();
	        int size = array.length();
	        for (int n = 0; n < size; n ++) {
	            JSONObject rec = array.getJSONObject(n);
                AccountFollow entry = new AccountFollow();
                entry.accountId = rec.getInt("account_id");
                entry.entityId = rec.getInt("entity_id");
                entry.versionNo = rec.getInt("version_no");
                // create_date is read as an int into the timestamp field.
                entry.createTimestamp = rec.getInt("create_date");
                entry.followStatus = rec.getInt("follow_status");
                // getJSONObject throws when entity is missing, so a record without one ends
                // parsing through the catch block.
                JSONObject obj = rec.getJSONObject("entity");
                if (obj != null) {
                	EntityDetail detail = new EntityDetail();
                	detail.mEntityId = obj.getInt("entity_id");
                	detail.mAccountId = obj.getInt("account_id");
                	detail.mEntityName = obj.getString("entity_name");
                	detail.mEntityPhoneNumber = obj.getString("entity_phone_no");
                	detail.mEntityWebsite = obj.getString("entity_web");
                	detail.mEntityDescription = obj.getString("entity_desc");
                	detail.mCityCode = obj.getString("entity_city");
                	detail.mEntityVersion = obj.getString("entity_baseinfo_version_no");
                	detail.mEntityAddress = obj.getString("entity_address");
                	if (obj.has("entity_location")) {
	                    JSONObject location = obj.getJSONObject("entity_location");
	                    // Missing coordinates fall back to 0.
	                    detail.mlatitude = location.optDouble("lat", 0);
	                    detail.mLongitude = location.optDouble("lng", 0);
                    }
                	if (obj.has("entity_images")) {
	                    JSONArray imgs = obj.getJSONArray("entity_images");
	                    // All three image arrays take the image count as their length. A missing
	                    // img_thumb or img_desc leaves null at that slot, while a missing
	                    // img_normal leaves an empty string.
	                    detail.mThumbnails = new String[imgs.length()];
	                    detail.mImageDescriptions = new String[imgs.length()];
	                    detail.mImagePaths = new String[imgs.length()];
	                    for (int i = 0; i < imgs.length(); i++) {
	                        JSONObject img = imgs.getJSONObject(i);
	                        if (img.has("img_thumb")) {
	                        	detail.mThumbnails[i] = img.getString("img_thumb");
	                        }
	                        if (img.has("img_desc")) {
	                        	detail.mImageDescriptions[i] = img.getString("img_desc");
	                        }
	                        if (img.has("img_normal")) {
	                        	detail.mImagePaths[i] = img.getString("img_normal");
	                        }
	                        else {
	                        	detail.mImagePaths[i] = "";
	                        }
                    }
                }
                followEntities.add(entry);
                entityInfos.add(detail);
    		}
	   }
		} catch (JSONException e) {
          // The error is printed and swallowed, not rethrown. Once the lists exist, they and the
          // code are cleared so isSuccess reports false; a failure before that point keeps the
          // code already read.
          e.printStackTrace();
          if (followEntities != null) {
              followEntities = null;
              entityInfos = null;
              code = null;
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
