/*
 * Carries only a status code and an error message, exposed both through bean accessors and through
 * the JsonResult methods isSuccess and getErrorMsg.
 */
package customer.account;

import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class StatusResponse implements JsonResult, Serializable {

    private static final long serialVersionUID = -299630396395310413L;

    /**
     * Package-private, so classes in customer.account can read it directly as well as through
     * getCode.
     */
    String code;

    String error_message;

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }

    public String getError_message() {
        return error_message;
    }

    /************************************************************************/
    /* Methods */
    /************************************************************************/

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        // Returns the same value as getError_message.
        return error_message;
    }

}
