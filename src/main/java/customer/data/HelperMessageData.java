package customer.data;

import java.io.Serializable;

/**
 * The fields of a helper (task) message row: which shop and helper it is about and how many new
 * messages it counts.
 */
public class HelperMessageData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int entity_id;
	public int helper_id;
	public int helper_msg_count;
	public String message_type;

	/** A message is data, not a reply: once parsed it has nothing that failed. */
	public boolean isSuccess() {
		return true;
	}

	public String getErrorMsg() {
		return null;
	}

	public int getEntity_id() {
		return entity_id;
	}

	public int getHelper_id() {
		return helper_id;
	}

	public int getHelper_msg_count() {
		return helper_msg_count;
	}

	public String getMessage_type() {
		return message_type;
	}
}
