/*
 * Sends message 3 to the outer handler only while finished is false, then cancels and purges the
 * outer timer, so each timer fires once.
 */
package customer.timeout;

import java.util.TimerTask;

/**
 * 超时定时任务
 */
final class TimeoutTask extends TimerTask {

    final TimeoutMonitor.ScrollTimerHolder owner;

    TimeoutTask(TimeoutMonitor.ScrollTimerHolder holder) {
        owner = holder;
    }

    @Override
    public final void run() {
        // 1尚未结束时，才发送handler消息3
        if (!owner.outer.finished) {
            owner.outer.handler.sendEmptyMessage(3);
        }
        // 2定时器缺省当作一次性定时器使用
        owner.outer.timer.cancel();
        owner.outer.timer.purge();
    }
}
