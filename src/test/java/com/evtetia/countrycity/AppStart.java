package com.evtetia.countrycity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The start (README): the app as a device launches it, in Robolectric, against the local database.
 * Each screen it shows is saved as target/screenshots/step-N.png. -Dtaps="name,name,..." taps the
 * views with those ids in turn (long:name long-presses, name=text types into a field, name#n taps row n
 * of a list, back presses back, button1 / button2 answer a dialog yes / no), so a
 * user can go through the screens; -Dtaps=@file reads them from the file's lines as they are written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		DeviceHost.prepare();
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
			if (tap.equals("back")) {
				screen.onBackPressed();
				show(screen, Long.getLong("wait", 3000));
				save(screen, new File(dir, "step-" + ++step + ".png"));
				System.out.println("step-" + step + ".png: back (" + screen.getClass().getSimpleName() + ")");
				continue;
			}
			String name = tap.replaceFirst("^long:", "").replaceFirst("[=#].*", "");
			View view = find(screen, name);
			if (view == null && more == null) {
				throw new AssertionError("no view " + name + " on " + screen.getClass().getSimpleName());
			} else if (view == null) { // read from a file, the user can try again
				System.out.println("no view " + name + " on " + screen.getClass().getSimpleName());
				continue;
			}
			// a popup runs on its own worker thread: its views are touched there
			view.post(() -> {
				if (tap.contains("=")) {
					((EditText) view).setText(tap.substring(tap.indexOf('=') + 1));
				} else if (tap.contains("#")) {
					AdapterView<?> list = (AdapterView<?>) view;
					int row = Integer.parseInt(tap.substring(tap.indexOf('#') + 1));
					list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
				} else if (tap.startsWith("long:")) {
					view.performLongClick();
				} else {
					view.performClick();
				}
			});
			show(screen, Long.getLong("wait", 3000));
			screen = follow(screen, Long.getLong("wait", 3000));
			save(screen, new File(dir, "step-" + ++step + ".png"));
			System.out.println("step-" + step + ".png: " + tap + " (" + screen.getClass().getSimpleName() + ")");
		}
		System.out.println("screens saved in " + dir.getAbsolutePath() + " (step-0.png .. step-" + step + ".png)");
	}

	/** The screen this one starts comes to the front, and so on while each starts another. */
	private static Activity follow(Activity screen, long millis) throws Exception {
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			DeviceHost.onTop(type);
			screen = Robolectric.buildActivity(type, next).setup().get();
			show(screen, millis);
		}
		return screen;
	}

	/** Lets the app run for about that long while each frame moves the screen's animations on, as a display does. */
	private static void show(Activity screen, long millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			DeviceHost.run(20);
			frame(screen.getWindow().getDecorView());
		}
	}

	private static void frame(View view) {
		Animation animation = view.getAnimation();
		if (animation != null) {
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				frame(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** A view with that id name, on the screen or in the popup over it. */
	private static View find(Activity screen, String name) {
		int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
		if (id == 0) { // a dialog's own buttons: button1 is yes, button2 no
			id = screen.getResources().getIdentifier(name, "id", "android");
		}
		Dialog popup = ShadowDialog.getLatestDialog();
		View view = popup != null && popup.isShowing() ? popup.findViewById(id) : null;
		return view != null ? view : screen.findViewById(id);
	}

	/** Draws the screen, and the popup over it if one shows, into a PNG file. */
	private static void save(Activity screen, File file) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog popup = ShadowDialog.getLatestDialog();
		if (popup != null && popup.isShowing()) {
			View over = popup.getWindow().getDecorView();
			canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
