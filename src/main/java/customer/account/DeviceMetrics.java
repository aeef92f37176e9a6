/*
 * Holds screen measurements (width and action bar height in DP, plus a density value), each set
 * and read through plain accessors.
 */
package customer.account;

import java.io.Serializable;

public class DeviceMetrics implements Serializable {
	private float mDeviceWidthInDP;
	private float mActionBarHeightInDP;
	/**
	 * This field, like the other two, reads 0 until its setter is called.
	 */
	private float mDensity;
	
	public float getDeviceWidthInDP() {
		return mDeviceWidthInDP;
	}
	
	public void setDeviceWidthInDP(float deviceWidthInDP) {
		mDeviceWidthInDP = deviceWidthInDP;
	}
	
	public float getActionBarHeightInDP() {
		return mActionBarHeightInDP;
	}
	
	public void setActionBarHeightInDP(float actionBarHeightInDP) {
		mActionBarHeightInDP = actionBarHeightInDP;
	}
	
	public float getDensity() {
		return mDensity;
	}
	
	public void setDensity(float density) {
		mDensity = density;
	}
}
