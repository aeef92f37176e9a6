/*
 * Receives a device list and appends it to the PayView's devices, creating that list on first use.
 * It then always asks the view to refresh, even when the list is null or empty.
 */
package customer.vipos;

import customer.message.Item;
import customer.util.UpLog;

import java.util.ArrayList;

final class DeviceReadyListener implements customer.terminal.DeviceListener {
	final PayView owner;
	
	DeviceReadyListener(PayView parent) {
		owner = parent;
	}
	
	@Override
	public final void onDevicesReady(ArrayList<Item> devices) {
		UpLog.debug("uppay", "deviceReady +++");
		if(devices != null && devices.size() > 0) {
			if(owner.devices == null)
				owner.devices = new ArrayList<Item>(devices.size());
			// Entries are appended rather than replaced, so repeated callbacks accumulate,
			// duplicates included.
			owner.devices.addAll(devices);
		}
		owner.refreshDevices();
		UpLog.debug("uppay", "deviceReady ---");
	}
}
