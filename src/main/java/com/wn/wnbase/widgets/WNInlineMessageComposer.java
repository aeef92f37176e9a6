/*
 * Provides an inline text box with a send button. A tap on send hands this view to the public
 * listener, which reads the text through getCurrentText and can clear it with clearText.
 * focusInput fakes a tap on the field and then requests focus after a short delay. Every
 * constructor reaches initView through the three-argument one, so the child views always exist
 * after construction.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.wn.customer.R;

public class WNInlineMessageComposer extends LinearLayout {
	private Context context;
	private EditText editText;
    /**
     * Public and set by the caller; while it is null, taps on send do nothing.
     */
    public OnSendListener listener;

	public static interface OnSendListener {
		public void onSend(WNInlineMessageComposer view);
	}	    

	public WNInlineMessageComposer(Context context) {
		this(context, null);
		this.context = context;
	}
	public WNInlineMessageComposer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public WNInlineMessageComposer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
        initView(context, attrs, defStyle);
	}

    public View composerView;

    /**
     * Returns an empty string, not null, when the edit text was not found.
     */
    public String getCurrentText() {
        String text = "";
        if (editText != null) {
            text = editText.getText().toString();
        }
        return text;
    }

    public void clearText() {
        editText.setText("");
    }

    public void focusInput() {

        // Looked up again by id; it is the same compose_edit_text view that editText refers to.
        final EditText input = (EditText)findViewById(R.id.compose_edit_text);
        // Simulate a tap on the input, then request focus once the layout has settled
        input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0));
        // Both events land at the field's top-left corner (0, 0) with no meta state, and the
        // DOWN/UP pair forms a tap.
        input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0));
        // Posted through the view's handler, so requestFocus runs on the UI thread about 100 ms
        // after the fake tap has been handled.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                input.requestFocus();
            }
        }, 100);

    }


    private void initView(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        composerView = inflater.inflate(R.layout.comp_inline_message_composer, this, true);
        editText = (EditText)composerView.findViewById(R.id.compose_edit_text);
        // Kept as a local variable; only its click handler is needed after setup.
        Button sendBtn = (Button)composerView.findViewById(R.id.btn_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the composer itself, so the listener can read and clear the text
                    // through it.
                    listener.onSend(WNInlineMessageComposer.this);
                }
            }
        });
    }
}
