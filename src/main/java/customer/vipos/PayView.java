/*
 * A vertical list that asks the CardManager singleton for terminals when it is built, passing a
 * DeviceReadyListener bound to this view. The devices field and refreshDevices are
 * package-private, so classes in this package, that listener included, can set the list and redraw
 * it. Subclasses state whether card reading and PIN entry are supported, and provide the pay
 * callback.
 */
package customer.vipos;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import customer.card.CardManager;
import customer.lang.Strings;
import customer.message.Item;
import customer.style.Style;

import java.util.ArrayList;

/**
 * Lists the payment terminals that the card manager finds, one row per device.
 */
public abstract class PayView extends LinearLayout {
    protected final Context context;
    /**
     * Stays null until set from outside; refreshDevices treats null the same as an empty list.
     */
    ArrayList<Item> devices;

    public PayView(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
        // The constructor does not call refreshDevices, so the view stays empty until the device
        // search reports back.
        CardManager.getInstance().findDevices(new DeviceReadyListener(this));
    }

    public abstract boolean supportsCardReading();

    public abstract boolean supportsPinEntry();

    public abstract customer.terminal.PayCallback getPayCallback();

    /**
     * Rebuilds the rows from devices; without devices one row says that none was found.
     */
    final void refreshDevices() {
        // Clearing first keeps repeated refreshes from stacking old rows under the new ones.
        removeAllViews();
        // A null list and an empty list both end in the single no-device row.
        if (devices == null || devices.isEmpty()) {
            addRow(Strings.current.noDeviceText);
            return;
        }
        for (Item device : devices) {
            addRow(device.getDisplayText());
        }
    }

    private void addRow(String text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextSize(Style.textSize);
        row.setPadding(Style.padding, Style.padding, Style.padding, Style.padding);
        addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
