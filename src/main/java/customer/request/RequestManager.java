package customer.request;

import customer.account.StatusResponse;
import customer.api.HelpApi;
import customer.response.CommentListResponse;
import customer.task.TaskState;

import java.lang.ref.WeakReference;

/**
 * The requests about a worker's ratings: listing them and rating an applicant.
 */
public class RequestManager extends HelpApi {

	public RequestManager(TaskState taskState) {
		super(taskState);
	}

	/** 20 ratings of the worker from the given offset; reply "help_querygrabcommentlist". */
	public void fetchComments(int offset, String accountId, String entityId, WeakReference<HttpCallback> reference) {
		postForm("help_querygrabcommentlist", "apiv1/help/querygrabcommentlist", new CommentListResponse(),
				reference, "max_id", "" + offset, "count", "" + 20, "account_id", accountId, "entity_id", entityId);
	}

	/** Rates an applicant; reply "help_assigncomment". */
	public void submitComment(String applicantId, String commentContent, String commentStar,
			WeakReference<HttpCallback> reference) {
		postForm("help_assigncomment", "apiv1/help/evaluate", new StatusResponse(), reference,
				"applicant_id", applicantId, "comment_content", commentContent, "comment_star", commentStar);
	}
}
