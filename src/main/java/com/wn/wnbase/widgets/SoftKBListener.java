package com.wn.wnbase.widgets;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a screen when the soft keyboard opens or closes, by watching how much of the window's
 * content view stays visible.
 */
public class SoftKBListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public enum KeyboardState {
        SHOW,
        HIDE
    }

    public interface KeyboardStateListener {
        void onSoftKeyboardStateChanged(KeyboardState state, int keyboardHeight);
    }

    private final View rootView;
    private final KeyboardStateListener listener;
    private KeyboardState state = KeyboardState.HIDE;

    private SoftKBListener(View rootView, KeyboardStateListener listener) {
        this.rootView = rootView;
        this.listener = listener;
    }

    /** Starts reporting the keyboard state of the activity's window to the listener. */
    public static void attach(Activity activity, KeyboardStateListener listener) {
        View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new SoftKBListener(rootView, listener));
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int hidden = rootView.getRootView().getHeight() - visible.bottom;
        // More than a quarter of the screen covered counts as the keyboard, not as system bars.
        KeyboardState now = hidden > rootView.getRootView().getHeight() / 4 ? KeyboardState.SHOW : KeyboardState.HIDE;
        if (now != state) {
            state = now;
            listener.onSoftKeyboardStateChanged(now, now == KeyboardState.SHOW ? hidden : 0);
        }
    }
}
