package customer.account;

import com.wn.wnbase.application.WNBaseApplication;

/**
 * The application-wide session object. MomentsManager is the same session under its older name;
 * both getInstance() methods hand out the one object held by WNBaseApplication.
 */
public class AppSession extends MomentsManager {

	// The place the lists are searched around (current location or a chosen common address).
	public CommonAddress currentAddressInfo;

	/**
	 * The session follows the application's mode: test mode is the customer behaviour.
	 */
	public boolean getTestMode() {
		return WNBaseApplication.getInstance().isTestMode();
	}
}
