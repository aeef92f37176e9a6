/*
 * Contract for a titled page source that takes a reader callback, stores key/value settings, and
 * can be reset and closed.
 */
package customer.cw;

import customer.cv.ReaderCallback;

public interface PageSource {
	
	void close();
	
	void setCallback(ReaderCallback callback);

	void saveSetting(String key, String value);
	
	void reset();
	
	String getTitle();
}
