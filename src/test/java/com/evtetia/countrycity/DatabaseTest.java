package com.evtetia.countrycity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/** Issue 3: the app reaches the database at start, and guests get their rows once. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Before
	public void setUp() {
		DeviceHost.prepare();
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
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
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		@SuppressWarnings("unchecked")
		Map<String, String> defaults = (Map<String, String>) field(MyApplication.getRemoteConfig(), "defaults");
		defaults.put("connection_url", defaults.get("connection_url").replaceFirst(":\\d+/", ":" + closedPort + "/"));
		MainActivity screen = start();
		assertEquals(Boolean.FALSE, field(screen, "connected"));
		screen.findViewById(R.id.AnonymousButt).performClick();
		for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
			DeviceHost.run(500);
		}
		assertEquals(screen.getString(R.string.sorry_but_we_faild_connecting_you_to_the_server_please_try_late_), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addUserCreatesRowsOnceAndGuestIdIsFound() throws Exception {
		start();
		DatabaseManager db = DatabaseManager.getInstance();
		int guestId = new SecureRandom().nextInt(100000);
		while (db.isUserExisted(guestId, false)) {
			guestId = new SecureRandom().nextInt(100000);
		}
		Card guest = new Card("DbTest", "", "Guest " + guestId, guestId + "CCA", guestId + "CCA");
		assertTrue(db.addUser(guest));
		assertFalse(db.addUser(guest));
		assertTrue(db.isUserExisted(guestId, false));
		assertEquals(1, count("SELECT COUNT(*) FROM users WHERE fbID = ? AND name = 'DbTest'", guest.extra));
		assertEquals(1, count("SELECT COUNT(*) FROM coins WHERE userID = ? AND numCoins = 3", guest.extra));
		assertEquals(1, count("SELECT COUNT(*) FROM statistics WHERE userID = ? AND timesPlayed = 0", guest.extra));
	}

	private static int count(String sql, String id) throws Exception {
		PreparedStatement statement = DatabaseManager.connection.prepareStatement(sql);
		statement.setString(1, id);
		ResultSet result = statement.executeQuery();
		result.next();
		return result.getInt(1);
	}
}
