/*
 * Shared lifecycle state for RequestTasks: paused and destroyed flags, a Handler for delayed
 * reruns and the task set. reset clears only the flags; destroy marks destroyed, cancels each task
 * without self-removal, then empties the set.
 */
package customer.task;

import android.os.Handler;

import java.util.HashSet;

public class TaskState {

    boolean paused;
    boolean destroyed;
    Handler handler;
    HashSet<RequestTask<?>> tasks;

    public TaskState() {
        reset();
    }

    public void reset() {
        this.destroyed = false;
        this.paused = false;
    }

    public void resume() {
        this.paused = false;
    }

    public void pause() {
        this.paused = true;
    }

    public void destroy() {
        this.destroyed = true;
        if (tasks != null) {
            for (RequestTask<?> task : tasks) {
                task.cancelInternal(false);

            }

            tasks.clear();
        }
    }
}
