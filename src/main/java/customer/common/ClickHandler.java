/*
 * Sends a click on a promoted item down one of three routes: open the already-installed app, start
 * a download through a ReportTask, or open a URL with ACTION_VIEW. The route depends on whether
 * the package named by promoter.u is installed, then on promoter.h. Each route records an event
 * for a copy of the item, the click source and the single promoter. All Android calls use the
 * context held by SdkManager, so that singleton must be ready before a click arrives.
 */
package customer.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alimama.mobile.csdk.umupdate.models.MMEntity;
import com.alimama.mobile.csdk.umupdate.models.Promoter;

import customer.core.SdkManager;
import customer.report.event.EventBuilder;

public class ClickHandler {

    /**
     * forceBrowser only turns a promoter.h of 0 into 2, so a click that would start a download
     * opens the browser instead. Example: h=0 with forceBrowser goes to openInBrowser, while h=1
     * with forceBrowser still goes to startDownload.
     */
    public static void handleClick(Promoter promoter, MMEntity item, boolean forceBrowser,
                                   int clickFrom) {
        MMEntity entity = null;

        try {
            // The events get a copy, not the caller's item. If clone throws, the exception is
            // swallowed and entity stays null for whichever branch runs below.
            entity = (MMEntity) item.clone();
        } catch (CloneNotSupportedException e) {
            // ignore
        }
        // The installed check comes before promoter.h, so an installed package always takes the
        // deep-link route whatever forceBrowser says.
        if (SdkManager.getInstance().getDeviceInfo().isPackageInstalled(promoter.u)) {

            openDeepLink(entity, promoter, clickFrom);
        } else {
            int downloadMethod = promoter.h;
            if (forceBrowser && downloadMethod == 0) {
                downloadMethod = 2;
            }

            switch (downloadMethod) {
                case 0:
                case 1:
                    startDownload(entity, promoter, clickFrom);
                    break;
                case 2:
                case 3:
                case 4:
                    openInBrowser(entity, promoter, clickFrom);
                    break;
                // A promoter.h outside 0 to 4 only shows a short toast and records no event.
                default:
                    Toast.makeText(SdkManager.getInstance().getContext(), "\u4e0d\u652f\u6301\u8be5\u70b9\u51fb.",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Unlike the other two routes, no event is sent here; the prepared EventBuilder goes with the
     * promoter to a ReportTask thread, which handles it from there.
     */
    private static void startDownload(MMEntity item, Promoter promoter, int clickFrom) {
        EventBuilder builder = new EventBuilder(item)
                .setAction(7)
                .setClickFrom(clickFrom)
                .setDownloadType(3)
                .setPromoters(new Promoter[]{promoter});

        new ReportTask(promoter, builder).start();
    }

    private static void openInBrowser(MMEntity item, Promoter promoter, int clickFrom) {
        new EventBuilder(item)
                .setAction(2)
                .setClickFrom(clickFrom)
                .setDownloadType(3)
                .setPromoters(new Promoter[]{promoter})
                .build()
                .send();

        // The event is already sent, so it is recorded even when no activity can handle the URI
        // and the catch below only logs and toasts.
        try {
            Uri uri = Uri.parse(promoter.q);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            SdkManager.getInstance().getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.errorWithTag(SdkConfig.sdkPackageName, e.toString());
            Toast.makeText(SdkManager.getInstance().getContext(), "\u65e0\u6cd5\u627e\u5230\u6d4f\u89c8\u5668.", Toast.LENGTH_SHORT).show();
        }
    }

    private static void openDeepLink(MMEntity item, Promoter promoter, int clickFrom) {
        new EventBuilder(item)
                .setAction(5)
                .setClickFrom(clickFrom)
                .setDownloadType(0)
                .setPromoters(new Promoter[]{promoter})
                .build()
                .send();

        // A non-empty promoter.s is opened as a URI; otherwise the app is launched by the same
        // package name that passed the installed check.
        if (!TextUtils.isEmpty(promoter.s)) {
            Navigator.openUri(SdkManager.getInstance().getContext(), promoter.s);
        } else {
            Navigator.launchApp(SdkManager.getInstance().getContext(), promoter.u);
        }
    }

}
