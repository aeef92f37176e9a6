package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

/**
 * A help category label; two labels with the same code are the same label.
 */
public class LabelTag implements Serializable {

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LabelTag)) {
            return false;
        }
        String otherCode = ((LabelTag) other).code;
        return code == null ? otherCode == null : code.equals(otherCode);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

}
