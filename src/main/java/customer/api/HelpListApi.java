package customer.api;

import customer.account.StatusResponse;
import customer.response.HelpDetailResponse;
import customer.response.MyHelpResponse;
import customer.response.TaListResponse;
import customer.task.TaskState;

import java.lang.ref.WeakReference;

/**
 * The requests of the task poster: my posted tasks, one task, its applicants, confirming the work
 * done and rating the worker.
 */
public class HelpListApi extends HelpApi {

	public HelpListApi(TaskState taskState) {
		super(taskState);
	}

	/** Reply "help_searchmyhelp" (MyHelpResponse), 20 tasks from the given offset. */
	public void searchMyHelp(int offset, int entityId, WeakReference<HttpCallback> reference) {
		postForm("help_searchmyhelp", "apiv1/help/searchmyhelp", new MyHelpResponse(), reference,
				"max_id", "" + offset, "count", "" + 20, "entity_id", "" + entityId);
	}

	/** Reply "help_query_detail" (HelpDetailResponse). */
	public void queryHelpDetail(String helpId, WeakReference<HttpCallback> reference) {
		postForm("help_query_detail", "apiv1/help/queryhelpdetail", new HelpDetailResponse(), reference,
				"help_id", helpId);
	}

	/** Reply "help_querytalist" (TaListResponse). */
	public void queryTaApplicants(String helpId, WeakReference<HttpCallback> reference) {
		postForm("help_querytalist", "apiv1/help/queryapplicants", new TaListResponse(), reference,
				"help_id", helpId);
	}

	/** Confirms that the chosen applicant finished the task; reply "help_confirmtaskfinish". */
	public void evaluateHelp(String applicantId, WeakReference<HttpCallback> reference) {
		postForm("help_confirmtaskfinish", "apiv1/help/complete", new StatusResponse(), reference,
				"applicant_id", applicantId);
	}

	/** Rates the worker of a finished task; reply "help_assigncomment". */
	public void assignHelp(String applicantId, String commentContent, String commentStar,
			WeakReference<HttpCallback> reference) {
		postForm("help_assigncomment", "apiv1/help/evaluate", new StatusResponse(), reference,
				"applicant_id", applicantId, "comment_content", commentContent, "comment_star", commentStar);
	}
}
