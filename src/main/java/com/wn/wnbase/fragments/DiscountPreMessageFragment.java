/*
 * Coupon form built on the business pre-message form: it inflates its own layout, marks title,
 * summary and content as required, serializes the fields to JSON and opens a preview activity.
 * Start and end dates are included only when the expiry box is checked, as seconds in the JSON and
 * as milliseconds in the preview intent.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wn.wnbase.activities.DiscountMessageActivity;

import com.wn.customer.R;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscountPreMessageFragment extends BusinessPreMessageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.page_pre_discount_message_form, container,
                false);
        initViews(rootView);
        return rootView;
    }

    @Override
    protected String getMessageContent() {
        String result = null;
        try {
            JSONObject content = new JSONObject();
            content.put("title", titleEditText.getText().toString().trim());
            content.put("content", contentEditText.getText().toString().trim());
            content.put("summary", summaryEditText.getText().toString().trim());
            content.put("expire_date", expireCheckBox.isChecked());
            content.put("template_type", getState().mTemplateType);

            if (expireCheckBox.isChecked()) {
                if (getState().mStartDate != null) {
                    // Subtracts the zone's raw offset, ignoring daylight saving, then converts to
                    // seconds with truncation: 1,000,000,000 ms at an offset of 28,800,000 gives
                    // 971,200.
                    content.put("start_date", (getState().mStartDate.getTimeInMillis() - TimeZone.getDefault()
                            .getRawOffset()) / 1000);
                }
                if (getState().mEndDate != null) {
                    content.put("end_date", (getState().mEndDate.getTimeInMillis() - TimeZone.getDefault()
                            .getRawOffset()) / 1000);
                }
            }

            // With an image selected, the images array is written even if defaultImagePath is
            // empty; otherwise only when defaultImagePath is non-empty.
            if (selectedImageUri != null) {
                JSONArray array = new JSONArray();
                JSONObject imageObj = new JSONObject();
                imageObj.put("img_normal", defaultImagePath);
                array.put(imageObj);
                content.put("images", array);
            } else if (!TextUtils.isEmpty(defaultImagePath)) {
                JSONArray array = new JSONArray();
                JSONObject imageObj = new JSONObject();
                imageObj.put("img_normal", defaultImagePath);
                array.put(imageObj);
                content.put("images", array);
            }
            result = content.toString();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    protected Object[][] getFormData() {
        // Each row holds the input view, its label and its validation rule.
        return new Object[][]{{titleEditText, getString(R.string.title), "required"},
                {summaryEditText, getString(R.string.summary), "required"},
                {contentEditText, getString(R.string.content), "required"}};
    }

    @Override
    protected void onPreview() {
        Intent preViewIntent = new Intent(context, DiscountMessageActivity.class);
        preViewIntent.putExtra("title", titleEditText.getText().toString().trim());
        preViewIntent.putExtra("content", contentEditText.getText().toString().trim());
        // The preview prefers the locally picked image path over the default image name of the
        // existing message.
        if (getState().mMessageImagePath != null) {
            preViewIntent.putExtra("image_uri", getState().mMessageImagePath);
        } else if (getState().mPreMessage != null && getState().mPreMessage.getDefaultImagePath() != null) {
            preViewIntent.putExtra("image_name", getState().mPreMessage.getDefaultImagePath());
        }
        preViewIntent.putExtra("summary", summaryEditText.getText().toString().trim());
        preViewIntent.putExtra("expire_date", expireCheckBox.isChecked());
        preViewIntent.putExtra("template_type", getState().mTemplateType);

        if (expireCheckBox.isChecked()) {
            if (getState().mStartDate != null) {
                // Unlike getMessageContent, the preview gets raw milliseconds with no offset
                // adjustment.
                preViewIntent.putExtra("start_date", getState().mStartDate.getTimeInMillis());
            }
            if (getState().mEndDate != null) {
                preViewIntent.putExtra("end_date", getState().mEndDate.getTimeInMillis());
            }
        }
        startActivity(preViewIntent);
    }

    @Override
    protected String getMessageType() {
        // Message type sent for this form.
        return "coupon";
    }
}
