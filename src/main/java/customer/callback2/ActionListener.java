/*
 * A pair of no-argument callbacks, one for the start and one for the finish.
 */
package customer.callback2;

public interface ActionListener {
    
    void onStart();
    
    void onFinish();
}
