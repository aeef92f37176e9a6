package customer.account;

import com.wn.wnbase.util.AvatarImage;

import java.io.Serializable;

/**
 * 本类用于保存用于登录的相关信息。
 */
public class UserProfile implements Serializable {
	/** 国家 */
	public String country;
	/** 手机号码 */
	public String phoneNumber;
	/** 昵称 */
	public String nickName;
	/** 所在城市 */
	public String userCity;
	/** 密码 */
	public String userPassword;
	/** 头像原图 */
	public AvatarImage userAvatarImage;
	/** 头像的URL */
	public String userAvatarURL;
	/** 国家代码 */
	public String countryCode;
}
