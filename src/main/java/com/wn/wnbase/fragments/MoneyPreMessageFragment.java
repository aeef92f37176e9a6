/*
 * Builds the cash-type variant of the business pre-message form by filling in the hooks the parent
 * form calls: the message type, the JSON body, the required-field table and the preview launch.
 * The JSON body and the preview read the same text fields, expiry checkbox and shared state
 * (template type, dates, image paths), so each reflects the screen at the moment it is called.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wn.wnbase.activities.MoneyMessageActivity;

import com.wn.customer.R;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoneyPreMessageFragment extends BusinessPreMessageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_pre_money_message_form, container, false);
        initViews(v);
        return v;
    }

    @Override
    protected String getMessageType() {
        return "cash";
    }

    @Override
    protected String getMessageContent() {
        // Stays null if any put throws, because the catch below is empty, so callers get null
        // rather than a partial body.
        String param = null;
        try {
            JSONObject json = new JSONObject();
            json.put("title", titleEditText.getText().toString().trim());
            json.put("content", contentEditText.getText().toString().trim());
            json.put("summary", summaryEditText.getText().toString().trim());
            // The flag is always written; start_date and end_date are added only when it is true
            // and the matching calendar is set.
            json.put("expire_date", expireCheckBox.isChecked());
            json.put("template_type", getState().mTemplateType);
            if (expireCheckBox.isChecked()) {
                if (getState().mStartDate != null) {
                    // Subtracts the default zone's raw offset, which leaves out daylight saving,
                    // then converts to seconds: a calendar at 7,200,000 ms with a raw offset of
                    // 3,600,000 gives (7,200,000 - 3,600,000) / 1000 = 3600.
                    json.put("start_date", (getState().mStartDate.getTimeInMillis() - TimeZone.getDefault().getRawOffset()) / 1000);
                }
                if (getState().mEndDate != null) {
                    json.put("end_date", (getState().mEndDate.getTimeInMillis() - TimeZone.getDefault().getRawOffset()) / 1000);
                }
            }
            // A null or empty path leaves the images key out; otherwise it is a one-element array
            // with the path under img_normal.
            if (!TextUtils.isEmpty(defaultImagePath)){
                JSONArray array = new JSONArray();
                JSONObject j = new JSONObject();
                j.put("img_normal",defaultImagePath);
                array.put(j);
                json.put("images",array);
            }
            param = json.toString();
        } catch (Exception e) {
        }
        return param;
    }

    @Override
    protected Object[][] getFormData() {
        // Each row pairs a field with its display label and the rule string "required".
        return new Object[][] {
                { titleEditText, getString(R.string.title), "required" },
                { summaryEditText, getString(R.string.summary), "required" },
                { contentEditText, getString(R.string.content), "required" }
        };
    }

    @Override
    protected void onPreview() {
        Intent intent = new Intent(mActivity, MoneyMessageActivity.class);
        intent.putExtra("title", titleEditText.getText().toString().trim());
        intent.putExtra("content", contentEditText.getText().toString().trim());
        // A locally chosen image path wins; the pre-message's default image goes under a different
        // key only when there is no local path.
        if (getState().mMessageImagePath != null) {
            intent.putExtra("image_uri", getState().mMessageImagePath);
        } else if (getState().mPreMessage != null && getState().mPreMessage.getDefaultImagePath() != null) {
            intent.putExtra("image_name", getState().mPreMessage.getDefaultImagePath());
        }
        intent.putExtra("summary", summaryEditText.getText().toString().trim());
        intent.putExtra("expire_date", expireCheckBox.isChecked());
        intent.putExtra("template_type", getState().mTemplateType);
        if(expireCheckBox.isChecked()) {
            if(getState().mStartDate != null) {
                // Unlike the JSON body, the preview gets the calendar's raw milliseconds, with no
                // offset and no seconds conversion.
                intent.putExtra("start_date", getState().mStartDate.getTimeInMillis());
            }
            if(getState().mEndDate != null) {
                intent.putExtra("end_date", getState().mEndDate.getTimeInMillis());
            }
        }
        startActivity(intent);
    }

}
