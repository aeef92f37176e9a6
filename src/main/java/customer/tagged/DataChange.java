/*
 * Carries a change as an int type and an int value, plus an optional extra object that stays null
 * when the two-argument constructor is used.
 */
package customer.tagged;

public class DataChange {
    private int type;
    private int value;
    private Object extra;

    public DataChange(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public DataChange(int type, int value, Object extra) {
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
