/*
 * Empty interface with no methods, implemented by JsonCache as a type tag.
 */
package customer.message;

public interface Marker {
}
