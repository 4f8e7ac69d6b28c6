/*
 * Runs a room's round screens (letter draw, word entry, word check, summary) under Robolectric
 * against the database that DatabaseManager connects to. Each test builds a room with openRoom at
 * a chosen status, starts one screen with start, and moves the clock with DeviceHost.run or the
 * main looper. It then polls until a screen, popup or room status appears. The second person's
 * words and readiness are written straight into wordSubmit and playingNow through sql, word and
 * ready, so the app sees them as another device's rows. Robot players are told apart by ids ending
 * in CCR, which the robots' word query relies on.
 */
package com.evtetia.countrycity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.PlayerInfo;
import com.evtetia.objects.Room;
import com.evtetia.objects.RoomFileStore;
import com.evtetia.objects.SoundPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** A room's rounds, against the local database: the app plays with a robot and a second person whose rows the test writes. */
@RunWith(RobolectricTestRunner.class)
public class RoundTest {
	/**
	 * Stored as room.bonus, and in room.history once the status passes 2. The tests expect the
	 * letter screen to show "C" and the next round's currentLetter to differ from this value.
	 */
	private static final int C = 2; // R.array.Eng index of "C"
	private DatabaseManager db;
	private Card me, bot, other;
	private Room room;

	@Before
	public void setUp() {
		DeviceHost.prepare();
		DatabaseManager.context = RuntimeEnvironment.getApplication();
		DatabaseManager.connect(); // as MainActivity does at start
		db = DatabaseManager.getInstance();
		// n lies in 100000–899999, so each run gets fresh rows. For example, n = 123456 gives
		// 123456CCA for me, 123456CCR for the robot and 123457CCA for the other person. The id is
		// the value later read back as extra and used as userID in SQL.
		int n = 100000 + new Random().nextInt(800000);
		me = player("Me" + n, n + "CCA");
		bot = player("Robot" + n, n + "CCR");
		other = player("Other" + n, (n + 1) + "CCA");
		bot.selected = true;
		other.selected = true; // its row stays alive without a keep-alive, as a robot's does
	}

	@After
	public void tearDown() {
		// Static values carry over from one test to the next in the same run, so these flags and
		// the sound setting are reset before the next test starts.
		DatabaseManager.keepUpdating = false;
		RunLetterActivity.running = AddWordsActivity.running = CheckUsersWordsActivity.running = SummaryActivity.running = false;
		SoundPlayer.soundOn = false;
	}

	private Card player(String name, String id) {
		Card c = new Card(name, "", name, id, id);
		db.addUser(c);
		return c;
	}

	/** The room as CreateGameActivity and RoomActivity leave it on Start (English, Animals and Countries, letter C). */
	private void openRoom(int status, Card... players) {
		room = new Room();
		room.mode = 2;
		room.wins = 4;
		room.turn = 2;
		room.players = Arrays.asList(new PlayerInfo("Animals", true, 15), new PlayerInfo("Countries", true, 20));
		// The new room must be stored before players are added, because every later call here uses
		// the room this call fills in.
		assertTrue(db.addNewRoom(room));
		room.rank = 2;
		StringBuilder keys = new StringBuilder();
		for (Card c : players) {
			db.addPlayerToPlayingNow(room, c);
			db.addPlayerToRoom(c, room);
		}
		// Builds a comma list with a trailing comma. For example, positions 1 and 2 give "1,2,",
		// which is the form passed to getFullDetailsActivePlayers.
		for (int pos : DatabaseManager.getRoomActivePlayers(room)) {
			keys.append(pos).append(',');
		}
		// The two PlayerInfo categories set above are replaced by the categories as the database
		// returns them.
		room.players = db.getSelectedCategories(room);
		room.setTiles(db.getFullDetailsActivePlayers(room, keys.toString()));
		room.bonus = C;
		// Tests open at status 2 for the letter and word screens, 4 for the check screen and 6 for
		// the summary.
		if (status > 2) {
			room.history.add(C); // the letter screen has run
		}
		db.insertNewGame(room);
		db.updateGameStatus(status, room);
		RoomFileStore.saveRoom(room, RuntimeEnvironment.getApplication());
		// Only this player gets a keep-alive; the robot and the other person rely on selected
		// being true from setUp.
		DatabaseManager.keepAliveInRoom(me, room);
		DatabaseManager.startRefreshingPlayers(room);
	}

	private <T extends Activity> T start(Class<T> screen) {
		// Every screen reads the player from "profile_details"; the cast selects the Parcelable
		// overload of putExtra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("profile_details", (Parcelable) me);
		// setup() takes the screen through create, start and resume and makes it visible before
		// returning.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits until the app starts the given screen. */
	private void expectStarted(Class<?> screen, long millis) {
		// Polls in 100 ms steps until the deadline. getNextStartedActivity removes each intent it
		// returns, so screens started before the wanted one are dropped while waiting.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			DeviceHost.run(100);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(screen.getName())) {
				return;
			}
		}
		throw new AssertionError(screen.getSimpleName() + " was not started");
	}

	private PreparedStatement sql(String sql, Object... values) throws Exception {
		PreparedStatement st = DatabaseManager.connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			// JDBC parameters are 1-based, so values[0] fills the first "?".
			st.setObject(i + 1, values[i]);
		}
		// execute() serves both updates and selects; the statement is returned so text can read
		// its result set.
		st.execute();
		return st;
	}

	private String text(String sql, Object... values) throws Exception {
		ResultSet r = sql(sql, values).getResultSet();
		// Only the first column of the first row is read; no row gives null.
		return r.next() ? r.getString(1) : null;
	}

	private int number(String sql, Object... values) throws Exception {
		// parseInt(null) throws NumberFormatException, so the query must return a row; count(*)
		// always does.
		return Integer.parseInt(text(sql, values));
	}

	private void word(Card who, String category, String word, int votesAgainst) throws Exception {
		// Uses room.stage as roomID and room.level as round. The tests pass -10 for a word already
		// approved, the value the word-entry test expects for a listed word. They pass 0 for a
		// word still open to votes, and a positive count for votes against.
		sql("insert into wordSubmit(userID,roomID,cateName,word,roundNumber,numOfDisapprove) values(?,?,?,?,?,?)",
				who.extra, room.stage, category, word, room.level, votesAgainst);
	}

	private void ready(Card who) throws Exception {
		// Stands in for the other device pressing its ready or finish button.
		sql("update playingNow set ready = 1 where roomID = ? and userID = ?", room.stage, who.extra);
	}

	private int status() {
		return db.getRoomStatus(room);
	}

	/** Waits until everyone has loaded the round (status 3). */
	private void loaded() {
		// Waits at most 80 steps of 100 ms, about 8 seconds, before asserting.
		for (int i = 0; i < 80 && status() != 3; i++) {
			DeviceHost.run(100);
		}
		assertEquals(3, status());
	}

	/** The page of one category in the word pager. */
	private View page(FragmentActivity screen, String category) {
		for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
			// Every fragment is cast to WordPageFragment, so another fragment type in the manager
			// would throw ClassCastException.
			if (((WordPageFragment) f).currentCategory.name.equals(category)) {
				return f.getView();
			}
		}
		throw new AssertionError("no page " + category);
	}

	/** Types a word into field 1-5 of a page; returns the icon shown once it is checked (0: none). */
	private int typed(View page, int field, String word) {
		int[] fields = {R.id.editTextEnterWords1, R.id.editTextEnterWords2, R.id.editTextEnterWords3, R.id.editTextEnterWords4, R.id.editTextEnterWords5};
		int[] icons = {R.id.IVword1, R.id.IVword2, R.id.IVword3, R.id.IVword4, R.id.IVword5};
		ImageView icon = page.findViewById(icons[field - 1]);
		// The wait below ends when the icon's visibility changes from this value. If typing leaves
		// it unchanged, the helper waits the full 3 seconds and returns whatever icon is shown.
		int before = icon.getVisibility();
		((EditText) page.findViewById(fields[field - 1])).setText(word);
		for (int i = 0; i < 30 && icon.getVisibility() == before; i++) {
			DeviceHost.run(100);
		}
		// Clearing a field hides its icon, which returns 0. That is how typed(animals, 3, "") is
		// checked.
		return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	/** The popup on screen that holds the given view. */
	private Dialog dialogWith(int id) {
		return showing(d -> d.findViewById(id) != null);
	}

	/** The question on screen that starts with the given text. */
	private AlertDialog asked(String question) {
		// The match is by prefix, so questions with a word or count appended still match. Examples
		// are "…mark this word " + "CQXZ" and "you fill only " + "1/2".
		return (AlertDialog) showing(d -> d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(question));
	}

	private Dialog showing(Predicate<Dialog> which) {
		for (int i = 0; i < 40; i++) {
			// Dismissed dialogs can stay in getShownDialogs, so isShowing is tested as well. The
			// loop runs over a copy of that list.
			for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
				if (d.isShowing() && which.test(d)) {
					return d;
				}
			}
			// Waits up to 40 steps of 100 ms for the popup.
			DeviceHost.run(100);
		}
		throw new AssertionError("not shown");
	}

	@Test
	public void letterSpinsAndStopsOnTheRoomsLetter() {
		openRoom(2, me, bot);
		RunLetterActivity screen = start(RunLetterActivity.class);
		View wave = screen.findViewById(R.id.RLwave);
		// The device draws the spinning letter frame by frame while the clock moves.
		for (int t = 0; t < 7000 && !screen.isFinishing(); t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Animation spin = wave.getAnimation();
			if (spin != null) {
				spin.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
			}
		}
		assertEquals("C", ((TextView) screen.findViewById(R.id.LetterTV)).getText().toString());
		expectStarted(AddWordsActivity.class, 1000);
	}

	@Test
	public void exitWhileTheLetterShakesStopsTheShakeSound() {
		SoundPlayer.loadSettings(RuntimeEnvironment.getApplication()); // as MainActivity does at start
		openRoom(2, me, bot);
		List<MediaPlayer> sounds = new ArrayList<>();
		// Collects every MediaPlayer the screen creates, so the roulette one can be found by its
		// data source.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunLetterActivity.class).putExtra("profile_details", (Parcelable) me);
		ActivityController<RunLetterActivity> letter = Robolectric.buildActivity(RunLetterActivity.class, intent).setup();
		RunLetterActivity screen = letter.get();
		DataSource roulette = DataSource.toDataSource(screen, Uri.parse("android.resource://" + screen.getPackageName() + "/" + R.raw.roulette));
		MediaPlayer shake = sounds.stream().filter(p -> shadowOf(p).getDataSource().equals(roulette)).findFirst().get();
		screen.onBackPressed();
		View home = dialogWith(R.id.LLhome).findViewById(R.id.LLhome);
		// The click is posted to the view's queue rather than made directly, so it runs while
		// DeviceHost.run or the looper processes messages.
		home.post(home::performClick);
		asked(screen.getString(R.string.are_you_sure_you_want_to_exit_)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		expectStarted(MenuActivity.class, 5000);
		letter.pause().stop().destroy();
		// ShadowMediaPlayer reaches END only after release(), so this checks the shake sound was
		// released when the screen went away.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(shake).getState());
	}

	@Test
	public void leavingRightAfterTypingLetsTheWordCheckEndWithoutACrash() throws Exception {
		openRoom(2, me, bot);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddWordsActivity.class).putExtra("profile_details", (Parcelable) me);
		ActivityController<AddWordsActivity> words = Robolectric.buildActivity(AddWordsActivity.class, intent).setup();
		loaded();
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Catches exceptions from any thread, including the word check still running after
		// destroy. The old handler is restored in finally so later tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			((EditText) page(words.get(), "Animals").findViewById(R.id.editTextEnterWords1)).setText("A");
			words.pause().stop().destroy();
			DeviceHost.run(1000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing the list's text puts any caught exception into the failure message.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void wordPagesCheckEachFieldAndTheRoundTimerRuns() throws Exception {
		// A second robot whose id is me's number plus "1CCR". For example, 123456CCA gives
		// 1234561CCR.
		Card bot2 = player("Robot2" + me.extra, me.extra.replace("CCA", "1CCR"));
		bot2.selected = true;
		openRoom(2, me, bot, bot2);
		AddWordsActivity screen = start(AddWordsActivity.class);
		loaded();
		ViewPager pager = screen.findViewById(R.id.addWords);
		assertEquals("Animals", pager.getAdapter().getPageTitle(0));
		assertEquals("Countries", pager.getAdapter().getPageTitle(1));
		View animals = page(screen, "Animals");
		// The first page hides its left arrow and the last page hides its right arrow.
		assertEquals(View.INVISIBLE, animals.findViewById(R.id.IVarrow_left).getVisibility());
		assertEquals(View.INVISIBLE, page(screen, "Countries").findViewById(R.id.IVarrow_right).getVisibility());
		// Expected icons: a listed word is ok and an unknown word starting with C needs checking.
		// A wrong first letter, the bare letter and a word already on the page are not ok.
		assertEquals(R.drawable.word_ok, typed(animals, 1, "CAT"));
		assertEquals(R.drawable.word_need_check, typed(animals, 2, "CQXZ"));
		assertEquals(R.drawable.word_not_ok, typed(animals, 3, "DOG"));
		assertEquals(R.drawable.word_not_ok, typed(animals, 4, "C"));
		assertEquals(R.drawable.word_not_ok, typed(animals, 5, "CAT"));
		assertEquals(0, typed(animals, 3, ""));
		// Send with Countries empty asks first.
		animals.findViewById(R.id.AWSendButt).performClick();
		// "1/2" means one of two categories is filled; the negative button is pressed.
		asked(screen.getString(R.string.you_fill_only_) + "1/2").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The robots' words, all with the round's letter.
		assertTrue(number("select count(*) from wordSubmit where roomID = ? and userID like '%CCR'", room.stage) > 0);
		assertEquals(0, number("select count(*) from wordSubmit where roomID = ? and word not like 'C%'", room.stage));
		// Two categories give one minute; then the last 15 seconds count down in a popup.
		assertTrue(screen.timer.time.startsWith("00:5"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		TextView left = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.TVtimer);
		assertEquals("15", left.getText().toString());
		DeviceHost.run(2500);
		assertTrue(Integer.parseInt(left.getText().toString()) < 15);
	}

	@Test
	public void allWordsInApproveListedWordsAndMoveOn() throws Exception {
		// An earlier test's waitThread may still be running, so it is joined first.
		AddWordsActivity.waitThread.join(); // an earlier round's last 15 seconds are over
		openRoom(2, me, bot);
		AddWordsActivity screen = start(AddWordsActivity.class);
		loaded();
		typed(page(screen, "Animals"), 1, "CAT");
		typed(page(screen, "Countries"), 1, "CANADA");
		page(screen, "Animals").findViewById(R.id.AWSendButt).performClick();
		expectStarted(SummaryActivity.class, 8000);
		// When every word is in the approve list, the check screen is skipped: status goes to 5
		// and the summary opens. CANADA gets -10.
		assertEquals(5, status());
		assertEquals(-10, number("select numOfDisapprove from wordSubmit where roomID = ? and word = 'CANADA'", room.stage));

		AddWordsActivity.waitThread.join();
		openRoom(2, me, bot);
		screen = start(AddWordsActivity.class);
		loaded();
		// CQXZ is not listed, so this round goes to the check screen with status 4, and the word
		// keeps 0 votes against.
		typed(page(screen, "Animals"), 1, "CQXZ");
		typed(page(screen, "Countries"), 1, "CANADA");
		page(screen, "Countries").findViewById(R.id.AWSendButt).performClick();
		expectStarted(CheckUsersWordsActivity.class, 8000);
		assertEquals(4, status());
		assertEquals(0, number("select numOfDisapprove from wordSubmit where roomID = ? and word = 'CQXZ'", room.stage));
	}

	@Test
	public void checkSendsTheVotesAndMovesToTheSummary() throws Exception {
		// Three players at status 4. Two of the three submitted rows are expected in the list
		// below.
		openRoom(4, me, bot, other);
		word(me, "Animals", "CAT", -10);
		word(other, "Animals", "CQXZ", 0);
		word(me, "Countries", "CZZY", 0);
		CheckUsersWordsActivity screen = start(CheckUsersWordsActivity.class);
		DeviceHost.run(2500);
		assertTrue(Integer.parseInt(((TextView) screen.findViewById(R.id.TVtimer_secCW)).getText().toString()) < 30);
		ListView list = screen.findViewById(R.id.listViewWords);
		assertEquals(2, list.getAdapter().getCount());
		// The CQXZ row can be first or second, so its index is chosen from the adapter.
		int row = ((com.evtetia.objects.PlayerSlot) list.getAdapter().getItem(0)).word.equals("CQXZ") ? 0 : 1;
		// a touch on the word's box, as a finger gives it
		View item = list.getChildAt(row - list.getFirstVisiblePosition()), box = item.findViewById(R.id.checkBoxWord);
		int[] at = new int[2];
		box.getLocationInWindow(at);
		// The touch goes to the centre of the box in window coordinates and passes through the
		// screen's dispatchTouchEvent as a real tap would. Calling performClick on the box would
		// skip that path.
		float x = at[0] + box.getWidth() / 2f, y = at[1] + box.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		asked(screen.getString(R.string.are_you_sure_you_want_to_mark_this_word_) + "CQXZ").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) box).isChecked());
		ready(other);
		screen.findViewById(R.id.finishCheckButt).performClick();
		expectStarted(SummaryActivity.class, 5000);
		// Once the other person is ready and this player finishes, the status moves from 4 to 6.
		// Only the voted word CQXZ gains a vote against.
		assertEquals(6, status());
		assertEquals(1, number("select numOfDisapprove from wordSubmit where roomID = ? and word = 'CQXZ'", room.stage));
		assertEquals(0, number("select numOfDisapprove from wordSubmit where roomID = ? and word = 'CZZY'", room.stage));
	}

	@Test
	public void summaryScoresTheRoundAndNextDrawsANewLetter() throws Exception {
		openRoom(6, me, bot, other);
		room.tiles.get(2).count = 20; // the other person's total so far
		RoomFileStore.saveRoom(room, RuntimeEnvironment.getApplication());
		word(me, "Animals", "CAT", -10);
		word(other, "Animals", "CAT", -10);
		word(bot, "Animals", "COW", -10);
		word(me, "Countries", "CANADA", -10);
		// The vote counts against the word: it is listed as disapproved and scores nothing.
		word(other, "Countries", "CQXZ", 1); // one of two people voted it down
		SummaryActivity screen = start(SummaryActivity.class);
		DeviceHost.run(2500);
		assertTrue(Integer.parseInt(((TextView) screen.findViewById(R.id.TVtimer_secS)).getText().toString()) < 30);
		ListView list = screen.findViewById(R.id.listofplayersSumm);
		// Each row reads title, round points and total. The other person's 25 is the 20 set above
		// plus this round's 5. The expected order matches totals from high to low: 25, 20, 10.
		String[] expected = {other.getTitle() + " 5 25", me.getTitle() + " 20 20", bot.getTitle() + " 10 10"};
		for (int i = 0; i < 3; i++) {
			com.evtetia.objects.ListItem row = (com.evtetia.objects.ListItem) list.getAdapter().getItem(i);
			assertEquals(expected[i], row.description + " " + row.count + " " + row.score);
		}
		assertEquals("CQXZ (Countries)", ((TextView) screen.findViewById(R.id.TVDisWords)).getText().toString());
		// The first row is the other person, so only their CAT (5 points) is listed; CQXZ was
		// voted down.
		ListView words = screen.getSlidingMenu().findViewById(R.id.LVplayer_summary); // the first player's words
		assertEquals(1, words.getAdapter().getCount());
		View wordRow = words.getAdapter().getView(0, null, words);
		assertEquals("5 Animals CAT", ((TextView) wordRow.findViewById(R.id.TVscorePS)).getText() + " "
				+ ((TextView) wordRow.findViewById(R.id.TVcatePS)).getText() + " " + ((TextView) wordRow.findViewById(R.id.TVwordPS)).getText());
		ready(other);
		screen.findViewById(R.id.ButtIdoneSUM).performClick();
		screen.findViewById(R.id.ButtIdoneSUM).performClick(); // a second press goes on to the same round
		expectStarted(RunLetterActivity.class, 6000);
		// Next starts a new round: status back to 2, currentRound 2 and a letter other than C.
		assertEquals(2, status());
		assertEquals(2, number("select currentRound from game where roomID = ?", room.stage));
		assertFalse(C == number("select currentLetter from game where roomID = ?", room.stage));
	}

	@Test
	public void lastRoundShowsWinnerOrLoserAndCountsTheGame() throws Exception {
		openRoom(6, me, bot, other);
		// With level equal to the room's turn of 2, the summary offers back_to_menu instead of a
		// next round.
		room.level = 2;
		RoomFileStore.saveRoom(room, RuntimeEnvironment.getApplication());
		word(me, "Animals", "CAT", -10);
		SummaryActivity screen = start(SummaryActivity.class);
		DeviceHost.run(1500);
		Button done = screen.findViewById(R.id.ButtIdoneSUM);
		assertEquals(screen.getString(R.string.back_to_menu), done.getText().toString());
		assertEquals(me.getTitle(), ((TextView) dialogWith(R.id.TVwiner_name).findViewById(R.id.TVwiner_name)).getText().toString());
		String stats = "select concat(timesPlayed, ' ', totalScoreVP, ' ', totalWinsVP) from statistics where userID = ?";
		// timesPlayed 1, totalScoreVP 15 from the only word CAT, and one win.
		assertEquals("1 15 1", text(stats, me.extra));
		done.performClick();
		expectStarted(MenuActivity.class, 5000);

		Card bot2 = player("Robot2" + me.extra, me.extra.replace("CCA", "1CCR"));
		bot2.selected = true;
		openRoom(6, me, bot, other, bot2);
		room.level = 2;
		for (int i = 1; i < 4; i++) {
			// Tiles 1–3 get totals 10, 20 and 30 while this player scores nothing this round. The
			// expected place is therefore 4#.
			room.tiles.get(i).count = 10 * i;
		}
		RoomFileStore.saveRoom(room, RuntimeEnvironment.getApplication());
		start(SummaryActivity.class);
		assertEquals("4#", ((TextView) dialogWith(R.id.TVplaceNumPL).findViewById(R.id.TVplaceNumPL)).getText().toString());
		DeviceHost.run(500);
		// The same player ids are reused, so the second game adds to the first one's statistics.
		// timesPlayed becomes 2 while score and wins stay at 15 and 1.
		assertEquals("2 15 1", text(stats, me.extra));
	}

	@Test
	public void backOptionsExitLeavesEachScreenForTheMenu() throws Exception {
		Class<?>[] screens = {RunLetterActivity.class, AddWordsActivity.class, CheckUsersWordsActivity.class, SummaryActivity.class};
		// Each screen is opened at the status it is reached from in play.
		int[] statuses = {2, 2, 4, 6};
		for (int i = 0; i < screens.length; i++) {
			openRoom(statuses[i], me, bot);
			// The unchecked cast is needed because the array holds Class<?>.
			Activity screen = start((Class<? extends Activity>) screens[i]);
			screen.onBackPressed();
			View home = dialogWith(R.id.LLhome).findViewById(R.id.LLhome);
			home.post(home::performClick);
			asked(screen.getString(R.string.are_you_sure_you_want_to_exit_)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			expectStarted(MenuActivity.class, 5000);
			// Exiting sets this player's lastUpdate in playingNow to a time before 2000. The
			// screen name labels a failure.
			assertEquals(screens[i].getSimpleName(), 1, number("select count(*) from playingNow where roomID = ? and userID = ? and lastUpdate < '2000-01-01'", room.stage, me.extra));
		}
	}
}
