/*
 * Builds a "recom" pre-message form on top of BusinessPreMessageFragment, adding two rights,
 * referee and referant, each made of a message id and an amount held in RightsState. Tapping
 * either panel opens MoneyPreMessageListActivity with request code 1000 for referee or 1001 for
 * referant. The result is passed to updateRight, which stores it in the state and rewrites the
 * matching label. fillFromMessage pre-fills both rights through the same method. canSubmit blocks
 * submission until both ids are nonzero, and getMessageContent serializes the text fields, rights,
 * dates and image into JSON.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.activities.MoneyPreMessageListActivity;
import com.wn.wnbase.activities.RecommendMessageActivity;

import com.wn.customer.R;
import customer.message.PreMessage;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendPreMessageFragment extends BusinessPreMessageFragment {
	private TextView refereeRightLabel;
	private TextView referantRightLabel;

	@Override
	public PreMessageState getState() {
		// getState2 casts the shared fragment state, which only works because createState supplies
		// a RightsState.
		return this.getState2();
	}

	public RightsState getState2() {
		return (RightsState) this.getFragmentState();
	}

	@Override
	protected FragmentState createState() {
		return new RightsState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_recommend_message_form,
				container, false);
		initViews(view);
		return view;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		refereeRightLabel = (TextView) view.findViewById(R.id.referee_right_label);
		referantRightLabel = (TextView) view
				.findViewById(R.id.referant_right_label);
		LinearLayout refereeRightPanel = (LinearLayout) view
				.findViewById(R.id.referee_right_panel);
		refereeRightPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecommendPreMessageFragment.this
						.getActivity(), MoneyPreMessageListActivity.class);
				// The request code is what later tells onActivityResult and updateRight which of
				// the two rights was picked.
				RecommendPreMessageFragment.this.getActivity()
						.startActivityForResult(intent, 1000);
			}
		});

		LinearLayout referantRightPanel = (LinearLayout) view
				.findViewById(R.id.referant_right_panel);
		referantRightPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecommendPreMessageFragment.this
						.getActivity(), MoneyPreMessageListActivity.class);
				RecommendPreMessageFragment.this.getActivity()
						.startActivityForResult(intent, 1001);
			}
		});
	}

	@Override
	protected String getMessageContent() {
		try {
			JSONObject msgObject = new JSONObject();
			msgObject.put("title", titleEditText.getText().toString().trim());
			msgObject.put("content", contentEditText.getText().toString().trim());
			msgObject.put("summary", summaryEditText.getText().toString().trim());
			// A null amount leaves its key out of the JSON, because JSONObject.put with a null
			// value removes the entry.
			msgObject.put("referee_right_message_id", this.getState2().mRefereeRight);
			msgObject.put("referant_right_message_id", this.getState2().mReferantRight);
			msgObject.put("referee_right_amount", this.getState2().mRefereeRightAmount);
			msgObject.put("referant_right_amount", this.getState2().mReferantRightAmount);
			msgObject.put("expire_date", expireCheckBox.isChecked());
			msgObject.put("template_type", this.getState2().mTemplateType);
			if (expireCheckBox.isChecked()) {
				if (this.getState2().mStartDate != null) {
					// The raw offset of the default time zone is subtracted before converting
					// milliseconds to seconds. For example, at a +8 h zone, 28,800,000 ms is
					// removed, which is 28,800 s. The raw offset ignores daylight saving.
					msgObject.put(
							"start_date",
							(this.getState2().mStartDate.getTimeInMillis() - TimeZone
									.getDefault().getRawOffset()) / 1000);
				}

				if (this.getState2().mEndDate != null) {
					msgObject.put("end_date",
							(this.getState2().mEndDate.getTimeInMillis() - TimeZone
									.getDefault().getRawOffset()) / 1000);
				}
			}
			if (!TextUtils.isEmpty(defaultImagePath)) {
				JSONArray images = new JSONArray();
				JSONObject image = new JSONObject();
				image.put("img_normal", defaultImagePath);
				images.put(image);

				msgObject.put("images", images);
			}
			return msgObject.toString();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected Object[][] getFormData() {
		// Each row holds the field, its display label and the "required" rule. The two rights are
		// not fields here; canSubmit checks them.
		return new Object[][] {
				{ titleEditText, getString(R.string.title), "required" },
				{ summaryEditText, getString(R.string.summary), "required" },
				{ contentEditText, getString(R.string.content), "required" } };
	}

	@Override
	protected void onPreview() {
		Intent intent = new Intent(context, RecommendMessageActivity.class);
		intent.putExtra("title", titleEditText.getText().toString().trim());
		intent.putExtra("content", contentEditText.getText().toString().trim());
		intent.putExtra("summary", summaryEditText.getText().toString().trim());
		// A newly picked image path is sent as image_uri and takes priority. Otherwise the loaded
		// pre-message's default image is sent as image_name. Dates go out as raw milliseconds,
		// unlike the zone-shifted seconds in getMessageContent.
		if (this.getState2().mMessageImagePath != null) {
			intent.putExtra("image_uri", this.getState2().mMessageImagePath);
		} else if (this.getState2().mPreMessage != null
				&& this.getState2().mPreMessage.getDefaultImagePath() != null) {
			intent.putExtra("image_name", this.getState2().mPreMessage.getDefaultImagePath());
		}
		intent.putExtra("expire_date", expireCheckBox.isChecked());
		intent.putExtra("template_type", this.getState2().mTemplateType);
		if (expireCheckBox.isChecked()) {
			if (this.getState2().mStartDate != null) {
				intent.putExtra("start_date", this.getState2().mStartDate
						.getTimeInMillis());
			}

			if (this.getState2().mEndDate != null) {
				intent.putExtra("end_date", this.getState2().mEndDate
						.getTimeInMillis());
			}
		}
		this.startActivity(intent);

	}

	@Override
	protected void fillFromMessage(PreMessage message) {
		super.fillFromMessage(message);
		// pre-fill referee right and referant right.
		this.getState2().mRefereeRight = message.getRefereeRightMessageId();
		this.getState2().mRefereeRightAmount = message.getRefereeRightAmount();
		this.getState2().mReferantRight = message.getReferantRightMessageId();
		this.getState2().mReferantRightAmount = message.getReferantRightAmount();
		// The state already holds these values; going through updateRight refreshes both labels to
		// show them.
		this.updateRight(1000, this.getState2().mRefereeRight, this.getState2().mRefereeRightAmount);
		this.updateRight(1001, this.getState2().mReferantRight, this.getState2().mReferantRightAmount);

	}

	/**
	 * Request code 1001 selects the referant right, and every other code selects the referee
	 * right. The amount replaces the "{{amount}}" placeholder in the label template, and a null
	 * amount becomes an empty string.
	 */
	public void updateRight(int requestCode, int message_id, String amount) {
		String right_string = getString(R.string.recomm_right_string);
		String right_string_target;
		if (amount != null) {
			right_string_target = right_string.replace("{{amount}}", amount);
		} else {
			right_string_target = right_string.replace("{{amount}}", "");
		}
		// update the label text
		if (requestCode == 1001) {
			this.getState2().mReferantRight = message_id;
			this.getState2().mReferantRightAmount = amount;
			referantRightLabel.setText(right_string_target);
		} else {
			this.getState2().mRefereeRight = message_id;
			this.getState2().mRefereeRightAmount = amount;
			refereeRightLabel.setText(right_string_target);
		}
	}

	@Override
	protected String getMessageType() {
		return "recom";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 1000 || requestCode == 1001)
				&& resultCode == Activity.RESULT_OK) {
			Intent intent = data;
			// A result without message_id yields 0, which canSubmit treats as no right chosen.
			this.updateRight(requestCode, intent.getIntExtra("message_id", 0),
					intent.getStringExtra("amount"));
		}
	}

	@Override
	protected boolean canSubmit() {
		// An id of 0 means this right was never picked.
		if (this.getState2().mRefereeRight == 0) {
			Toast.makeText(context, getString(R.string.referee_right_required),
					Toast.LENGTH_LONG).show();
			return false;
		}

		if (this.getState2().mReferantRight == 0) {
			Toast.makeText(context,
					getString(R.string.referant_right_required),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	/**
	 * Both ids start at 0, meaning none picked, and both amounts start null until updateRight or
	 * fillFromMessage sets them.
	 */
	private static class RightsState extends PreMessageState {
		// for message right
		// Recommendation only
		private int mReferantRight; // the right message for referant
		private String mReferantRightAmount; // the amount of referant right
		private int mRefereeRight; // the right message for referee
		private String mRefereeRightAmount; // the amount for referee
	}
}
