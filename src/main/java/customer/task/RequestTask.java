/*
 * Runs a subclass's load() on a background AsyncTask and delivers the outcome on the main thread
 * through deliverResult or deliverError. A shared TaskState supplies the paused and destroyed
 * flags, the Handler for delayed reruns and the task set that destroy cancels. Control goes
 * execute, then onPreExecute, which cancels when the state is destroyed or shouldLoad declines,
 * then loadInBackground, then onLoaded; onLoaded schedules a rerun when a DelayedRunner exists and
 * onError returns true, and otherwise cancels the task, removing it from the set if there is one.
 */
package customer.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import customer.error.ApiException;
import customer.error.DataException;
import customer.exception.AppDataException;

/**
 * 标准请求任务
 */
public abstract class RequestTask<Result> {

    private static final TaskExecutor executor;

    static {
        // executeOnExecutor exists only from Honeycomb on, so older versions fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executor = new HoneycombExecutor();
        } else {
            executor = new LegacyExecutor();
        }
    }

    private LoadTask loadTask;
    private DelayedRunner delayedRunner;
    private TaskState state;

    protected RequestTask(TaskState state) {
        this.state = state;
    }

    public void cancel() {
        cancelInternal(true);
    }

    /**
     * @return 变化的刷新周期
     */
    long applyMinDelay(long delay, boolean cache) {
        // Example: a 20 ms delay from cache becomes 100 ms, 500 ms stays 500, and non-cache delays
        // pass through unchanged.
        return cache ? Math.max(delay, 100L) : delay;
    }

    /**
     * destroy passes false because it iterates and then clears the set itself; removing inside
     * that loop would throw ConcurrentModificationException.
     */
    void cancelInternal(boolean removed) {
        if (delayedRunner != null) {
            delayedRunner.unschedule();
            delayedRunner = null;
        }

        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }

        if (removed && state.tasks != null) {
            state.tasks.remove(this);
        }
    }

    protected abstract boolean shouldLoad(boolean refresh);

    protected abstract Result load() throws DataException, ApiException,
            AppDataException;

    protected boolean onError(Result result, ErrorType error) {
        return false;
    }

    protected abstract void deliverError(ErrorType error, boolean delay);

    protected boolean shouldDeliver(Result data) {
        return true;
    }

    protected abstract void deliverResult(Result data, boolean delay);

    protected void execute(boolean enableDelay) {
        // Assigned before it runs so cancelInternal can reach it.
        executor.execute(loadTask = new LoadTask(enableDelay));
    }

    private class DelayedRunner implements Runnable {

        RequestTask outer;
        private long delayMillis;
        private boolean fromCache;

        private void schedule(boolean fromCache) {
            if (outer.state.handler != null) {
                long delay = outer.applyMinDelay(delayMillis, fromCache);
                outer.state.handler.postDelayed(this, delay);
            }
        }

        private void unschedule() {
            if (outer.state.handler != null) {
                outer.state.handler.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            // A runner that was replaced or cleared, or whose state is destroyed, stops itself.
            if (outer.state.destroyed || outer.delayedRunner != this) {
                unschedule();
                return;
            }

            // While paused, a network runner re-posts itself; schedule's argument only raises the
            // delay to at least 100 ms and leaves the fromCache field false, so it keeps polling
            // until resumed.
            if (fromCache || !outer.state.paused) {
                outer.execute(true);
            } else {
                schedule(true);
            }
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, TaskResult<Result>> {

        /**
         * Passed to shouldLoad and as the delay flag to the deliver methods.
         */
        private boolean forceReload;

        private LoadTask(boolean forceReload) {
            this.forceReload = forceReload;
        }

        @Override
        protected void onPreExecute() {
            if (state.destroyed || !shouldLoad(forceReload)) {
                RequestTask.this.cancel();
            }
        }

        @Override
        protected TaskResult<Result> doInBackground(
                Void... params) {
            return loadInBackground(params);
        }

        protected TaskResult<Result> loadInBackground(
                Void... params) {
            TaskResult<Result> result = null;

            try {
                Result data = load();
                // A null result or one shouldDeliver rejects counts as DATA_NOT_FOUND.
                if (data == null || !shouldDeliver(data)) {
                    result = new TaskResult<Result>(ErrorType.DATA_NOT_FOUND);
                } else {
                    result = new TaskResult<Result>(data);
                }

            } catch (DataException e) {
                result = new TaskResult<Result>(ErrorType.DATA_NOT_FOUND);
            } catch (ApiException e) {
                result = new TaskResult<Result>(ErrorType.CONNECTION_ERROR);
            } catch (AppDataException e) {
                result = new TaskResult<Result>(ErrorType.DATA_PARSE_ERROR);
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult<Result> result) {
            onLoaded(result);
        }

        protected void onLoaded(TaskResult<Result> result) {
            // After destroy nothing is delivered and the task just cancels.
            if (!state.destroyed) {
                if (result.data != null) {
                    deliverResult(result.data, forceReload);
                } else {
                    deliverError(result.error, forceReload);
                }

                // onError runs after delivery, on success too, with error null.
                if (delayedRunner != null
                        && onError(result.data, result.error)) {
                    delayedRunner.schedule(false);
                    return;
                }
            }

            RequestTask.this.cancel();
        }
    }

    private interface TaskExecutor {

        void execute(AsyncTask<Void, Void, ?> task);

    }

    private static class LegacyExecutor implements TaskExecutor {

        @Override
        public void execute(AsyncTask<Void, Void, ?> task) {
            task.execute((Void) null);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class HoneycombExecutor implements TaskExecutor {

        @Override
        public void execute(AsyncTask<Void, Void, ?> task) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    (Void) null);
        }
    }
}
