/*
 * Stores a saved address: country, city, label, numeric ID, coordinates kept as strings, and the
 * full text. getLat and getLng parse the coordinates on demand and fall back to 0.0, and
 * toContentValues maps every field plus the current account's ID to database column names.
 */
package customer.account;

import android.content.ContentValues;

import com.wn.wnbase.util.StringUtils;

import java.io.Serializable;

/**
 * 定义常用地址信息实体类
 */
public class CommonAddress implements Serializable {
	
	private String mAddressName;
	private long   mAddressID;
	private String mLat;
	private String mLng;
	private String mAddress;
	private String mCityName;
	private String mCountry;
	
	/**
	 * 定义了默认的构造方法。
	 */
	public CommonAddress(){
	}
	
	/**
	 * The parameter order differs from the field order: country, city, name, ID, lat, lng, then
	 * the address text.
	 */
	public CommonAddress(String countryName,
						 String cityName,
						 String addressName,
					     long addressID,
					     String lat,
					     String lng,
					     String addressContent){
		this.mAddressID  = addressID;
		this.mLat = lat;
		this.mLng = lng;
		this.mAddress = addressContent;
		this.mAddressName = addressName;
		this.mCityName = cityName;
		this.mCountry = countryName;
	}
	
    public String getAddressName() {
		return mAddressName;
	}

	public void setAddressName(String mAddressName) {
		this.mAddressName = mAddressName;
	}
	public String getCityName() {
		return mCityName;
	}

	public void setCityName(String mCityName) {
		this.mCityName = mCityName;
	}
	

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String mCountry) {
		this.mCountry = mCountry;
	}
	
	public long getAddressID() {
		return mAddressID;
	}

	public void setAddressID(long mAddressID) {
		this.mAddressID = mAddressID;
	}
	
	/**
	 * Null, empty or unparsable text yields 0.0. For example, "31.2" gives 31.2 but "abc" gives
	 * 0.0, so callers see 0.0 both for a missing value and for a true zero.
	 */
	public double getLat() {
		
		double lat=0.0;
		if (null != mLat && !StringUtils.isEmpty(mLat)) {
			try {
			lat = Double.parseDouble(mLat);
			} catch (Exception e) {
			}
		}
		return lat;
	}

	public void setLat(String mLat) {
		this.mLat = mLat;
	}

	/**
	 * Uses the same fallback as getLat: any parse failure returns 0.0.
	 */
	public double getLng() {
		double lng=0.0;
		if (null != mLng && !StringUtils.isEmpty(mLng)) {
		try {
			lng = Double.parseDouble(mLng);
		} catch (Exception e) {
		}
		}
		return lng;
	}

	public void setLng(String mLng) {
		this.mLng = mLng;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}
	
	/**
	 * Reads the account ID through the shared session on every call. A null account info throws
	 * NullPointerException, and a non-numeric ID throws NumberFormatException, both before any
	 * values are built.
	 */
	public ContentValues toContentValues() {
		//Number Account_ID 不能为空。
		int AccountID =  Integer.parseInt(MomentsManager.getInstance().getAccountInfo()
										  .getAccountId());								 			  
	    ContentValues values = new ContentValues();
	    values.put("wn_local_acct_id", AccountID);	
		values.put("wn_city_name", mCityName);
		values.put("wn_common_address_id", mAddressID);
		values.put("wn_common_address_name", mAddressName);
		// The coordinates are stored as the raw strings, not as the parsed doubles.
		values.put("wn_common_address_lat", mLat);
		values.put("wn_common_address_lng", mLng);
		values.put("wn_common_address_content", mAddress);	
		values.put("wn_country_name", mCountry);
		return values;		
	}

	private static final long serialVersionUID = 8547509938264022626L;

}
