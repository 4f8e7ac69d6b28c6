/*
 * Drives the login screen the way the launcher starts it and checks guest login, Facebook login
 * and sharing, the language restart, and the version and promo dialogs, reading the local database
 * over JDBC to confirm rows. Each test starts from DeviceHost.prepare with no active Facebook
 * session, and launch builds MainActivity and lets it run for half a second. Taps are posted to
 * the view so that they run on the thread that owns it. until and its callers poll a condition
 * while DeviceHost.run moves the main looper and gives worker threads real time, so a condition
 * that never comes true fails after its timeout.
 */
package com.evtetia.countrycity;

import static com.evtetia.countrycity.DeviceHost.field;
import static com.evtetia.countrycity.DeviceHost.settings;
import static com.evtetia.countrycity.DeviceHost.unreachable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.popup.PopupManager;

import com.evtetia.objects.Card;
import com.facebook.Session;
import com.youtube.VersionPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The login screen's jobs, through MainActivity as the launcher starts it, against the local database. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * One application object serves launch, prefs and the package-manager shadow in the share
	 * test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Registers the store activity and the top task, which must happen before any screen is
		// built.
		DeviceHost.prepare();
		// Clears any Facebook session a previous test opened, so every test starts logged out; the
		// share test depends on this to reach the login path.
		Session.setActiveSession(null);
	}

	/**
	 * The empty-name tap must leave the user on the screen with nothing stored; a named tap then
	 * starts the menu, and building the menu writes the guest's rows.
	 */
	@Test
	public void firstGuestGivesANameAndEntersTheMenu() throws Exception {
		Activity screen = launch();
		tap(screen.findViewById(R.id.AnonymousButt));
		Dialog popup = namePopup();
		EditText name = popup.findViewById(R.id.ETnamePAN);
		tap(popup.findViewById(R.id.BgoPAN));
		// Checked right after the empty-name tap, before any clock runs, so that a short blink is
		// still recorded.
		assertTrue(blinks(name));
		// After 1.5 s the field is usable again and no activity was started: an empty name never
		// logs in.
		DeviceHost.run(1500);
		assertTrue(name.isEnabled());
		assertNull(shadowOf(screen).peekNextStartedActivity());
		// "-1~" is only the fallback given to getString, so getting it back means no GuestID was
		// written yet.
		assertEquals("-1~", prefs().getString("GuestID", "-1~"));

		// The field belongs to the popup's thread, so its text is set there.
		name.post(() -> name.setText("LoginTest Dana"));
		tap(popup.findViewById(R.id.BgoPAN));
		Intent menu = menuStartedBy(screen);
		Card profile = menu.getParcelableExtra("profile_details");
		// The stored GuestID plus the CCA suffix rebuilds the id the profile carries: GuestID
		// "123" gives "123CCA" as extra and "Guest 123" as artist.
		String id = prefs().getString("GuestID", "-1~") + "CCA";
		assertEquals("LoginTest Dana", profile.getTitle());
		assertEquals("Guest " + id.replace("CCA", ""), profile.getArtist());
		assertEquals(id, profile.extra);
		// Marks the menu as the top task before building it from the intent the login screen
		// started.
		DeviceHost.onTop(MenuActivity.class);
		Robolectric.buildActivity(MenuActivity.class, menu).setup();
		// The menu screen writes the rows, so this waits up to 15 s for three rows in all across
		// users, coins and statistics for that id.
		assertTrue(until(() -> count("users", "fbID", id) + count("coins", "userID", id) + count("statistics", "userID", id) == 3, 15000));
	}

	/**
	 * The first stored guest still carries its default "Guest" name and is asked for a name; the
	 * second was renamed and goes straight to the menu.
	 */
	@Test
	public void returningGuestIsAskedForANameOnlyWhileStillNamedGuest() throws Exception {
		try (Connection db = db()) {
			// Deleting first lets the insert succeed again when the test is rerun against the same
			// database.
			db.createStatement().execute("DELETE FROM users WHERE fbID IN ('990401CCA', '990402CCA')");
			db.createStatement().execute("INSERT INTO users(fbID, name, email) VALUES ('990401CCA', 'Guest 990401', 'Guest 990401'), ('990402CCA', 'LoginTest Ron', 'Guest 990402')");
		}
		prefs().edit().putString("GuestID", "990401").commit();
		Activity screen = launch();
		tap(screen.findViewById(R.id.AnonymousButt));
		EditText name = namePopup().findViewById(R.id.ETnamePAN);
		name.post(() -> name.setText("LoginTest Noa"));
		// The name popup is still the latest dialog, so its Go button is found there.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.BgoPAN));
		assertEquals("LoginTest Noa", ((Card) menuStartedBy(screen).getParcelableExtra("profile_details")).getTitle());
		// Exactly one users row carries the new name after the popup stored it.
		assertEquals(1, count("users", "name", "LoginTest Noa"));

		prefs().edit().putString("GuestID", "990402").commit();
		screen = launch();
		tap(screen.findViewById(R.id.AnonymousButt));
		// No popup is waited for here: the menu start alone shows the renamed guest skipped the
		// name prompt.
		Card profile = menuStartedBy(screen).getParcelableExtra("profile_details");
		assertEquals("LoginTest Ron", profile.getTitle());
		assertEquals("990402CCA", profile.extra);
	}

	@Test
	public void facebookLoginWelcomesTheTestAccountSharesToItsFeedAndEntersTheMenu() {
		Activity screen = launch();
		TextView label = screen.findViewById(R.id.TVfacebook);
		assertEquals(screen.getString(R.string.login_from_facebook), label.getText().toString());
		// The login button lives on the main thread, so it is clicked directly instead of posted.
		screen.findViewById(R.id.login).performClick();
		// The label switching to login_play within 15 s is the sign that the session opened.
		assertTrue(until(() -> label.getText().toString().equals(screen.getString(R.string.login_play)), 15000));
		assertEquals(screen.getString(R.string.welcome_back_) + " Test User", ((TextView) screen.findViewById(R.id.hello)).getText().toString());

		screen.findViewById(R.id.IVfacebook).performClick();
		ArrayList<View> post = new ArrayList<>();
		// Collects every view in the share dialog whose text contains "Post", ignoring case, and
		// clicks the first.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(post, "Post", View.FIND_VIEWS_WITH_TEXT);
		post.get(0).performClick();
		assertEquals(screen.getString(R.string.posted), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.IVfacebook).performClick();
		// Cancelling the second share dialog must give the publish_cancelled toast once 100 ms
		// have run.
		ShadowDialog.getLatestDialog().cancel();
		DeviceHost.run(100);
		assertEquals(screen.getString(R.string.publish_cancelled), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.login).performClick();
		// A Facebook profile carries the name, the email as artist and the plain numeric id as
		// extra, with no CCA suffix as guests have.
		Card profile = menuStartedBy(screen).getParcelableExtra("profile_details");
		assertEquals("Test User", profile.getTitle());
		assertEquals("test.user@example.com", profile.getArtist());
		assertEquals("100000000000001", profile.extra);
	}

	@Test
	public void loginTapWhileStillConnectingKeepsTheScreenFreeAndAFailureTakesItsDialogAway() throws Exception {
		// The remote config's defaults map is changed in place, so the app reads the unreachable
		// URL on its next connect.
		Map<String, String> defaults = settings();
		String url = defaults.get("connection_url");
		// unreachable swaps in a port that was free a moment ago, so the connect fails instead of
		// reaching the real database.
		defaults.put("connection_url", unreachable(url));
		try {
			Activity screen = launch();
			screen.findViewById(R.id.login).performClick();
			// The second tap comes while the first connect is still under way and must also return
			// at once.
			screen.findViewById(R.id.login).performClick();
			// the tap returned while the connect thread still tries the server
			assertTrue(((Thread) field(screen, "connectThread")).isAlive());
			String failed = screen.getString(R.string.sorry_but_we_faild_connecting_you_to_the_server_please_try_late_);
			assertTrue(until(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 15000));
			DeviceHost.run(500);
			// Half a second after the failure toast, the connecting loader's dialog must no longer
			// show.
			assertFalse(((PopupManager) field(screen, "tapConnectingLoader")).isDialogShowing());
		} finally {
			// Restored in finally so later tests reach the real database even when an assertion
			// fails.
			defaults.put("connection_url", url);
		}
	}

	@Test
	public void shareButtonsOpenTwitterGooglePlusOrTheFacebookLogin() {
		// Every share target must carry this store link.
		String link = "https://play.google.com/store/apps/details?id=com.example.countrycity";
		Activity screen = launch();
		screen.findViewById(R.id.IVtwitter).performClick();
		Intent tweet = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?url=" + link + "&text="));

		screen.findViewById(R.id.IVgooglepluse).performClick();
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Without the Google+ app installed, the button opens a web share page for the link.
		assertTrue(web.getDataString().startsWith("https://plus.google.com/") && web.getDataString().endsWith("share?url=" + link));
		PackageInfo plus = new PackageInfo();
		plus.packageName = "com.google.android.apps.plus";
		// Once the package manager reports this package, the next tap sends an ACTION_SEND aimed
		// straight at that app.
		shadowOf(app.getPackageManager()).installPackage(plus);
		screen.findViewById(R.id.IVgooglepluse).performClick();
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.google.android.apps.plus", send.getPackage());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

		// no Facebook app and no session: the share button logs in first
		screen.findViewById(R.id.IVfacebook).performClick();
		assertTrue(Session.getActiveSession().isOpened());
	}

	/**
	 * The "iw" qualifier starts the app in Hebrew, so the first label must differ from the English
	 * text.
	 */
	@Test
	@Config(qualifiers = "iw")
	public void longPressOnThePlayerImageRestartsTheScreenInEnglish() {
		Activity screen = launch();
		assertNotEquals("Log in with Facebook", ((TextView) screen.findViewById(R.id.TVfacebook)).getText().toString());
		screen.findViewById(R.id.playerImg).performLongClick();
		assertTrue(screen.isFinishing());
		Intent restart = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Building MainActivity from the restart intent gives the screen the app shows after the
		// restart, now in English.
		Activity english = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("Log in with Facebook", ((TextView) english.findViewById(R.id.TVfacebook)).getText().toString());
	}

	@Test
	public void startShowsNoUpdateDialogAndThePromoOnlyOnItsCounts() throws Exception {
		// VersionPage serves the version the app compares with its own; equal versions must give
		// no dialog.
		try (VersionPage page = VersionPage.start(80, "10")) { // the app's version 1.0, read without its dots
			launch();
			DeviceHost.run(3000);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertFalse(promoShows());
			// BirdyAd is read with fallback 1; one launch leaves it at 2, and the promo must not
			// show yet.
			assertEquals(2, prefs().getInt("BirdyAd", 1));
			launch();
			// The second launch is the one that brings the promo popup with its sticker view.
			assertTrue(until(LoginTest::promoShows, 5000));
		}
	}

	@Test
	public void startShowsTheUpdateDialogAtAHigherVersionAndUpdateNowOpensTheMarket() throws Exception {
		// "11" is above the app's "10", so an update dialog must appear within 10 s.
		try (VersionPage page = VersionPage.start(80, "11")) {
			Activity screen = launch();
			assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(screen.getString(R.string.new_critical_update_available_this_version_may_not_work_), shadowOf(update).getMessage().toString());
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			DeviceHost.run(100);
			Intent market = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			// prepare registered an activity for market: links, so the update button's intent has
			// somewhere to go.
			assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
		}
	}

	private Activity launch() {
		// The package manager's launch intent gives the screen the same intent a launcher would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Half a second lets the screen's startup threads post their first results.
		DeviceHost.run(500);
		return screen;
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the tests seed and read GuestID and BirdyAd here.
		return app.getSharedPreferences("file", 0);
	}

	/** Taps a view on the thread that made it (popups have their own). */
	private static void tap(View view) {
		// Unlike DeviceHost.tap this does not run the clock afterwards, so callers decide how to
		// wait: blinks must see the animation before any time passes.
		view.post(view::performClick);
	}

	private static boolean promoShows() {
		Dialog popup = ShadowDialog.getLatestDialog();
		// True only while the newest dialog shows and holds the promo sticker.
		return popup != null && popup.isShowing() && popup.findViewById(R.id.IBbirdySticker) != null;
	}

	private static Dialog namePopup() {
		// Fails after 15 s if no showing popup holds the name field.
		assertTrue(until(() -> DeviceHost.popupWith(R.id.ETnamePAN) != null, 15000));
		return ShadowDialog.getLatestDialog();
	}

	private static Intent menuStartedBy(Activity screen) {
		// peek leaves the intent in the queue so polling can repeat; the get below then takes it,
		// so a later call sees the next start.
		assertTrue(until(() -> shadowOf(screen).peekNextStartedActivity() != null, 15000));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		// A successful login also finishes the login screen.
		assertTrue(screen.isFinishing());
		return next;
	}

	/** Waits for the view's animation without moving the clock, so a short one is still there when seen. */
	/** The popup's own thread may run a whole blink before a poll sees it: the shadow keeps every animation set. */
	private static boolean blinks(View view) throws InterruptedException {
		// Polls every 5 ms for up to 10 s of real time, never moving Robolectric's clock.
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(view).getAnimations().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		return !shadowOf(view).getAnimations().isEmpty();
	}

	private static boolean until(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Each round gives the app 100 ms through DeviceHost.run, which itself sleeps in 50 ms
		// slices.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			DeviceHost.run(100);
		}
		// Checked once more after the deadline, so a condition met in the last round still passes.
		return done.getAsBoolean();
	}

	private static Connection db() throws Exception {
		// Opens a new connection to the URL the app itself reads, so counts see what the app
		// wrote.
		return DriverManager.getConnection(MyApplication.getRemoteConfig().getString("connection_url"));
	}

	private static int count(String table, String column, String value) {
		// Only the value is bound as a parameter; table and column come from the tests' own
		// literals.
		try (Connection db = db(); PreparedStatement query = db.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?")) {
			query.setString(1, value);
			ResultSet result = query.executeQuery();
			// COUNT(*) always returns one row, so next() needs no check.
			result.next();
			return result.getInt(1);
		} catch (Exception e) {
			// BooleanSupplier cannot throw checked exceptions, so failures become AssertionErrors
			// that the until lambdas can carry.
			throw new AssertionError(e);
		}
	}
}
