/*
 * Abstract unit of work whose subclasses supply the single execute step.
 */
package customer.callback2;

public abstract class Action {
    
    public abstract void execute();
}
