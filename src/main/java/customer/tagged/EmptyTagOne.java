/*
 * Declares an empty class with no fields, methods or state.
 */
package customer.tagged;

public class EmptyTagOne {

}
