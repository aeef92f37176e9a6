/*
 * Value object for the signed-in account, holding its identity, login token, profile, settings for
 * new-message alerts and a list of moments. Fields marked with FieldBinding are bound to the key
 * named in their alias, so such a field can be renamed freely but its alias must still match the
 * incoming key. toContentValues turns ten of the fields into wn_account columns. Nickname,
 * password, city, avatar data, the alert flags, the cart and owner counts and momentInfos are left
 * out of that row. The getters and setters do no checking, so null strings and any int pass
 * straight through.
 */
package customer.entity;

import android.content.ContentValues;

import com.wn.wnbase.application.WNBaseApplication;

import customer.autofill.FieldBinding;
import customer.moments2.Moment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The signed-in user: filled from the "account_infos" object of the login reply and kept as the
 * current row of the wn_account table (AccountAdapter).
 */
public class AccountInfo implements Serializable {

	/**
	 * Kept fixed so that serialized copies still read back after compatible field changes;
	 * changing it makes older copies fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Bound to the key account_id; the same value is saved as the wn_acct_id column.
	 */
	@FieldBinding(alias = "account_id")
	private String accountId;
	private String token;
	@FieldBinding(alias = "user_name")
	private String userName;
	private String nickname;
	private String password;
	private String phone_number;
	private String email;
	private String gender;
	private String country;
	@FieldBinding(alias = "city")
	private String cityCode;
	/**
	 * Bound to avatar_name but saved in the wn_avatar_path column.
	 */
	@FieldBinding(alias = "avatar_name")
	private String avatarName;
	private String avatarData;
	private String momentID;
	/**
	 * Saved to the wn_acct_last_updatetime column, not to a column named after version.
	 */
	private int version;
	@FieldBinding(alias = "new_msg_sound_flag")
	private int newMsgSoundFlag;
	@FieldBinding(alias = "new_msg_vibration_flag")
	private int newMsgVibrationFlag;
	@FieldBinding(alias = "new_msg_public_flag")
	private int newMsgPublicUpdateFlag;
	@FieldBinding(alias = "new_msg_moments_flag")
	private int newMsgMomentsUpdateFlag;
	/**
	 * The helper-message badge in MyAcquireWorkViewHolder shows only when this is 1.
	 */
	@FieldBinding(alias = "new_msg_helper_flag")
	private int newMsgHelperUpdateFlag;
	/**
	 * MyAcquireWorkViewHolder reads 0 as always allowing the badge and 2 as hiding it while
	 * DateUtil reports night. Any other value hides the badge.
	 */
	@FieldBinding(alias = "new_msg_donotdisturb_flag")
	private int newMsgDoNotDisturbFlag;
	private int cart_product_amount;
	private int has_owner_entity;

	// 1 while this row is the current account (wn_acct_current).
	public int currentFlag;

	/**
	 * Starts empty rather than null, but since it is public it can be replaced. Serializing the
	 * account also serializes every Moment in it.
	 */
	public ArrayList<Moment> momentInfos = new ArrayList<Moment>();

	/**
	 * The user type of this side of a chat: the customer app signs in as "customer", the merchant
	 * app as "entity".
	 */
	public static String getLocalUserType() {
		// Chosen only by the application's test mode: true gives "customer" and false gives
		// "entity". WNBaseApplication.getInstance() must already be set up.
		return WNBaseApplication.getInstance().isTestMode() ? "customer" : "entity";
	}

	/** The columns of the wn_account row; the current flag is set apart by AccountAdapter. */
	public ContentValues toContentValues() {
		// A new ContentValues is built on each call, so changing it does not touch this object.
		// Null strings are put as null column values, and each int is put as its current value,
		// which is 0 if it was never set.
		ContentValues values = new ContentValues();
		values.put("wn_acct_id", accountId);
		values.put("wn_avatar_path", avatarName);
		values.put("wn_acct_cellphone", phone_number);
		values.put("wn_acct_email", email);
		values.put("wn_acct_gender", gender);
		values.put("wn_acct_token", token);
		values.put("wn_acct_last_updatetime", version);
		values.put("wn_country", country);
		values.put("wn_moment_ID", momentID);
		values.put("wn_acct_user_name", userName);
		return values;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public void setPhone_number(String phone_number) {
		this.phone_number = phone_number;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getAvatarName() {
		return avatarName;
	}

	public void setAvatarName(String avatarName) {
		this.avatarName = avatarName;
	}

	public String getAvatarData() {
		return avatarData;
	}

	public void setAvatarData(String avatarData) {
		this.avatarData = avatarData;
	}

	public String getMomentID() {
		return momentID;
	}

	public void setMomentID(String momentID) {
		this.momentID = momentID;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getNewMsgSoundFlag() {
		return newMsgSoundFlag;
	}

	public void setNewMsgSoundFlag(int newMsgSoundFlag) {
		this.newMsgSoundFlag = newMsgSoundFlag;
	}

	public int getNewMsgVibrationFlag() {
		return newMsgVibrationFlag;
	}

	public void setNewMsgVibrationFlag(int newMsgVibrationFlag) {
		this.newMsgVibrationFlag = newMsgVibrationFlag;
	}

	public int getNewMsgPublicUpdateFlag() {
		return newMsgPublicUpdateFlag;
	}

	public void setNewMsgPublicUpdateFlag(int newMsgPublicUpdateFlag) {
		this.newMsgPublicUpdateFlag = newMsgPublicUpdateFlag;
	}

	public int getNewMsgMomentsUpdateFlag() {
		return newMsgMomentsUpdateFlag;
	}

	public void setNewMsgMomentsUpdateFlag(int newMsgMomentsUpdateFlag) {
		this.newMsgMomentsUpdateFlag = newMsgMomentsUpdateFlag;
	}

	public int getNewMsgHelperUpdateFlag() {
		return newMsgHelperUpdateFlag;
	}

	public void setNewMsgHelperUpdateFlag(int newMsgHelperUpdateFlag) {
		this.newMsgHelperUpdateFlag = newMsgHelperUpdateFlag;
	}

	public int getNewMsgDoNotDisturbFlag() {
		return newMsgDoNotDisturbFlag;
	}

	public void setNewMsgDoNotDisturbFlag(int newMsgDoNotDisturbFlag) {
		this.newMsgDoNotDisturbFlag = newMsgDoNotDisturbFlag;
	}

	public int getCart_product_amount() {
		return cart_product_amount;
	}

	public void setCart_product_amount(int cart_product_amount) {
		this.cart_product_amount = cart_product_amount;
	}

	public int getHas_owner_entity() {
		return has_owner_entity;
	}

	public void setHas_owner_entity(int has_owner_entity) {
		this.has_owner_entity = has_owner_entity;
	}

}
