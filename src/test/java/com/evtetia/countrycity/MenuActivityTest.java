/*
 * Opens MenuActivity directly with a guest Card, as login would pass it, and checks the menu's
 * panels, popups and dialogs against the local database. setUp prepares the device, clears the
 * menu's static category texts and opens a JDBC connection that sql uses for seeding and checks.
 * tearDown removes WeeklyWinners rows and zeroes weekly scores for every id built from this run's
 * id, then closes the connection. Popups run on their own threads, so taps are posted to the view
 * and followed by DeviceHost.run. open records whether the language was chosen, marks the menu as
 * the top task and lets it run 2.5 s.
 */
package com.evtetia.countrycity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtetia.objects.Card;
import com.evtetia.objects.InterstitialAdManager;
import com.evtetia.objects.ListItem;
import com.evtetia.objects.MusicPlayer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The main menu as the login screen starts it, against the local database. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	/**
	 * Random number below 1000000 with the CCA suffix, e.g. "mt42CCA"; ids from addPlayer put a
	 * prefix in front, so they all end with this one.
	 */
	private final String id = "mt" + new Random().nextInt(1000000) + "CCA";
	/**
	 * Built like DeviceHost.user's guest card but not added to the database; the menu adds the
	 * user itself.
	 */
	private final Card me = new Card("Mt " + id, "", "Guest " + id, id, id);
	private SharedPreferences prefs;
	private Connection db;

	@Before
	public void setUp() throws Exception {
		DeviceHost.prepare();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("file", 0);
		// These are static, so their values would outlive a menu instance; every test starts them
		// empty.
		MenuActivity.categoryOneText = "";
		MenuActivity.categoryTwoText = "";
		// A separate connection from the app's, used only for seeding, checks and cleanup.
		db = DriverManager.getConnection(MyApplication.getRemoteConfig().getString("connection_url"));
	}

	@After
	public void tearDown() throws Exception {
		// LIKE with the id on both sides matches winner lists that name the user or any prefixed
		// player.
		sql("DELETE FROM WeeklyWinners WHERE CONCAT(ATwinners, Dwinners) LIKE ?", "%" + id + "%");
		// A leading wildcard only: it matches the user and every player whose id ends with this
		// run's id.
		sql("UPDATE statistics SET weeklyScoreAT = 0, weeklyWinsD = 0 WHERE userID LIKE ?", "%" + id);
		db.close();
	}

	/** Runs the statement; a query gives its first value. */
	private String sql(String statement, Object... args) throws Exception {
		try (PreparedStatement s = db.prepareStatement(statement)) {
			for (int i = 0; i < args.length; i++)
				s.setObject(i + 1, args[i]);
			// execute returns false for updates and inserts, which give null.
			if (!s.execute())
				return null;
			ResultSet r = s.getResultSet();
			// A query gives the first column of its first row, or null when it returns no rows.
			return r.next() ? r.getString(1) : null;
		}
	}

	private String addPlayer(String prefix, String name) throws Exception {
		// Adds users and statistics rows only, with no coins row; "mtL" gives "mtLmt42CCA" for the
		// id above.
		sql("INSERT INTO users(fbID,name) VALUES(?,?)", prefix + id, name);
		sql("INSERT INTO statistics(userID) VALUES(?)", prefix + id);
		return prefix + id;
	}

	private MenuActivity open(boolean languageChosen) {
		// Committed before the menu is built, so it reads the choice when created; false gives the
		// first-run language prompt.
		prefs.edit().putBoolean("isSelectedLang", languageChosen).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
				.putExtra("profile_details", (Parcelable) me);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		DeviceHost.onTop(MenuActivity.class);
		// 2.5 s lets the menu's database work and startup popups finish before a test looks.
		DeviceHost.run(2500);
		return menu;
	}

	/** Taps on the view's own thread (popups run on theirs). */
	private static void tap(View view) {
		// Posting runs the click on the thread that owns the view; the 1.5 s run lets resulting
		// work and popups appear.
		view.post(view::performClick);
		DeviceHost.run(1500);
	}

	private static void tap(Dialog popup, int view) {
		tap(popup.findViewById(view));
	}

	private static Dialog popup() {
		Dialog popup = ShadowDialog.getLatestDialog();
		// Fails at once if the newest dialog was already dismissed instead of reading stale views
		// from it.
		assertTrue(popup.isShowing());
		return popup;
	}

	private static String shown(int view) {
		return text(popup().findViewById(view));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static int image(View view) {
		// The resource id the shadow drawable was created from, to compare with an R.drawable
		// value.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static String started(MenuActivity menu) {
		// Takes the started intent from the queue, so the next call sees the next start.
		return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
	}

	private static void swipe(SlidingMenu menu, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// One touch sequence at half height: down, a move to the midpoint 10 ms later, up at 20
		// ms; 20 to 300 passes 160.
		float y = menu.getHeight() / 2f;
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
		// 2.5 s lets the panel's content load after the swipe.
		DeviceHost.run(2500);
	}

	@Test
	public void firstRunAddsTheUserOnceAndWaitsForTheLanguage() throws Exception {
		// Without a chosen language both radio images stay grey and against-time cannot be tapped
		// until English is picked.
		MenuActivity menu = open(false);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.TVselectLangMass).getVisibility());
		assertEquals(R.drawable.greyselected_radio_butt, image(menu.findViewById(R.id.hebrewIV)));
		assertEquals(R.drawable.greyselected_radio_butt, image(menu.findViewById(R.id.englishIV)));
		assertFalse(menu.findViewById(R.id.IVagainstTime).isClickable());
		tap(menu.findViewById(R.id.englishButt));
		assertTrue(prefs.getBoolean("isSelectedLang", false));
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.TVselectLangMass).getVisibility());
		assertTrue(menu.findViewById(R.id.IVagainstTime).isClickable());

		// A second open after the language is chosen must not add the user again: one users row, 3
		// coins and one statistics row.
		open(true);
		assertEquals("1", sql("SELECT COUNT(*) FROM users WHERE fbID = ?", id));
		assertEquals("3", sql("SELECT numCoins FROM coins WHERE userID = ?", id));
		assertEquals("1", sql("SELECT COUNT(*) FROM statistics WHERE userID = ?", id));
	}

	@Test
	public void languagePanelOpensClosesAndStoresTheLanguage() {
		// langButt toggles the language panel; each choice stores its value (2 for English, 1 for
		// Hebrew) and turns only its own image green.
		MenuActivity menu = open(true);
		tap(menu.findViewById(R.id.langButt));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.hebrewButt).getVisibility());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.TVselectLangMass).getVisibility());
		tap(menu.findViewById(R.id.englishButt));
		assertEquals(2, prefs.getInt("language", 0));
		assertEquals(R.drawable.greenselected_radio_butt, image(menu.findViewById(R.id.englishIV)));
		assertEquals(R.drawable.greyselected_radio_butt, image(menu.findViewById(R.id.hebrewIV)));
		tap(menu.findViewById(R.id.hebrewButt));
		assertEquals(1, prefs.getInt("language", 0));
		assertEquals(R.drawable.greenselected_radio_butt, image(menu.findViewById(R.id.hebrewIV)));
		tap(menu.findViewById(R.id.langButt));
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.hebrewButt).getVisibility());
	}

	@Test
	public void leaderboardsShowTheFourBoardsAndARowOpensThatPlayersStatistics() throws Exception {
		String leader = addPlayer("mtL", "Mt Leader");
		// Integer.MAX_VALUE for both weekly counters puts this player first on every board.
		sql("UPDATE statistics SET weeklyScoreAT = 2147483647, weeklyWinsD = 2147483647, timesPlayed = 7 WHERE userID = ?", leader);
		// A random week in 600000..699999 keeps this row apart from other tests' weeks; both
		// winner lists hold the leader's id followed by a comma.
		sql("INSERT INTO WeeklyWinners VALUES(?,?,2147483647,?,2147483647)", 600000 + new Random().nextInt(100000), leader + ",", leader + ",");
		MenuActivity menu = open(true);
		// Set after opening so the user ranks just below the leader, one point behind, when the
		// boards load.
		sql("UPDATE statistics SET weeklyScoreAT = 2147483646, weeklyWinsD = 2147483646 WHERE userID = ?", id);
		// A rightward drag opens the leaderboard panel.
		swipe(menu.getSlidingMenu(), 20, 300);
		ListView list = menu.findViewById(R.id.LVleader_board);
		for (int board = 0; board < 4; board++) {
			if (board > 0) {
				((Spinner) menu.findViewById(R.id.Sleader_board)).setSelection(board);
				DeviceHost.run(2500);
			}
			// On boards 0 and 1 the user is the second row; on boards 2 and 3 only the leader's
			// row is checked.
			ListItem first = (ListItem) list.getAdapter().getItem(0), mine = (ListItem) list.getAdapter().getItem(board < 2 ? 1 : 0);
			// All four fields are joined into one string so a failure prints them together; the
			// color number is compared as given.
			assertEquals(leader + " 1 -9984 " + R.drawable.listview_leader, first.title + " " + first.count + " " + first.textColor + " " + first.background);
			if (board < 2)
				assertEquals(id + " -14033921 " + R.drawable.listview_me_lb, mine.title + " " + mine.textColor + " " + mine.background);
		}
		View row = list.getChildAt(0);
		assertEquals("1. Mt Leader 2147483647", text(row.findViewById(R.id.TVposLB)) + text(row.findViewById(R.id.PlayerName))
				+ " " + text(row.findViewById(R.id.TVscoreLB_)));
		// The player has no picture, so the row shows the default Facebook icon.
		assertEquals(R.drawable.com_facebook_profile_default_icon, image(row.findViewById(R.id.picture_pi)));

		// the row's statistics are fetched off the UI thread: the tap returns while the table is still held
		AtomicBoolean released = new AtomicBoolean();
		try (Connection other = DriverManager.getConnection(MyApplication.getRemoteConfig().getString("connection_url"))) {
			// A write lock from another connection holds back the app's statistics read until the
			// release thread unlocks 3 s later.
			other.createStatement().execute("LOCK TABLES statistics WRITE");
			Thread release = new Thread(() -> {
				try {
					Thread.sleep(3000);
					released.set(true);
					other.createStatement().execute("UNLOCK TABLES");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			release.start();
			list.performItemClick(row, 0, 0);
			// Still false right after the click: the click returned without waiting for the locked
			// table.
			assertFalse(released.get());
			// Waits up to 10 s for the unlock; closing the connection afterwards also ends its
			// lock.
			release.join(10000);
		}
		// After the unlock, 1.5 s lets the fetch finish and the player's statistics popup show.
		DeviceHost.run(1500);
		assertEquals("7", shown(R.id.TVplayed_num));
		assertTrue(shown(R.id.TVtitle_PSF).endsWith("\nMt Leader"));
	}

	@Test
	public void statisticsPanelShowsTheUsersFiveCounters() throws Exception {
		MenuActivity menu = open(true);
		// Written after opening; the counters 5 down to 1 map in order to the five views, so view
		// i must show 5 - i.
		sql("UPDATE statistics SET timesPlayed = 5, totalWinsVP = 4, totalScoreVP = 3, totalScoreAT = 2, totalWinsD = 1 WHERE userID = ?", id);
		SlidingMenu sliding = menu.getSlidingMenu();
		// A leftward drag from near the right edge opens the statistics panel.
		swipe(sliding, sliding.getWidth() - 20, 20);
		int[] counters = {R.id.TVplayed_num, R.id.TVtoppostion_num, R.id.TVhighScoreVsPlayers_num, R.id.TVhighScoreAT_num, R.id.TVdualNumWins_num};
		for (int i = 0; i < 5; i++)
			assertEquals(String.valueOf(5 - i), text(menu.findViewById(counters[i])));
		assertTrue(text(menu.findViewById(R.id.TVtitle_PSF)).endsWith("\n" + me.getTitle()));
	}

	@Test
	public void lastWeeksWinnersShowAfterANewWeekAndInTheModePopup() throws Exception {
		// another player, whose id holds the user's
		String other = addPlayer("x", "Mt Other");
		// A random week in 800000..899999, and lastWeekNumber one below it, so the menu sees a new
		// week on open.
		int week = 800000 + new Random().nextInt(100000);
		// The user leads the against-time list before the other player, while the duel list holds
		// only the other player, so the duel dialog must say the user missed the top 10.
		sql("INSERT INTO WeeklyWinners VALUES(?,?,50,?,40)", week, id + "," + other + ",", other + ",");
		prefs.edit().putInt("lastWeekNumber", week - 1).commit();
		MenuActivity menu = open(true);
		int summaries = 0, results = 0;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (!shown.isShowing())
				continue;
			assertTrue(text(shown.findViewById(R.id.TVweekNum)).endsWith(" " + week));
			if (text(shown.findViewById(R.id.TVcontent)).equals(menu.getString(R.string.last_week_you_did_not_achieve_top_10)))
				results++;
			else
				summaries++;
		}
		// Both counts are joined in one string so a failure shows them together.
		assertEquals("1 summary (against time), 1 result (duel)", summaries + " summary (against time), " + results + " result (duel)");

		tap(menu.findViewById(R.id.IVagainstTime));
		// The mode popup lists last week's against-time winners in order, each number wrapped in
		// left-to-right marks.
		assertEquals("\u200e1.\u200e " + me.getTitle() + " \u200e2.\u200e Mt Other", shown(R.id.TVlistOfPlayers));
	}

	@Test
	public void againstTimeStartSpendsACoinOrMakesWatchBlink() throws Exception {
		MenuActivity menu = open(true);
		tap(menu.findViewById(R.id.IVagainstTime));
		// A new user starts with 3 coins; starting spends one, leaving 2 in the database.
		assertEquals("x 3", shown(R.id.TVCoinCounter));
		tap(popup(), R.id.BstartWait);
		assertEquals(AgainstTimeActivity.class.getName(), started(menu));
		assertEquals("2", sql("SELECT numCoins FROM coins WHERE userID = ?", id));

		// With no coins and lastUpdate just now, the popup shows 0 coins and a refill timer of the
		// form mm:ss below 30 minutes.
		sql("UPDATE coins SET numCoins = 0, lastUpdate = NOW() WHERE userID = ?", id);
		menu = open(true);
		tap(menu.findViewById(R.id.IVagainstTime));
		Dialog start = popup();
		assertEquals("x 0", text(start.findViewById(R.id.TVCoinCounter)));
		assertTrue(text(start.findViewById(R.id.TVcoinsTimer)).matches("[0-2]\\d:\\d\\d"));
		View watch = start.findViewById(R.id.BstartWatch);
		AtomicReference<Animation> blink = new AtomicReference<>();
		// The wait tap and the read of the watch's animation run in one post on the popup's
		// thread, so a blink is caught before it ends.
		watch.post(() -> {
			start.findViewById(R.id.BstartWait).performClick();
			blink.set(watch.getAnimation());
		});
		DeviceHost.run(500);
		assertNotNull(blink.get());
		// With no coins, tapping start must open no game.
		assertNull(shadowOf(menu).getNextStartedActivity());
		tap(watch);
		// Tapping the watch refills to 3 coins, shown and stored.
		assertEquals("x 3", text(start.findViewById(R.id.TVCoinCounter)));
		assertEquals("3", sql("SELECT numCoins FROM coins WHERE userID = ?", id));
	}

	@Test
	public void oneVsOneStartRunsTheMatchmakingPopup() throws Exception {
		MenuActivity menu = open(true);
		tap(menu.findViewById(R.id.IV1vs1));
		assertEquals(menu.getString(R.string.duel_1_vs_1), shown(R.id.TVtitleSGpopup));
		tap(popup(), R.id.BstartWait);
		assertEquals(menu.getString(R.string.searching_for_opponent), shown(R.id.TVwait_pop));
		// with nobody else searching, a robot is paired after 20 s and the duel starts
		DeviceHost.run(22000);
		assertEquals(OneVsOneActivity.class.getName(), started(menu));
		assertEquals("2", sql("SELECT numCoins FROM coins WHERE userID = ?", id));
	}

	@Test
	public void multiplayerJoinAndCreateOpenTheirScreens() {
		MenuActivity menu = open(true);
		tap(menu.findViewById(R.id.multiplayerButt));
		// Joining opens the games list and finishes the menu, so a new menu is opened before the
		// create path.
		tap(popup(), R.id.BjoinRoom);
		assertEquals(GamesListActivity.class.getName(), started(menu));
		assertTrue(menu.isFinishing());

		menu = open(true);
		tap(menu.findViewById(R.id.multiplayerButt));
		tap(popup(), R.id.BcreateRoom);
		assertEquals(CreateGameActivity.class.getName(), started(menu));
	}

	private static void press(int button) {
		// Clicks the newest AlertDialog's button on the main thread, then idles the main looper so
		// the click's posted work runs without real waiting.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rateDialogOnTheFifthLaunchOpensTheMarketOrTheReviewMail() {
		String market = "market://details?id=" + RuntimeEnvironment.getApplication().getPackageName();
		// A play count of 5 with the last screen marked as main makes the menu show the rate
		// dialog on open.
		prefs.edit().putInt("CountPlay", 5).putBoolean("lastActivityIsMain", true).commit();
		MenuActivity menu = open(true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(market, shadowOf(menu).getNextStartedActivity().getDataString());
		// The positive answer also clears the flag, so the flag is set again before the next open.
		assertFalse(prefs.getBoolean("lastActivityIsMain", true));

		prefs.edit().putBoolean("lastActivityIsMain", true).commit();
		menu = open(true);
		press(DialogInterface.BUTTON_NEGATIVE);
		// The negative answer starts an intent wrapping the review mail in EXTRA_INTENT, whose
		// type is message/rfc822.
		Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
	}

	@Test
	public void interstitialAfterAGameGoesThroughTheAdAndIsReset() {
		// 1 makes the menu run the interstitial on open; afterwards the pref is -1 and a second
		// open leaves adDone untouched.
		prefs.edit().putInt("fullScreenAd", 1).commit();
		InterstitialAdManager.adDone = null;
		open(true);
		assertEquals(Boolean.TRUE, InterstitialAdManager.adDone);
		assertEquals(-1, prefs.getInt("fullScreenAd", 0));

		InterstitialAdManager.adDone = null;
		open(true);
		assertNull(InterstitialAdManager.adDone);
	}

	@Test
	public void optionsToggleSoundAndMusicAndExitLeaves() {
		MenuActivity menu = open(true);
		// Back opens the options popup; sound and music start on and each tap turns one off.
		menu.onBackPressed();
		DeviceHost.run(1500);
		tap(popup(), R.id.LLsounda);
		tap(popup(), R.id.LLmusic);
		assertFalse(prefs.getBoolean("sound", true) || prefs.getBoolean("music", true));
		Dialog options = popup();
		// The popup is dismissed on its own thread instead of tapping home, which would leave the
		// app.
		options.findViewById(R.id.LLhome).post(options::dismiss);

		menu.onBackPressed();
		DeviceHost.run(1500);
		// Reopened options show both as off; tapping again turns both back on.
		assertEquals(menu.getString(R.string.sound_off), shown(R.id.TVsound));
		assertEquals(menu.getString(R.string.music_off), shown(R.id.TVmusic));
		tap(popup(), R.id.LLsounda);
		tap(popup(), R.id.LLmusic);
		assertTrue(prefs.getBoolean("sound", false) && prefs.getBoolean("music", false));
		tap(popup(), R.id.LLhome);
		assertTrue(shadowOf(menu).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(menu.isFinishing());
		// Home starts a HOME intent, finishes the menu and kills the process, which ShadowProcess
		// records.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void previousTrackLeavesTheTrackConstantsAlone() {
		Context context = RuntimeEnvironment.getApplication();
		// Plays tracks, PREVIOUS included, then checks the track constants still hold -1 and 0.
		MusicPlayer.playTrack(context, MusicPlayer.CHERRY, true);
		MusicPlayer.playTrack(context, MusicPlayer.LOOP, true);
		MusicPlayer.playTrack(context, MusicPlayer.PREVIOUS, true);
		MusicPlayer.playTrack(context, MusicPlayer.CHERRY, true);
		assertEquals(-1, MusicPlayer.PREVIOUS.value);
		assertEquals(0, MusicPlayer.CHERRY.value);
	}
}
