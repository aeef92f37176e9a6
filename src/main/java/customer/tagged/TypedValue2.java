package customer.tagged;

/**
 * Fields are fixed at construction. The two-argument constructor leaves extra null, so getExtra
 * may return null.
 */
public class TypedValue2 {
    private int type;
    private int value;
    private Object extra;

    public TypedValue2(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public TypedValue2(int type, int value, Object extra) {
        this.type = type;
        this.value = value;
        this.extra = extra;
    }

    public int getType() {
        return type;
    }

    public Object getExtra() {
        return extra;
    }


}
