package com.evtetia.countrycity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;

import com.youtube.VersionPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The start (README): the app as a device launches it, in Robolectric, against the local database.
 * Each screen it shows is saved as target/screenshots/step-N.png. -Dtaps="name,name,..." taps the
 * views with those ids in turn, a finger at their middle (long:name long-presses, name=text types into
 * a field, name#n taps row n of a list or selects it in a spinner, back presses back on the popup in
 * front or else the screen, swipe:right / swipe:left drag a finger
 * across the screen, button1 / button2 answer a dialog yes / no), so a user can go through the
 * screens; -Dtaps=@file reads them from the file's lines as they are written. The app's preferences
 * are kept in the build folder's app-data from one start to the next, as a device keeps them;
 * -Dlatest.version=n serves n as the latest version to the update check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	/** The app sent the user to the home screen. */
	private static boolean home;
	/** What a display's frame is drawn into. */
	private static Bitmap frame;
	/** Toasts shown so far, each printed once. */
	private static int toasts;

	@Test
	public void start() throws Exception {
		keep(true);
		DeviceHost.prepare();
		if (System.getProperty("latest.version") != null) { // the version page that the update check reads
			VersionPage.start(80, System.getProperty("latest.version"));
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		show(screen, Long.getLong("wait", 3000));
		File dir = new File(System.getProperty("screenshots", "target/screenshots"));
		dir.mkdirs();
		int step = 0;
		save(screen, new File(dir, "step-" + step + ".png"));
		String taps = System.getProperty("taps", "");
		// -Dtaps=@file: the taps are the file's lines, read as they are written, until a line "end"
		File more = taps.startsWith("@") ? new File(taps.substring(1)) : null;
		Deque<String> queue = new ArrayDeque<>(Arrays.asList(more != null ? new String[0] : taps.split(",")));
		for (int read = 0; !queue.isEmpty() || more != null; ) {
			if (queue.isEmpty()) {
				List<String> lines = Files.readAllLines(more.toPath());
				String line = lines.size() > read ? lines.get(read++).trim() : null;
				if (line == null) {
					show(screen, 500);
					Activity shown = follow(screen, 500);
					if (left(shown)) {
						break;
					}
					if (shown != screen) { // a screen the app opened by itself
						screen = shown;
						save(screen, new File(dir, "step-" + ++step + ".png"));
						System.out.println("step-" + step + ".png: " + screen.getClass().getSimpleName());
					}
				} else if (line.equals("end")) {
					more = null;
				} else {
					queue.addAll(Arrays.asList(line.split(",")));
				}
				continue;
			}
			String tap = queue.poll();
			if (tap.isEmpty()) {
				continue;
			}
			Dialog front = tap.equals("back") ? popup(screen) : null;
			if (front != null) { // the back key goes to the popup in front, on its own thread
				front.getWindow().getDecorView().post(() -> {
					front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				});
			} else if (tap.equals("back")) {
				screen.onBackPressed();
			} else if (tap.startsWith("swipe:")) {
				swipe(screen, tap.equals("swipe:right"));
			} else {
				String name = tap.replaceFirst("^long:", "").replaceFirst("[=#].*", "");
				View view = find(screen, name);
				if (view == null && more == null) {
					throw new AssertionError("no view " + name + " on " + screen.getClass().getSimpleName());
				} else if (view == null) { // read from a file, the user can try again
					System.out.println("no view " + name + " on " + screen.getClass().getSimpleName());
					continue;
				}
				if (tap.equals(name)) {
					touch(screen, view);
				} else {
					// a popup runs on its own worker thread: its views are touched there
					view.post(() -> {
						if (tap.contains("=")) {
							((EditText) view).setText(tap.substring(tap.indexOf('=') + 1));
						} else if (tap.contains("#") && view instanceof AbsSpinner) {
							((AbsSpinner) view).setSelection(Integer.parseInt(tap.substring(tap.indexOf('#') + 1)));
						} else if (tap.contains("#")) {
							AdapterView<?> list = (AdapterView<?>) view;
							int row = Integer.parseInt(tap.substring(tap.indexOf('#') + 1));
							list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
						} else {
							view.performLongClick();
						}
					});
				}
			}
			show(screen, Long.getLong("wait", 3000));
			screen = follow(screen, Long.getLong("wait", 3000));
			save(screen, new File(dir, "step-" + ++step + ".png"));
			System.out.println("step-" + step + ".png: " + tap + " (" + screen.getClass().getSimpleName() + ")");
			if (left(screen)) {
				break;
			}
		}
		System.out.println("screens saved in " + dir.getAbsolutePath() + " (step-0.png .. step-" + step + ".png)");
	}

	/**
	 * The screen this one starts comes to the front, and so on while each starts another. What
	 * another app would show (a share, the market, the home screen) is named in the log.
	 */
	private static Activity follow(Activity screen, long millis) throws Exception {
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(screen.getPackageName())) {
				Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT); // a chooser's
				System.out.println("opens " + next.getAction() + (next.getData() != null ? " " + next.getData() : "")
						+ (inner != null ? " of " + inner.getAction() + " " + inner.getType() : ""));
				home |= next.hasCategory(Intent.CATEGORY_HOME);
				continue;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			DeviceHost.onTop(type);
			screen = Robolectric.buildActivity(type, next).setup().get();
			show(screen, millis);
		}
		return screen;
	}

	/** The app went to the home screen and its screen finished: it left, and the run ends. */
	private static boolean left(Activity screen) {
		if (home && screen.isFinishing()) {
			System.out.println("the app left for the home screen (" + screen.getClass().getSimpleName() + " finished): the run ends");
			return true;
		}
		return false;
	}

	/** A finger drag across the middle of the screen, towards the right or the left. */
	private static void swipe(Activity screen, boolean right) {
		View root = screen.getWindow().getDecorView();
		float y = root.getHeight() / 2f, from = root.getWidth() * (right ? 0.2f : 0.8f), to = root.getWidth() * (right ? 0.8f : 0.2f);
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + i * 16, action, from + (to - from) * i / 10, y, 0);
			screen.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/**
	 * A finger's tap at the view's middle, as on a device: the window in front takes it (a popup
	 * of the screen, centred over it, takes a touch on the screen behind it too), on its own
	 * thread, and gives it to whatever it has there.
	 */
	private static void touch(Activity screen, View view) {
		View root = screen.getWindow().getDecorView();
		Dialog front = popup(screen);
		View window = front != null ? front.getWindow().getDecorView() : root;
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		if (view.getRootView() != window) {
			x -= (root.getWidth() - window.getWidth()) / 2f;
			y -= (root.getHeight() - window.getHeight()) / 2f;
		}
		float fx = x, fy = y;
		window.post(() -> {
			long down = SystemClock.uptimeMillis();
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
				MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fx, fy, 0);
				window.dispatchTouchEvent(event);
				event.recycle();
			}
		});
	}

	/**
	 * The screen's newest popup that still shows (one that closed uncovers the one behind it), or
	 * null; a popup of a screen that another covers is behind that screen.
	 */
	private static Dialog popup(Activity screen) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context owner = shown.get(i).getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (shown.get(i).isShowing() && owner == screen) {
				return shown.get(i);
			}
		}
		return null;
	}

	/**
	 * Lets the app run for about that long, its main thread's clock keeping pace with the wall
	 * clock that its worker threads see, while each frame is drawn as a display does.
	 */
	private static void show(Activity screen, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long last = System.currentTimeMillis(), now; (now = System.currentTimeMillis()) < end; last = now) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(16, now - last)));
			Thread.sleep(16);
			frame(screen.getWindow().getDecorView());
			// About once a second, as a device's runtime does: it counts the native pixels of the
			// bitmaps that views make and drop in drawing, which the JVM's collector does not.
			if (now / 1000 != last / 1000)
				System.gc();
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}

	/** A display's frame: the window drawn at this moment, which moves its animations on and ends those that are done. */
	private static void frame(View root) {
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
			frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		}
		draw(root, new Canvas(frame));
	}

	/** A view with that id name, in the popup over the screen or on the screen; where several hold the id, the one in sight. */
	private static View find(Activity screen, String name) {
		int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
		if (id == 0) { // a dialog's own buttons: button1 is yes, button2 no
			id = screen.getResources().getIdentifier(name, "id", "android");
		}
		Dialog popup = popup(screen);
		View view = popup != null ? inSight(popup.getWindow().getDecorView(), id) : null;
		return view != null ? view : inSight(screen.getWindow().getDecorView(), id);
	}

	/** The view with that id that shows on screen (the page a pager shows, say), else the first with it. */
	private static View inSight(View root, int id) {
		Deque<View> views = new ArrayDeque<>(Collections.singleton(root));
		for (View view; (view = views.poll()) != null; ) {
			if (view.getId() == id && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
				return view;
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				views.add(((ViewGroup) view).getChildAt(i));
			}
		}
		return root.findViewById(id);
	}

	/** Draws the screen, and the popup over it if one shows, into a PNG file. */
	private static void save(Activity screen, File file) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(root, canvas);
		Dialog popup = popup(screen);
		if (popup != null) {
			View over = popup.getWindow().getDecorView();
			canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
			draw(over, canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		keep(false);
	}

	/**
	 * The app's data that a device keeps from one launch to the next (its preferences) is kept in
	 * the build folder's app-data: put back into the app (in) or saved from it.
	 */
	private static void keep(boolean in) throws Exception {
		File kept = new File(System.getProperty("build.dir", "target"), "app-data");
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
		File from = in ? kept : prefs, to = in ? prefs : kept;
		to.mkdirs();
		for (File file : from.exists() ? from.listFiles() : new File[0]) {
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Draws the window at this moment, as a display's frame does: animated views where their animations have them now. */
	private static void draw(View root, Canvas canvas) {
		Object attached = ReflectionHelpers.getField(root, "mAttachInfo");
		if (attached != null) {
			ReflectionHelpers.setField(attached, "mDrawingTime", AnimationUtils.currentAnimationTimeMillis());
		}
		root.draw(canvas);
	}
}
