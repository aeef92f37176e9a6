/*
 * Base screen for viewing a message: it reads an optional edit flag and a serialized MessageBase
 * from the launching intent, and shows the edit menu only when that flag was set. Choosing edit
 * returns the message to the caller with RESULT_OK and the action "edit", then closes the screen.
 * The protected tagLayout, labelImage and summaryTokens fields are not assigned here, so they must
 * be set before the label and price/discount helpers run.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wn.wnbase.util.ViewUtils;
import customer.message.MessageBase;
import customer.message.SummaryToken;
import com.wn.customer.R;

import java.util.ArrayList;

public class MessageActivity extends BaseActivity {

    protected LinearLayout tagLayout;

    protected ImageView labelImage;

    protected ArrayList<SummaryToken> summaryTokens;

    private boolean editable;

    private MessageBase message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only the presence of the key matters; its value is never read, so even a false extra
        // enables editing.
        if (intent.hasExtra("enable_edit")) {
            editable = true;
        }
        if (intent.getSerializableExtra("message") != null) {
            message = (MessageBase) intent.getSerializableExtra("message");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first means the menu is rebuilt from the current editable flag each time it is
        // prepared, so items are never duplicated.
        menu.clear();
        if (editable) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                // The edit action is matched in the default branch; any other id goes to the base
                // activity to decide whether it is handled.
                if (item.getItemId() == R.id.action_edit) {
                    returnEditedMessage();
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
        }

        return handled;
    }

    public void returnEditedMessage() {
        // With no message in the intent, edit does nothing and the screen stays open.
        if (message != null) {
            Intent intent = new Intent();
            intent.putExtra("message_type", message.getMessage_type());
            intent.putExtra("message", message);
            intent.putExtra("action", "edit");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Matching ignores case, and any name other than red or yellow, including unknown ones, gets
     * the orange style; tagName must not be null because equalsIgnoreCase is called on it.
     */
    protected void applyLabelColor(String tagName) {
        if (tagName.equalsIgnoreCase("red")) {
            ViewUtils.setBackground(tagLayout, getResources().getDrawable(R.drawable.red_roundcorner_rect));
            labelImage.setImageDrawable(getResources().getDrawable(R.drawable.redladderlabel));
        } else if (tagName.equalsIgnoreCase("yellow")) {
            ViewUtils.setBackground(tagLayout, getResources().getDrawable(R.drawable.yellow_roundcorner_rect));
            labelImage.setImageDrawable(getResources().getDrawable(R.drawable.yellowladderlabel));
        } else {
            ViewUtils.setBackground(tagLayout, getResources().getDrawable(R.drawable.orange_roundcorner_rect));
            labelImage.setImageDrawable(getResources().getDrawable(R.drawable.orangeladderlabel));
        }
    }

    /**
     * Returns the value of the first price token, or an empty string when the list is null or has
     * no price token; for example, tokens [DISCOUNT "20%", PRICE "9.99"] give "9.99".
     */
    protected String getPrice() {
        if (summaryTokens != null) {
            for (int i = 0; i < summaryTokens.size(); i++) {
                SummaryToken token = summaryTokens.get(i);
                if (token.mSummaryTokenContentType == SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_PRICE) {
                    return token.mValue;
                }
            }
        } else {
            return "";
        }
        return "";
    }

    /**
     * Same scan as getPrice but for the first discount token; with the tokens above it returns
     * "20%".
     */
    protected String getDiscount() {
        if (summaryTokens != null) {
            for (int i = 0; i < summaryTokens.size(); i++) {
                SummaryToken token = summaryTokens.get(i);
                if (token.mSummaryTokenContentType == SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT) {
                    return token.mValue;
                }
            }
        } else {
            return "";
        }
        return "";
    }
}
