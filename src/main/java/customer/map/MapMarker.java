/*
 * Carries one map marker's position, texts, int style ids and showInfo flag; markers sort by id.
 */
package customer.map;

import java.io.Serializable;

public class MapMarker implements Serializable, Comparable<MapMarker> {

	public double lat, lng;
	public String tag;
	public String id;
	public String title;
	public String content;
	public String content1;
	
	public String userData;
	
	public int content1ColorID;
	public int contentColorID;
	public int titleColorID;
	public int bubbleDrawableID;
	
	public boolean showInfo;


	/**
	 * Compares id strings lexicographically; a null id on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(MapMarker another) {
		return id.compareTo(another.id);
	}

}
