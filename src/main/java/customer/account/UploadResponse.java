/*
 * Wraps an upload reply with image and audio paths, a token and a CommodityImage; these are
 * meaningful only when isSuccess finds the code "success" in any case, and otherwise error_message
 * gives the reason.
 */
package customer.account;

import customer.catalog.CommodityImage;
import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class UploadResponse implements JsonResult, Serializable {

  public String imagePath;

  public String audioPath;

  public String token;

  public String code;

  public String error_message;

  public CommodityImage entityImage;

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
