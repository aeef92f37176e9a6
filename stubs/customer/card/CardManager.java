// Stand-in for the audio-jack card reader and payment terminal (the device cannot be had). It
// behaves as if no reader is plugged in: a device check or a payment reports the device as gone to
// the page's navigator, no terminal is found, and the card serial number is empty.
package customer.card;

import com.unionpay.mobile.android.pro.vipos.colorful.a;

import customer.cw.PageNavigator;
import customer.message.Item;
import customer.terminal.DeviceListener;

import java.util.ArrayList;

public final class CardManager {
    private static CardManager instance;
    private PageNavigator navigator;
    private a callback;

    public static synchronized CardManager getInstance() {
        if (instance == null) {
            instance = new CardManager();
        }
        return instance;
    }

    /** The page that device events go to. */
    public void setNavigator(PageNavigator navigator) {
        this.navigator = navigator;
    }

    public void setCallback(a callback) {
        this.callback = callback;
    }

    /** No reader answers: the navigator hears that the device is gone. */
    public void checkDevice() {
        if (navigator != null) {
            navigator.scrollNext();
        }
    }

    /** A payment needs the reader; without one the navigator hears that the device is gone. */
    public void startPay(String data, String submitTime) {
        checkDevice();
    }

    /** Serial number of the reader's card: none without a reader. */
    public String getCsn() {
        return "";
    }

    public void findDevices(DeviceListener listener) {
        listener.onDevicesReady(new ArrayList<Item>());
    }

    public void release() {
        navigator = null;
        callback = null;
    }
}
