/*
 * Wraps the remote-database reads and writes of a word game, for both multi-player rooms and
 * one-against-one matches, over a single JDBC connection. Every field is static, so the
 * connection, the activity context, the category-to-table map and the presence threads and flags
 * are shared by all callers. connect opens the connection with a bounded retry loop, and reconnect
 * repeats it until a valid connection exists. Many query methods first call ensureConnection,
 * which blocks until the connection is valid. A player row counts as live while its update time is
 * under 5 seconds old, and the keepalive threads refresh it every 3 seconds. Failures are logged
 * and turned into empty lists, null, false or fixed fallback numbers instead of being thrown.
 */
package com.evtetia.objects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.util.Log;

import app.popup.PopupManager;
import com.evtetia.countrycity.MenuActivity;
import com.evtetia.countrycity.MyApplication;
import com.evtetia.countrycity.R;
import com.mysql.jdbc.PreparedStatement;
import com.mysql.jdbc.exceptions.MySQLSyntaxErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class DatabaseManager {

	/**
	 * Created lazily by getInstance. Because every other field is static, creating a second
	 * instance would only refill the map and start another connection thread.
	 */
	private static DatabaseManager instance;
	/**
	 * The single connection every query uses. connect assigns it and reconnect closes and replaces
	 * it. Methods that skip ensureConnection assume it is already open.
	 */
	public static Connection connection;
	/**
	 * Must be assigned before getInstance is first called, because the constructor reads its class
	 * name. It is also used for string and drawable resources, shared preferences, and starting
	 * MenuActivity from the keepalive threads.
	 */
	public static Context context;
	/**
	 * Holds whichever keepalive thread was started last, by keepAliveInRoom or keepAliveOVO; each
	 * call replaces the reference.
	 */
	public static Thread updateThread;
	public static Thread refreshThread;
	/**
	 * Loop flag shared by the keepalive loop and the refresh loop. The keepalive methods set it
	 * true when their thread starts, and clearing it stops both loops after their current pass.
	 */
	public static boolean keepUpdating;
	/**
	 * Waiting popup that reconnect shows while it retries and dismisses when it finishes.
	 */
	private static PopupManager progressDialog;
	/**
	 * Maps a category display name to the word table it is looked up in. The 14 Hebrew names map
	 * to Z1 tables and the 14 English names to Z2 tables. isWordLegit and getRandomWord splice the
	 * value into the FROM clause.
	 */
	public static Map<String, String> categoryTables;
	/**
	 * masterPos values of live players, replaced as a whole list every 3 seconds by
	 * startRefreshingPlayers and reset to an empty list by connect.
	 */
	public static List<Integer> activePositions;
	/**
	 * Counts attempts inside one connect call. It starts at 1 and connect gives up when it reaches
	 * 7.
	 */
	public static int connectionRetries;
	/**
	 * True while connect is looping, so ensureConnection's helper thread does not start a second
	 * reconnect at the same time.
	 */
	public static boolean reconnecting;
	/**
	 * 0 until the first successful connect, then 2 or 3 depending on which branch succeeded. Once
	 * it is 2 or 3, that branch is taken on every retry regardless of the retry count.
	 */
	private static int connectionMode;
	/**
	 * Never cleared by the shown code; connect sets it true again after a success, so the
	 * retry-count conditions in connect stay active.
	 */
	public static boolean firstAttempt = true;

	/**
	 * Fills the category map and, unless the current context is MainActivity, opens the connection
	 * on a background thread.
	 */
	public DatabaseManager() {

		categoryTables = new HashMap<String, String>();
		categoryTables.put("חי", "Z1Animals");
		categoryTables.put("ספר", "Z1Books");
		categoryTables.put("ילד", "Z1Boys");
		categoryTables.put("אישיות", "Z1Celebrities");
		categoryTables.put("עיר", "Z1Citys");
		categoryTables.put("ארץ", "Z1Countries");
		categoryTables.put("מאכל", "Z1Food");
		categoryTables.put("משחק", "Z1Games");
		categoryTables.put("ילדה", "Z1Girls");
		categoryTables.put("צומח", "Z1Growing");
		categoryTables.put("דומם", "Z1Inanimate");
		categoryTables.put("סרט", "Z1Movies");
		categoryTables.put("מקצוע", "Z1Professions");
		categoryTables.put("תוכנית טלוויזיה", "Z1TV_shows");
		categoryTables.put("Animals", "Z2Animals");
		categoryTables.put("Books", "Z2Books");
		categoryTables.put("Boys names", "Z2Boys");
		categoryTables.put("Celebrities", "Z2Celebrities");
		categoryTables.put("Citys", "Z2Citys");
		categoryTables.put("Countries", "Z2Countries");
		categoryTables.put("Food", "Z2Food");
		categoryTables.put("Games", "Z2Games");
		categoryTables.put("Girls names", "Z2Girls");
		categoryTables.put("Growing", "Z2Growing");
		categoryTables.put("Inanimate", "Z2Inanimate");
		categoryTables.put("Movies", "Z2Movies");
		categoryTables.put("Professions", "Z2Professions");
		categoryTables.put("TV shows", "Z2TV_shows");

		// ensureConnection blocks until the connection is valid, so it runs on its own thread here
		// and the constructor returns at once.
		if (!context.getClass().getSimpleName().equals("MainActivity")) {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					ensureConnection();
					
				}
			});
			t.start();
		}

	}

	/**
	 * Reads the WeeklyWinners table into ranked rows. Mode 4 queries the Dwinner columns and mode
	 * 3 the ATwinner columns, both sorted by score descending. Any other mode runs the caller's
	 * search string and reads it with the Dwinner column names. getLeaderBoard calls this only
	 * when its mode is above 2.
	 */
	private List<ListItem> getWeeklyWinners(String search, int mode) {

		String winnersColumn = "", scoreColumn = "";
		if (mode == 4) {
			search = "SELECT Dwinners,DwinnerScore FROM `WeeklyWinners` ORDER BY `DwinnerScore` DESC";
		}
		else if (mode == 3) {
			search = "SELECT ATwinners,ATwinnerScore FROM `WeeklyWinners` ORDER BY `ATwinnerScore` DESC";
		}

		if (mode == 3) {
			winnersColumn = "ATwinners";
			scoreColumn = "ATwinnerScore";
		}
		else {
			winnersColumn = "Dwinners";
			scoreColumn = "DwinnerScore";
		}

		List<ListItem> listItems = new ArrayList<ListItem>();
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			statement.execute(search);
			ResultSet result = statement.getResultSet();

			if (result != null) {
				ListItem listItem;

				// Ranks start at 1 and follow the descending score order of the query.
				int index = 1;
				while (result.next()) {
					listItem = new ListItem();
					// If reading the ID, score or name fails, the catch below continues before
					// index++, so that row gets no rank and the next row takes it. For example,
					// getUser returns null for an ID with no users row, and the getTitle call on
					// that null throws.
					try {
						// The winners column holds a comma-separated list, and only the text
						// before the first comma is used as the player ID.
						listItem.title = result.getString(winnersColumn).split(",")[0];
						listItem.score = result.getInt(scoreColumn);
						listItem.description = getUser(listItem.title).getTitle();
						try {
							listItem.count = index;

							// IDs ending in CCR get the bundled bot drawable and IDs ending in CCA
							// get no image. Any other ID has its profile picture read over HTTPS
							// from the Facebook Graph service, which blocks the calling thread
							// once per row. A failed download leaves image null, but the row is
							// still added.
							if (listItem.title.endsWith("CCA") || listItem.title.endsWith("CCR")) {
								if (listItem.title.endsWith("CCR")) {
									listItem.image = BitmapFactory.decodeResource(context.getResources(), R.drawable.mustachebot_small);
								}
							}
							else {
								try {
									URL url = new URL("https://graph.facebook.com/" + listItem.title + "/picture?type=small");
									InputStream picture = url.openConnection().getInputStream();
									listItem.image = BitmapFactory.decodeStream(picture);
									picture.close();
								}
								catch (IOException e) {
									e.printStackTrace();
								}
							}

							listItems.add(listItem);

						}
						catch (Exception e) {
							// the entry is skipped, but its position still counts
						}
					}
					catch (Exception e) {
						continue;
					}
					index++;
				}
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getLeaderBoardForChampions", e.getMessage());
			}
		}
		return listItems;
	}

	/**
	 * Expects IDs as a comma-separated list ending in a comma, such as "11,22,". It returns one
	 * entry per ID in the same order, with each ID that has a users row replaced by that user's
	 * name. IDs with no row stay as the raw ID.
	 */
	public static List<String> getPlayersNames(String IDs) {
		List<String> playerKeys = new ArrayList<String>();
		try {
			// split without a limit drops the trailing empty piece, so "11,22," gives the keys
			// [11, 22].
			for (String id : IDs.split(",")) {
				playerKeys.add(id);
			}

			// Strips the final character (the trailing comma) and splits with limit -1 to get one
			// IN value per ID, which placeholders turns into "?,?" for two IDs. The input must not
			// be empty, because substring(0, -1) throws.
			String[] inIds = IDs.substring(0, IDs.length() - 1).split(",", -1);

			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT name,fbID FROM users WHERE fbID IN (" + placeholders(inIds.length) + ")");
			for (int i = 0; i < inIds.length; i++) {
				statement.setString(i + 1, inIds[i]);
			}
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				String fbID, name;
				while (result.next()) {
					name = result.getString("name");
					fbID = result.getString("fbID");
					int index = 0;
					// Only the first matching key is replaced. If the same ID appears twice, its
					// later copy stays an ID, since IN returns one row per user. Example: the row
					// (Bob, 22) turns [11, 22] into [11, Bob].
					for (String key : playerKeys) {
						if (key.equals(fbID)) {
							playerKeys.set(index, name);
							break;
						}
						index++;
					}
				}
				statement.close();
				result.close();
			}
		}
		catch (SQLException e) {

			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getListOfPlayersName", e.getMessage());
			}
		}
		return playerKeys;
	}

	/**
	 * Returns the highest playingOVO pos among this user's rows refreshed within the last 5
	 * seconds. MAX over no rows yields SQL NULL, which getInt reads as 0, so no live row gives 0.
	 * -1 is returned only when the query throws.
	 */
	public static int getMyPositionOVO(Card myCard) {
		int myPosition = -1;
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT MAX(temp.pos) pos FROM (Select pos FROM playingOVO  where  fbID = ? AND TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) < 5 ) temp");
			statement.setString(1, myCard.extra);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				while (result.next()) {
					myPosition = result.getInt("pos");
				}
				statement.close();
				result.close();
			}
		}
		catch (SQLException e) {
			Log.println(Log.ERROR, "getMyPosOVO", e.getMessage());
		}
		return myPosition;
	}

	/**
	 * Returns the masterPos of every player in the room whose lastUpdate is under 5 seconds old,
	 * bots included. The whole room is read and the age is filtered in Java. It does not call
	 * ensureConnection, so the connection must already be open.
	 */
	public static List<Integer> getRoomActivePlayers(Room room) {
		List<Integer> activePlayers = new ArrayList<Integer>();
		try {
			Statement statement = connection.createStatement();
			// room.stage is used as the roomID throughout this class. addNewRoom fills it from the
			// generated key.
			statement.execute("SELECT masterPos, TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) as time , userID  FROM playingNow  where  roomID = " + String.valueOf(room.stage));
			ResultSet result = statement.getResultSet();

			if (result != null) {
				while (result.next()) {
					long time = result.getLong("time");
					if (time < 5) {
						activePlayers.add(result.getInt("masterPos"));
					}
				}
				statement.close();
				result.close();
			}

		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getRoomActivePlayers", e.getMessage());
			}
		}
		return activePlayers;

	}

	/**
	 * Counts the room's live players whose ID does not end in CCR. The count comes back as text
	 * because getWordsInCate and getDisapproveWords splice it directly into their SQL. It returns
	 * null if the query fails or returns no row.
	 */
	private String getRoomNumberOfPlayers(Room room) {
		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT COUNT( userID ) as count  FROM playingNow   where  userID NOT LIKE '%CCR' AND TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) < 5 AND roomID = " + String.valueOf(room.stage));
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					String count = String.valueOf(result.getInt("count"));
					statement.close();
					return count;
				}
				statement.close();
				result.close();
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getRoomNumberOfPlayers", e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Returns the seconds elapsed since the coins row's lastUpdate, which updateNumCoins stamps on
	 * a refill (operation 3). It returns 0 when the user has no coins row or the query fails.
	 */
	public static long getCoinUpdateTimeLeft(Card myCard) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT TIMESTAMPDIFF(SECOND,lastUpdate,NOW()) as time  FROM coins  where  userID = ?");
			statement.setString(1, myCard.extra);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					return result.getLong("time");
				}
				statement.close();
				result.close();
			}
		}

		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getTimeLeftToUpdateCoinStatus", e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * True only when the caller's own playingOVO row at pos Card.lastId has ready = 1.
	 * pairWithOppOVO and pairWithRobotOVO set that flag when they pair the row.
	 */
	public static boolean isOppReadyOVO(Card myCard) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT ready  FROM playingOVO  where  fbID = ? AND ready = 1 AND pos = " + String.valueOf(Card.lastId));
			statement.setString(1, myCard.extra);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					return true;
				}
				statement.close();
				result.close();
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "isIhaveOppOVO", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Returns false if any other user has a live, still unpaired row with a pos below Card.lastId,
	 * and true otherwise, including when the query fails. Example: with lastId 7, another user's
	 * row at pos 5 updated 2 seconds ago gives false. The same row updated 9 seconds ago is
	 * ignored.
	 */
	public static boolean isTopPosOVO(Card myCard) {

		Boolean result = true;
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			statement.execute("SELECT fbID, pos, TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) as time  FROM playingOVO where ready = 0");
			ResultSet statementResult = statement.getResultSet();

			if (statementResult != null) {
				Long time;
				while (statementResult.next()) {
					time = statementResult.getLong("time");
					if (5 > time && statementResult.getInt("pos") < Card.lastId && !statementResult.getString("fbID").equals(myCard.extra)) {
						return false;
					}
				}
				statement.close();
				statementResult.close();
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "isTopPosOVO", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * A word passes only if its category table holds it with count above 4, the same threshold
	 * getRandomWord uses. A category name missing from categoryTables puts null into the table
	 * name. The resulting SQL error, like any other, returns false.
	 */
	public static boolean isWordLegit(PlayerSlot playerSlot, int lang) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT COUNT(1) counter FROM " + categoryTables.get(playerSlot.category.name) + " WHERE word = ? AND count > 4");
			statement.setString(1, playerSlot.word);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					if (result.getInt("counter") == 0) {
						return false;
					}
				}
			}

		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "isWordLegit", e.getMessage());
			}
			return false;
		}
		return true;
	}

	/**
	 * Adds a presence row for the user with imHereUpdate set to now. A failed insert is only
	 * logged.
	 */
	public static void addToPlayingOVO(Card myCard) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("insert into playingOVO(fbID,imHereUpdate) values(?, NOW() )");
			statement.setString(1, myCard.extra);
			statement.execute();
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "AddMeToPlayingOVO", e.getMessage());
			}
		}
	}

	/**
	 * Creates the roomOVO row that the OVO letter, category and round methods later address by
	 * master_pos and master_fbID.
	 */
	public static void addRoomOVO(Card myCard) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("insert into roomOVO (master_fbID,master_pos) values(?, '" + String.valueOf(myCard.rank) + "')");
			statement.setString(1, myCard.extra);
			statement.execute();
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "AddRoomOVO", e.getMessage());
			}
		}
	}

	/**
	 * Shows a waiting popup from a separate thread, then repeatedly closes the old connection and
	 * calls connect, pausing 100 ms between passes. It loops until the connection is non-null and
	 * isValid succeeds; the isValid timeout is in seconds, so each check may wait up to 100
	 * seconds. connect resets its retry counter on each call, so this loop has no attempt limit. A
	 * SQLException from isValid ends the loop, and the popup is dismissed in either case.
	 */
	private static void reconnect() {
		progressDialog = new PopupManager(context);

		progressDialog.loadingText = context.getString(R.string.connection_lost_reconnecting_);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!progressDialog.isDialogShowing()) {
					progressDialog.showWaitingWithWords(null);
				}
			}
		}).start();

		try {
			do {
				try {
					if (connection != null) connection.close();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
				connect();
				ThreadUtils.sleep(100);
			}
			while (connection == null || !connection.isValid(100));
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		progressDialog.dismissDialog();

	}

	/**
	 * Starts a thread that reloads activePositions for the room every 3 seconds until keepUpdating
	 * is false. The do-while always runs at least one query. Each pass assigns a new list instead
	 * of changing the old one, so readers never see a half-filled list.
	 */
	public static void startRefreshingPlayers(final Room room) {
		refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					do {
						activePositions = getRoomActivePlayers(room);
						Thread.sleep(3000);
					}
					while (keepUpdating);
				}
				catch (InterruptedException e) {
					if (e.getMessage() != null) {
						Log.println(Log.ERROR, "RefreshPlayersSetThread", e.getMessage());
					}
				}
			}
		});

		refreshThread.start();

	}

	/**
	 * Pairs the caller with the live, unpaired row whose pos is the smallest one above
	 * Card.lastId. Example: with lastId 4 and live waiting rows at pos 3, 6 and 9, pos 6 is
	 * chosen.
	 */
	public static void pairWithOppOVO(Card myCard) {
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			statement.execute("SELECT pos,fbID, TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) as time  FROM playingOVO where ready = 0 ");
			ResultSet result = statement.getResultSet();
			// Sentinel meaning that no candidate has been found yet. It is also checked below to
			// skip pairing when none was found.
			int bestPositionOpp = 10000000;
			String oppID = "";
			if (result != null) {
				while (result.next()) {
					long time = result.getLong("time");
					int pos = result.getInt("pos");
					if (5 > time && pos > Card.lastId && pos < bestPositionOpp) {
						bestPositionOpp = pos;
						oppID = result.getString("fbID");
					}
				}
			}

			if (bestPositionOpp != 10000000) {
				// The two rows are updated by separate statements, each matching only a row that
				// is still live and has ready = 0. If another client has already paired either
				// row, that update changes nothing.
				java.sql.PreparedStatement pairing = connection.prepareStatement("update playingOVO set oppID = ?, ready = 1 WHERE fbID = ? AND TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) < 5 AND ready = 0 AND pos = " + String.valueOf(Card.lastId));
				pairing.setString(1, oppID);
				pairing.setString(2, myCard.extra);
				pairing.execute();
				pairing = connection.prepareStatement("update playingOVO set oppID = ?, ready = 1 WHERE fbID = ? AND TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) < 5 AND ready = 0 AND pos = " + String.valueOf(bestPositionOpp));
				pairing.setString(1, myCard.extra);
				pairing.setString(2, oppID);
				pairing.execute();
			}

		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "setMeForOppOVO", e.getMessage());
			}
		}
	}

	/**
	 * Pairs the caller's row with the opponent ID 'robot'. The ready = 0 and 5-second conditions
	 * mean a row that was already paired or has gone stale is left unchanged.
	 */
	public static void pairWithRobotOVO(Card myCard) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("update playingOVO set oppID = 'robot', ready = 1 WHERE fbID = ? AND TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) < 5 AND ready = 0 AND pos = " + String.valueOf(Card.lastId));
			statement.setString(1, myCard.extra);
			statement.execute();
		}
		catch (Exception e) {
			Log.println(Log.ERROR, "setMeWithRobotOppOVO", e.getMessage());
		}
	}

	/**
	 * Opens the connection using the URL from remote config key connection_url, retrying after a
	 * 500 ms pause on each failure. Before any success (mode 0), retries 1 and 2 use the first
	 * branch and retries 3 and 4 the second. Retries 5 and 6 throw without trying, and the call
	 * returns false once the counter reaches 7. Once connectionMode is 2, all six retries use the
	 * first branch. Both branches connect to the same URL.
	 */
	public static Boolean connect() {
		connectionRetries = 1;
		String driver = "com.mysql.jdbc.Driver";
		activePositions = new ArrayList<Integer>();

		String connectionUrl = MyApplication.getRemoteConfig().getString("connection_url");
		while (true) {
			try {
				reconnecting = true;
				Class.forName(driver);
				// On success, connectionMode records which branch connected, and that branch is
				// then used for every later reconnect.
				if ((connectionRetries < 3 && firstAttempt) || connectionMode==2) {
					connection = DriverManager.getConnection(connectionUrl);
					connectionMode = 2;
				}
				else if ((connectionRetries < 5 && firstAttempt) || connectionMode ==3){
					connection = DriverManager.getConnection(connectionUrl);
					connectionMode = 3;
				}
				else {
					throw new SQLException("no connection attempt left");
				}
				// reconnecting is cleared on both success and giving up, so ensureConnection's
				// helper thread can trigger a reconnect again afterwards.
				reconnecting = false;
				firstAttempt = true;
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException interrupted) {
					interrupted.printStackTrace();
				}
				connectionRetries++;
				if (connectionRetries == 7) {
					reconnecting = false;
					return false;
				}
			}
		}
	}

	/**
	 * Sets numOfDisapprove to -10 for matching submissions in this room and round.
	 * selectUsersWords only picks rows at exactly 0, so the word is not checked again. Also, -10
	 * times 2 = -20 stays below any player count in getWordsInCate's vote filter. Even after
	 * setDisapproveWord adds a vote (-9), the word still counts as accepted.
	 */
	private void setWordApproved(PlayerSlot playerSlot, Room room) {
		try {
			java.sql.PreparedStatement statement = connection.prepareStatement("update wordSubmit set numOfDisapprove = -10 where roomID = " + String.valueOf(room.stage) + " AND word = ? AND cateName = ? AND roundNumber = " + String.valueOf(room.level));

			try {
				statement.setString(1, playerSlot.word);
				statement.setString(2, playerSlot.category.name);
				statement.execute();

			}
			catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setWordAsApprove", e.getMessage());
			}

		}
		catch (Exception e) {
			Log.println(Log.ERROR, "setWordAsApprove", e.getMessage());
		}
	}

	/**
	 * Starts a helper thread that calls reconnect when the connection is null or closed and no
	 * reconnect is running. The calling thread then polls every 100 ms until the connection is
	 * non-null and isValid(0) succeeds; a timeout of 0 means no limit. It can therefore block
	 * without limit, and it always returns true. A new helper thread is started on every call,
	 * even when the connection is fine.
	 */
	public static Boolean ensureConnection() {
		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (connection != null) {

							if (connection.isClosed() && !reconnecting) {
								reconnect();
							}

						}
						else {
							ThreadUtils.sleep(100);
							if (!reconnecting) {
								reconnect();
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();

			while (connection == null) {
				ThreadUtils.sleep(100);
			}
			while (!connection.isValid(0)) {
				ThreadUtils.sleep(100);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Starts the room heartbeat, which sets the user's playingNow lastUpdate to now every 3
	 * seconds, keeping the row inside the 5-second live window. The prepared statement is built
	 * once and reused each pass.
	 */
	public static void keepAliveInRoom(final Card myCard, final Room room) {
		updateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				keepUpdating = true;

				try {
					java.sql.PreparedStatement statement = connection.prepareStatement("update playingNow set lastUpdate = NOW() where roomID=" + String.valueOf(room.stage) + " AND userID=?");
					statement.setString(1, myCard.extra);
					do {
						statement.execute();
						// Zero updated rows means the user's row for this room is gone, for
						// example after removeUserFromPlaying or removeAFKFromPlayingNow. The
						// thread then cleans up, stops the loops and opens MenuActivity with the
						// card as a Parcelable extra, so Card must implement Parcelable.
						if (statement.getUpdateCount() == 0) {
							ActivityHelper.cleanUp(context);
							keepUpdating = false;
							Intent prevScreen = new Intent().setClass(context, MenuActivity.class);
							prevScreen.putExtra("profile_details", (Parcelable) myCard);
							context.startActivity(prevScreen);
						} else {
							Thread.sleep(3000);
						}
					}
					while (keepUpdating);

				}
				catch (MySQLSyntaxErrorException e) {
					if (e.getMessage() != null) {
						Log.println(Log.ERROR, "updateIplaying", e.getMessage());
					}

				}
				catch (InterruptedException e) {
					if (e.getMessage() != null) {
						Log.println(Log.ERROR, "updateIplaying", e.getMessage());
					}
				}
				catch (SQLException e) {
					if (e.getMessage() != null) {
						Log.println(Log.ERROR, "updateIplaying", e.getMessage());
					}
				}
			}
		});
		updateThread.start();
	}

	/**
	 * Returns the user's numCoins, or 0 when there is no coins row or the query fails.
	 */
	public static int getCurrentCoins(Card myCard) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT numCoins FROM coins where userID = ?");
			statement.setString(1, myCard.extra);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null && result.next()) {
				int numCoins = result.getInt("numCoins");
				statement.close();
				result.close();
				return numCoins;
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getCurrentCoins", e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Same heartbeat as keepAliveInRoom, but for the one-against-one row: it updates imHereUpdate
	 * for pos Card.lastId every 3 seconds. When the row is gone it returns to MenuActivity.
	 */
	public static void keepAliveOVO(final Card myCard) {
		updateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				keepUpdating = true;
				try {
					java.sql.PreparedStatement statement = connection.prepareStatement("update playingOVO set imHereUpdate = NOW() where pos = " + String.valueOf(Card.lastId) + " AND fbID=?");
					statement.setString(1, myCard.extra);
					do {
						statement.execute();
						if (statement.getUpdateCount() == 0) {
							ActivityHelper.cleanUp(context);
							keepUpdating = false;
							Intent prevScreen = new Intent().setClass(context, MenuActivity.class);
							prevScreen.putExtra("profile_details", (Parcelable) myCard);
							context.startActivity(prevScreen);
						} else {
							Thread.sleep(3000);
						}
					}
					while (keepUpdating);

				}
				catch (MySQLSyntaxErrorException e) {
					if (e.getMessage() != null) {
						Log.println(Log.ERROR, "updateIplayingOVO", e.getMessage());
					}

				}
				catch (InterruptedException e) {
					if (e.getMessage() != null) {
						Log.println(Log.ERROR, "updateIplayingOVO", e.getMessage());
					}
				}
				catch (SQLException e) {
					if (e.getMessage() != null) {
						Log.println(Log.ERROR, "updateIplayingOVO", e.getMessage());
					}
				}
			}
		});
		updateThread.start();
	}

	/**
	 * Only three operations exist. 1 adds a coin only while the count is below 3, and -1 removes
	 * one only while it is above 0, which keeps the count between 0 and 3. 3 refills to 3 and
	 * stamps lastUpdate. Any other value returns false without a query. It returns true even when
	 * no row matched; for example, operation 1 at 3 coins changes nothing but still returns true.
	 */
	public static boolean updateNumCoins(Card myCard, int coinOperation) {
		try {
			ensureConnection();
			try {
				String sql;
				if (coinOperation == 1) {
					sql = "update coins set numCoins = numCoins + " + String.valueOf(coinOperation) + " WHERE userID = ? AND numCoins < 3";
				}
				else if (coinOperation == -1) {
					sql = "update coins set numCoins = numCoins + " + String.valueOf(coinOperation) + " WHERE userID = ? AND numCoins > 0";
				}
				else if (coinOperation == 3) {
					sql = "update coins set numCoins = 3, lastUpdate = NOW() WHERE userID = ? AND numCoins < 3";
				}
				else {
					return false;
				}
				java.sql.PreparedStatement statement = connection.prepareStatement(sql);
				statement.setString(1, myCard.extra);
				statement.execute();
				return true;
			}
			catch (MySQLSyntaxErrorException e) {
				if (e.getMessage() != null) {
					Log.println(Log.ERROR, "updateNumCoins", e.getMessage());
				}
			}
		}
		catch (Exception e) {
			Log.println(Log.ERROR, "updateNumCoins", e.getMessage());
		}
		return false;
	}

	/**
	 * Creates the instance on first use. context must already be set, because the constructor
	 * dereferences it.
	 */
	public static DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	/**
	 * Reads the winners column from the row with the highest WeekNumber: ATwinners for mode 0,
	 * Dwinners for any other mode. As a side effect it stores that week number in the private
	 * preferences file "file" under lastWeekNumber, using a blocking commit. It returns "" when
	 * there is no row or the query fails.
	 */
	public static String getLastWeekTopPlayers(int mode) {
		String lastWeekTopPlayers = "", search;
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			search = mode == 0 ? "SELECT ATwinners,WeekNumber FROM WeeklyWinners WHERE (SELECT MAX(WeekNumber) FROM WeeklyWinners ) = WeekNumber" : "SELECT Dwinners,WeekNumber FROM WeeklyWinners WHERE (SELECT MAX(WeekNumber) FROM WeeklyWinners ) = WeekNumber";
			statement.execute(search);
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					lastWeekTopPlayers = mode == 0 ? result.getString("ATwinners") : result.getString("Dwinners");

					int weekNumber = result.getInt("WeekNumber");

					SharedPreferences preferences = context.getSharedPreferences("file", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("lastWeekNumber", weekNumber);
					editor.commit();
				}
				statement.close();
				result.close();
			}
		}

		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getLastWeekTopPlayers", e.getMessage());
			}
		}
		return lastWeekTopPlayers;
	}

	/**
	 * Builds a leaderboard of up to range rows, plus the current user's row if it falls outside
	 * them. Mode 1 ranks by weeklyScoreAT. Mode 2 ranks by weeklyWinsD. Modes above 2 are passed
	 * to getWeeklyWinners.
	 */
	public List<ListItem> getLeaderBoard(Card myCard, int mode, int range) {
		List<ListItem> listItems = new ArrayList<ListItem>();
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			String search = "";
			if (mode == 1) {
				search = "SELECT statistics.userID as fbID, name,  weeklyScoreAT as score FROM statistics INNER JOIN users ON statistics.userID = users.fbID ORDER BY  score DESC";
			}
			else if (mode == 2) {
				// FIND_IN_SET looks up each value in the descending GROUP_CONCAT, so ties share
				// the position of the first equal value. Example: wins 5, 3, 3, 1 give ranks 1, 2,
				// 2, 4.
				search = "SELECT statistics.userID as fbID, name,  weeklyWinsD as score, FIND_IN_SET(  weeklyWinsD, ( SELECT GROUP_CONCAT(  weeklyWinsD  ORDER BY  weeklyWinsD DESC )  FROM statistics ) ) AS rank  FROM statistics INNER JOIN users ON statistics.userID = users.fbID ORDER BY  rank ASC ";
			}
			if (mode > 2) {
				return getWeeklyWinners(search, mode);
			}
			long searchStart = System.currentTimeMillis();

			statement.execute(search);
			ResultSet result = statement.getResultSet();

			long searchEnd = System.currentTimeMillis();
			System.out.println("statement.execute(search) took " + (searchEnd - searchStart) + " milliseconds");

			long readStart = System.currentTimeMillis();

			if (result != null) {
				ListItem listItem;
				int i = 0;
				boolean myCardAdded = false;
				while (result.next()) {
					listItem = new ListItem();
					listItem.title = result.getString("fbID");
					// i is the row's position in the result, and count stores it. In mode 2 this
					// is the row number, not the SQL rank column.
					i++;
					// A row is kept while the list is short of range, or if it is the current
					// user. Example with range 10 and the user on row 25: rows 1 to 10 are kept,
					// rows 11 to 24 skipped, and row 25 is added with count 25, making 11 entries.
					if (listItems.size() < range || myCard.extra.equals(listItem.title)) {

						listItem.description = result.getString("name");
						listItem.score = result.getInt("score");
						listItem.count = i;

						if (listItem.title.endsWith("CCA") || listItem.title.endsWith("CCR")) {
							if (listItem.title.endsWith("CCR")) {
								listItem.image = BitmapFactory.decodeResource(context.getResources(), R.drawable.mustachebot_small);
							}
						}
						else {
							try {
								URL url = new URL("https://graph.facebook.com/" + listItem.title + "/picture?type=small");
								InputStream picture = url.openConnection().getInputStream();
								listItem.image = BitmapFactory.decodeStream(picture);
								picture.close();
							}
							catch (IOException e) {
								e.printStackTrace();
							}
						}
						listItems.add(listItem);
						if (listItem.title.equals(myCard.extra)) {
							myCardAdded = true;
						}
					}

					// stop once the list is full and the current user has been found
					if (myCardAdded && listItems.size() >= range) {
						break;
					}

				}
			}
			long readEnd = System.currentTimeMillis();
			System.out.println("while(result.next()) took " + (readEnd - readStart) + " milliseconds");
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getLeaderBoard", e.getMessage());
			}
		}
		return listItems;
	}

	/**
	 * Looks up the opponent stored in oppID of the playingOVO row at the given pos, and returns a
	 * Card holding the opponent's name and ID. It returns null when no users row matches that
	 * oppID or the query fails.
	 */
	public Card getOppForOVO(int rank) {
		Card oppCard = null;
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			statement.execute("SELECT users.fbID fbID, users.name name FROM users,playingOVO where playingOVO.pos = " + String.valueOf(rank) + " AND users.fbID = playingOVO.oppID");
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					String oppName = result.getString("name");
					String oppFbID = result.getString("fbID");
					oppCard = new Card();
					oppCard.setTitle(oppName);
					oppCard.extra = oppFbID;
				}
				statement.close();
				result.close();
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getOppForOVO", e.getMessage());
			}
		}
		return oppCard;
	}

	/**
	 * Reads lastWord from the row of slotPair.first (its rank and ID). setMyWordOVO writes to the
	 * row of slotPair.second. It returns null when there is no row.
	 */
	public String getOppLastWord(SlotPair slotPair) {
		String lastWord = null;
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT lastWord From playingOVO where pos = " + String.valueOf(slotPair.first.rank) + " AND fbID = ?");
			statement.setString(1, slotPair.first.extra);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					lastWord = result.getString("lastWord");
				}

				statement.close();
				result.close();
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getOppLastWord", e.getMessage());
			}
		}
		return lastWord;
	}

	/**
	 * Copies the lifetime statistics columns into a PlayerStats. topPosition is filled from
	 * totalWinsVP. With no row, or on error, the default PlayerStats is returned.
	 */
	public PlayerStats getUserStats(Card myCard) {
		PlayerStats playerStats = new PlayerStats();
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT * FROM statistics where  userID = ?");
			statement.setString(1, myCard.extra);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					playerStats.duelWins = result.getInt("totalWinsD");
					playerStats.highScoreAgainstTime = result.getInt("totalScoreAT");
					playerStats.highScoreVsPlayers = result.getInt("totalScoreVP");
					playerStats.gamesPlayed = result.getInt("timesPlayed");
					playerStats.topPosition = result.getInt("totalWinsVP");
				}
			}
		}

		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getRoomCurrentLatter", e.getMessage());
			}
		}
		return playerStats;
	}

	/**
	 * Picks one random word from the category's table that starts with the given letter and has
	 * count above 4, so it also passes isWordLegit. letter indexes the Heb array when lang is 1
	 * and the Eng array when lang is 2. Any other lang leaves letters null. It returns null when
	 * no word matches or the query fails.
	 */
	public PlayerSlot getRandomWord(String categoryName, int letter, int lang) {
		PlayerSlot playerSlot = null;

		String[] letters = null;

		if (lang == 1) {
			letters = context.getResources().getStringArray(R.array.Heb);
		}
		else if (lang == 2) {
			letters = context.getResources().getStringArray(R.array.Eng);
		}

		try {
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT word FROM " + categoryTables.get(categoryName) + " WHERE count > 4 AND word LIKE ? ORDER BY RAND() LIMIT 1");
			statement.setString(1, letters[letter] + "%");
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					String word = result.getString("word");
					playerSlot = new PlayerSlot(new PlayerInfo(categoryName, true, -1), word);
				}
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getRandomWord", e.getMessage());
			}
		}
		return playerSlot;
	}

	/**
	 * Returns 1 when the room is full, 0 when it is not, and 2 when a query fails. It first copies
	 * the room row into the Room fields: maximum players into wins, language into mode, rounds
	 * into turn. Full means the maximum is not above the live player count; for example, a maximum
	 * of 4 with 4 live players gives 1. If no room row is found, wins keeps whatever value the
	 * caller left in it.
	 */
	public int isRoomFull(Room room) {
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			statement.execute("SELECT * FROM room where roomID = " + String.valueOf(room.stage));
			ResultSet result = statement.getResultSet();
			if (result != null) {
				while (result.next()) {
					room.stage = result.getInt("roomID");
					room.wins = result.getInt("maxNumOfplayers");
					room.losses = getRoomActivePlayers(room).size();
					// choices receives the shared activePositions list from the refresh thread,
					// not the result of the query above.
					room.choices = activePositions;
					room.mode = result.getInt("languageID");
					room.turn = result.getInt("numberOfRounds");
				}
			}
			room.losses = getRoomActivePlayers(room).size();
			if (room.wins <= room.losses) {
				return 1;
				// full
			}
			else {
				return 0;
				// not full
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getRoom", e.getMessage());
			}
		}
		return 2;// error
	}

	/**
	 * Returns the game's currentLetter, or -1 when there is no game row or the query fails.
	 */
	public int getRoomCurrentLetter(Room room) {
		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT currentLetter FROM game where  roomID = " + String.valueOf(room.stage));
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					return result.getInt("currentLetter");
				}
			}
		}

		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getRoomCurrentLatter", e.getMessage());
			}
		}
		return -1;
	}

	/**
	 * Returns the ID of the live non-bot player with the lowest masterPos, or "" when there is
	 * none. This is the same choice isOwnRoomMaster makes in Java.
	 */
	public String getRoomMasterId(Room room) {

		String roomMaster = "";
		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT userID  FROM playingNow  where  userID NOT LIKE '%CCR' AND TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) < 5 AND roomID = " + String.valueOf(room.stage) + " ORDER BY masterPos LIMIT 1");
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					roomMaster = result.getString("userID");
				}
			}
		}

		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "ifImMaster", e.getMessage());
			}
		}
		return roomMaster;

	}

	/**
	 * Returns room.status, or 0 when there is no row or the query fails. updateGameStatus writes
	 * this column, and getActiveRooms lists only rooms with status 1.
	 */
	public int getRoomStatus(Room room) {
		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT status FROM room where roomID = " + String.valueOf(room.stage));
			ResultSet result = statement.getResultSet();
			if (result != null && result.next()) {
				int status = result.getInt("status");
				statement.close();
				result.close();
				return status;
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getRoomStatus", e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Returns a Card built from the user's name, email and ID, or null when there is no users row
	 * or the query fails.
	 */
	public Card getUser(String fbID) {
		Card userCard = null;
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT fbID,name,email  FROM users  WHERE  fbID = ?");
			statement.setString(1, fbID);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					userCard = new Card(result.getString("name"), "", result.getString("email"), result.getString("fbID"), result.getString("fbID"));
				}
				statement.close();
				result.close();
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getUser", e.getMessage());
			}
		}
		return userCard;
	}

	/**
	 * Returns the submissions in one category for this room and round whose disapprovals are under
	 * half of the live non-bot players. Example: with 4 players, 0 or 1 votes pass (2 and 0 are
	 * below 4), while 2 votes (4) do not. getDisapproveWords uses the opposite condition.
	 */
	public ArrayList<Notice> getWordsInCate(Room room, PlayerInfo playerInfo) {
		ArrayList<Notice> notices = new ArrayList<Notice>();
		try {
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT userID,word from wordSubmit where roomID = " + String.valueOf(room.stage) + " AND cateName = ? AND numOfDisapprove * 2 < " + getRoomNumberOfPlayers(room) + " AND roundNumber = " + String.valueOf(room.level));

			statement.setString(1, playerInfo.name);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				while (result.next()) {
					notices.add(new Notice(playerInfo.name, result.getString("userID"), result.getString("word")));
				}
			}
			return notices;
		}
		catch (SQLException e) {

			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getWordsInCate", e.getMessage());
			}
		}
		return notices;
	}

	/**
	 * Finds the live non-bot player with the lowest masterPos and checks whether that is myUserId.
	 * The strict comparison keeps the first row found on a tie. Starting at 1000 means a position
	 * of 1000 or more is never chosen. It returns false on error or when no live player exists.
	 */
	public boolean isOwnRoomMaster(String myUserId, Room room) {

		String roomMaster = "";
		long time;
		int pos = 1000;
		int lowestPos = 1000;
		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT masterPos, TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) as time , userID  FROM playingNow  where  roomID = " + String.valueOf(room.stage));
			ResultSet result = statement.getResultSet();

			if (result != null) {
				while (result.next()) {
					time = result.getLong("time");
					if (time < 5) {
						if (!result.getString("userID").endsWith("CCR")) {
							pos = result.getInt("masterPos");
							if (pos < lowestPos) {
								lowestPos = pos;
								roomMaster = result.getString("userID");
							}
						}
					}

				}
			}

			if (myUserId.equals(roomMaster)) {
				return true;
			}

		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "ifImMaster", e.getMessage());
			}
		}
		return false;

	}

	/**
	 * Creates the room's game row, with room.level as currentRound and room.bonus as
	 * currentLetter. preparationsToNewRound later updates the same two columns.
	 */
	public Boolean insertNewGame(Room room) {
		try {
			Statement statement = connection.createStatement();
			statement.execute("insert into game(roomID,currentRound,currentLetter) values(" + String.valueOf(room.stage) + "," + String.valueOf(room.level) + "," + String.valueOf(room.bonus) + ")");
			return true;

		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "insertNewGame", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Multiplies the ready flags of the live rows, so a single 0 makes the product 0. Example:
	 * flags 1, 1, 0 give 0 and false. With no live rows the product stays 1, so the result is
	 * true.
	 */
	public boolean isAllReady(Room room) {
		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT ready, TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) as time FROM playingNow where roomID = " + String.valueOf(room.stage));
			ResultSet result = statement.getResultSet();
			if (result != null) {
				long time;
				int allReady = 1, ready = 0;
				while (result.next()) {
					time = result.getLong("time");
					ready = result.getInt("ready");
					if (time < 5) {
						allReady = allReady * ready;
					}
				}
				statement.close();
				if (allReady > 0) {
					return true;
				}
			}

		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "isAllReady", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Returns true at the first live row with ready = 1, and false otherwise or on error.
	 */
	public Boolean isAnyOneReady(Room room) {
		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT ready,TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) as time FROM playingNow where roomID = " + String.valueOf(room.stage));
			ResultSet result = statement.getResultSet();
			if (result != null) {

				long time;

				while (result.next()) {
					time = result.getLong("time");
					if (time < 5) {
						if (result.getInt("ready") == 1) {
							return true;
						}
					}
				}
			}

		}
		catch (SQLException e) {
			Log.println(Log.ERROR, "isAnyOneReady", e.getMessage());
		}
		return false;
	}

	/**
	 * Returns the ready value of the caller's own row at pos myCard.rank, or 0 when there is no
	 * such row.
	 */
	public int isReadyOVO(Card myCard) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT ready  FROM playingOVO  where  fbID = ? AND pos = " + String.valueOf(myCard.rank));
			statement.setString(1, myCard.extra);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					return result.getInt("ready");
				}
				statement.close();
				result.close();
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "isReadyOVO", e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Checks users.userID against the number with CCR appended for bots or CCA otherwise. It
	 * returns true if any row matches.
	 */
	public boolean isUserExisted(Integer fbID, Boolean isBot) {
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			if (isBot) {
				statement.execute("SELECT * FROM users where userID = '" + fbID + "CCR'");
			}
			else {
				statement.execute("SELECT * FROM users where userID = '" + fbID + "CCA'");
			}

			ResultSet result = statement.getResultSet();
			if (result != null && result.next()) {

				return true;
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "isUserExisted", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Deletes every row in the room with ready = 0, whatever its age. The deleted players'
	 * keepAliveInRoom threads then update zero rows and send those clients back to the menu.
	 */
	public void removeAFKFromPlayingNow(Room room) {
		try {
			Statement statement = connection.createStatement();
			statement.execute("DELETE FROM playingNow WHERE ready = 0 AND roomID = " + String.valueOf(room.stage));
		}
		catch (MySQLSyntaxErrorException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "removeAFKAndNotColseAppUsersFromPlayingNow", e.getMessage());
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "removeAFKAndNotColseAppUsersFromPlayingNow", e.getMessage());
			}
		}
	}

	/**
	 * Returns every category for the language as unselected PlayerInfo entries that carry their
	 * cateid.
	 */
	public List<PlayerInfo> selectCategories(int lang) {
		List<PlayerInfo> chosenCategories = new ArrayList<PlayerInfo>();
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			statement.execute("SELECT name,cateid FROM ( SELECT * FROM categories ORDER BY cateid DESC )cat WHERE cat.language =" + String.valueOf(lang));
			ResultSet result = statement.getResultSet();
			if (result != null) {
				String name;
				int cateid;
				while (result.next()) {
					name = result.getString("name");
					cateid = result.getInt("cateid");
					chosenCategories.add(new PlayerInfo(name, false, cateid));
				}
			}
			statement.close();

		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "selectCategories", e.getMessage());
			}
		}
		return chosenCategories;
	}

	/**
	 * Reads the room's category IDs, stored as a list separated and ended by "~" (the format
	 * addNewRoom writes). It returns the matching categories as selected entries, in ascending ID
	 * order.
	 */
	public List<PlayerInfo> getSelectedCategories(Room room) {
		List<PlayerInfo> chosenCategories = new ArrayList<PlayerInfo>();
		String cateIDs = "";

		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT categoriesID FROM room WHERE roomID=" + String.valueOf(room.stage));
			ResultSet result = statement.getResultSet();
			if (result != null) {
				while (result.next()) {
					cateIDs = result.getString("categoriesID");
				}
			}
			statement.close();
			result.close();
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "AllSelectedCategories", e.getMessage());
			}
		}

		// Example: "3~7~12~" becomes "3,7,12," and then "3,7,12", giving three IN placeholders. An
		// empty value stays "" and yields one placeholder bound to "", which matches no category.
		cateIDs = cateIDs.replace("~", ",");
		cateIDs = cateIDs.substring(0, Math.max(0, cateIDs.length() - 1));

		try {
			String[] categoryIds = cateIDs.split(",", -1);
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT cateid,name FROM categories WHERE cateid IN (" + placeholders(categoryIds.length) + ") ORDER BY cateid ASC");
			for (int i = 0; i < categoryIds.length; i++) {
				statement.setString(i + 1, categoryIds[i]);
			}
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				String name;
				int cateid;
				while (result.next()) {
					name = result.getString("name");
					cateid = result.getInt("cateid");
					chosenCategories.add(new PlayerInfo(name, true, cateid));
				}
			}
		}
		catch (SQLException e) {
			Log.println(Log.ERROR, "AllSelectedCategories", e.getMessage());
		}
		return chosenCategories;
	}

	/**
	 * Returns this round's submissions that have neither votes nor approval. Approved words sit at
	 * -10 and voted words are above 0, so only rows at exactly 0 come back. The same word from
	 * different users appears once per submission.
	 */
	public List<PlayerSlot> selectUsersWords(Room room) {
		ArrayList<PlayerSlot> chosenWords = new ArrayList<PlayerSlot>();
		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT cateName,word from wordSubmit where roomID = " + String.valueOf(room.stage) + " AND roundNumber = " + String.valueOf(room.level) + " AND numOfDisapprove = 0");
			ResultSet result = statement.getResultSet();
			if (result != null) {
				while (result.next()) {
					PlayerSlot playerSlot = new PlayerSlot();
					playerSlot.category = new PlayerInfo();
					playerSlot.category.name = result.getString("cateName");
					playerSlot.word = result.getString("word");
					chosenWords.add(playerSlot);
				}
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "selectUsersWords", e.getMessage());
			}
		}
		return chosenWords;
	}

	/**
	 * Moves the game row to the next round, taking the round from room.level and the letter from
	 * room.bonus.
	 */
	public void preparationsToNewRound(Room room) {

		try {
			Statement statement = connection.createStatement();
			try {
				statement.execute("update game set currentRound = " + String.valueOf(room.level) + " , currentLetter = " + String.valueOf(room.bonus) + " where roomID = " + String.valueOf(room.stage));
			}
			catch (MySQLSyntaxErrorException e) {
				if (e.getMessage() != null) {
					Log.println(Log.ERROR, "PreparationsToNewRound", e.getMessage());
				}

			}
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "PreparationsToNewRound", e.getMessage());
			}
		}
	}

	/**
	 * Clears the ready flag of every player in the room, bots included.
	 */
	public void setAllNotReady(Room room) {

		try {
			Statement statement = connection.createStatement();
			try {
				statement.execute("update playingNow set ready = " + String.valueOf(0) + " where roomID = " + String.valueOf(room.stage));

			}
			catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setAllNotReady", e.getMessage());
			}

		}
		catch (Exception e) {
			Log.println(Log.ERROR, "setAllNotReady", e.getMessage());
		}
	}

	/**
	 * Writes the round, letter and category indexes into the roomOVO row keyed by the rank and ID
	 * of slotPair.lesserItem(). getCurrentLetterCateAndRoundOVO reads that row with the same key.
	 */
	public void setCurrentLetterCateAndRoundOVO(SlotPair slotPair) {
		try {
			ensureConnection();
			Card lesser = slotPair.lesserItem();
			java.sql.PreparedStatement statement = connection.prepareStatement("update roomOVO set currentRound = " + String.valueOf(slotPair.round) + ", currentLetter = " + String.valueOf(slotPair.letterIndex) + ", currentCate = " + String.valueOf(slotPair.categoryIndex) + "  where master_pos = " + String.valueOf(lesser.rank) + " AND master_fbID = ?");
			try {
				statement.setString(1, lesser.extra);
				statement.execute();
			}
			catch (MySQLSyntaxErrorException e) {
				if (e.getMessage() != null) {
					Log.println(Log.ERROR, "setCurrentLetterCateAndRoundOVO", e.getMessage());
				}
			}

		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "setCurrentLetterCateAndRoundOVO", e.getMessage());
			}
		}
	}

	/**
	 * Adds one disapproval vote to the matching submissions. The vote total is compared against
	 * the live player count in getWordsInCate and getDisapproveWords.
	 */
	public void setDisapproveWord(PlayerSlot playerSlot, Room room) {
		try {
			java.sql.PreparedStatement statement = connection.prepareStatement("update wordSubmit set numOfDisapprove = numOfDisapprove + 1 where roomID = " + String.valueOf(room.stage) + " AND word = ? AND cateName = ? AND roundNumber = " + String.valueOf(room.level));

			try {
				statement.setString(1, playerSlot.word);
				statement.setString(2, playerSlot.category.name);
				statement.execute();

			}
			catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setDisapproveWord", e.getMessage());
			}

		}
		catch (Exception e) {
			Log.println(Log.ERROR, "setDisapproveWord", e.getMessage());
		}
	}

	/**
	 * Closes the shared static connection, so once this runs every other user of the class loses
	 * the connection too.
	 */
	@Override
	protected void finalize() {
		try {
			connection.close();
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "finalize", e.getMessage());
			}
		}
	}

	/**
	 * Removes the user's row from the room. If the user's heartbeat is still running, it then
	 * updates zero rows and returns to the menu.
	 */
	public void removeUserFromPlaying(Card myCard, Room room) {
		try {
			java.sql.PreparedStatement statement = connection.prepareStatement("DELETE FROM playingNow WHERE roomID = " + String.valueOf(room.stage) + " AND userID = ?");
			statement.setString(1, myCard.extra);
			statement.execute();
		}
		catch (MySQLSyntaxErrorException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "RemoveUserFromPlaying", e.getMessage());
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "RemoveUserFromPlaying", e.getMessage());
			}
		}
	}

	/**
	 * Checks each unvoted submission of the round against the word tables. Words that pass are
	 * marked approved (-10); failing words stay at 0. Returns true if any word failed, and a query
	 * error inside isWordLegit counts as a failure.
	 */
	public Boolean setGoodWordAtCurrentRound(Room room) {
		Boolean haveBadWords = false;
		try {
			for (PlayerSlot playerSlot : selectUsersWords(room)) {
				if (!isWordLegit(playerSlot, room.mode)) {
					haveBadWords = true;
				}
				else {
					setWordApproved(playerSlot, room);
				}
			}
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "setGoodWordAtCurrentRound", e.getMessage());
			}
		}
		return haveBadWords;

	}

	/**
	 * Sets lastUpdate to a fixed timestamp far in the past, so every 5-second liveness check
	 * treats the user as gone at once. With a room, only that room's row is changed; with null,
	 * all of the user's playingNow rows are.
	 */
	public void setUserAFK(Card myCard, Room room) {
		try {
			ensureConnection();
			try {
				if (room != null) {
					java.sql.PreparedStatement statement = connection.prepareStatement("update playingNow set lastUpdate = '1995-03-03 21:58:38'  where roomID = " + String.valueOf(room.stage) + " AND userID = ?");
					statement.setString(1, myCard.extra);
					statement.execute();
				}
				else if (room == null) {
					java.sql.PreparedStatement statement = connection.prepareStatement("update playingNow set lastUpdate = '1995-03-03 21:58:38'  where  userID = ?");
					statement.setString(1, myCard.extra);
					statement.execute();
				}

			}
			catch (MySQLSyntaxErrorException e) {
				if (e.getMessage() != null) {
					Log.println(Log.ERROR, "SetUserAFK", e.getMessage());
				}
			}
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "SetUserAFK", e.getMessage());
			}
		}
	}

	/**
	 * Sets the user's ready flag in this room to the given value. isAllReady and isAnyOneReady
	 * read the same column.
	 */
	public void setIfUserReady(Card myCard, Room room, int ready) {
		try {
			java.sql.PreparedStatement statement = connection.prepareStatement("update playingNow set ready = " + String.valueOf(ready) + " where roomID=" + String.valueOf(room.stage) + " AND userID = ?");
			try {
				statement.setString(1, myCard.extra);
				statement.execute();
			}
			catch (MySQLSyntaxErrorException e) {
				if (e.getMessage() != null) {
					Log.println(Log.ERROR, "setIfUserReady", e.getMessage());
				}
			}
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "setIfUserReady", e.getMessage());
			}
		}
	}

	/**
	 * Inserts one submission per non-empty word for this room and round. When room.mode is 2 the
	 * words are first upper-cased with Locale.US, which changes the caller's PlayerSlot objects in
	 * place. The first failure stops the loop and returns false, and rows inserted before it stay.
	 */
	public Boolean addMyWords(List<PlayerSlot> myWords, Room room, Card myCard) {
		try {
			int i = 0;
			if (room.mode == 2) {
				for (PlayerSlot playerSlot : myWords) {
					myWords.get(i).word = playerSlot.word.toUpperCase(Locale.US);
					i++;
				}
			}
			java.sql.PreparedStatement statement = connection.prepareStatement("insert into wordSubmit(userID,roomID,cateName,word,roundNumber) values(?," + String.valueOf(room.stage) + ",?,?," + String.valueOf(room.level) + ")");
			for (PlayerSlot playerSlot : myWords) {
				if (!playerSlot.word.equals("")) {
					statement.setString(1, myCard.extra);
					statement.setString(2, playerSlot.category.name);
					statement.setString(3, playerSlot.word);
					statement.execute();
				}
			}
			return true;
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "addMyWords", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Adds one to MyScore in the row of slotPair.second, the same row setMyWordOVO writes.
	 */
	public void setMyScoreOVO(SlotPair slotPair) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("UPDATE playingOVO set MyScore = MyScore + 1  WHERE pos = " + String.valueOf(slotPair.second.rank) + " AND fbID = ?");
			try {
				statement.setString(1, slotPair.second.extra);
				statement.execute();
			}
			catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setMyScoreOVO", e.getMessage());
			}
		}
		catch (Exception e) {
			Log.println(Log.ERROR, "setMyScoreOVO", e.getMessage());
		}
	}

	/**
	 * Creates a room row and stores the generated roomID in room.stage. Returns true only when a
	 * key was read back.
	 */
	public Boolean addNewRoom(Room room) {
		String categoryIDs = "";

		// The score of each active PlayerInfo is joined with "~". Example: active entries with
		// scores 3 and 7 give "3~7~", which getSelectedCategories and getActiveRooms parse.
		for (int i = 0; i < room.players.size(); i++) {
			if (room.players.get(i).active) {
				categoryIDs = categoryIDs + String.valueOf(room.players.get(i).score) + "~";
			}
		}

		ResultSet generatedKeys = null;
		String sql = "insert into room(maxNumOfplayers,categoriesID,languageID,numberOfRounds) values(" + String.valueOf(room.wins) + ",?," + String.valueOf(room.mode) + "," + String.valueOf(room.turn) + ")";
		PreparedStatement statement = null;
		try {

			ensureConnection();
			// The cast needs the driver's own PreparedStatement class, so this relies on the
			// connection coming from that driver.
			statement = (PreparedStatement) connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			statement.setString(1, categoryIDs);

			int success = statement.executeUpdate();
			if (success == 0) {
				Log.println(Log.ERROR, "addNewRoom", "0");
				return false;
			}
			else {
				generatedKeys = statement.getGeneratedKeys();
				if (generatedKeys.next()) {
					room.stage = generatedKeys.getInt(1);
					return true;
				}
				else {
					Log.println(Log.ERROR, "addNewRoom", "1");
					return false;
				}
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "addNewRoom", e.getMessage());
			}
		}
		finally {
			if (generatedKeys != null) {
				try {
					generatedKeys.close();
				}
				catch (SQLException e) {
					Log.println(Log.ERROR, "addNewRoom", "2");
					return false;
				}
			}
			if (statement != null) {
				try {
					statement.close();
				}
				catch (SQLException e) {
					Log.println(Log.ERROR, "addNewRoom", "3");
					return false;
				}
			}
		}
		return false;
	}

	public void setMyWordOVO(SlotPair slotPair) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("UPDATE playingOVO set lastWord = ?  WHERE pos = " + String.valueOf(slotPair.second.rank) + " AND fbID = ?");
			try {
				statement.setString(1, slotPair.myWord);
				statement.setString(2, slotPair.second.extra);
				statement.execute();
			}
			catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setMyWordOVO 1", e.getMessage());
			}
		}
		catch (Exception e) {
			Log.println(Log.ERROR, "setMyWordOVO 2", e.getMessage());
		}
	}

	/**
	 * Adds random words for each bot card (ID ending in CCR) in room.tiles, using the round letter
	 * room.bonus and the language room.mode. For each category, the bot gets a base chance from 40
	 * to 74, drawn from nextInt(35). Each of five passes adds a word with that percentage chance,
	 * and each success halves the chance while it is above 5. Example: 60 becomes 30, 15, 7, then
	 * 3, where it stays. The words are stored through addMyWords under the bot's ID.
	 */
	public void addBotWords(Room room, int turn) {

		Random random = new Random();
		List<PlayerSlot> selectedWords = new ArrayList<PlayerSlot>();
		PlayerSlot playerSlot;
		int chance;
		int tries;
		for (Card c : room.tiles) {
			if (c.extra.endsWith("CCR") && c != null) {
				selectedWords.clear();

				for (PlayerInfo playerInfo : room.players) {
					chance = 40 + random.nextInt(35);
					for (int i = 0; i < 5; i++) {
						if (chance > random.nextInt(100)) {
							tries = 0;
							// Draws up to five times to avoid a word already in the list. Only
							// words found within the first four draws are kept, because reaching
							// tries == 5 skips the add.
							do {

								playerSlot = getRandomWord(playerInfo.name, room.bonus, room.mode);
								tries++;
							}
							while (playerSlot != null && selectedWords.contains(playerSlot) && tries != 5);

							if (playerSlot != null && tries != 5) {
								selectedWords.add(playerSlot);
							}

							if (chance > 5) {

								chance = chance / 2;

							}
						}
					}
				}
				addMyWords(selectedWords, room, c);

			}
		}
	}

	/**
	 * Sets the ready value of the caller's own playingOVO row, identified by myCard.rank and its
	 * ID.
	 */
	public void setReadyOVO(Card myCard, int isReadyVal) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("update playingOVO set ready = " + String.valueOf(isReadyVal) + "  where pos = " + String.valueOf(myCard.rank) + " AND fbID = ?");
			try {
				statement.setString(1, myCard.extra);
				statement.execute();
			}
			catch (MySQLSyntaxErrorException e) {
				if (e.getMessage() != null) {
					Log.println(Log.ERROR, "setReadyOVO", e.getMessage());
				}
			}
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "setReadyOVO", e.getMessage());
			}
		}
	}

	/**
	 * Inserts the player's presence row for the room. A selected card is inserted with lastUpdate
	 * two hours ahead, so TIMESTAMPDIFF to now is about -7200. That is below 5, so the row stays
	 * live for two hours without a heartbeat and skips the capacity check. Other players are
	 * refused once the live count reaches room.wins.
	 */
	public Boolean addPlayerToPlayingNow(Room room, Card myCard) {
		try {
			ensureConnection();
			int success;
			String sql;
			java.sql.PreparedStatement statement;
			if (myCard.selected) {
				sql = "insert into playingNow(userID,roomID,lastUpdate,totalScore,ready) values(?," + String.valueOf(room.stage) + ", DATE_ADD(NOW(), INTERVAL 2 HOUR) ," + String.valueOf(0) + "," + String.valueOf(0) + ")";
				statement = connection.prepareStatement(sql);
				statement.setString(1, myCard.extra);
				success = statement.executeUpdate();
			}
			else { // Case that player want join
				if (getRoomActivePlayers(room).size() >= room.wins) {
					return false;
				}
				sql = "insert into playingNow(userID,roomID,lastUpdate,totalScore,ready) values(?," + String.valueOf(room.stage) + ", NOW() ," + String.valueOf(0) + "," + String.valueOf(0) + ")";
				statement = connection.prepareStatement(sql);
				statement.setString(1, myCard.extra);
				success = statement.executeUpdate();

			}

			if (success == 0) {
				return false;
			}
			else {
				return true;
			}
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "addThisPlayerToPlayingNow", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Sets the ready flag only for the room's bot rows, those with IDs ending in CCR.
	 */
	public void setBotsReady(Room room, int ready) {
		try {
			Statement statement = connection.createStatement();
			try {
				statement.execute("update playingNow set ready = " + String.valueOf(ready) + " where roomID = " + String.valueOf(room.stage) + " AND userID LIKE '%CCR'");

			}
			catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setAllNotReady", e.getMessage());
			}

		}
		catch (Exception e) {
			Log.println(Log.ERROR, "setAllNotReady", e.getMessage());
		}
	}

	/**
	 * Adds one to the room's player count only while it is below the maximum, in a single
	 * statement, so the check and the increment happen together. Example: 3 of 4 gives true and 4;
	 * 4 of 4 updates nothing and gives false.
	 */
	public Boolean addPlayerToRoom(Card myCard, Room room) {
		try {
			Statement statement = connection.createStatement();
			int success = statement.executeUpdate("update room set numberOfplayers = numberOfplayers + 1 where roomID = " + String.valueOf(room.stage) + " AND numberOfplayers < maxNumOfplayers");
			if (success == 1) {
				return true;
			}
			return false;
		}
		catch (MySQLSyntaxErrorException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "addThisPlayerToRoom", e.getMessage());
			}
		}
		catch (SQLException e) {
			Log.println(Log.ERROR, "addThisPlayerToRoom", e.getMessage());
		}
		return false;
	}

	/**
	 * Overwrites the room's player count with num, without the maximum check that addPlayerToRoom
	 * applies.
	 */
	public void setRoomNumberOfPlayers(Room room, int num) {
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			try {
				statement.execute("update room set numberOfplayers = " + String.valueOf(num) + "  where roomID = " + String.valueOf(room.stage));
			}
			catch (MySQLSyntaxErrorException e) {
				if (e.getMessage() != null) {
					Log.println(Log.ERROR, "SetUserAFK", e.getMessage());
				}
			}
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "SetUserAFK", e.getMessage());
			}
		}
	}

	/**
	 * Registers the user by inserting a coins row with 3 coins, a statistics row and a users row,
	 * in that order. An empty artist value is replaced by the ID before it is stored as the email.
	 * Each insert is separate, so a failure leaves the earlier rows in place and returns false.
	 */
	public boolean addUser(Card myCard) {
		try {
			String name = myCard.getTitle();

			if (myCard.getArtist().equals("")) {
				myCard.setArtist(myCard.extra);
			}

			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("insert into coins(userID,numCoins,lastUpdate) values(?,3,NOW())");

			statement.setString(1, myCard.extra);
			statement.execute();
			statement = connection.prepareStatement("insert into statistics(userID) values(?)");
			statement.setString(1, myCard.extra);
			statement.execute();
			java.sql.PreparedStatement insertUser = connection.prepareStatement("insert into users(fbID,name,email) values(?,?,?)");
			insertUser.setString(1, myCard.extra);
			insertUser.setString(2, name);
			insertUser.setString(3, myCard.getArtist());
			insertUser.execute();
			return true;
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "addUser", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Updates the stored name of the user identified by myCard.extra.
	 */
	public void setUserName(Card myCard) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("UPDATE users set name = ?  WHERE  fbID = ?");
			String name = myCard.getTitle();
			try {
				statement.setString(1, name);
				statement.setString(2, myCard.extra);
				statement.execute();
			}
			catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setUserName 1", e.getMessage());
			}
		}
		catch (Exception e) {
			Log.println(Log.ERROR, "setUserName 2", e.getMessage());
		}
	}

	/**
	 * Writes the room status. Only rooms set to 1 are listed by getActiveRooms.
	 */
	public void updateGameStatus(int status, Room room) {
		try {
			Statement statement = connection.createStatement();
			statement.execute("update room set status = " + String.valueOf(status) + " where roomID=" + String.valueOf(room.stage));

		}
		catch (MySQLSyntaxErrorException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "updateGameStatus", e.getMessage());
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "updateGameStatus", e.getMessage());
			}
		}
	}

	/**
	 * Lists rooms in the language with status 1 and at least one live playingNow row. A room is
	 * kept only if its live player count (losses) is above 0 and differs from the maximum (wins).
	 * Each live count comes from a separate getRoomActivePlayers query per room.
	 */
	public ArrayList<Room> getActiveRooms(int lang) {
		ArrayList<Room> activeRooms = new ArrayList<Room>();
		try {
			ensureConnection();
			Statement statement = connection.createStatement();
			statement.execute("SELECT room.roomID roomID,room.maxNumOfplayers maxNumOfplayers,room.categoriesID categoriesID,room.numberOfplayers numberOfplayers ,room.numberOfRounds numberOfRounds FROM room, (SELECT playingNow.roomID roomID FROM playingNow WHERE TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW())<5 GROUP BY playingNow.roomID) rooms WHERE rooms.roomID=room.roomID AND room.status=1 AND room.languageID = " + String.valueOf(lang));

			ResultSet result = statement.getResultSet();
			if (result != null) {
				while (result.next()) {
					Room room = new Room();
					room.wins = result.getInt("maxNumOfplayers");
					// Counts the stored category IDs; split drops the trailing empty piece, so
					// "3~7~" counts 2.
					room.rank = result.getString("categoriesID").split("~").length;
					room.turn = result.getInt("numberOfRounds");
					room.stage = result.getInt("roomID");
					room.losses = getRoomActivePlayers(room).size();
					if (room.losses > 0 && room.losses != room.wins) {
						activeRooms.add(room);
					}
				}

			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getActiveRooms", e.getMessage());
			}
		}
		return activeRooms;
	}

	/**
	 * Fills slotPair.letterIndex and categoryIndex from the roomOVO row keyed by
	 * slotPair.lesserItem(). When no row exists, both fields keep their previous values.
	 */
	public void getCurrentLetterCateAndRoundOVO(SlotPair slotPair) {
		try {
			ensureConnection();
			Card lesser = slotPair.lesserItem();
			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT currentLetter,currentCate,currentRound  FROM roomOVO  WHERE  master_fbID = ? AND master_pos = " + String.valueOf(lesser.rank));
			statement.setString(1, lesser.extra);
			statement.execute();
			ResultSet result = statement.getResultSet();
			if (result != null) {
				if (result.next()) {
					slotPair.letterIndex = result.getInt("currentLetter");
					slotPair.categoryIndex = result.getInt("currentCate");
				}
				statement.close();
				result.close();
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getCurrentLetterCateAndRoundOVO", e.getMessage());
			}
		}
	}

	/**
	 * Stores myCard.count as the user's total score, replacing the old value rather than adding to
	 * it.
	 */
	public void updateMyScore(Room room, Card myCard) {
		try {
			java.sql.PreparedStatement statement = connection.prepareStatement("update playingNow set totalScore = " + String.valueOf(myCard.count) + " where roomID = " + String.valueOf(room.stage) + " AND userID = ?");
			try {
				statement.setString(1, myCard.extra);
				statement.execute();
			}
			catch (MySQLSyntaxErrorException e) {
				if (e.getMessage() != null) {
					Log.println(Log.ERROR, "updateMyScore", e.getMessage());
				}
			}
		}
		catch (Exception e) {
			Log.println(Log.ERROR, "updateMyScore", e.getMessage());
		}
	}

	/**
	 * Returns this round's words whose disapprovals reach half of the live non-bot players, each
	 * labelled "word (category)" and listed once. Example: with 4 players, 2 votes gives 4, which
	 * is not below 4, so the word is listed.
	 */
	public List<String> getDisapproveWords(Room room) {
		List<String> disapproveWords = new ArrayList<String>();
		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT cateName, word from wordSubmit where roomID = " + String.valueOf(room.stage) + " AND NOT numOfDisapprove * 2 < " + getRoomNumberOfPlayers(room) + " AND roundNumber = " + String.valueOf(room.level));
			ResultSet result = statement.getResultSet();
			if (result != null) {
				String word;
				while (result.next()) {
					word = result.getString("word") + " (" + result.getString("cateName") + ")";
					if (!disapproveWords.contains(word)) {
						disapproveWords.add(word);
					}
				}
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getDisapproveWords", e.getMessage());
			}
		}
		return disapproveWords;
	}

	/**
	 * Adds the match results to the lifetime counters and raises timesPlayed by one. scoreAT is
	 * also added to weeklyScoreAT and DgamesWon to weeklyWinsD, the two columns getLeaderBoard
	 * ranks in modes 1 and 2.
	 */
	public void updateMyStats(Card myCard, int won, int scoreVP, int scoreAT, int DgamesWon) {
		try {
			ensureConnection();
			java.sql.PreparedStatement statement = connection.prepareStatement("UPDATE statistics SET totalWinsD = totalWinsD + " + String.valueOf(DgamesWon) + ", totalScoreAT = totalScoreAT + " + String.valueOf(scoreAT) + ", totalScoreVP = totalScoreVP + " + String.valueOf(scoreVP) + ", weeklyScoreAT = weeklyScoreAT + " + String.valueOf(scoreAT) + ", timesPlayed = timesPlayed + 1 , totalWinsVP = totalWinsVP + " + String.valueOf(won) + ", weeklyWinsD = weeklyWinsD + " + String.valueOf(DgamesWon) + " WHERE userID = ?");
			statement.setString(1, myCard.extra);
			statement.execute();
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "updateMyStats", e.getMessage());
			}
		}
	}

	/**
	 * Expects playersKey as masterPos values separated and ended by commas. The trailing comma is
	 * stripped before splitting, so the input must not be empty. It returns a Card for each live
	 * matching player, with ID, users.userID, email, name, position and a picture in tag, using
	 * the same CCR/CCA rules as the leaderboard.
	 */
	public List<Card> getFullDetailsActivePlayers(Room room, String playersKey) {
		List<Card> players = new ArrayList<Card>();
		try {

			String[] positions = playersKey.substring(0, playersKey.length() - 1).split(",", -1);

			java.sql.PreparedStatement statement = connection.prepareStatement("SELECT playingNow.userID fbID,playingNow.masterPos masterPos,users.userID userID,users.email email,users.name name,TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) as time FROM playingNow, users where playingNow.masterPos IN (" + placeholders(positions.length) + ") AND playingNow.roomID = " + String.valueOf(room.stage) + " AND users.fbID = playingNow.userID");
			for (int i = 0; i < positions.length; i++) {
				statement.setString(i + 1, positions[i]);
			}
			statement.execute();
			ResultSet result = statement.getResultSet();

			if (result != null) {
				while (result.next()) {
					long time = result.getLong("time");
					if (time < 5) {
						Card card = new Card();
						card.setGenre(result.getString("userID"));
						card.extra = result.getString("fbID");
						card.setArtist(result.getString("email"));
						card.setTitle(result.getString("name"));
						card.rank = result.getInt("masterPos");

						if (card.extra.endsWith("CCA") || card.extra.endsWith("CCR")) {
							if (card.extra.endsWith("CCR")) {
								card.tag = BitmapFactory.decodeResource(context.getResources(), R.drawable.mustachebot_small);
							}
						}
						else {
							try {
								URL url = new URL("https://graph.facebook.com/" + card.extra + "/picture?type=small");
								InputStream picture = url.openConnection().getInputStream();
								card.tag = BitmapFactory.decodeStream(picture);
								picture.close();
							}
							catch (IOException e) {
								e.printStackTrace();
							}
						}

						players.add(card);
					}

				}
				statement.close();
				result.close();
			}
			return players;
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getFullDetailsActivePlayers", e.getMessage());
			}
		}
		return players;
	}

	/**
	 * Runs the same query as getRoomCurrentLetter but returns 0 rather than -1 when there is no
	 * row or the query fails.
	 */
	public int getGameLetter(Room room) {

		try {
			Statement statement = connection.createStatement();
			statement.execute("SELECT currentLetter FROM game where roomID = " + String.valueOf(room.stage));
			ResultSet result = statement.getResultSet();
			if (result != null && result.next()) {
				int letter = result.getInt("currentLetter");
				statement.close();
				result.close();
				return letter;
			}
		}
		catch (SQLException e) {
			if (e.getMessage() != null) {
				Log.println(Log.ERROR, "getGameLetter", e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Builds a list of count JDBC placeholders: 3 gives "?,?,?" and 0 gives "".
	 */
	private static String placeholders(int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append('?');
		}
		return builder.toString();
	}
}
