/*
 * Robolectric tests of the against-time game screen. Before each test, setUp prepares DeviceHost
 * and gets a Card for the player. Tests open AgainstTimeActivity with that card as the
 * "profile_details" extra, either directly through open() or from the menu's button. They then
 * drive the game through its views and the main looper's clock, and check the screen's texts and
 * the player's database rows through DeviceHost.sql. The helpers text, open and scoreOnePoint all
 * work on the shared game field, so a test must open the screen before it calls them.
 */
package com.evtetia.countrycity;

import static com.evtetia.countrycity.DeviceHost.sql;
import static com.evtetia.countrycity.DeviceHost.tap;
import static com.evtetia.countrycity.DeviceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.ThreadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AgainstTimeActivityTest {
	private Card me;
	private AgainstTimeActivity game;
	private ActivityController<AgainstTimeActivity> controller;

	@Before
	public void setUp() throws Exception {
		DeviceHost.prepareMuted();
		me = user("Timer");
	}

	/** The game's threads end as on leaving it, so none shows a popup in a later test. */
	@After
	public void tearDown() {
		// game stays null when a test fails before a screen is built; the menu test, for one, sets
		// it only after the timer popup is tapped.
		if (game != null)
			game.running = false;
	}

	/**
	 * Every card passes the same "dtAT" prefix and uses the name twice; the tests then use the
	 * card's extra as the userID in their SQL.
	 */
	private static Card user(String name) {
		return DeviceHost.user("dtAT", name, name);
	}



	/**
	 * Reads the current text of a view on the game screen, so it needs game to be set.
	 */
	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/** Opens the screen as MenuActivity's againstTimeButt does. */
	private void open() throws Exception {
		Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), AgainstTimeActivity.class);
		intent.putExtra("profile_details", (Parcelable) me);
		// setup() takes the activity through create, start and resume before the game's threads
		// are polled.
		controller = Robolectric.buildActivity(AgainstTimeActivity.class, intent).setup();
		game = controller.get();
		// The first pair counts as shown once the letter view has text; the wait gives up after 10
		// s.
		waitFor(() -> !text(R.id.TVletterAT).isEmpty(), 10000);
	}

	/** Types a listed word of the pair on screen, or skips the pair when the list has none. */
	private void scoreOnePoint() throws Exception {
		// The points shown at the start; the loop ends only when the score view shows a different
		// number, so a word that fails to score just leads to another try.
		int points = Integer.parseInt(text(R.id.TVpointsAT));
		while (Integer.parseInt(text(R.id.TVpointsAT)) == points) {
			// Skip being visible is taken as the pair being ready for input, past the cooldown
			// that follows a score or a skip.
			waitFor(() -> game.findViewById(R.id.BUTTskipAT).getVisibility() == View.VISIBLE, 10000);
			// The shown category's name is mapped to its table through
			// DatabaseManager.categoryTables, and the shown letter plus "%" is the LIKE pattern;
			// only words longer than one character with a count above 4 qualify.
			String word = sql("SELECT word FROM " + DatabaseManager.categoryTables.get(text(R.id.TVcateAT))
					+ " WHERE count > 4 AND word LIKE ? AND CHAR_LENGTH(word) > 1 LIMIT 1", text(R.id.TVletterAT) + "%");
			// The list has no such word for this pair, so the test skips it, runs the app for 1.5
			// s so the next pair appears, and queries again.
			if (word == null) {
				game.findViewById(R.id.BUTTskipAT).performClick();
				DeviceHost.run(1500);
				continue;
			}
			((EditText) game.findViewById(R.id.editTextEnterWordsAT)).setText(word);
			// Typing alone triggers the check; the 1.5 s run gives it time to update the points
			// before the loop reads them again.
			DeviceHost.run(1500);
		}
	}

	@Test
	public void startFromTheMenuShowsTheTimerPopupThenAPairAndRunsTheCountdown() throws Exception {
		Intent intent = new Intent().putExtra("profile_details", (Parcelable) me);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		menu.findViewById(R.id.IVagainstTime).performClick();
		waitFor(() -> DeviceHost.popupWith(R.id.BstartWait) != null, 10000);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.BstartWait));
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null, 5000);
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(AgainstTimeActivity.class.getName(), started.getComponent().getClassName());
		DeviceHost.run(500);
		// Starting from the menu leaves the player's coins row at 2.
		assertEquals("2", sql("SELECT numCoins FROM coins WHERE userID = ?", me.extra));

		// The game is built from the very intent the menu started, so it gets the same extras as a
		// real launch.
		game = Robolectric.buildActivity(AgainstTimeActivity.class, started).setup().get();
		// the popup's frames move Robolectric's clock themselves, so its 3-2-1 can show and close
		// between two polls: wait for it to have shown (the latest dialog is the one last shown)
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.RLstartGameTimer) != null, 10000);
		Dialog timer = ShadowDialog.getLatestDialog();
		waitFor(() -> !timer.isShowing() && !text(R.id.TVletterAT).isEmpty(), 10000);
		// The closed timer popup still shows "1", so its count ran to the end before the pair
		// appeared.
		assertEquals("1", ((TextView) timer.findViewById(R.id.TVtimerPSGT)).getText().toString());
		assertTrue(Arrays.asList(game.getResources().getStringArray(R.array.Heb)).contains(text(R.id.TVletterAT)));
		assertTrue(Arrays.asList(game.getResources().getStringArray(R.array.HebCategoriesApproved)).contains(text(R.id.TVcateAT)));
		String first = text(R.id.TVmainTimerAT);
		// The countdown starts at 01:30 and may already have ticked into 01:2x; after 10 s more on
		// the main looper it must read differently.
		assertTrue(first, first.startsWith("01:2") || first.equals("01:30"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNotEquals(first, text(R.id.TVmainTimerAT));
	}

	@Test
	public void typedWordsAreCheckedAnOkWordScoresAndSkipBringsTheNextPairAfterItsCooldown() throws Exception {
		open();
		ImageView mark = game.findViewById(R.id.IVwordAT);
		EditText input = game.findViewById(R.id.editTextEnterWordsAT);
		String letter = text(R.id.TVletterAT);
		// The word begins with "x", not with the shown letter, so it gets the word_not_ok mark.
		input.setText("x" + letter);
		waitFor(() -> mark.getVisibility() == View.VISIBLE && mark.getDrawable() != null, 5000);
		assertEquals(R.drawable.word_not_ok, shadowOf(mark.getDrawable()).getCreatedFromResId());
		// This word starts with the right letter but is not a listed word, so the mark stays
		// word_not_ok and no point is given.
		input.setText(letter + "qqqq");
		DeviceHost.run(1200);
		assertEquals(R.drawable.word_not_ok, shadowOf(mark.getDrawable()).getCreatedFromResId());
		assertEquals("0", text(R.id.TVpointsAT));

		scoreOnePoint();
		assertEquals("1", text(R.id.TVpointsAT));
		// A scored word clears the input and hides skip until its cooldown ends.
		assertEquals("", input.getText().toString());
		View skip = game.findViewById(R.id.BUTTskipAT);
		assertEquals(View.INVISIBLE, skip.getVisibility());
		waitFor(() -> skip.getVisibility() == View.VISIBLE, 10000);

		String before = text(R.id.TVletterAT) + text(R.id.TVcateAT);
		skip.performClick();
		assertEquals(View.INVISIBLE, skip.getVisibility());
		// Skip starts a five-second cooldown shown as "05"; the new pair arrives while skip stays
		// hidden.
		assertEquals("05", text(R.id.TVskipTimer));
		waitFor(() -> !before.equals(text(R.id.TVletterAT) + text(R.id.TVcateAT)), 5000);
		assertEquals(View.INVISIBLE, skip.getVisibility());
		// Six seconds covers the five-second cooldown, so skip is back, and skipping gives no
		// point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.VISIBLE, skip.getVisibility());
		assertEquals("1", text(R.id.TVpointsAT));
	}

	@Test
	public void atZeroTheScoreIsSavedAndThePopupShowsItThenTheNewWeeklyRank() throws Exception {
		// a player above this one this week, and below once this game's 2 points count
		sql("UPDATE statistics SET weeklyScoreAT = 1 WHERE userID = ?", user("Rival").extra);
		open();
		scoreOnePoint();
		scoreOnePoint();
		// 91 s is more than the 01:30 countdown, so the game reaches 00:00 and ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
		assertEquals("00:00", text(R.id.TVmainTimerAT));
		waitFor(() -> DeviceHost.popupWith(R.id.TVscoreGE_AT) != null
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TVscoreGE_AT)).length() > 0, 5000);
		Dialog ended = ShadowDialog.getLatestDialog();
		TextView score = ended.findViewById(R.id.TVscoreGE_AT), title = ended.findViewById(R.id.TVtitleGE_AT);
		assertEquals("2", score.getText().toString());
		// Robolectric runs the popup's frames without waiting for real time, so its 5 s slide would
		// end before the rank comes (2.5 s of real time); holding the popup's thread keeps the order.
		score.post(() -> ThreadUtils.sleep(3000));
		// Ending the game stores the 2 points both as this week's score and as the total, and
		// counts one game played.
		assertEquals("2", sql("SELECT weeklyScoreAT FROM statistics WHERE userID = ?", me.extra));
		assertEquals("2", sql("SELECT totalScoreAT FROM statistics WHERE userID = ?", me.extra));
		assertEquals("1", sql("SELECT timesPlayed FROM statistics WHERE userID = ?", me.extra));
		waitFor(() -> title.getText().length() > 0, 5000);
		assertEquals(game.getString(R.string.new_rank_), title.getText().toString());
		// then the score gives way to the weekly rank: no lower than the players with 2 points or more
		int rank = Integer.parseInt(score.getText().toString());
		// Rival's weekly score of 1 is below the player's 2, so the rank can be no worse than the
		// number of players with 2 or more points.
		assertTrue(rank >= 1 && rank <= Integer.parseInt(sql("SELECT COUNT(*) FROM statistics WHERE weeklyScoreAT >= 2")));
		// After the rank is shown, the game closes its popup, finishes and starts MenuActivity.
		waitFor(game::isFinishing, 10000);
		assertFalse(ended.isShowing());
		assertEquals(MenuActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void closedWithoutTheMenuOrExitTheGameEndsAndRecordsNoScore() throws Exception {
		open();
		// The activity is destroyed in the middle of a game; after the full 90 s has passed,
		// timesPlayed must still be 0.
		controller.pause().stop().destroy(); // as on a rotation
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
		DeviceHost.run(1500);
		assertEquals("0", sql("SELECT timesPlayed FROM statistics WHERE userID = ?", me.extra));
	}

	@Test
	public void backOpensTheOptionsThenExitAsksNoGoesOnAndYesLeavesForTheMenu() throws Exception {
		open();
		// First round answers no and checks that the game goes on; second round answers yes and
		// leaves.
		for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			game.onBackPressed();
			waitFor(() -> DeviceHost.popupWith(R.id.LLhome) != null, 5000);
			tap(ShadowDialog.getLatestDialog().findViewById(R.id.LLhome));
			AlertDialog sure = DeviceHost.asked(5000); // the options popup stays up behind it
			assertEquals(game.getString(R.string.are_you_sure_you_want_to_exit_), ((TextView) sure.findViewById(android.R.id.message)).getText().toString());
			sure.getButton(answer).performClick();
			DeviceHost.run(500);
			if (answer == DialogInterface.BUTTON_NEGATIVE) {
				assertFalse(game.isFinishing());
				String time = text(R.id.TVmainTimerAT);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				// After "no" the countdown must still be running: two seconds on the main looper
				// change the time shown.
				assertNotEquals(time, text(R.id.TVmainTimerAT));
				// Robolectric's record of alert dialogs is cleared before the second round opens a
				// new confirm dialog.
				ShadowAlertDialog.reset();
			}
		}
		Intent menu = shadowOf(game).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		// The menu gets back the same player card, matched by its extra.
		assertEquals(me.extra, ((Card) menu.getParcelableExtra("profile_details")).extra);
		assertTrue(game.isFinishing());
	}
}
