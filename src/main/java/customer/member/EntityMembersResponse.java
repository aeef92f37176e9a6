/*
 * Parses the members response text. On a case-insensitive "success" code it builds an EntityMember
 * for each entry of members; otherwise it keeps error_message. A JSONException clears code and the
 * list, so isSuccess is false and getErrorMsg returns the exception message.
 */
package customer.member;

import android.util.Log;

import com.wn.wnbase.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;

public class EntityMembersResponse implements DataParser.StringResult,Serializable {

	private static final String TAG = "WNTradeList"; 

	public String code;
	public String error_message;
	
	public ArrayList<EntityMember> membersList;

	@Override
	public void parse(String data) throws AppException, AppDataException {
		JSONTokener jsonParser = new JSONTokener(data);
		
		try {
			
			JSONObject object = (JSONObject) jsonParser.nextValue();
			code = object.getString("code");
			if(code != null){
				// On a failure code, membersList stays null and error_message must be present, or
				// the catch below handles the missing key.
				if(!code.equalsIgnoreCase("success")){
					error_message = object.getString("error_message");
				}else{
					// Created before members is read, so a success with an empty array gives an
					// empty list, not null.
					membersList = new ArrayList<EntityMember>();
					JSONArray jsonArray = object.getJSONArray("members");
					if(jsonArray.length() > 0){
						for(int i = 0 ; i < jsonArray.length();i++){
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							EntityMember member = new EntityMember();
							member.entityMemberID = jsonObject.getInt("entity_member_id");
							member.entityMemberAccountID = jsonObject.getInt("account_id");
							member.entityMemberAvatar = jsonObject.getString("account_avatar");
							// join_date arrives in seconds and is turned into milliseconds, so
							// 1500 becomes 1,500,000.
							member.entityMemberJoinDate = DateUtil.millisToDate(1000l*jsonObject.getLong("join_date"));
							member.entityMemberUserName = jsonObject.getString("user_name");
							membersList.add(member);
						}
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
			code = null;
			membersList = null;
			error_message = e.getLocalizedMessage();
		}		
	}


	@Override
	public boolean isSuccess() {
		return (code != null && code.equalsIgnoreCase("success")); //$NON-NLS-1$
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
