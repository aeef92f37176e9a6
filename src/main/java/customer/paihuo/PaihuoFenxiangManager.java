package customer.paihuo;

import com.wn.wnbase.managers.paihuo.entry.PaihuoFenxiang;

import customer.api.HelpApi;
import customer.json.JsonUtil;
import customer.response.CreateHelpResponse;
import customer.task.TaskState;

import java.lang.ref.WeakReference;

/**
 * Posting a task: upload tokens for its pictures and voice note, then the task itself.
 */
public class PaihuoFenxiangManager extends HelpApi {

	public PaihuoFenxiangManager(TaskState taskState) {
		super(taskState);
	}

	/** An upload token for one file; reply "qinniu_token" carries back the path it was asked for. */
	public void requestUploadToken(String audioPath, String imagePath, WeakReference<HttpCallback> reference) {
		loadQiniuToken(audioPath, imagePath, reference);
	}

	/** Posts the task; reply "create_paihuofenxiang" (CreateHelpResponse). */
	public void createPaihuoFenxiang(PaihuoFenxiang request, WeakReference<HttpCallback> reference) {
		postForm("create_paihuofenxiang", "apiv1/help/create", new CreateHelpResponse(), reference,
				"help_content", request.getContent(),
				"help_address", request.getAddress(),
				"help_city", request.getCity(),
				"help_lat", String.valueOf(request.getLatitude()),
				"help_lon", String.valueOf(request.getLongitude()),
				"help_category_code", String.valueOf(request.getLabelCode()),
				"help_distance_range", String.valueOf(request.getDistanceRange()),
				"help_time_range", String.valueOf(request.getTimeRange()),
				"help_reward_mode", String.valueOf(request.getPayType()),
				"help_price", String.valueOf(request.getPrice()),
				"help_images", JsonUtil.toJSONString(request.getImages()),
				"help_audio", request.getAudioKey() == null ? "" : request.getAudioKey(),
				"help_audio_duration", String.valueOf(request.getAudioDuration()));
	}
}
