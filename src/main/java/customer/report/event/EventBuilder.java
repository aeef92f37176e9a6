package customer.report.event;

import com.alimama.mobile.csdk.umupdate.models.MMEntity;
import com.alimama.mobile.csdk.umupdate.models.Promoter;

import customer.common.Logger;
import customer.common.SdkConfig;

/**
 * Builds the report of an ad event: action (2 browser, 5 opened app, 7 download), where the click
 * came from, the download type and the promoters concerned. No ad report service can be reached
 * from this app, so send writes the report to the log (when SdkConfig.reportEnabled).
 */
public final class EventBuilder {
    private final MMEntity entity;
    private int action;
    private int clickFrom;
    private int downloadType;
    private Promoter[] promoters = new Promoter[0];

    public EventBuilder(MMEntity entity) {
        this.entity = entity;
    }

    public EventBuilder setAction(int action) {
        this.action = action;
        return this;
    }

    public EventBuilder setClickFrom(int clickFrom) {
        this.clickFrom = clickFrom;
        return this;
    }

    public EventBuilder setDownloadType(int downloadType) {
        this.downloadType = downloadType;
        return this;
    }

    public EventBuilder setPromoters(Promoter[] promoters) {
        this.promoters = promoters;
        return this;
    }

    public Event build() {
        StringBuilder text = new StringBuilder("action=").append(action).append(" click_from=").append(clickFrom)
                .append(" download_type=").append(downloadType).append(" entity=").append(entity);
        for (Promoter promoter : promoters) {
            text.append(" promoter=").append(promoter.u);
        }
        return new Event(text.toString());
    }

    public static final class Event {
        private final String text;

        Event(String text) {
            this.text = text;
        }

        public void send() {
            if (SdkConfig.reportEnabled) {
                Logger.debug("report " + text);
            }
        }
    }
}
