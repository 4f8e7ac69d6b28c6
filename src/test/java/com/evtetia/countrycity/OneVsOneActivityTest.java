package com.evtetia.countrycity;

import static com.evtetia.countrycity.DeviceHost.sql;
import static com.evtetia.countrycity.DeviceHost.tap;
import static com.evtetia.countrycity.DeviceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.TextView;

import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OneVsOneActivityTest {
	private Card me, rival;
	private int rivalPos;
	private volatile boolean rivalHere;
	private OneVsOneActivity duel;

	@Before
	public void setUp() throws Exception {
		DeviceHost.prepareMuted();
		me = user("Duelist");
	}

	/** Both devices leave: the duel's threads end as on leaving it, and the rows stop being kept alive, so a later search does not see them waiting. */
	@After
	public void tearDown() throws Exception {
		if (duel != null)
			duel.isRunning = false;
		rivalHere = false;
		DatabaseManager.keepUpdating = false;
		if (DatabaseManager.updateThread != null)
			DatabaseManager.updateThread.join(4000);
		sql("UPDATE playingOVO SET imHereUpdate = NOW() - INTERVAL 1 MINUTE WHERE fbID IN (?, ?)", me.extra, rival == null ? "" : rival.extra);
	}

	private static Card user(String name) {
		return DeviceHost.user("dtOVO", name + " Test", name);
	}



	/** The other player presses Start on its device: its playingOVO row, kept alive as keepAliveOVO does. */
	private void rivalJoins() throws Exception {
		rival = user("Rival");
		sql("INSERT INTO playingOVO (fbID, imHereUpdate) VALUES (?, NOW())", rival.extra);
		rivalPos = Integer.parseInt(sql("SELECT MAX(pos) FROM playingOVO WHERE fbID = ?", rival.extra));
		rivalHere = true;
		Thread keepAlive = new Thread(() -> {
			while (rivalHere) {
				try {
					sql("UPDATE playingOVO SET imHereUpdate = NOW() WHERE pos = ?", rivalPos);
					Thread.sleep(1000);
				} catch (Exception e) {
					return;
				}
			}
		});
		keepAlive.setDaemon(true);
		keepAlive.start();
	}

	private String myReady() throws Exception {
		return sql("SELECT ready FROM playingOVO WHERE pos = ?", Card.lastId);
	}

	private void rivalReady(int value) throws Exception {
		sql("UPDATE playingOVO SET ready = ? WHERE pos = ?", value, rivalPos);
	}

	/** Menu → duel popup → Start; returns the intent the matchmaking starts. */
	private Intent matchmaking(boolean withRival) throws Exception {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
				new Intent().putExtra("profile_details", (Parcelable) me)).setup().get();
		menu.findViewById(R.id.IV1vs1).performClick();
		waitFor(() -> DeviceHost.popupWith(R.id.BstartWait) != null, 10000);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.BstartWait));
		waitFor(() -> sql("SELECT pos FROM playingOVO WHERE fbID = ?", me.extra) != null, 5000);
		if (rival != null) { // it pressed Start first: its device pairs the two
			sql("UPDATE playingOVO SET oppID = ?, ready = 1 WHERE pos = ?", me.extra, rivalPos);
			sql("UPDATE playingOVO SET oppID = ?, ready = 1 WHERE fbID = ?", rival.extra, me.extra);
		} else if (withRival)
			rivalJoins();
		else
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null, 10000);
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(OneVsOneActivity.class.getName(), started.getComponent().getClassName());
		waitFor(() -> "2".equals(sql("SELECT numCoins FROM coins WHERE userID = ?", me.extra)), 5000);
		return started;
	}

	private String text(int id) {
		return ((TextView) duel.findViewById(id)).getText().toString();
	}

	@Test
	public void twoPlayersWhoPressStartArePairedAndTheDuelOpensAgainstTheOther() throws Exception {
		Intent started = matchmaking(true);
		assertEquals("", ((Card) started.getParcelableExtra("profile_details")).getSubtitle());
		assertEquals(rival.extra, sql("SELECT oppID FROM playingOVO WHERE pos = ?", Card.lastId));
		assertEquals(me.extra, sql("SELECT oppID FROM playingOVO WHERE pos = ?", rivalPos));
		duel = Robolectric.buildActivity(OneVsOneActivity.class, started).setup().get();
		assertEquals("Rival", text(R.id.TVoppTitleOVO));
		// the lower position deals the first room and waits for the rival to read it
		waitFor(() -> "7".equals(myReady()), 5000);
		assertEquals(String.valueOf(Card.lastId), sql("SELECT master_pos FROM roomOVO WHERE master_fbID = ?", me.extra));
	}

	@Test
	public void closedWhileTheRivalDealsTheFirstRoomTheDuelsThreadsEnd() throws Exception {
		rivalJoins(); // the rival pressed Start first, so it deals; it stalls before the room
		Intent started = matchmaking(true);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<OneVsOneActivity> controller = Robolectric.buildActivity(OneVsOneActivity.class, started).setup();
		duel = controller.get();
		DeviceHost.run(1000);
		controller.pause().stop().destroy(); // as on a rotation, without the exit path
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
				.noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(OneVsOneActivity.class.getName()))), 5000);
	}

	@Test
	public void aloneForTwentySecondsTheDuelOpensAgainstARobot() throws Exception {
		Intent started = matchmaking(false);
		assertEquals("robot", ((Card) started.getParcelableExtra("profile_details")).getSubtitle());
		assertEquals("robot", sql("SELECT oppID FROM playingOVO WHERE pos = ?", Card.lastId));
		duel = Robolectric.buildActivity(OneVsOneActivity.class, started).setup().get();
		assertFalse(text(R.id.TVoppTitleOVO).isEmpty());
		waitFor(() -> sql("SELECT master_pos FROM roomOVO WHERE master_fbID = ?", me.extra) != null, 5000);
	}

	/** A listed word for the room on screen. */
	private String listedWord() throws Exception {
		return sql("SELECT word FROM " + DatabaseManager.categoryTables.get(text(R.id.TVcateOVO))
				+ " WHERE count > 4 AND word LIKE ? AND CHAR_LENGTH(word) > 1 LIMIT 1", text(R.id.TVletterOVO) + "%");
	}

	@Test
	public void aDuelGoesToThreePointsAndTheWinnerGetsTheWin() throws Exception {
		Intent started = matchmaking(true);
		duel = Robolectric.buildActivity(OneVsOneActivity.class, started).setup().get();
		EditText input = duel.findViewById(R.id.ETenterWord_leftOVO);
		for (int point = 1; point <= 3; point++) {
			// the rival reads the dealt room
			waitFor(() -> "7".equals(myReady()), 15000);
			rivalReady(7);
			// after the round's summary the room shows and the input opens; the turn's countdown follows the slide-in
			waitFor(() -> input.isEnabled() && !text(R.id.TVletterOVO).isEmpty(), 30000);
			DeviceHost.run(2000);
			String word = listedWord();
			input.setText(word);
			// the word is sent once ok; then the rival's turn: it gives no word
			waitFor(() -> "-1".equals(myReady()), 15000);
			assertFalse(input.isEnabled());
			assertEquals(word, text(R.id.TVlistOfWordsOVO));
			assertEquals(word, sql("SELECT lastWord FROM playingOVO WHERE pos = ?", Card.lastId));
			rivalReady(2);
		}
		// the point-taker deals the next room before the score shows
		waitFor(() -> "7".equals(myReady()), 15000);
		rivalReady(7);
		waitFor(() -> DeviceHost.popupWith(R.id.TVwiner_name) != null, 20000);
		Dialog winner = ShadowDialog.getLatestDialog();
		assertEquals(me.getTitle(), ((TextView) winner.findViewById(R.id.TVwiner_name)).getText().toString());
		assertEquals("3", text(R.id.TVyourScoreOVO));
		assertEquals("1", sql("SELECT totalWinsD FROM statistics WHERE userID = ?", me.extra));
		assertEquals("1", sql("SELECT weeklyWinsD FROM statistics WHERE userID = ?", me.extra));
		assertEquals("1", sql("SELECT timesPlayed FROM statistics WHERE userID = ?", me.extra));
		winner.findViewById(R.id.TVwiner_name).post(winner::cancel);
		waitFor(() -> duel.isFinishing(), 5000);
		assertEquals(MenuActivity.class.getName(), shadowOf(duel).getNextStartedActivity().getComponent().getClassName());
	}

	/** The rival sends a word on its turn. */
	private void rivalWord(String word) throws Exception {
		sql("UPDATE playingOVO SET lastWord = ?, ready = 1 WHERE pos = ?", word, rivalPos);
	}

	/** Lets the turn's 20 seconds run out once the input is open. */
	private void myTurnRunsOut(EditText input) throws Exception {
		waitFor(() -> input.isEnabled() && !text(R.id.TVletterOVO).isEmpty(), 30000);
		DeviceHost.run(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
	}

	@Test
	public void whoGivesNoWordAfterTheRivalsWordLosesAndSeesYouLost() throws Exception {
		duel = Robolectric.buildActivity(OneVsOneActivity.class, matchmaking(true)).setup().get();
		EditText input = duel.findViewById(R.id.ETenterWord_leftOVO);
		waitFor(() -> "7".equals(myReady()), 15000);
		rivalReady(7);
		// my turn runs out, the rival answers, and the word I did not give hands the rival the point
		myTurnRunsOut(input);
		waitFor(() -> "-1".equals(myReady()), 30000);
		rivalWord("Rome");
		waitFor(() -> "0".equals(myReady()), 15000);
		rivalReady(7);
		for (String word : new String[] {"Oslo", "Lima"}) {
			// the rival answers first, then my turn runs out; the rival deals the next room
			waitFor(() -> "-1".equals(myReady()), 30000);
			rivalWord(word);
			myTurnRunsOut(input);
			waitFor(() -> "2".equals(myReady()), 15000);
			rivalReady(7);
		}
		waitFor(() -> duel.isFinishing(), 30000);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.TV2OVO) != null
				&& duel.getString(R.string.you_lost_).equals(((TextView) d.findViewById(R.id.TV2OVO)).getText().toString())));
		assertEquals("3", text(R.id.TVoppScoreOVO));
		assertEquals("0", sql("SELECT totalWinsD FROM statistics WHERE userID = ?", me.extra));
		assertEquals("1", sql("SELECT timesPlayed FROM statistics WHERE userID = ?", me.extra));
		assertEquals(MenuActivity.class.getName(), shadowOf(duel).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWordTheRivalGaveInCapitalsIsRefusedWhenTypedInOtherCase() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("file", 0).edit().putInt("language", 2).commit(); // an English duel
		duel = Robolectric.buildActivity(OneVsOneActivity.class, matchmaking(true)).setup().get();
		EditText input = duel.findViewById(R.id.ETenterWord_leftOVO);
		waitFor(() -> "7".equals(myReady()), 15000);
		rivalReady(7);
		waitFor(() -> input.isEnabled() && !text(R.id.TVletterOVO).isEmpty(), 30000);
		DeviceHost.run(2000);
		input.setText(listedWord());
		waitFor(() -> "-1".equals(myReady()), 15000);
		String letter = text(R.id.TVletterOVO);
		rivalWord(letter + "EXAMPLE");
		// my turn again: the rival's word, typed in other letter case, is a repeat
		waitFor(input::isEnabled, 30000);
		assertEquals(2, duel.validateWord(letter + "example"));
	}

	@Test
	public void backOpensTheOptionsThenExitAsksAndYesLeavesForTheMenu() throws Exception {
		duel = Robolectric.buildActivity(OneVsOneActivity.class, matchmaking(true)).setup().get();
		duel.onBackPressed();
		waitFor(() -> DeviceHost.popupWith(R.id.LLhome) != null, 5000);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.LLhome));
		AlertDialog sure = DeviceHost.asked(5000); // the options popup stays up behind it
		assertEquals(duel.getString(R.string.are_you_sure_you_want_to_exit_), ((TextView) sure.findViewById(android.R.id.message)).getText().toString());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DeviceHost.run(300);
		assertTrue(duel.isFinishing());
		Intent menu = shadowOf(duel).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(me.extra, ((Card) menu.getParcelableExtra("profile_details")).extra);
	}
}
