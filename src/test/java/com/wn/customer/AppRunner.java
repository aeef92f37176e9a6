package com.wn.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app as Android would: the launcher intent, then each activity the app starts, on the main looper. */
public final class AppRunner {
	private final List<Activity> stack = new ArrayList<>();
	/** For each activity started for a result: the activity that asked and the intent it sent. */
	private final Map<Activity, Object[]> resultTo = new HashMap<>();
	/** Requests for a result sent to other apps (camera, crop): the activity that asked and the intent. */
	private final List<Object[]> outside = new ArrayList<>();
	/** The lifecycle of each started activity, to resume the one a finished activity uncovers. */
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/** Resolves the MAIN/LAUNCHER activity of this package from the manifest and starts it. */
	public Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
		main.setClassName(context, info.activityInfo.name);
		start(main);
		return settle(3000);
	}

	/** Starts the activity an intent names, as the system would. */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			Activity started = controller.get();
			controllers.put(started, controller);
			stack.add(started);
			return started;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the main looper and the app's background work run for a while, following started activities. */
	public Activity settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
		return top();
	}

	/** Runs until the condition holds (or the time is up); returns whether it holds. */
	public boolean until(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null) {
			Activity caller = top();
			ShadowActivity.IntentForResult asked = caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
			boolean forResult = asked != null && asked.intent == next && asked.requestCode >= 0;
			if (next.getComponent() != null) {
				Activity started = start(next);
				if (forResult) {
					resultTo.put(started, new Object[] {caller, next});
				}
			} else if (forResult) {
				outside.add(new Object[] {caller, next});
			}
		}
		// A finished activity hands its result to the one that asked for it, top first.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Object[] to = stack.get(i).isFinishing() ? resultTo.remove(stack.get(i)) : null;
			if (to != null) {
				ShadowActivity done = shadowOf(stack.get(i));
				shadowOf((Activity) to[0]).receiveResult((Intent) to[1], done.getResultCode(), done.getResultIntent());
			}
		}
		Activity shown = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		stack.removeIf(Activity::isFinishing);
		// The activity a finished one uncovers comes back to the front (stopped while covered), as on a device.
		if (shown != null && shown.isFinishing() && top() != null && controllers.containsKey(top())) {
			controllers.get(top()).pause().stop().restart().resume();
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The user presses back on the top activity: if it finishes, it is paused, stopped and destroyed, as on a device. */
	public Activity back() {
		Activity shown = top();
		shown.onBackPressed();
		if (shown.isFinishing() && controllers.containsKey(shown)) {
			controllers.get(shown).pause().stop().destroy();
		}
		return settle(200);
	}

	/** The activity on top: the last started that is not finishing. */
	public Activity top() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).isFinishing()) {
				return stack.get(i);
			}
		}
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The last request for a result that the app sent to another app, or null. */
	public Intent outsideRequest() {
		return outside.isEmpty() ? null : (Intent) outside.get(outside.size() - 1)[1];
	}

	/** Answers the last request sent to another app, as that app would. */
	public void answerOutside(int resultCode, Intent data) {
		Object[] request = outside.remove(outside.size() - 1);
		shadowOf((Activity) request[0]).receiveResult((Intent) request[1], resultCode, data);
	}

	/** Picks an options-menu item of the top activity (or its fragments) as a user would; false if not shown. */
	public boolean menu(int id) {
		Activity activity = top();
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		if (item == null || !item.isVisible()) {
			return false;
		}
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		return true;
	}

	/** Taps the row of a list that shows the text (rows out of sight too). */
	public void pick(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				settle(200);
				return;
			}
		}
		throw new AssertionError(text + " not in " + listed(list));
	}

	/** A finger drag on a view (a pull-to-refresh list), from height y by dy pixels. */
	public static void drag(View view, float y, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y + dy, 0));
	}

	/** The texts of the shown text views under a view, in screen order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	/** The texts of every row of the lists under a view, whether scrolled into sight or not. */
	public static List<String> listed(View view) {
		List<String> out = new ArrayList<>();
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				collect(list.getAdapter().getView(i, null, list), out);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(listed(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
