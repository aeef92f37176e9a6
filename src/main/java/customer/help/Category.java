/*
 * Holds a help category with a code and a name, each bound by alias; it always reports success.
 */
package customer.help;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * 类目
 */
public class Category implements DataParser.JsonResult, Serializable, Cloneable{
    //类目编码
    @FieldBinding(alias = "code")
    public String code;
    //类目名称
    @FieldBinding(alias = "name")
    public String name;
    /**
     * Unlike code and name, selected has no FieldBinding alias; as a primitive it starts as false.
     */
    public boolean selected;

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }

}
