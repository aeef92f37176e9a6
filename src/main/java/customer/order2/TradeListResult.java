/*
 * Parses a JSON text into either an error message or a list of TradeItem objects, one per element
 * of the trades array. Some keys in each trade are optional and checked with has; the others are
 * required. Any JSON error is logged and rethrown as AppDataException.
 */
package customer.order2;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.wn.wnbase.util.DateUtil;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;

public class TradeListResult implements DataParser.StringResult, Serializable {
	private static final String TAG = "WNTradeList";
	public String code;
	public String error_message;
	public ArrayList<TradeItem> tradeList;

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
					// The list is created only on success, so it stays null after a failure code.
					// If a later key is missing, parse throws instead of returning a short list.
					tradeList = new ArrayList<TradeItem>();
					JSONArray jsonArray = jsonRoot.getJSONArray("trades");
					if (jsonArray.length() > 0) {
						for (int index = 0; index < jsonArray.length(); index++) {
							JSONObject tradeRoot = jsonArray.getJSONObject(index);
							TradeItem tradeItem = new TradeItem();
							// The required keys are trade_id, account_id, entity_id, trade_amount,
							// trade_commodity, trade_count and last_comment_id. Names and images
							// are read only when present and otherwise stay null.
							tradeItem.tradeID = tradeRoot.getInt("trade_id");
							tradeItem.accountID = tradeRoot.getInt("account_id");
							if (tradeRoot.has("user_name"))
								tradeItem.accountUserName = tradeRoot.getString("user_name");
							if (tradeRoot.has("account_avatar"))
								tradeItem.accountAvatarImageName = tradeRoot.getString("account_avatar");
							tradeItem.entityID = tradeRoot.getInt("entity_id");
							if (tradeRoot.has("entity_name"))
								tradeItem.entityName = tradeRoot.getString("entity_name");
							if (tradeRoot.has("entity_image_name"))
								tradeItem.entityImageName = tradeRoot.getString("entity_image_name");
							tradeItem.tradeAmount = tradeRoot.getString("trade_amount");
							tradeItem.tradeCommodity = tradeRoot.getString("trade_commodity");
							tradeItem.tradeCount = tradeRoot.getString("trade_count");
							// A present date is in seconds and is scaled to milliseconds, e.g. 120
							// becomes 120000. An absent one is replaced with the current time, so
							// it is not the trade's own date.
							if (tradeRoot.has("trade_date")) {
								long millis = 0;
								millis = tradeRoot.getLong("trade_date");
								tradeItem.tradeDate = DateUtil.millisToDate(millis * 1000);
							} else {
								tradeItem.tradeDate = new Date();
							}
							// A missing last_comment_id throws and ends the loop, and the whole
							// parse fails.
							tradeItem.lastCommentID = tradeRoot.getInt("last_comment_id");
							tradeList.add(tradeItem);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
			// The success code and the trades added before the failing element stay on this object
			// after the throw.
			throw new AppDataException(e);
		}
	}

	@Override
	public boolean isSuccess() {
		// Case is ignored, so "Success" passes. A null code, as after a JSON error before code was
		// read, gives false.
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

}
