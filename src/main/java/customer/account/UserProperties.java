/*
 * A per-key flag set whose isFirstUseApps starts at PROPERTY_VALUE_FIRSTUSE.
 */
package customer.account;

import java.io.Serializable;

public class UserProperties implements Serializable {

	public int isFirstUseApps = UserPropertyStore.PROPERTY_VALUE_FIRSTUSE;
}
