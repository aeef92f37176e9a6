/*
 * Holds the reply to RequestManager.fetchComments: an array of ratings plus the status code and
 * error text used by isSuccess and getErrorMsg.
 */
package customer.response;

import com.wn.wnbase.managers.paihuo.entry.ApplicantComment;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Ratings given to a worker.
 */
public class CommentListResponse implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public ApplicantComment[] grab_comments;

	public String getCode() {
		return code;
	}

	public String getError_message() {
		return error_message;
	}

	@Override
	public boolean isSuccess() {
		// A null code counts as failure; the match ignores case.
		return "success".equalsIgnoreCase(code);
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
