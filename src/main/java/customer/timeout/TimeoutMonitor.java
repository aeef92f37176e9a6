package customer.timeout;

import android.os.Handler;

import java.util.Timer;

/**
 * One-shot timeout: start schedules a TimeoutTask that sends message 3 to the handler when the delay
 * has passed, unless finish was called before.
 */
public final class TimeoutMonitor {
    boolean finished;
    final Handler handler;
    final Timer timer = new Timer();

    /**
     * Gives the TimeoutTask its way back to this monitor.
     */
    final class ScrollTimerHolder {
        final TimeoutMonitor outer = TimeoutMonitor.this;
    }

    public TimeoutMonitor(Handler handler) {
        this.handler = handler;
    }

    public void start(long delayMillis) {
        timer.schedule(new TimeoutTask(new ScrollTimerHolder()), delayMillis);
    }

    public void finish() {
        finished = true;
    }
}
