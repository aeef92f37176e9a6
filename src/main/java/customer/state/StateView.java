/*
 * Swaps a single overlay view inside a container to show a loading, no-data or error state.
 * setState removes any current overlay, then showLoading inflates the loading layout, or
 * showStateMessage inflates a message or retry layout filled from the per-state message map;
 * STATE_NULL hides it. The stateView field is the shared state: it is null when nothing is shown,
 * and every method checks it before inflating or removing.
 */
package customer.state;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wn.wnbase.util.FontUtil;

import com.wn.customer.R;

import java.util.HashMap;

/**
 * 显示正在loading处理
 * 
 * 
 */

public class StateView {

	private LayoutInflater inflater;
	private Context context;
	private State state;
	private ViewGroup container;
	private View.OnClickListener listener;
	/**
	 * Applied only when above zero, so the default -1 leaves the layout's own background.
	 */
	private int backgroundColor = -1;
	private HashMap<State, String> messages;
	private View stateView;
	private View anchorView;
	private boolean addBeforeAnchor;

	public enum State {
		STATE_NULL, STATE_LOADING, STATE_NODATA, STATE_ERROR
	}

	public StateView(final Context context, ViewGroup container) {
		this.context = context;
		this.container = container;
		
		messages = new HashMap<StateView.State, String>();
		setMessage(State.STATE_NODATA, context.getString(R.string.NoDataTitle));
		setMessage(State.STATE_ERROR, context.getString(R.string.NetworkErrorTitle));
	}

	/**
	 * 显示正在loading界面 正在加载
	 */
	public void showLoading() {
		// An existing overlay is reused whatever layout it came from and is only made visible;
		// setState clears it first, so a call from there always inflates the loading layout.
		if (stateView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			stateView = inflater.inflate(R.layout.comp_loading, container, false);

			if (backgroundColor > 0) {
				stateView.setBackgroundColor(backgroundColor);
			}
			container.addView(stateView);
		}
		stateView.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏界面
	 */
	public void hide() {
		if (stateView != null) {
			stateView.setVisibility(View.GONE);
			// Removing and nulling the overlay lets the next show call inflate a fresh one.
			container.removeView(stateView);
			stateView = null;
		}
	}

	/**
	 * 显示错误界面或无数据界面
	 */
	private void showStateMessage(State state) {
		String message = messages.get(state);
        boolean error = false;
        // Only STATE_ERROR selects the retry layout; any other state gets the plain message
        // layout.
        switch (state) {
            case STATE_ERROR:
                error = true;
                break;
        }
		// 获取当前界面的view状态显示
		if (stateView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (error) {
				stateView = inflater.inflate(R.layout.comp_error_refresh, container, false);
				TextView errorRefresh = (TextView) stateView.findViewById(R.id.btn_refresh);
				// The retry button shows only when setState received a listener; setState(State)
				// passes null, which hides it.
				if (listener != null) {
					errorRefresh.setVisibility(View.VISIBLE);
					errorRefresh.setText(context.getString(R.string.retry));
					errorRefresh.setOnClickListener(listener);
				} else {
					errorRefresh.setVisibility(View.GONE);
				}
			} else {
				stateView = inflater.inflate(R.layout.comp_message, container, false);
			}
			TextView textView = (TextView) stateView.findViewById(R.id.message);
			textView.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
			textView.setText(message);
			// With the anchor at index 3, the overlay is inserted at index 2 and the anchor moves
			// to 4; in the after-anchor case it goes in at index 4, and if the anchor is not a
			// child (index -1) nothing is added.
			if (addBeforeAnchor && anchorView != null) {
				int index = container.indexOfChild(anchorView);
				container.addView(stateView, index - 1);
			} else if (!addBeforeAnchor && anchorView != null) {
				int index = container.indexOfChild(anchorView);
				if (index > -1) {
					container.addView(stateView, index + 1);
				}
			} else {
				container.addView(stateView);
			}
		}
	}

	public void setState(State state) {
		setState(state, null);
	}

    public State getState() {
        return state;
    }

	public void setState(State state, View.OnClickListener listener) {
		this.state = state;
		this.listener = listener;

		// Clearing first means every call builds a fresh overlay, so a new message or listener
		// takes effect.
		if (stateView != null && container != null) {
			container.removeView(stateView);
			stateView = null;
		}

		switch (this.state) {
            case STATE_LOADING:
                showLoading();
                break;
            case STATE_ERROR:
            case STATE_NODATA:
                showStateMessage(state);
                break;
            default:
                // STATE_NULL ends up here; the overlay was already removed above, so hide has
                // nothing left to do.
                hide();
                break;
		}
	}

	public void setMessage(State state, String message) {
		// A null or empty message is stored as "", so a shown state never gets null text from the
		// map.
		if (TextUtils.isEmpty(message)) {
			message = "";
		}
		messages.put(state, message);
	}
}
