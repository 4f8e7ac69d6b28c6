/*
 * Drives the games list, the create-game screen and a room's lobby under Robolectric against the
 * database that DatabaseManager connects to. The tests write rooms, players and categories
 * straight into its tables, then check both the screens and the rows the app writes back. Each
 * screen is built through start, which also runs the app for two seconds, and background work is
 * awaited with until or with real-time polling loops. Every row carries this run's language or
 * this instance's id prefix, so tearDown deletes only this test's rooms and players, and
 * dropLanguage removes the categories once the class is done.
 */
package com.evtetia.countrycity;

import static com.evtetia.countrycity.DeviceHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.PlayerInfo;
import com.evtetia.objects.Room;
import com.evtetia.objects.RoomFileStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The games list, create a game and the room's lobby, against the local database. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
	/** A language of this run's own (its categories are rows the test writes), so other rooms never show. */
	private static final int LANG = 30 + new Random().nextInt(90);
	/**
	 * nanoTime mod 1000000 leaves at most six digits; every user id made here starts with this
	 * prefix, for example "rt123456CCA" for the tester and "rt123456bCCR" for robot b.
	 */
	private final String id = "rt" + System.nanoTime() % 1000000;
	/**
	 * The tester: added as a user in setUp, but joined to no room until a test opens a lobby.
	 */
	private Card user;
	/**
	 * The first two category ids of LANG joined by '~' with a trailing '~', the form room() stores
	 * in categoriesID.
	 */
	private String cats;

	@Before
	public void setUp() throws Exception {
		// The connection is static and shared across tests, so it is reopened only when it is
		// missing or closed.
		DeviceHost.prepare();
		if (DatabaseManager.connection == null || DatabaseManager.connection.isClosed())
			DatabaseManager.connect();
		// Categories are inserted only once per language; tests later in the same run reuse them,
		// and dropLanguage deletes them.
		if (num("SELECT COUNT(*) FROM categories WHERE language=?", LANG) == 0)
			for (String name : new String[] {"Animals", "Books", "Citys", "Food", "Games"})
				sql("INSERT INTO categories(name,language) VALUES(?,?)", name, LANG);
		// GROUP_CONCAT over the two lowest ids, for example 41 and 42, gives "41~42"; the appended
		// '~' makes "41~42~". Those two ids are Animals and Books, as the lobby test expects.
		cats = text("SELECT GROUP_CONCAT(cateid ORDER BY cateid SEPARATOR '~') FROM (SELECT cateid FROM categories WHERE language=? ORDER BY cateid LIMIT 2) c", LANG) + "~";
		// The app is expected to read this preference; the robot game's room is checked to carry
		// LANG.
		RuntimeEnvironment.getApplication().getSharedPreferences("file", 0).edit().putInt("language", LANG).commit();
		user = new Card("Tester " + id, "", "Tester " + id, id + "CCA", id + "CCA");
		// Room 0 makes join add only the users and statistics rows, without a playingNow row.
		join(0, user.extra, user.getTitle());
	}

	/** Leaves the lobby as the app's exits do (its threads ended, no players listed), so the next lobby starts clean. */
	@After
	public void tearDown() throws Exception {
		// Clearing these flags lets the lobby's refresh and update loops end, and the joins wait
		// up to 5 s each so that no thread of this test writes into the next one.
		RoomActivity.alive = false;
		DatabaseManager.keepUpdating = false;
		for (Thread thread : new Thread[] {DatabaseManager.refreshThread, DatabaseManager.updateThread})
			if (thread != null)
				thread.join(5000);
		DatabaseManager.activePositions = new ArrayList<>();
		// playingNow rows are found through their rooms, so they must be deleted before the rooms;
		// in the other order the subquery would match nothing.
		sql("DELETE FROM playingNow WHERE roomID IN (SELECT roomID FROM room WHERE languageID=?)", LANG);
		sql("DELETE FROM room WHERE languageID=?", LANG);
	}

	@AfterClass
	public static void dropLanguage() throws Exception {
		sql("DELETE FROM categories WHERE language=?", LANG);
	}

	@Test
	public void gamesListShowsOpenRoomsWithMostFreePlacesFirstOrMakesARobotGame() throws Exception {
		// With no room of LANG in the database, the list is expected to make exactly one game
		// holding a single CCR player.
		Activity list = open(GamesListActivity.class);
		ListView rooms = list.findViewById(R.id.GameslistView);
		assertEquals(1, rooms.getCount());
		Room robotGame = (Room) rooms.getItemAtPosition(0);
		assertEquals(1, num("SELECT COUNT(*) FROM playingNow WHERE roomID=? AND userID LIKE '%CCR'", robotGame.stage));
		assertEquals(LANG, num("SELECT languageID FROM room WHERE roomID=?", robotGame.stage));
		assertTrue(robotGame.rank >= 3 && robotGame.rank <= 5);

		// roomy has 7 of 8 places free and crowded has 1 of 3; dead gets a player stamped an hour
		// old; full has no free place. Only roomy and crowded join the robot game, with roomy
		// first and crowded last.
		int roomy = room(8, "b"), crowded = room(3, "c", "d"), dead = room(4), full = room(2, "e", "f");
		sql("INSERT INTO playingNow(userID,roomID,lastUpdate) VALUES(?,?,NOW() - INTERVAL 1 HOUR)", id + "gCCA", dead);
		list.findViewById(R.id.buttRefresh).performClick();
		until(() -> rooms.getCount() == 3);
		assertEquals(3, rooms.getCount());
		assertEquals(roomy, ((Room) rooms.getItemAtPosition(0)).stage);
		assertEquals(crowded, ((Room) rooms.getItemAtPosition(2)).stage);
		View row = rooms.getAdapter().getView(0, null, rooms);
		assertEquals(list.getString(R.string.room_) + roomy, ((TextView) row.findViewById(R.id.textRoomName)).getText().toString());
		// The size text ends in players over maximum: 1 robot in room of 8 gives "1/8".
		assertTrue(((TextView) row.findViewById(R.id.textSize)).getText().toString().endsWith("1/8"));
	}

	@Test
	public void joiningARoomOpensItsLobbyUnlessItIsFullOrTheServerFails() throws Exception {
		int open = room(3, "b"), filling = room(2, "c");
		Activity list = open(GamesListActivity.class);
		ListView rooms = list.findViewById(R.id.GameslistView);
		// filling becomes full after the list has loaded, so the list still shows it and the tap
		// must be refused by a check made at tap time.
		join(filling, id + "dCCR", "Robot " + id);
		tap(rooms, filling);
		assertEquals(list.getString(R.string.room_if_full_please_refresh_), ShadowToast.getTextOfLatestToast());
		// Pointing the shared connection at another schema makes the app's next queries fail,
		// which exercises the fail-to-connect toast; the finally block restores the schema so
		// later steps and tests still work.
		DatabaseManager.connection.setCatalog("information_schema");
		try {
			tap(rooms, open);
		} finally {
			DatabaseManager.connection.setCatalog("countrycity");
		}
		assertEquals(list.getString(R.string.fail_to_connect_try_later_), ShadowToast.getTextOfLatestToast());
		tap(rooms, open);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());
		// The tapped room is stored through RoomFileStore before the lobby opens; stage holds the
		// room's id.
		assertEquals(open, RoomFileStore.loadRoom(list).stage);
		Activity lobby = start(next);
		assertEquals(list.getString(R.string.room_) + open, ((TextView) lobby.findViewById(R.id.RoomNumber)).getText().toString());
		assertEquals(1, num("SELECT COUNT(*) FROM playingNow WHERE roomID=? AND userID=?", open, user.extra));
	}

	@Test
	public void createGameChecksTheInputAndOpensTheLobbyWithTheUserAsMaster() throws Exception {
		Activity create;
		// the categories are held back until the screen is up, then come in while the UI thread is still
		try (Connection other = DriverManager.getConnection(MyApplication.getRemoteConfig().getString("connection_url"))) {
			// The write lock on another session blocks the screen's category query; closing that
			// connection at the end of the try block releases the lock once the screen is set up.
			other.createStatement().execute("LOCK TABLES categories WRITE");
			create = Robolectric.buildActivity(CreateGameActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateGameActivity.class)
					.putExtra("profile_details", (Parcelable) user)).setup().get();
		}
		ListView categories = create.findViewById(R.id.listViewCategories);
		// This loop polls in real time without running the main looper, so categories that arrive
		// from a background thread land while the UI thread is idle. The next assert passes only
		// if the list's count agrees with its adapter even then.
		for (long end = System.currentTimeMillis() + 3000; categories.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		assertEquals(categories.getCount(), categories.getAdapter().getCount());
		DeviceHost.run(2000);
		assertEquals(5, categories.getCount());
		View row = categories.getAdapter().getView(0, null, categories);
		assertTrue(row.findViewById(R.id.checkBoxCategories) instanceof CheckBox);
		// Each call types players and rounds and returns the toast: 9 players is outside 2 to 8,
		// 11 rounds is outside 1 to 10, and valid numbers with no ticked category are still
		// refused.
		assertEquals(create.getString(R.string.please_enter_number_of_players_between_2_8_), create(create, "9", "2"));
		assertEquals(create.getString(R.string.please_enter_number_of_rounds_between_1_10_), create(create, "3", "11"));
		assertEquals(create.getString(R.string.you_need_to_select_at_least_1_category_), create(create, "3", "2"));
		Activity lobby = created(create, "3");
		Room made = RoomFileStore.loadRoom(lobby);
		// The ticked category's id is read from PlayerInfo.score; with only that category ticked,
		// categoriesID is the id followed by '~'.
		assertEquals(((PlayerInfo) categories.getItemAtPosition(0)).score + "~", text("SELECT categoriesID FROM room WHERE roomID=? AND maxNumOfplayers=3 AND numberOfRounds=2", made.stage));
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.ButtAddRobot).getVisibility());
		assertEquals(View.VISIBLE, row(lobby, 0).findViewById(R.id.roomMaster).getVisibility());
	}

	@Test
	public void lobbyShowsTheCategoriesAndTheLivePlayersInJoinOrderAndTheirStatistics() throws Exception {
		int room = room(4, "b");
		join(room, id + "hCCA", "Host " + id);
		sql("UPDATE statistics SET timesPlayed=7 WHERE userID=?", id + "hCCA");
		Activity lobby = lobby(room);
		assertEquals("Animals, Books", ((TextView) lobby.findViewById(R.id.TVcateList)).getText().toString());
		ListView players = lobby.findViewById(R.id.playersList);
		// Join order puts robot b first, the host second and the tester third; the crown is
		// expected on the host's row.
		assertEquals(3, players.getCount());
		assertEquals("Host " + id, name(row(lobby, 1)));
		assertEquals(user.getTitle(), name(row(lobby, 2)));
		assertEquals(View.VISIBLE, row(lobby, 1).findViewById(R.id.roomMaster).getVisibility());
		assertEquals(View.INVISIBLE, row(lobby, 2).findViewById(R.id.roomMaster).getVisibility());
		sql("DELETE FROM playingNow WHERE userID=?", id + "bCCR");
		// the rows change on the UI thread only: while it waits, the list and its adapter agree
		Room shown = ((RoomActivity) lobby).room;
		// The loop waits, on real time, for the room's losses field to become 2 after robot b's
		// row is deleted.
		for (long end = System.currentTimeMillis() + 10000; shown.losses != 2 && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		// The loop gives a background refresh up to 2 s to change the adapter before the counts
		// are compared.
		for (long end = System.currentTimeMillis() + 2000; players.getAdapter().getCount() == 3 && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		assertEquals(players.getCount(), players.getAdapter().getCount());
		until(() -> players.getCount() == 2);
		assertEquals(2, players.getCount());
		assertEquals("Host " + id, name(row(lobby, 0)));
		TextView title = lobby.findViewById(R.id.TVtitle_PSF);
		assertFalse(title.isShown());
		// Tapping the host's row is expected to show a statistics panel titled with the host's
		// name and the timesPlayed value of 7 set above.
		players.performItemClick(row(lobby, 0), 0, 0);
		DeviceHost.run(1500);
		assertTrue(title.isShown());
		assertEquals(lobby.getString(R.string._statistics) + "\nHost " + id, title.getText().toString());
		assertEquals("7", ((TextView) lobby.findViewById(R.id.TVplayed_num)).getText().toString());
	}

	@Test
	public void onlyTheMasterAddsRobotsAndOnlyWhileTheRoomHasSpace() throws Exception {
		Activity lobby = created(open(CreateGameActivity.class), "2");
		ListView players = lobby.findViewById(R.id.playersList);
		lobby.findViewById(R.id.ButtAddRobot).performClick();
		until(() -> players.getCount() == 2);
		assertEquals(2, players.getCount());
		assertTrue(name(row(lobby, 1)).startsWith("Robot "));
		lobby.findViewById(R.id.ButtAddRobot).performClick();
		assertEquals(lobby.getString(R.string.the_room_is_full_can_not_add_more_robots_), ShadowToast.getTextOfLatestToast());
		// Ends the created lobby's threads and rows before the second room; the @After run repeats
		// this on whatever state remains.
		tearDown();
		int other = room(3);
		// The host joins before the tester, so the tester is not the master and adding a robot is
		// refused.
		join(other, id + "hCCA", "Host " + id);
		lobby = lobby(other);
		lobby.findViewById(R.id.ButtAddRobot).performClick();
		assertEquals(lobby.getString(R.string.you_need_to_be_master_for_this_), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startTakesEveryPlayerToTheLetterScreenWithTheSameLetter() throws Exception {
		Activity lobby = created(open(CreateGameActivity.class), "3");
		int room = RoomFileStore.loadRoom(lobby).stage;
		lobby.findViewById(R.id.StartButt).performClick();
		assertEquals(lobby.getString(R.string.please_wait_for_one_more_player_to_join_), ShadowToast.getTextOfLatestToast());
		join(room, id + "bCCR", "Robot " + id);
		ListView players = lobby.findViewById(R.id.playersList);
		until(() -> players.getCount() == 2);
		lobby.findViewById(R.id.StartButt).performClick();
		// the start's server calls and its wait run off the UI thread: the tap returns before the next screen
		assertNull(shadowOf(lobby).peekNextStartedActivity());
		Activity master = lobby;
		until(() -> shadowOf(master).peekNextStartedActivity() != null);
		assertEquals(RunLetterActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, num("SELECT status FROM room WHERE roomID=?", room));
		// The letter the master wrote to the game row must match the bonus stored for the next
		// screen.
		assertEquals(RoomFileStore.loadRoom(lobby).bonus, num("SELECT currentLetter FROM game WHERE roomID=?", room));
		tearDown();
		// a player who is not the master follows the master's start
		room = room(3);
		join(room, id + "hCCA", "Host " + id);
		lobby = lobby(room);
		// These two writes stand for the master's start: a game row with letter 5, then status 2
		// on the room.
		sql("INSERT INTO game(roomID,currentRound,currentLetter) VALUES(?,1,5)", room);
		sql("UPDATE room SET status=2 WHERE roomID=?", room);
		Activity follower = lobby;
		// the follower's start fetches the letter and waits off the UI thread: the run that starts it does not also leave
		for (int i = 0; i < 500 && (Boolean) field(follower, "syncing"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse((Boolean) field(follower, "syncing"));
		assertNull(shadowOf(follower).peekNextStartedActivity());
		until(() -> shadowOf(follower).peekNextStartedActivity() != null);
		assertEquals(RunLetterActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
		assertEquals(5, RoomFileStore.loadRoom(lobby).bonus);
	}

	@Test
	public void leavingRemovesThePlayerAndAnUnjoinableRoomLeadsBackToTheGamesList() throws Exception {
		int room = room(2, "b");
		Activity lobby = lobby(room);
		assertEquals(1, num("SELECT COUNT(*) FROM playingNow WHERE roomID=? AND userID=?", room, user.extra));
		lobby.onBackPressed();
		until(() -> DeviceHost.popupWith(R.id.LLhome) != null);
		View exit = ShadowDialog.getLatestDialog().findViewById(R.id.LLhome);
		// The click is posted so that the exit runs on the UI thread, as a real tap would.
		exit.post(exit::performClick);
		Activity leaving = lobby;
		until(() -> shadowOf(leaving).peekNextStartedActivity() != null);
		assertEquals(MenuActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, num("SELECT COUNT(*) FROM playingNow WHERE roomID=? AND userID=?", room, user.extra));
		tearDown();
		// the room fills up between the list and the lobby
		room = room(2, "b");
		Activity list = open(GamesListActivity.class);
		tap(list.findViewById(R.id.GameslistView), room);
		// Robot c fills the room after the list accepted the tap but before the lobby is built, so
		// the lobby itself must turn the tester away.
		join(room, id + "cCCR", "Robot " + id);
		lobby = start(shadowOf(list).getNextStartedActivity());
		assertEquals(lobby.getString(R.string.room_is_full_), ShadowToast.getTextOfLatestToast());
		Activity turnedAway = lobby;
		until(() -> shadowOf(turnedAway).peekNextStartedActivity() != null);
		assertEquals(GamesListActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
		// Exactly one screen is started: the games list, and nothing after it.
		assertNull(shadowOf(lobby).getNextStartedActivity());
	}

	/** Types the numbers, taps Create and returns the toast it gave. */
	private String create(Activity create, String players, String rounds) {
		((EditText) create.findViewById(R.id.editTextnumOfPlayers)).setText(players);
		((EditText) create.findViewById(R.id.editTexNumRounds)).setText(rounds);
		// Clearing earlier toasts makes the returned text come from this tap.
		ShadowToast.reset();
		create.findViewById(R.id.CreateBut).performClick();
		DeviceHost.run(1500);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Ticks the first category, creates the game and returns its lobby. */
	private Activity created(Activity create, String players) throws Exception {
		ListView categories = create.findViewById(R.id.listViewCategories);
		// A row built with a null convertView stands in for the first category's row in the click.
		categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
		create(create, players, "2");
		// The lobby is returned only once its player list has at least one row, or after until
		// gives up.
		return inLobby(start(shadowOf(create).getNextStartedActivity()));
	}

	/** The room's lobby, reached from the games list as the user reaches it. */
	private Activity lobby(int room) throws Exception {
		Activity list = open(GamesListActivity.class);
		tap(list.findViewById(R.id.GameslistView), room);
		return inLobby(start(shadowOf(list).getNextStartedActivity()));
	}

	private static Activity inLobby(Activity lobby) {
		ListView players = lobby.findViewById(R.id.playersList);
		until(() -> players.getCount() > 0);
		return lobby;
	}

	/** Lets the app run until the condition holds, 10 s at most. */
	private static void until(BooleanSupplier done) {
		// 50 passes of 200 ms make the 10 s limit; on timeout it returns quietly, so each caller
		// asserts the condition itself afterward.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
			DeviceHost.run(200);
	}

	private static View row(Activity lobby, int position) {
		ListView players = lobby.findViewById(R.id.playersList);
		return players.getAdapter().getView(position, null, players);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.PlayerName)).getText().toString();
	}

	private void tap(ListView rooms, int stage) throws Exception {
		// Every row whose stage equals the room id is clicked; when none match, nothing is
		// clicked, and the app still runs for 1.5 s.
		for (int i = 0; i < rooms.getCount(); i++)
			if (((Room) rooms.getItemAtPosition(i)).stage == stage)
				rooms.performItemClick(rooms.getAdapter().getView(i, null, rooms), i, i);
		DeviceHost.run(1500);
	}

	/** A room of this test's language with robots (named by the given letters) in it. */
	private int room(int max, String... robots) throws Exception {
		// The generated key is the new room's id; each robot letter becomes the id
		// id+letter+"CCR".
		int room = sql("INSERT INTO room(maxNumOfplayers,categoriesID,languageID,numberOfRounds) VALUES(?,?,?,2)", max, cats, LANG);
		for (String robot : robots)
			join(room, id + robot + "CCR", "Robot " + id + robot);
		return room;
	}

	/** A user (as the menu adds one) and, given a room, in it and live for the test's length (stamped ahead as the app stamps robots). */
	private void join(int room, String player, String name) throws Exception {
		// INSERT IGNORE lets the same player be joined to several rooms, or joined again, without
		// a duplicate-key failure.
		sql("INSERT IGNORE INTO users(fbID,name) VALUES(?,?)", player, name);
		sql("INSERT IGNORE INTO statistics(userID) VALUES(?)", player);
		if (room > 0)
			sql("INSERT INTO playingNow(userID,roomID,lastUpdate) VALUES(?,?,NOW() + INTERVAL 2 HOUR)", player, room);
	}

	private Activity open(Class<? extends Activity> screen) throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("profile_details", (Parcelable) user));
	}

	private Activity start(Intent intent) throws Exception {
		// The screen's class is loaded from the intent's component name, so this works for any
		// activity that the app started.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		DeviceHost.run(2000);
		return screen;
	}

	private static PreparedStatement query(String query, Object... values) throws Exception {
		// Generated keys are requested for every statement; for SELECTs this has no effect.
		PreparedStatement statement = DatabaseManager.connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < values.length; i++)
			statement.setObject(i + 1, values[i]);
		return statement;
	}

	/** Runs the update and returns the key it made (0 for none). */
	private static int sql(String update, Object... values) throws Exception {
		PreparedStatement statement = query(update, values);
		statement.executeUpdate();
		ResultSet keys = statement.getGeneratedKeys();
		// Without a generated key, for example on UPDATE or DELETE, the result is 0.
		return keys.next() ? keys.getInt(1) : 0;
	}

	private static String text(String select, Object... values) throws Exception {
		ResultSet result = query(select, values).executeQuery();
		// Returns the first column of the first row, or null when there is no row or the value is
		// SQL NULL.
		return result.next() ? result.getString(1) : null;
	}

	private static int num(String select, Object... values) throws Exception {
		String value = text(select, values);
		// A missing or NULL value gives -1, which no COUNT or id in these tests can equal.
		return value == null ? -1 : Integer.parseInt(value);
	}
}
