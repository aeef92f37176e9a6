/*
 * Serializable holder for a user's ID, channel ID and app ID.
 */
package customer.support;

import java.io.Serializable;

public class AppUserInfo implements Serializable {
	public String userID;
	public String channelID;
	public String appID;
}
