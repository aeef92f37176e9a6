package customer.common;

import com.alimama.mobile.csdk.umupdate.models.Promoter;

import customer.core.SdkManager;
import customer.report.event.EventBuilder;

/**
 * Download click of an ad: reports the event, then hands the promoter's download address to the
 * system, which downloads the app.
 */
public final class ReportTask {
    private final Promoter promoter;
    private final EventBuilder builder;

    public ReportTask(Promoter promoter, EventBuilder builder) {
        this.promoter = promoter;
        this.builder = builder;
    }

    public void start() {
        builder.build().send();
        Navigator.openUri(SdkManager.getInstance().getContext(), promoter.q);
    }
}
