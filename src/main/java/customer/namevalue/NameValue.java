/*
 * Immutable pair of a name string and a value string, both set once in the constructor.
 */
package customer.namevalue;

public class NameValue {
    private String name;
    private String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
