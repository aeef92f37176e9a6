package customer.help;

import customer.account.StatusResponse;
import customer.api.HelpApi;
import customer.response.ApplicantDetailResult;
import customer.response.AssignCommentResult;
import customer.response.GrabPersonalResult;
import customer.response.PaymentResult;
import customer.task.TaskState;

import java.lang.ref.WeakReference;

/**
 * The requests about one applicant of a task: profile, ratings, assigning the task to them at a
 * price (which opens a trade to pay) and cancelling that payment.
 */
public class HelpDetailApi extends HelpApi {

	public HelpDetailApi(TaskState taskState) {
		super(taskState);
	}

	/** The applicant's profile as a worker; reply "help_queryapplicantdetail" (GrabPersonalResult). */
	public void queryGrabPersonal(String accountId, WeakReference<HttpCallback> reference) {
		postForm("help_queryapplicantdetail", "apiv1/help/querygrabpersonal", new GrabPersonalResult(), reference,
				"account_id", accountId);
	}

	/** Reply "help_queryapplicantdetail" (ApplicantDetailResult). */
	public void queryApplicantDetail(String applicantId, WeakReference<HttpCallback> reference) {
		postForm("help_queryapplicantdetail", "apiv1/help/queryapplicantdetail", new ApplicantDetailResult(),
				reference, "applicant_id", applicantId);
	}

	/** The rating of an applicant's finished work; reply "help_queryassigncomment". */
	public void queryAssignComment(String applicantId, WeakReference<HttpCallback> reference) {
		postForm("help_queryassigncomment", "apiv1/help/queryassigncomment", new AssignCommentResult(), reference,
				"applicant_id", applicantId);
	}

	/** Assigns the task to the applicant at the price; reply "help_assign" (PaymentResult). */
	public void assign(String applicantId, String price, WeakReference<HttpCallback> reference) {
		postForm("help_assign", "apiv1/help/assign", new PaymentResult(), reference,
				"applicant_id", applicantId, "assign_price", price);
	}

	/** Drops the unpaid trade of an assignment; reply "help_cancelpayment". */
	public void cancelPayment(String tradeNo, WeakReference<HttpCallback> reference) {
		postForm("help_cancelpayment", "apiv1/help/cancelpayment", new StatusResponse(), reference,
				"trade_no", tradeNo);
	}
}
