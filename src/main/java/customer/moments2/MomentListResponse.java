package customer.moments2;

import android.text.TextUtils;

import java.io.Serializable;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;
import customer.state.ImageUrlHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MomentListResponse implements DataParser.Result, Serializable {

	public String code;
	public String errorMessage;
	public Moment[] moments;

	@Override
	public void parse(String body) throws AppException, AppDataException {
		JSONTokener jsonTokener = new JSONTokener(body);
		try {
			JSONObject json = (JSONObject) jsonTokener.nextValue();
			code = json.getString("code");

			// On success "moments" is required. Each element needs moments_id, moments_name,
			// moments_desc and moments_entity_images, or the whole parse stops.
			if (code != null && code.equalsIgnoreCase("success")) {
				JSONArray momentsJson = json.getJSONArray("moments");
				moments = new Moment[momentsJson.length()];
				for (int i = 0; i < momentsJson.length(); i++) {
					JSONObject momentJson = momentsJson.getJSONObject(i);
					Moment moment = new Moment();
					moment.setMomentID(momentJson.getString("moments_id"));
					moment.setMomentName(momentJson.getString("moments_name"));
					moment.setMomentDesc(momentJson.getString("moments_desc"));
					// moments_entity_name is read only when moments_name is null or "". Then it is
					// required.
					if (TextUtils.isEmpty(moment.getMomentName())) {
						moment.setMomentName(momentJson.getString("moments_entity_name"));
					}

					JSONArray moments_entity_images = momentJson.getJSONArray("moments_entity_images");
					if (moments_entity_images.length() > 0) {
						// Only the first image is used. It is scaled to 300 by 150 before the full
						// URL is built.
						String imagePath = ImageUrlHelper.scaleImageUrl(moments_entity_images.getJSONObject(0).getString("img_normal"), 300, 150);
						moment.setMomentThumbnailImage(ImageUrlHelper.toFullUrl(imagePath));
					}
					moments[i] = moment;
				}
			} else {
				errorMessage = json.getString("error_message");
			}

		} catch (JSONException e) {
			// If this fails partway, the reply is treated as unsuccessful and no moments are kept.
			e.printStackTrace();
			code = null;
			moments = null;
		}
	}

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errorMessage;
	}

}
