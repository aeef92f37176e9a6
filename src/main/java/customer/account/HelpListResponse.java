/*
 * Wraps a reply of HelpItem entries; read helps only after isSuccess confirms the code is
 * "success" in any letter case, and otherwise error_message holds the reason.
 */
package customer.account;

import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class HelpListResponse implements JsonResult,Serializable {
	public String code;
	public String error_message;
	public HelpItem[] helps;
	
	/************************************************************************/
    /* Methods */
    /************************************************************************/

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }

}
