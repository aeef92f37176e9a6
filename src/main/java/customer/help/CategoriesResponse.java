/*
 * Lists help categories. The code check treats null as failure and accepts "success" in any letter
 * case.
 */
package customer.help;

import customer.parse.DataParser;

import java.io.Serializable;

public class CategoriesResponse implements Serializable, DataParser.JsonResult {
    public String code;
    public String error_message;
    public Category[] categories;


    @Override
    public boolean isSuccess() {
        return code!=null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
