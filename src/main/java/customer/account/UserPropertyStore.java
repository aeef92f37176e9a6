/*
 * Maps a string key to a UserProperties object, creating the object on first lookup, and updates a
 * property chosen by a numeric type code.
 */
package customer.account;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserPropertyStore implements Serializable {
	
	private Map<String, UserProperties> storeUserProperties = new HashMap<String, UserProperties>();
	
	public static final int PROPERTY_TYPE_ISFIRSTUSEAPPS = 0;
	public static final int PROPERTY_VALUE_FIRSTUSE = 0;
	public static final int PROPERTY_VALUE_NOFIRSTUSE = 1;
	
	public void updateProperty(String helperTypeID, int proertyType, String value ) {
		// Only PROPERTY_TYPE_ISFIRSTUSEAPPS is handled and other types are ignored; a non-numeric
		// value throws NumberFormatException.
		switch (proertyType) {
		case PROPERTY_TYPE_ISFIRSTUSEAPPS:
			getUserProperties(helperTypeID).isFirstUseApps = Integer.parseInt(value);
			break;
		}
	}
	
	public UserProperties getUserProperties(String key) {
		UserProperties userProperties = storeUserProperties.get(key);
		// A missing key gets a new default entry stored under it, so later lookups return the same
		// object.
		if (userProperties == null) {
			userProperties = new UserProperties();
			storeUserProperties.put(key, userProperties);
		}
		return userProperties;
	}
}
