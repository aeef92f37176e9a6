package customer.terminal;

import customer.message.Item;

import java.util.ArrayList;

/**
 * Told which payment terminals were found.
 */
public interface DeviceListener {
    void onDevicesReady(ArrayList<Item> devices);
}
