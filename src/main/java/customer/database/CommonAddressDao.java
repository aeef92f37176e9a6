/*
 * Stores and reads the signed-in account's saved addresses in the wn_common_address table through
 * one writable SQLite handle. Every lookup, update and delete filters on both the account id taken
 * from AppSession and the address id. That account id must parse as an integer, or
 * Integer.parseInt throws before any query runs. save tries an update and falls back to an insert.
 * ensureHomeAddress uses getAddress to add a home entry under address id 1 only when none is
 * found.
 */
package customer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import customer.account.AppSession;
import customer.account.CommonAddress;
import com.wn.customer.R;
import customer.state.DatabaseHelper;

import java.util.ArrayList;

public class CommonAddressDao {

	/**
	 * Created lazily by getInstance and then handed to every caller of it.
	 */
	private static CommonAddressDao instance;
	/**
	 * Fetched once in the constructor and kept for the object's life; every method here runs
	 * against this handle.
	 */
	private SQLiteDatabase database;

	/**
	 * Column names and declared SQLite types of wn_common_address as name/type pairs; the queries
	 * below repeat these names as literal strings, so renaming a column here means changing them
	 * too.
	 */
	public final static String[][] COLUMNS = {
	/* 0 */{ "_id", "INTEGER PRIMARY KEY" }, // id
			/* 1 */{ "wn_local_acct_id", "INTEGER" }, // local account id
			/* 2 */{ "wn_country_name", "STRING" }, // country name
			/* 3 */{ "wn_city_name", "STRING" }, // city name
			/* 4 */{ "wn_common_address_id", "INTEGER" }, // common address id
			/* 5 */{ "wn_common_address_name", "INTEGER" }, // common address
															// description
			/* 6 */{ "wn_common_address_lat", "STRING" }, // lat
			/* 7 */{ "wn_common_address_lng", "STRING" }, // lng
			/* 8 */{ "wn_common_address_content", "INTEGER" } };// common
																// address
																// content

	public static synchronized CommonAddressDao getInstance() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (instance == null) {
			instance = new CommonAddressDao();

		}

		return instance;
	}

	/**
	 * Public, so callers can build more instances beside the shared one; each asks DatabaseHelper
	 * for the writable database.
	 */
	public CommonAddressDao() {
		database = DatabaseHelper.getInstance().getWritableDatabase();

	}
	
	public CommonAddress getAddress(long addressID) {

		// Both ids are bound as strings: account "42" and address 3 give the arguments {"42","3"},
		// which match only row 3 of that account.
		int accountID = Integer.parseInt(AppSession.getInstance()
				.getAccountInfo().getAccountId());
		CommonAddress address = null;
		Cursor cursor = database
				.rawQuery("SELECT * FROM wn_common_address" +
						" WHERE wn_local_acct_id = ? AND wn_common_address_id = ? ",
						new String[] { accountID+"",addressID+"" });
		// Only the first matching row is read; when nothing matches, the method returns null.
		if (cursor.moveToFirst()) {
			address = new CommonAddress();
			address.setCountry(cursor.getString(cursor
					.getColumnIndex("wn_country_name")));
			address.setAddress(cursor.getString(cursor
					.getColumnIndex("wn_common_address_content")));
			address.setAddressID(cursor.getLong(cursor
					.getColumnIndex("wn_common_address_id")));
			address.setCityName(cursor.getString(cursor
					.getColumnIndex("wn_city_name")));
			address.setAddressName(cursor.getString(cursor
					.getColumnIndex("wn_common_address_name")));
			address.setLat(cursor.getString(cursor
					.getColumnIndex("wn_common_address_lat")));

			address.setLng(cursor.getString(cursor
					.getColumnIndex("wn_common_address_lng")));
		}
		cursor.close();
		return address;

	}
	
	public ArrayList<CommonAddress> getAllAddresses(){

		ArrayList<CommonAddress> addressList = new ArrayList<CommonAddress>();
		// The parsed account id is appended straight into the SQL text, and rows come back in
		// address-id order.
		String sql = "SELECT * FROM 'wn_common_address'" +
				" WHERE wn_local_acct_id = " +
				Integer.parseInt(AppSession.getInstance().getAccountInfo()
						.getAccountId())+ "  ORDER BY wn_common_address_id";
		Log.d("WNCommonAddressAdapter", "sql "+sql);
		Cursor cursor = database.rawQuery(sql, null);

		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			CommonAddress address = new CommonAddress();
			address.setAddress(cursor.getString(cursor
					.getColumnIndex("wn_common_address_content")));
			address.setAddressID(cursor.getLong(cursor
					.getColumnIndex("wn_common_address_id")));
			address.setCityName(cursor.getString(cursor
					.getColumnIndex("wn_city_name")));
			address.setAddressName(cursor.getString(cursor
					.getColumnIndex("wn_common_address_name")));
			address.setLat(cursor.getString(cursor
					.getColumnIndex("wn_common_address_lat")));

			address.setLng(cursor.getString(cursor
					.getColumnIndex("wn_common_address_lng")));
			address.setCountry(cursor.getString(cursor
					.getColumnIndex("wn_country_name")));
			addressList.add(address);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return addressList;
	}
	
	public void insert(CommonAddress address) {

		// Unlike save, this inserts without looking for an existing row, and the account column
		// gets only what toContentValues supplies.
		ContentValues values = address.toContentValues();
		database.insert("wn_common_address", null, values);
	}
	public void save(CommonAddress address) {

		ContentValues values = address.toContentValues();
		int accountId = Integer.parseInt(AppSession.getInstance().
				getAccountInfo().getAccountId());
		// update returns the number of changed rows; zero means this account has no row with that
		// address id, so the same values are inserted instead.
		if (database.update("wn_common_address", values,
				
				"wn_local_acct_id = ? AND  wn_common_address_id = ? ",
				new String[] { accountId +"", address.getAddressID() +""}) == 0) {
			
			database.insert("wn_common_address", null, values);
			Log.d("WNCommonAddressAdapter", "save address new record "+accountId+" "+address.getCityName()
					+" "+address.getAddressID());
		}else{
			Log.d("WNCommonAddressAdapter", "save address ok "+accountId+" "+address.getCityName()
					+" "+address.getAddressID());
		}
	}
	
	public boolean deleteAddress(long addressId){
		
		int accountID = Integer.parseInt(AppSession.getInstance()
				.getAccountInfo().getAccountId());
		// True only if at least one row for this account and id was removed; an unknown id gives
		// false.
		return database.delete("wn_common_address",
				"wn_local_acct_id = ? AND wn_common_address_id = ? ",
				new String[]{accountID+"",addressId+""}) > 0;
		
	}
	
	public void ensureHomeAddress(Context context) {
		// Address id 1 is checked for the current account; if it is absent, a CommonAddress
		// carrying the localized home_address label and the number 1 is inserted.
		if (getAddress(1) == null) {
			insert(new CommonAddress("", "", context
					.getString(R.string.home_address), 1, "", "", ""));
		}
	}
}
