/*
 * Robolectric tests of DatabaseManager as the app uses it. Each test starts from
 * DeviceHost.prepare, and start() launches MainActivity and joins its connect thread, which it
 * reads by reflection. Tests then check DatabaseManager's static connection and its instance
 * methods. A failed connect comes from swapping connection_url in the map DeviceHost.settings
 * returns for DeviceHost.unreachable's form of it.
 */
package com.evtetia.countrycity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.evtetia.countrycity.DeviceHost.field;
import static com.evtetia.countrycity.DeviceHost.settings;
import static com.evtetia.countrycity.DeviceHost.unreachable;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Room;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;

/** The app reaches the database at start, and guests get their rows once. A failed connect leaves the next ensureConnection free to reconnect, and a missing room has no categories. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Before
	public void setUp() {
		DeviceHost.prepare();
	}

	/** Starts MainActivity as the launcher does and waits until its connect thread ends. */
	private static MainActivity start() throws Exception {
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		((Thread) field(screen, "connectThread")).join(30000);
		return screen;
	}

	@Test
	public void appConnectsAtStart() throws Exception {
		MainActivity screen = start();
		assertEquals(Boolean.TRUE, field(screen, "connected"));
		assertTrue(DatabaseManager.connection.isValid(5));
	}

	@Test
	public void guestButtonToastsWhenDatabaseUnreachable() throws Exception {
		Map<String, String> defaults = settings();
		defaults.put("connection_url", unreachable(defaults.get("connection_url")));
		MainActivity screen = start();
		assertEquals(Boolean.FALSE, field(screen, "connected"));
		screen.findViewById(R.id.AnonymousButt).performClick();
		// Polls up to 20 times, 500 ms apart, so the toast has about 10 s to appear.
		for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
			DeviceHost.run(500);
		}
		assertEquals(screen.getString(R.string.sorry_but_we_faild_connecting_you_to_the_server_please_try_late_), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ensureConnectionConnectsAfterAFailedConnect() throws Exception {
		start();
		Map<String, String> defaults = settings();
		String url = defaults.get("connection_url");
		// The open connection is closed and the static set to null, so the next connect has to
		// open a new one; with the unreachable URL it returns false.
		DatabaseManager.connection.close();
		DatabaseManager.connection = null;
		defaults.put("connection_url", unreachable(url));
		assertFalse(DatabaseManager.connect());
		// The working URL is restored so the reconnect that ensureConnection does can succeed.
		defaults.put("connection_url", url);
		// the app is in the background, so the reconnect shows no popup that could outlive the test
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.device.home", "com.device.home.Home");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(home));
		// ensureConnection runs on its own thread and gets 30 s; a call that is still blocked
		// after that fails the isAlive check.
		Thread caller = new Thread(DatabaseManager::ensureConnection);
		caller.start();
		caller.join(30000);
		assertFalse(caller.isAlive());
		assertTrue(DatabaseManager.connection.isValid(5));
	}

	@Test
	public void missingRoomHasNoSelectedCategories() throws Exception {
		start();
		Room room = new Room();
		// A stage of -1 stands for a room with no row, whose selected categories must come back
		// empty.
		room.stage = -1;
		assertTrue(DatabaseManager.getInstance().getSelectedCategories(room).isEmpty());
	}

	@Test
	public void addUserCreatesRowsOnceAndGuestIdIsFound() throws Exception {
		start();
		DatabaseManager db = DatabaseManager.getInstance();
		// Random ids below 100000 are drawn until isUserExisted says none exists, so the first
		// addUser sees a new guest.
		int guestId = new SecureRandom().nextInt(100000);
		while (db.isUserExisted(guestId, false)) {
			guestId = new SecureRandom().nextInt(100000);
		}
		Card guest = new Card("DbTest", "", "Guest " + guestId, guestId + "CCA", guestId + "CCA");
		assertTrue(db.addUser(guest));
		// The second addUser with the same card must report false rather than add rows again.
		assertFalse(db.addUser(guest));
		assertTrue(db.isUserExisted(guestId, false));
		// Each table holds exactly one row for the guest: the user under its name, 3 coins, and
		// statistics with 0 games played.
		assertEquals(1, count("SELECT COUNT(*) FROM users WHERE fbID = ? AND name = 'DbTest'", guest.extra));
		assertEquals(1, count("SELECT COUNT(*) FROM coins WHERE userID = ? AND numCoins = 3", guest.extra));
		assertEquals(1, count("SELECT COUNT(*) FROM statistics WHERE userID = ? AND timesPlayed = 0", guest.extra));
	}

	/**
	 * Binds the id to the query's one parameter and returns the first column of the first row, so
	 * the query has to return a row.
	 */
	private static int count(String sql, String id) throws Exception {
		PreparedStatement statement = DatabaseManager.connection.prepareStatement(sql);
		statement.setString(1, id);
		ResultSet result = statement.executeQuery();
		result.next();
		return result.getInt(1);
	}
}
