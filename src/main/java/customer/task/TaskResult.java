/*
 * Holds either a loaded result or an ErrorType; each constructor sets one and leaves the other
 * null.
 */
package customer.task;

public class TaskResult<Result> {

    public final Result data;
    public final ErrorType error;

    /**
     * 包含Result类型结果对象
     */
    public TaskResult(Result data) {
        this.data = data;
        this.error = null;
    }

    /**
     * 包含任务错误类型
     */
    public TaskResult(ErrorType error) {
        this.data = null;
        this.error = error;
    }
}
