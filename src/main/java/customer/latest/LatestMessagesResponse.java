/*
 * Turns the JSON text of the latest feed into a list of LatestItem objects and keeps the outcome
 * for DataParser.StringResult callers. parse reads code first. On a case-insensitive "success" it
 * walks the latest array and fills each item from its seckill_commodity or public_message object.
 * Any other code stores error_message, and any exception stores its own text instead. isSuccess
 * and getErrorMsg mean something only after parse has run.
 */
package customer.latest;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import customer.autofill.FieldBinding;
import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;

public class LatestMessagesResponse implements DataParser.StringResult,Serializable {
	private static final String TAG = "WNPLatestList"; 
	public String mCode;
	public String mErrorMsg;
	
	@FieldBinding(alias = "latest")
	public ArrayList<LatestItem> wnLatestCategory;
	
	/**
	 * Raw code from the last parse; it is null before parse or when the text had no readable code
	 * key.
	 */
	public String getCode(){
		return mCode;
	}
	
	@Override
	public void parse(String data) throws AppException, AppDataException {
		JSONTokener jsonParser = new JSONTokener(data);
		try {
			
			// A top-level JSON array makes this cast throw ClassCastException, which the second
			// catch turns into an error message.
			JSONObject object = (JSONObject) jsonParser.nextValue();
			mCode = object.getString("code"); //$NON-NLS-1$
			if(mCode != null){
				if(mCode.equalsIgnoreCase("success")){ //$NON-NLS-1$
					
					JSONArray latest = object.getJSONArray("latest"); //$NON-NLS-1$
					// The list is created before the loop, so an entry that throws leaves the
					// earlier items in place. For example, if the third of five entries lacks a
					// key, two items remain and mErrorMsg is set.
					wnLatestCategory = new ArrayList<LatestItem>();
	                for(int i = 0; i < latest.length(); i++) {
	                	JSONObject json = latest.getJSONObject(i);
	                	LatestItem item = new LatestItem();
	                	item.setType(json.getString("type"));
	                	// The match on "seckill" is exact and case-sensitive. Every other type,
	                	// unknown ones included, is read as a public message and must carry
	                	// public_message.
	                	if("seckill".equals(json.getString("type"))){
	                		JSONObject jsObject = json.getJSONObject("seckill_commodity");
	                		item.setId(jsObject.getString("id"));
	                		item.setName(jsObject.getString("name"));
	                		item.setPresent_price(jsObject.getString("present_price"));
	                		item.setIs_delivery(jsObject.getString("is_delivery"));
	                		item.setCost_price(jsObject.getString("cost_price"));
	                		// The image URLs are copied in order into an array of the same length;
	                		// three URLs fill strings[0] to strings[2].
	                		JSONArray images = jsObject.getJSONArray("images");
	                		String[] strings = new String[images.length()];
	                		for(int j = 0 ; j < strings.length;j++){
	                			strings[j]=images.getString(j);
	                		}
	                		item.setImages(strings);
	                		item.setDeadline(jsObject.getString("deadline"));
	                		item.setTotal_count(jsObject.getString("total_count"));
	                		item.setPurchase_count(jsObject.getString("purchase_count"));
	                		item.setStart_time(jsObject.getString("start_time"));
	                		item.setEnd_time(jsObject.getString("end_time"));
	                		item.setPurchase_start_time(jsObject.getString("purchase_start_time"));
	                		item.setPurchase_end_time(jsObject.getString("purchase_end_time"));
	                		item.setSeckill_comm_is_special_seckill(jsObject.getString("seckill_comm_is_special_seckill"));
	                		item.setSeckill_comm_special_seckill_price(jsObject.getString("seckill_comm_special_seckill_price"));
	                		item.setAccount_has_special_seckill(jsObject.getString("account_has_special_seckill"));
	                	}else{
	                		JSONObject jsObject = json.getJSONObject("public_message");
	                		item.setId(jsObject.getString("id"));
	                		item.setMessage_type(jsObject.getString("message_type"));
	                		
	                		PublicMessage publicMessage = new PublicMessage();
	                		List<String> list = new ArrayList<String>();
	                		// message_content arrives as text holding JSON, so it is parsed into
	                		// its own object before link, summary, title, content and images are
	                		// taken from it.
	                		JSONObject message = new JSONObject(jsObject.getString("message_content"));
	                		JSONArray images = message.getJSONArray("images");
	                		publicMessage.setLink(message.getString("link"));
	                		publicMessage.setSummary(message.getString("summary"));
	                		publicMessage.setTitle(message.getString("title"));
	                		publicMessage.setContent(message.getString("content"));
	                		// Each image is an object, and only its img_normal value is kept, in
	                		// array order.
	                		for(int j = 0 ; j < images.length();j++){
	                			JSONObject object2 = images.getJSONObject(j);
	                			String string = object2.getString("img_normal");
	                			list.add(string);
	                		}
	                		publicMessage.setPublicImages(list);
	                		item.setPublicMessage(publicMessage);
	                	}
	                	
	                	wnLatestCategory.add(item);
	                	System.out.println(wnLatestCategory);
                    }
					
				}else{
					// If the error_message key is missing, this line throws and the catch replaces
					// mErrorMsg with the exception text.
					mErrorMsg = object.getString("error_message"); //$NON-NLS-1$
					Log.e(TAG, "Get data error " + mErrorMsg);
				}
			}
						
		} catch (JSONException e) {
			e.printStackTrace();
			mErrorMsg = e.toString();
			Log.e(TAG, "Get data error " + mErrorMsg);
		}catch (Exception e) {
			e.printStackTrace();
			mErrorMsg = e.toString();
			Log.e(TAG, "Get data error " + mErrorMsg);
		}
	
	}

	/**
	 * Example: code "Success" with every entry complete gives true; code "success" with one entry
	 * lacking type gives false, because mErrorMsg was set.
	 */
	@Override
	public boolean isSuccess() {
		// This reflects the code field and whether the rest of parse completed without error.
		return (mCode != null && mCode.equalsIgnoreCase("success") && mErrorMsg == null); //$NON-NLS-1$
	}

	@Override
	public String getErrorMsg() {
		return mErrorMsg;
	}
}
