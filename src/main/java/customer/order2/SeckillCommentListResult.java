/*
 * Reports a status code and error message together with an array of SeckillComment entries held
 * under a FieldBinding alias of comments. Success means the code equals success, ignoring case.
 */
package customer.order2;

import java.io.Serializable;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

public class SeckillCommentListResult implements DataParser.JsonResult, Serializable {
	private static final String TAG = "WNSeckillCommentList";
	public String code;
	public String error_message;
	//评论列表
	@FieldBinding(alias="comments")
	public SeckillComment[] seckillComments;
	
	@Override
	public boolean isSuccess() {
		return code!=null&&code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
