package com.evtetia.countrycity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

/** What a device gives the app and Robolectric leaves out: its task on top, media it can play, a store for market links. */
public final class DeviceHost {
	private DeviceHost() {}

	/** Call before the app creates its first screen. */
	public static void prepare() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		onTop(MainActivity.class);
		ComponentName store = new ComponentName("com.device.store", "com.device.store.Details");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("market");
		ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		apps.addActivityIfNotPresent(store);
		apps.addIntentFilterForActivity(store, links);
	}

	/** prepare(), muted, with the app connected to the local database: Robolectric's looping MediaPlayer can spin the main looper when the clock jumps. */
	public static void prepareMuted() {
		prepare();
		RuntimeEnvironment.getApplication().getSharedPreferences("file", 0).edit().putBoolean("music", false).commit();
		DatabaseManager.context = RuntimeEnvironment.getApplication();
		DatabaseManager.connect();
	}

	/** A new guest user, with its rows, under an id that starts with prefix and no other test uses. */
	public static Card user(String prefix, String title, String name) {
		String id = prefix + System.nanoTime() % 1000000000L + "CCA";
		Card c = new Card(title, "", name, id, id);
		DatabaseManager.getInstance().addUser(c);
		return c;
	}

	/** Puts the app's task, with the given screen on top, in the running-task list. */
	public static void onTop(Class<? extends Activity> screen) {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, screen);
		task.baseActivity = task.topActivity;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Lets worker threads run for about the given time while the main looper keeps going. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the statement on the app's own connection; a query gives its first value. */
	public static String sql(String query, Object... values) throws Exception {
		PreparedStatement st = DatabaseManager.connection.prepareStatement(query);
		for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
		st.execute();
		ResultSet r = st.getResultSet();
		return r != null && r.next() ? r.getString(1) : null;
	}

	/** A private field's value, read as the app holds it. */
	public static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The app's connection settings, where a test points connection_url elsewhere. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> settings() throws Exception {
		return (Map<String, String>) field(MyApplication.getRemoteConfig(), "defaults");
	}

	/** The given database URL with its port replaced by one that nothing listens on. */
	public static String unreachable(String url) throws Exception {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		return url.replaceFirst(":\\d+/", ":" + closedPort + "/");
	}

	/** Lets the app run until done holds; fails after ms. */
	public static void waitFor(Callable<Boolean> done, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !done.call(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			run(100);
		}
	}

	/**
	 * The newest popup, once it shows, when it holds the view with that id; else null. A popup is
	 * built on its own worker thread, so its views are looked up only once it shows.
	 */
	public static Dialog popupWith(int id) {
		Dialog popup = ShadowDialog.getLatestDialog();
		return popup != null && popup.isShowing() && popup.findViewById(id) != null ? popup : null;
	}

	/**
	 * The newest dialog that asks (an AlertDialog), once it shows. The popups are ProgressDialogs,
	 * so AlertDialogs too, and one may stay up behind it: they are not it.
	 */
	public static AlertDialog asked(long ms) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		}, ms);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a view on its own thread (a popup's runs on its worker), as a touch on it would run. */
	public static void tap(View view) {
		view.post(view::performClick);
		run(300);
	}
}
