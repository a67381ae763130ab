package com.brirovik.doctor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import gateway.GatewayServer;

/**
 * Drives the app as a user would under Robolectric: screens open from the intents the app starts,
 * against the gateway stand-in (started once, its data reset for each test).
 */
public final class AppRun {
	public static final GatewayServer GATEWAY = GatewayServer.start();

	private AppRun() {
	}

	/** Opens the screen an intent names (by class or by the manifest's action) and brings it to the front. */
	public static <T extends Activity> T open(Intent opener) {
		Intent intent = new Intent(opener); // each screen gets its own copy, as Android gives it
		if (intent.getComponent() == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			assertNotNull("no activity for " + intent, info);
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			@SuppressWarnings("unchecked")
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// The server answers once the screen is up, as a phone's network takes longer than a
			// frame: the app's threads change their lists before the handler tells the list view.
			ActivityController<T> controller;
			synchronized (GATEWAY) {
				controller = Robolectric.buildActivity(cls, intent).setup();
			}
			CONTROLLERS.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<Activity, ActivityController<?>>();

	/** The screen goes to the back and comes to the front again. */
	public static void pauseAndResume(Activity a) {
		CONTROLLERS.get(a).pause().resume();
	}

	/** The screen is made again, as after a rotation, and the new one is returned. */
	public static <T extends Activity> T recreate(T a) {
		@SuppressWarnings("unchecked")
		ActivityController<T> controller = (ActivityController<T>) CONTROLLERS.remove(a);
		controller.recreate();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	/** Opens the screen that the given one started last. */
	public static <T extends Activity> T next(Activity from) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
		Shadows.shadowOf(from).getNextStartedActivityForResult();
		return open(intent);
	}

	/** Opens the screen that the given one started last for a result; finish(child) hands the result back. */
	public static <T extends Activity> T nextForResult(Activity from) {
		ShadowActivity.IntentForResult request = Shadows.shadowOf(from).getNextStartedActivityForResult();
		assertNotNull(from.getClass().getSimpleName() + " started nothing for a result", request);
		Shadows.shadowOf(from).getNextStartedActivity();
		T child = open(request.intent);
		PARENTS.put(child, new Object[] { from, request.intent });
		return child;
	}

	/** Hands a finished screen's result back to the screen that started it. */
	public static void returnResult(Activity child) {
		Object[] parent = PARENTS.remove(child);
		assertTrue(child.getClass().getSimpleName() + " is not finishing", child.isFinishing());
		Shadows.shadowOf((Activity) parent[0]).receiveResult((Intent) parent[1], Shadows.shadowOf(child).getResultCode(),
				Shadows.shadowOf(child).getResultIntent());
	}

	private static final Map<Activity, Object[]> PARENTS = new HashMap<Activity, Object[]>();

	/** Measures and lays out a list so that its rows exist, and returns the row at a position. */
	public static View row(AbsListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a row of a list. */
	public static void tapRow(AbsListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Calls the gateway stand-in directly (test set-up), with pairs of form keys and values. */
	public static String post(String call, String... form) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(GATEWAY.url() + "/gateway/" + call + ".action").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
			return new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8")).readLine();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds (background threads and server replies included). */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				if (condition.call()) {
					// a thread that changed what the condition reads sends its handler message next
					Thread.sleep(20);
					ShadowLooper.idleMainLooper();
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	public static void click(Activity a, int id) {
		View v = shown(a.getWindow().getDecorView(), id);
		assertNotNull("no view " + id, v);
		assertTrue(v.performClick());
	}

	/** The view with this id that is on screen (tabs hide the views of the others). */
	public static View shown(View root, int id) {
		if (root.getId() == id && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = shown(((ViewGroup) root).getChildAt(i), id);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The text of the visible TextViews under a view, one per line. */
	public static String visibleText(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
