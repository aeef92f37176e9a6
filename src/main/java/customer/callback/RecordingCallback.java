package customer.callback;

/**
 * Told when a recording is over, with the recorder's news.
 */
public interface RecordingCallback {

	void onUpdate(Object data);
}
