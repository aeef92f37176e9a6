/*
 * A single no-argument callback that implementers run when work completes.
 */
package customer.listener;

/**
 * 完成回调接口
 *
 */
public interface OnCompleteListener {
    void onComplete();
}
