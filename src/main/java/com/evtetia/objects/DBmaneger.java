/*
 * Gives the app one shared static JDBC connection to a remote MySQL database and wraps every query
 * the game needs: accounts, coins and statistics, multiplayer rooms with their playingNow presence
 * table, submitted words and their votes, leaderboards, and a one-vs-one lobby in playingOVO and
 * roomOVO. getInstance builds the single object, whose constructor fills the category-to-table map
 * and may start connectionCheck. Many methods call connectionCheck first, which blocks until the
 * connection is valid and reconnects in the background when needed. Presence everywhere means a
 * lastUpdate or imHereUpdate column less than five seconds old, which background threads refresh
 * every three seconds while InRoom stays true. The static context mThis must be set before
 * getInstance, because the constructor, the reconnect dialog, resource lookups and activity
 * launches all use it.
 */
package com.evtetia.objects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.util.Log;

import com.evtetia.countrycity.MenuActivity;
import com.evtetia.countrycity.R;
import com.evtetia.popUpWindows.ProDialog;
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

/**
 * All state lives in static fields, so the instance and every static helper share one connection,
 * one player-position list and one InRoom flag.
 */
public class DBmaneger {
	/**
	 * Loop flag of the heartbeat and refresh threads: they set it true when they start and stop
	 * after the pass in which it turns false, either because the heartbeat row disappeared or
	 * because other code cleared it.
	 */
	public static boolean InRoom;
	/**
	 * Remembers which branch of connect last succeeded (2 or 3); once set, that branch is taken on
	 * every later attempt whatever Counter is, and 0 means no success yet.
	 */
	private static int connectID = 0;
	private static DBmaneger instance = null;
	/**
	 * The single connection used by every query; connect replaces it, and Reconnect and finalize
	 * close it.
	 */
	public static Connection connection = null;
	/**
	 * Handles of the background loops; updateIplaying and updateIplayingOVO both store into the
	 * same field, so it holds only the most recently started one.
	 */
	public static Thread updateIplayingThread = null,RefreshPlayersSetThread = null;
	/**
	 * Latest masterPos list of active players in the current room; connect resets it to an empty
	 * list, RefreshPlayersSetThread replaces it every three seconds, and getRoom copies it into
	 * the room.
	 */
	public static List<Integer> PlayersPos = null;
	/**
	 * Context used to start activities, read resources and preferences and host the reconnect
	 * dialog; it must be non-null before getInstance runs.
	 */
	public static Context mThis = null;
	/**
	 * Wait dialog shown while Reconnect runs; a new one is created on each reconnect.
	 */
	private static ProDialog ProWait = null;
	/**
	 * True while connect is running; the helper thread in connectionCheck does not start a
	 * Reconnect while it is set, so two reconnect loops do not overlap.
	 */
	public static boolean isConnectingNow = false;
	
	/**
	 * Maps each category label, Hebrew or English, to the name of its word table; isWordLegit and
	 * getRandomWord splice the looked-up name into their SQL, and map.get gives null for a label
	 * missing here. It is filled only by the constructor.
	 */
	public static Map<String, String> map = null;
	
	/**
	 * Closes the shared static connection when this object is collected; other code still holding
	 * connection then finds it closed, which makes connectionCheck reconnect.
	 */
	@Override
	protected void finalize() {
		try {
			connection.close();
			Log.w("myApp", "no networkn\n DFGHJKLDFGHJK");
		} catch (SQLException e) {
			if(e.getMessage() != null) Log.println(Log.ERROR, "finalize", e.getMessage());
		}
	}
	
	/**
	 * Builds the category map and, unless the current context's simple class name is MainActivity,
	 * runs connectionCheck on a new thread so the connection opens without blocking the caller.
	 */
	public DBmaneger(){
		// The map is rebuilt on each construction; Hebrew labels point to Z1 tables and English
		// labels to Z2 tables with the same suffix, so one category shares a table suffix in both
		// languages.
		map = new HashMap<String, String>();
		
		
		//Hebrew categories
		map.put("חי", "Z1Animals"); 
		map.put("ספר", "Z1Books");      
		map.put("ילד", "Z1Boys");      
		map.put("אישיות", "Z1Celebrities");      
		map.put("עיר", "Z1Citys");      
		map.put("ארץ", "Z1Countries");      
		map.put("מאכל", "Z1Food");    
		map.put("משחק", "Z1Games");      
		map.put("ילדה", "Z1Girls");  
		map.put("צומח", "Z1Growing");      
		map.put("דומם", "Z1Inanimate");      
		map.put("סרט", "Z1Movies");      
		map.put("מקצוע", "Z1Professions");      
		map.put("תוכנית טלוויזיה", "Z1TV_shows");   
		
		//English categories
		map.put("Animals", "Z2Animals");
		map.put("Books", "Z2Books");
		map.put("Boys names", "Z2Boys");
		map.put("Celebrities", "Z2Celebrities");
		map.put("Citys", "Z2Citys");
		map.put("Countries", "Z2Countries");
		map.put("Food", "Z2Food");
		map.put("Games", "Z2Games");
		map.put("Girls names", "Z2Girls");
		map.put("Growing", "Z2Growing");
		map.put("Inanimate", "Z2Inanimate");
		map.put("Movies", "Z2Movies");
		map.put("Professions", "Z2Professions");
		map.put("TV shows", "Z2TV_shows");
		
		// Only the simple class name of mThis is compared; a null mThis throws here.
		if(!mThis.getClass().getSimpleName().equals("MainActivity")) new Thread(new Runnable(){
				@Override
				public void run() {
					DBmaneger.connectionCheck();
				}
			}).start();
	}
	
	/**
	 * Attempt counter of connect, reset to 1 on each call and raised after every failed attempt.
	 */
	public static int Counter;
	
	/**
	 * Tries to open the connection, pausing 500 ms after each failure, and returns true on success
	 * or false once Counter reaches 7. With connectID still 0 and firsttimeloading true, attempts
	 * 1 and 2 take the first branch, 3 and 4 the second, and 5 and 6 throw at once, so at most
	 * four real connection attempts are made before giving up. After a success connectID pins
	 * later calls to the branch that worked.
	 */
	public static Boolean connect() {

		Counter = 1;
		// Replacing PlayersPos here discards positions gathered before the reconnect.
		PlayersPos = new ArrayList<Integer>();
        
		while (true) {
			try {
				isConnectingNow = true;
				// Loading the driver class registers it with DriverManager so getConnection can
				// resolve the jdbc:mysql URL; any failure here, including a missing class, is
				// caught below as a failed attempt.
				Class.forName("com.mysql.jdbc.Driver");
				// The URL requests Unicode with UTF-8 so Hebrew category names and words keep
				// their characters in both directions.
				String url = "jdbc:mysql://sql4.freesqldatabase.com:3306/DB_NAME?" +
						"user=DB_USER&password=DB_PASSWORD&" +
						"useUnicode=true&characterEncoding=UTF-8";
				if (((Counter < 3) && firsttimeloading) || connectID == 2) {
					connection = DriverManager.getConnection(url);
					connectID = 2;
				} else if (((Counter < 5) && firsttimeloading) || connectID == 3) {
					connection = DriverManager.getConnection(url);
					connectID = 3;
				} else {
					throw new SQLException("no connection attempt left");
				}
				// Both exit paths clear isConnectingNow, so connectionCheck can start another
				// reconnect later.
				isConnectingNow = false;
				firsttimeloading = true;
				return true;
				
			} catch (Exception e) {
				
				if(e.getMessage() != null) Log.println(Log.ERROR, "connect", e.getMessage());
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
                // Counter rises after the pause, so the give-up check sees the number of the next
                // attempt; six failures make it 7.
                Counter++;
                if(Counter == 7)
                {
                    isConnectingNow = false;
                    return false;
                }
			}
		}//end while
	}//connect method
    
    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static DBmaneger getInstance()  {
        if (instance == null) {
            instance = new DBmaneger();
        } else if (connection == null) {
        }
        return instance;
    }//DBmaneger getInstance method
    
    /**
     * Returns the categories of one language, each built as unselected, with the query asking for
     * descending cateid; an SQL error is logged and the rows read so far are returned.
     */
    public List<categories> selectCategories(int langSelected){
		List<categories> listCS = new ArrayList<categories>();
		try {
			
			Statement state = null;
			
			// Blocks until the shared connection is valid, reconnecting if needed, before the
			// statement is created.
			connectionCheck();
			
			state = connection.createStatement();
			
			String search = "SELECT name,cateid FROM ( SELECT * FROM categories ORDER BY cateid DESC )cat WHERE cat.language ="+String.valueOf(langSelected);
	    	
			state.execute(search);
            
	        ResultSet result = state.getResultSet();

	        if(result != null)
	        {
	        	while (result.next()) {
			    	String name = result.getString("name");
			    	int cateid = result.getInt("cateid");
			    	categories category = new categories(name,false,cateid);
			    	listCS.add(category);
			    }
        	}
	        state.close();
		}
		catch (SQLException e) {
			if(e.getMessage() != null) Log.println(Log.ERROR, "selectCategories", e.getMessage());
		}
		return listCS;
	}//selectCategories method  

    /**
     * Registers a new account by inserting a coins row with 3 coins stamped NOW(), a statistics
     * row and a users row, all keyed by fbID and in that order; the first SQLException stops the
     * sequence and returns false.
     */
    public boolean addUser(user User){
    	try{
    		boolean worked = true;
    		// An account with an empty email stores its fbID in the email column instead.
    		if(User.getEmail().equals(""))
    			User.setEmail(User.fbID);
    		
    		connectionCheck();
    		
    		PreparedStatement insertCoins = (PreparedStatement) connection.prepareStatement("insert into coins(userID,numCoins,lastUpdate) values(?,3,NOW())");
    		insertCoins.setString(1, User.fbID);
        	insertCoins.execute();
            PreparedStatement insertStats = (PreparedStatement) connection.prepareStatement("insert into statistics(userID) values(?)");
            insertStats.setString(1, User.fbID);
            insertStats.execute();
            PreparedStatement insertUser = (PreparedStatement) connection.prepareStatement("insert into users(fbID,name,email) values(?,?,?)");
            insertUser.setString(1, User.fbID);
            insertUser.setString(2, User.getname());
            insertUser.setString(3, User.getEmail());
        	insertUser.execute();

        	return worked;
	
    	}catch (SQLException e) {
			if(e.getMessage() != null) Log.println(Log.ERROR, "addUser", e.getMessage());
			return false;
		}
    }//addUser method
    
    /**
     * Creates a room row from the room's settings and writes the database-generated key back into
     * Room.roomID; returns false if no row was inserted, no key came back or an SQL error
     * occurred.
     */
    public Boolean addNewRoom(room Room){//add room

    	// Builds the categoriesID column from selected categories only, each id followed by '~';
    	// selected ids 3 and 7 give "3~7~". AllSelectedCategories and getActiveRooms parse this
    	// exact form.
    	String catesid = new String("");
    	for(int i = 0; i < Room.categoriesList.size();i++){
    		if(Room.categoriesList.get(i).Selected){
        		catesid += String.valueOf(Room.categoriesList.get(i).cateid)+"~";
        	}
    	}
    	String sql = "insert into room(maxNumOfplayers,categoriesID,languageID,numberOfRounds) values("+String.valueOf(Room.MaxNumberOfplayers)+",'"+catesid+"',"+String.valueOf(Room.languageID)+","+String.valueOf(Room.numberOfRounds)+")";
    	PreparedStatement statement = null;
    	ResultSet generatedKeys = null;
    	
        try {
        	
        	connectionCheck();
        	
            // RETURN_GENERATED_KEYS is what lets getGeneratedKeys below return the new roomID.
            statement = (PreparedStatement) connection.prepareStatement(
            		 sql, Statement.RETURN_GENERATED_KEYS);

            int affectedRows = statement.executeUpdate();

            if (affectedRows == 0) {
            	Log.println(Log.ERROR, "addNewRoom", "0");
                return false;
            }
            generatedKeys = statement.getGeneratedKeys();
            if (generatedKeys.next()) {
                Room.roomID = generatedKeys.getInt(1);
                return true;
            }
            else {
            	Log.println(Log.ERROR, "addNewRoom", "1");
                return false;
            }
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "addNewRoom", e.getMessage());
            return false;
        } finally {
            if (generatedKeys != null) {
                try {
                	generatedKeys.close();
                } catch (SQLException e) {
                	Log.println(Log.ERROR, "addNewRoom", "2");
                    return false;
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                	Log.println(Log.ERROR, "addNewRoom", "3");
                    return false;
                }
            }
            
        }
    }//addNewRoom method
    
    /**
     * Claims one seat: the single UPDATE raises numberOfplayers only while it is below
     * maxNumOfplayers, so check and increment happen in one statement and a full room changes 0
     * rows and returns false. It does not call connectionCheck, so the connection must already be
     * open.
     */
    public Boolean addThisPlayerToRoom(user User,room Room){
    	try{
    		Statement state = connection.createStatement();
    		int counter = state.executeUpdate("update room set numberOfplayers = numberOfplayers + 1 where roomID = "+String.valueOf(Room.roomID)+" AND numberOfplayers < maxNumOfplayers");
        	
            //return true if numberOfplayers was update correctly
    		if(counter == 1){
    			return true;
    		}
            return false;
        	
    	}catch (MySQLSyntaxErrorException e) {
			if(e.getMessage() != null) Log.println(Log.ERROR, "addThisPlayerToRoom", e.getMessage());
			return false;
		}
    	catch (SQLException e) {
    		Log.println(Log.ERROR, "addThisPlayerToRoom", e.getMessage());
    		return false;
    	}
    }//addThisPlayerToRoom method
    
    /**
     * Deletes the room row; failures are only logged.
     */
    public void DropRoom(room Room){//remove room
    	
    	try{
    		Statement state = connection.createStatement();
            
            state.execute("DELETE FROM room WHERE roomID = "+String.valueOf(Room.roomID));
        }
    	catch (MySQLSyntaxErrorException e) {
			if(e.getMessage() != null) Log.println(Log.ERROR, "DropRoom", e.getMessage());
		}
        catch (SQLException e) {
        	Log.println(Log.ERROR, "DropRoom", e.getMessage());
        }
    }//DropRoom method
    
    public static void updateIplaying(final user User, final room Room){//keep this user's lastUpdate fresh while in room, go back to menu if the row is gone
    	
    	// Every 3 seconds the heartbeat sets lastUpdate to NOW(), which keeps this player inside
    	// the 5-second window used by getRoomActivePlayers, isAllReady and the other presence
    	// queries. When an update matches no row the player's playingNow row is gone, so the
    	// thread closes open dialogs, clears InRoom and opens MenuActivity with the user as a
    	// Parcelable extra; the cleared flag then ends the loop.
    	updateIplayingThread = new Thread(new Runnable(){
			@Override
			public void run() {
				InRoom = true;
		    	try {
		    		// The statement is prepared once with the room id built in and reused for each
		    		// beat; the user id is bound once.
		    		PreparedStatement state = (PreparedStatement) connection.prepareStatement("update playingNow set lastUpdate = NOW() where roomID="+String.valueOf(Room.roomID) +" AND userID=?");
		    		state.setString(1, User.fbID);
		    		while(true) {
		    			state.execute();
		    			int updateCount = 0;
		    			// After an UPDATE, getUpdateCount gives the row count the driver reports;
		    			// 0 is taken to mean this player's row no longer exists.
		    			updateCount = state.getUpdateCount();
		    			if(updateCount == 0){
					    	Utility.CloseAllProDialog(mThis);
					    	DBmaneger.InRoom = false;
					        Intent serverIntent = new Intent().setClass(mThis, MenuActivity.class);
					        serverIntent.putExtra("profile_details", (Parcelable) User);
					        mThis.startActivity(serverIntent);
		    			}else{
		    				// Sleeping only after a successful beat means the switch to the menu
		    				// happens without delay.
		    				Thread.sleep(3000);
		    			}
		    			if(!InRoom) break;
		    		}
		    	}
		    	catch (MySQLSyntaxErrorException e) {
		    		if(e.getMessage() != null) Log.println(Log.ERROR, "updateIplaying", e.getMessage());
		    	}
		    	catch(InterruptedException e){
		    		if(e.getMessage() != null) Log.println(Log.ERROR, "updateIplaying", e.getMessage());
		    	}
		        catch (SQLException e) {
		        	if(e.getMessage() != null) Log.println(Log.ERROR, "updateIplaying", e.getMessage());
		        }
			}
    	});updateIplayingThread.start();
    }//updateIplaying method
    
    public static void updateIplayingOVO(final user User){//keep this user's imHereUpdate fresh, go back to menu if the row is gone
    	// The same heartbeat as updateIplaying, for the one-vs-one lobby row matched by fbID and
    	// the static user.posOVO, refreshing imHereUpdate so getMyPosOVO, isTopPosOVO and
    	// setMeForOppOVO keep seeing this user. It shares updateIplayingThread and InRoom with
    	// updateIplaying: starting one overwrites the other's handle, and clearing InRoom stops
    	// both.
    	updateIplayingThread = new Thread(new Runnable(){
			@Override
			public void run() {
				InRoom = true;
		    	try {
		    		// posOVO is read through the class, so it is one static value, read once when
		    		// the statement is prepared; a later change does not move this heartbeat.
		    		PreparedStatement state = (PreparedStatement) connection.prepareStatement("update playingOVO set imHereUpdate = NOW() where pos = "+String.valueOf(user.posOVO) +" AND fbID=?");
		    		state.setString(1, User.fbID);
		    		while(true) {
		    			state.execute();
		    			int updateCount = 0;
		    			updateCount = state.getUpdateCount();
		    			if(updateCount == 0){
					    	Utility.CloseAllProDialog(mThis);
					    	InRoom = false;
					        Intent serverIntent = new Intent().setClass(mThis, MenuActivity.class);
					        serverIntent.putExtra("profile_details", (Parcelable) User);
					        mThis.startActivity(serverIntent);
		    			}else{
		    				Thread.sleep(3000);
		    			}
		    			if(!InRoom) break;
		    		}
		    	}
		    	catch (MySQLSyntaxErrorException e) {
		    		if(e.getMessage() != null) Log.println(Log.ERROR, "updateIplayingOVO", e.getMessage());
		    	}
		    	catch(InterruptedException e){
		    		if(e.getMessage() != null) Log.println(Log.ERROR, "updateIplayingOVO", e.getMessage());
		    	}
		        catch (SQLException e) {
		        	if(e.getMessage() != null) Log.println(Log.ERROR, "updateIplayingOVO", e.getMessage());
		        }
			}
    	});updateIplayingThread.start();
    }//updateIplayingOVO method
    
    public Boolean addThisPlayerToPlayingNow(room Room,user User){//add user to this room and if it is robot than its lastUpdate is two hours ahead
    	try{
    		int insertedRows = 0;
    		connectionCheck();
    		
    		PreparedStatement state;

    		// Robots get lastUpdate two hours ahead, so TIMESTAMPDIFF against NOW() is negative
    		// and below 5 for about two hours; they count as active without any heartbeat thread.
    		// Real players get NOW() and rely on updateIplaying to stay fresh.
    		if(User.isRobot){
    			state = (PreparedStatement) connection.prepareStatement("insert into playingNow(userID,roomID,lastUpdate,totalScore,ready) values(?,"+String.valueOf(Room.roomID)
    				+", DATE_ADD(NOW(), INTERVAL 2 HOUR) ,"+String.valueOf(0)+","+String.valueOf(0)+")");
    			state.setString(1, User.fbID);
    			insertedRows = state.executeUpdate();
    		}else{
    			//do this check here only if user is real
    			int numberOfPlayersNow = getRoomActivePlayers(Room).size();
    			if(numberOfPlayersNow >= Room.MaxNumberOfplayers) return false;
    			state = (PreparedStatement) connection.prepareStatement("insert into playingNow(userID,roomID,lastUpdate,totalScore,ready) values(?,"+String.valueOf(Room.roomID)
    				+", NOW() ,"+String.valueOf(0)+","+String.valueOf(0)+")");
    			state.setString(1, User.fbID);
    			insertedRows = state.executeUpdate();
    		}
    		// Any exception, including a failed insert, also returns false.
    		if(insertedRows == 0) return false;
            return true;
        	
    		}catch (Exception e) {
    			if(e.getMessage() != null) Log.println(Log.ERROR, "addThisPlayerToPlayingNow", e.getMessage());
    			return false;
    		}

    }//addThisPlayerToPlayingNow method

    /**
     * Deleting this row also makes a running updateIplaying heartbeat for the same user see no
     * matching row and send the user to the menu.
     */
    public void RemoveUserFromPlaying(user User,room Room){
    	try{
            //remove the isPlaying of player in room
            PreparedStatement state = (PreparedStatement) connection.prepareStatement("DELETE FROM playingNow WHERE roomID = "+String.valueOf(Room.roomID
            		)+" AND userID = ?");
            state.setString(1, User.fbID);
            state.execute();
        }
    	catch (MySQLSyntaxErrorException e) {
    		if(e.getMessage() != null) Log.println(Log.ERROR, "RemoveUserFromPlaying", e.getMessage());
    	}
        catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "RemoveUserFromPlaying", e.getMessage());
        }
    }//RemoveUserFromPlaying method
    
    /**
     * Reads the room's categoriesID string, turns it into a list of ids and loads the matching
     * categories, each marked selected, in ascending cateid order.
     */
    public List<categories> AllSelectedCategories(room Room){
        List<categories> lables = new ArrayList<categories>();
        String setOfCate ="";
        //select categoriesID from room where roomID = ...
        
    	try {
    		Statement state = connection.createStatement();
    		String search = "SELECT categoriesID FROM room WHERE roomID="+String.valueOf(Room.roomID);
    		state.execute(search);
    		
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	while (result.next())
    	        {
    				// If several rows were returned, the last one read wins.
    				setOfCate = result.getString("categoriesID");
    	        }
            }
            state.close();
            result.close();

    	}catch (SQLException e) {
    		if(e.getMessage() != null) Log.println(Log.ERROR, "AllSelectedCategories", e.getMessage());
    	}
    	//remove the ~ and the last comma from the string
    	setOfCate = setOfCate.replace("~", ",");
    	setOfCate = setOfCate.substring(0, Math.max(0, setOfCate.length()-1));
    	
    	//select * from IN
	    try{
	    	Statement state = connection.createStatement();
	        
	    	// The -1 limit keeps empty fields, so "" splits into one empty id and still yields one
	    	// placeholder, while "3,7" gives two ids and "?,?".
	    	String[] cateIDs = setOfCate.split(",", -1);
	    	// placeholders supplies one ? per id so the IN list is filled by bound parameters; the
	    	// ids are bound as strings.
	    	String search = "SELECT cateid,name FROM categories WHERE cateid IN ("+placeholders(cateIDs.length)+") ORDER BY cateid ASC";
	    	PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
	    	for (int i = 0; i < cateIDs.length; i++)
	    		prepared.setString(i + 1, cateIDs[i]);
	        
			prepared.execute();
			// The prepared statement replaces the plain one so getResultSet below reads this
			// query's rows.
			state = prepared;
            
	        ResultSet result = state.getResultSet();
	        if(result != null)
	        {
	        	while (result.next())
		        {  	
					String name = result.getString("name");
	            	int cateid = result.getInt("cateid");
		            
		            categories C = new categories(name,true,cateid);
		            
		        	lables.add(C);
		        }
	        }
		}catch (SQLException e) {
			Log.println(Log.ERROR, "AllSelectedCategories", e.getMessage());
		}
        return lables;
    }//AllSelectedCategories method
    
    /**
     * Lists open rooms (status 1) of the given language that have at least one playingNow row
     * refreshed within 5 seconds, then keeps only those whose live player count is above 0 and not
     * equal to the maximum.
     */
    public ArrayList<room> getActiveRooms(int languageID) {
    	ArrayList<room> Rooms = new ArrayList<room>();
        
        try
        {
        	connectionCheck();
        	
            Statement state = connection.createStatement();

            String search = "SELECT room.roomID roomID,room.maxNumOfplayers maxNumOfplayers,room.categoriesID categoriesID,room.numberOfplayers numberOfplayers ,room.numberOfRounds numberOfRounds" +
            		" FROM room, (SELECT playingNow.roomID roomID FROM playingNow WHERE TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW())<5 GROUP BY playingNow.roomID) rooms" +
            		" WHERE rooms.roomID=room.roomID AND room.status=1 AND room.languageID = "+String.valueOf(languageID);
            state.execute(search);
            
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	while (result.next()) {
                    room Room = new room();
                    Room.MaxNumberOfplayers = result.getInt("maxNumOfplayers");
                    String categoriesID = result.getString("categoriesID");
                    // Counts categories from the stored "id~id~" form: split drops trailing empty
                    // strings, so "3~7~" gives 2, which parseInt then reads back as the number.
                    categoriesID = categoriesID.split("~").length+"";
                    Room.numberOfcategoriesSelected = Integer.parseInt(categoriesID);
                    Room.numberOfRounds = result.getInt("numberOfRounds");
                    Room.roomID = result.getInt("roomID");
                    
                    // The live count is a separate query per room, so each listed room costs one
                    // more round trip.
                    Room.numberOfplayers = getRoomActivePlayers(Room).size();
                    if(Room.numberOfplayers > 0 && Room.numberOfplayers!=Room.MaxNumberOfplayers) Rooms.add(Room);
               }
            }
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getActiveRooms", e.getMessage());
        }
        return Rooms;
    }//getActiveRooms method
    
    /**
     * Writes the room's current letter index into its game row.
     */
    public void updateNewLetter(room Room) {
        try {
        	
            Statement state = connection.createStatement();
            state.execute("update game set currentLetter = "+String.valueOf(Room.currentLetter)+" where roomID="+String.valueOf(Room.roomID));
            
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "updateNewLetter", e.getMessage());
        }
    }//updateNewLetter method
    
    /**
     * Inserts the game row with round and letter for a room; any exception returns false.
     */
    public Boolean insertNewGame(room Room) {
    	try {
        	
            Statement state = connection.createStatement();
            state.execute("insert into game(roomID,currentRound,currentLetter) values("+String.valueOf(Room.roomID)+","+String.valueOf(Room.currentRound)+","+String.valueOf(Room.currentLetter)+")");
            
        } catch (Exception e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "insertNewGame", e.getMessage());
            return false;
        }
    	return true;
    }//insertNewGame method
    
    /**
     * Sets the room's status; getActiveRooms lists only rooms whose status is 1.
     */
    public void updateGameStatus(int status,room Room){
    	try {
			Statement state = connection.createStatement();
			state.execute("update room set status = "+String.valueOf(status)+" where roomID="+String.valueOf(Room.roomID));
		}
    	catch (MySQLSyntaxErrorException e) {
    		if(e.getMessage() != null) Log.println(Log.ERROR, "updateGameStatus", e.getMessage());
    	}
    	catch (SQLException e) {
    		if(e.getMessage() != null) Log.println(Log.ERROR, "updateGameStatus", e.getMessage());
    	}
    }//updateGameStatus method
    
    /**
     * Returns the room's status, or 0 when no row matches or the query fails, so a stored 0 and a
     * failure look the same to callers.
     */
    public int getRoomStatus(room Room){
    	try {
        	
        	Statement state = connection.createStatement();
        	String search = "SELECT status FROM room where roomID = "+String.valueOf(Room.roomID);
        	state.execute(search);
        	ResultSet result = state.getResultSet();
        	if(result !=null)
        		if (result.next()) {
        			int status = result.getInt("status");
        			
        			state.close();
        			result.close();
        			return status;
	        	}
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getRoomStatus", e.getMessage());
        }
        return 0;
    }//getRoomStatus method

      
    /**
     * Returns the game's current letter index, or 0 when there is no game row or the query fails.
     */
    public int getGameLetter(room Room){
        try {
        	
        	Statement state = connection.createStatement();
        	String search = "SELECT currentLetter FROM game where roomID = "+String.valueOf(Room.roomID);
        	state.execute(search);
        	ResultSet result = state.getResultSet();
	        if(result !=null)
	        	if (result.next()) {
		        	int letter = result.getInt("currentLetter");
		        	state.close();
	    			result.close();
		        	return letter;
		        }
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getGameLetter", e.getMessage());
        }
        return 0;
	}//getGameLetter method
    
    public boolean isAllReady(room Room){//if all players active in the last 5 seconds are ready
    	
    	boolean allReady = false;
    	
    	try {
        	
        	Statement state = connection.createStatement();
        	
        	String search = "SELECT ready, TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) as time FROM playingNow where roomID = "+String.valueOf(Room.roomID);
        	state.execute(search);
            ResultSet result = state.getResultSet();
	        if(result !=null){
        		// The product of ready flags over active rows is positive only when every active
        		// player's flag is non-zero: flags 1, 1, 0 give 0 and false, flags 1, 1 give 1 and
        		// true. With no active rows the product stays 1, so an empty room counts as all
        		// ready.
        		int readyMultiple = 1;
	        	while (result.next()) {
	            	if(result.getLong("time") < 5){
	            		readyMultiple *= result.getInt("ready");
	            	}
	            }
	        	if(readyMultiple > 0) allReady = true;//everyone are ready
	        }
	        
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "isAllReady", e.getMessage());
        }
        
        return allReady;
    }//isAllReady method
    
    /**
     * Fills the room from its row, needing only roomID as input, and returns 0 if the live player
     * count is below MaxNumberOfplayers, 1 if not, and 2 on an SQL error.
     */
    public int getRoom(room Room){
    	//fill Room with un filled expect roomID then use it to fill it
    	try {
    		connectionCheck();
    		
        	Statement state = connection.createStatement();
        	String search = "SELECT * FROM room where roomID = "+String.valueOf(Room.roomID);
        	state.execute(search);
            ResultSet result = state.getResultSet();
	        if(result !=null){
	        	while (result.next()) {
	            	//fill the input as ref. room with values not filled
	        		Room.roomID = result.getInt("roomID");
	        		Room.MaxNumberOfplayers = result.getInt("maxNumOfplayers");
	        		Room.numberOfplayers = getRoomActivePlayers(Room).size();
	        		// Copies the shared position list last stored by RefreshPlayersSetThread or
	        		// connect.
	        		Room.PlayersPos = DBmaneger.PlayersPos;
	        		Room.languageID = result.getInt("languageID");
	        		Room.numberOfRounds = result.getInt("numberOfRounds");
	            }
	        }
	        //return 0 if room is not full, 1 if room is full
	        Room.numberOfplayers = getRoomActivePlayers(Room).size();
	        if(Room.MaxNumberOfplayers > Room.numberOfplayers) return 0;
	        return 1;
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getRoom", e.getMessage());
        }
    	return 2;//error
    }//getRoom method
    
    /**
     * Sets this user's ready flag in the room; isAllReady and isAnyOneReady read it.
     */
    public void setIfUserReady(user User,room Room,int Status){//set if user ready
    	try {
        	
    		Statement state = connection.createStatement();
    		
    		try {
	        	PreparedStatement prepared = (PreparedStatement) connection.prepareStatement("update playingNow set ready = "+String.valueOf(Status)+" where roomID="+String.valueOf(Room.roomID)+" AND userID = ?");
	        	prepared.setString(1, String.valueOf(User.getUserID()));
	        	prepared.execute();
	        
    		} catch (MySQLSyntaxErrorException e) {
    			if(e.getMessage() != null) Log.println(Log.ERROR, "setIfUserReady", e.getMessage());
    		}
        } catch (Exception e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "setIfUserReady", e.getMessage());
        }
    }//setIfUserReady method

    public Boolean addMyWords(List<word> Words,room Room,user User){//add to data base the users words of this room and round
        try {
        	int location = 0;
        	// For English rooms (languageID 2) each word is uppercased with Locale.US in place, so
        	// the caller's word objects change too; the fixed locale keeps the result independent
        	// of the device language.
        	if(Room.languageID == 2){
	        	 for(word Word:Words) {
			        	Words.get(location).word = Word.word.toUpperCase(Locale.US);
			        	location++;
	        	}
        	}
        	
       		// One prepared insert is reused per word and empty words are skipped; an exception
       		// stops the loop and returns false, with earlier words already inserted.
       		PreparedStatement state = (PreparedStatement) connection.prepareStatement("insert into wordSubmit(userID,roomID,cateName,word,roundNumber) values(?,?,?,?,?)");
       		
            for(word Word:Words) {
	        	if(!Word.word.equals("")){
	        		state.setString(1, User.fbID);
	        		state.setInt(2, Room.roomID);
	        		state.setString(3, Word.cate.CategoryText);
	        		state.setString(4, Word.word);
	        		state.setInt(5, Room.currentRound);
	        		state.execute();
	        	}
        	}
        } catch (Exception e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "addMyWords", e.getMessage());
        	return false;
        }
        return true;
    }//addMyWords method
    
    /**
     * Starts a thread that stores the room's active positions into PlayersPos every 3 seconds
     * until InRoom is false; the flag is checked only after the sleep, so the thread ends up to 3
     * seconds after it clears.
     */
    public static void RefreshPlayersSetThread(final room Room){
    	RefreshPlayersSetThread = new Thread(new Runnable() {
			@Override
			public void run() {
	            try {
	            	while(true) {
	            		PlayersPos = getRoomActivePlayers(Room);    
	            		Thread.sleep(3000);
	            		if(!InRoom) break;
	            	}
	            }
	            catch(InterruptedException e){
	            	if(e.getMessage() != null) Log.println(Log.ERROR, "RefreshPlayersSetThread", e.getMessage());
	            }
	
			}
		});RefreshPlayersSetThread.start();
    }//RefreshPlayersSetThread method
    
    /**
     * Returns the masterPos of every playingNow row in the room whose lastUpdate is under 5
     * seconds old; robot rows, stamped in the future, give negative differences and are included.
     * An error gives the positions read so far.
     */
    public static List<Integer> getRoomActivePlayers(room Room){
    	List<Integer> playersPos = new ArrayList<Integer>();
		try
        {
            Statement state = connection.createStatement();

            String search = "SELECT masterPos, TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) as time , userID " +
            		" FROM playingNow " +
            		" where " +
            		" roomID = "+String.valueOf(Room.roomID)+"";
            
            state.execute(search);
            
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	while (result.next()) {
            		if(result.getLong("time") < 5){
            			playersPos.add(result.getInt("masterPos"));
            		}
            	}
            	state.close();
    			result.close();
            }
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getRoomActivePlayers", e.getMessage());
        }

		return playersPos;
    }//getRoomActivePlayers method
    
    /**
     * Returns the round's words with zero disapprovals; words marked by setWordAsApprove hold -10
     * and are left out too, so setGoodWordAtCurrentRound only sees unchecked words.
     */
    public List<word> selectUsersWords(room Room){
    	ArrayList<word> words = new ArrayList<word>();
    	try{
    		Statement state = connection.createStatement();
            
    		String search = "SELECT cateName,word from wordSubmit where roomID = "+String.valueOf(Room.roomID)+" AND roundNumber = "+String.valueOf(Room.currentRound)+" AND numOfDisapprove = 0";
            
    		state.execute(search);
            
            ResultSet result = state.getResultSet();
	        if(result != null){
		    	while (result.next()) {
		    		//add to word set for the next function
		    		word Word = new word();
		    		Word.cate = new categories();
		    		Word.cate.CategoryText = result.getString("cateName");
		    		Word.word = result.getString("word");
		    		words.add(Word);
		    	}
	        }
    	} catch(SQLException e) {
    		if(e.getMessage() != null) Log.println(Log.ERROR, "selectUsersWords", e.getMessage());
        }
		return words;
    }//selectUsersWords method
    
    public void setDisapproveWord(final word word,final room Room){//add 1 to disapprove counter to this word
    	try {
    		
    		// Every submission of the same word in the same category, room and round is hit by
    		// this update, so duplicates share one vote count.
    		PreparedStatement state = (PreparedStatement) connection.prepareStatement("update wordSubmit set numOfDisapprove = numOfDisapprove + 1 where roomID = ? AND word = ? AND cateName = ? AND roundNumber = ?");
    		try {
	        	state.setInt(1, Room.roomID);
	        	state.setString(2, word.word);
	        	state.setString(3, word.cate.CategoryText);
	        	state.setInt(4, Room.currentRound);
	        	state.execute();
    		}catch (MySQLSyntaxErrorException e) {
    			Log.println(Log.ERROR, "setDisapproveWord", e.getMessage());
    		}
        } catch (Exception e) {
        	Log.println(Log.ERROR, "setDisapproveWord", e.getMessage());
        }
	}//setDisapproveWord method
    
	public ArrayList<summary> getWordsInCate(room Room,categories Cate){//return the word and the users that wright this words for the specific category
    	ArrayList<summary> summarys = new ArrayList<summary>();
    	try{
    		Statement state = connection.createStatement();
            
    		// A word survives while twice its disapprovals is below the active real-player count
    		// from getRoomNumberOfPlayers. With 4 players, 1 vote gives 2 < 4 and the word stays;
    		// 2 votes give 4 < 4, false, and it moves to getDisapproveWords. Approved words at -10
    		// give -20 and always stay.
    		String search = "SELECT userID,word from wordSubmit where roomID = "+String.valueOf(Room.roomID)+" AND cateName = ? AND numOfDisapprove * 2 < "+getRoomNumberOfPlayers(Room)+" AND roundNumber = "+String.valueOf(Room.currentRound);
            PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
            prepared.setString(1, Cate.CategoryText);
            prepared.execute();
            state = prepared;
            
            ResultSet result = state.getResultSet();
	        if(result != null){
		    	while (result.next()) {
		    		//add to summary set for the next function
		    		summary Summary = new summary(Cate.CategoryText,
		    				result.getString("userID"),result.getString("word"));
		    		summarys.add(Summary);
		    	}
	        }
	    	
    	} catch(SQLException e) {
    		if(e.getMessage() != null) Log.println(Log.ERROR, "getWordsInCate", e.getMessage());
        }
		return summarys;
    }//getWordsInCate method
      
    /**
     * Counts fresh playingNow rows in the room whose userID does not end in CCR and returns the
     * count as a string for splicing into SQL; returns null if the query fails or yields no row.
     */
    private String getRoomNumberOfPlayers(room Room){
    	try {
    		Statement state = connection.createStatement();
            
            String search = "SELECT COUNT( userID ) as count  FROM playingNow   " +
            		"where  userID NOT LIKE '%CCR' AND TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) < 5 AND roomID = "+String.valueOf(Room.roomID)+"" ;
            state.execute(search);
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	if (result.next()) {
	            	return String.valueOf(result.getInt("count"));
	            }
            	state.close();
    			result.close();
            }
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getRoomNumberOfPlayers", e.getMessage());
        }
		return null;
    }//getRoomNumberOfPlayers method
   
	public List<String> getDisapproveWords(room Room){//return all the reject word of this room
    	List<String> Words = new ArrayList<String>();
    	
    	try{
    		Statement state = connection.createStatement();
            
    		// The NOT of the comparison in getWordsInCate, so for an unchanged player count each
    		// word of the round falls in exactly one of the two lists.
    		String search = "SELECT cateName, word from wordSubmit where roomID = "+String.valueOf(Room.roomID)+" AND NOT numOfDisapprove * 2 < "+getRoomNumberOfPlayers(Room)+" AND roundNumber = "+String.valueOf(Room.currentRound);
            state.execute(search);
            
            ResultSet result = state.getResultSet();
	        if(result != null){
		    	while (result.next()) {

		    		
		    		String word = result.getString("word");
		    		String cateName = result.getString("cateName");
		    		// Entries read "word (category)" and duplicates are dropped, so a word
		    		// rejected for several players appears once.
		    		word = word + " (" + cateName + ")";
		    		if(!Words.contains(word))
		    			Words.add(word);
		    	}
	        }
    	} catch(SQLException e) {
    		if(e.getMessage() != null) Log.println(Log.ERROR, "getDisapproveWords", e.getMessage());
        }
		return Words;
    }//getDisapproveWords method
    
    public void updateMyScore(room Room,user User){//update the score of this user in this room 
    	try {
    		Statement state = connection.createStatement();
    		try {
	        	// totalScore is overwritten with User.score, not added to.
	        	PreparedStatement prepared = (PreparedStatement) connection.prepareStatement("update playingNow set totalScore = "+String.valueOf(User.score)+" where roomID = "+String.valueOf(Room.roomID)+" AND userID = ?");
	        	prepared.setString(1, User.fbID);
	        	prepared.execute();
    		}catch (MySQLSyntaxErrorException e) {
    			if(e.getMessage() != null) Log.println(Log.ERROR, "updateMyScore", e.getMessage());
    		}
        } catch (Exception e) {
        	Log.println(Log.ERROR, "updateMyScore", e.getMessage());
        }
	}//updateMyScore method
    
    public void PreparationsToNewRound(room Room){//used by the master 
    	try {
    		
    		Statement state = connection.createStatement();
    		//update the currentRound and the currentLetter of the game
    		try {
	        	// Round and letter change together in one statement.
	        	String search = "update game set currentRound = "+String.valueOf(Room.currentRound)+" , currentLetter = "+String.valueOf(Room.currentLetter)+" where roomID = "+String.valueOf(Room.roomID);
	        	state.execute(search);
    		}catch (MySQLSyntaxErrorException e) {
    			if(e.getMessage() != null) Log.println(Log.ERROR, "PreparationsToNewRound", e.getMessage());
    		}
        } catch (Exception e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "PreparationsToNewRound", e.getMessage());
        }
    }//PreparationsToNewRound method
    
    /**
     * True as soon as one row fresher than 5 seconds has ready 1; false when none does, or on
     * error.
     */
    public Boolean isAnyOneReady(room Room){
    	try{
    		Statement state = connection.createStatement();
            
    		String search = "SELECT ready,TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) as time FROM playingNow where roomID = "+String.valueOf(Room.roomID);
    		state.execute(search);
            
            ResultSet result = state.getResultSet();
	        if(result != null){
		    	while (result.next()) {
		    		//an active player that is ready
		    		if(result.getLong("time") < 5 && result.getInt("ready") == 1) return true;
		    	}
	        }
    	} catch(SQLException e) {
    		Log.println(Log.ERROR, "isAnyOneReady", e.getMessage());
        }
		return false;
    }//isAnyOneReady method
    
	/**
	 * Looks up users.userID as newID with suffix CCR for robots or CCA otherwise, so one number
	 * can exist once for each account kind.
	 */
	public boolean isUserExisted(Integer newID,Boolean isRobot){
		boolean existed = false;
    	try{
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
            
    		String search;
    		//check if this id is ify in the data base for the same acount type robot or not
    		if(isRobot)
    			search = "SELECT * FROM users where userID = '"+newID+"CCR'";
    		else
    			search = "SELECT * FROM users where userID = '"+newID+"CCA'";
    		state.execute(search);
            
            ResultSet result = state.getResultSet();
	        if(result != null){
		    	if (result.next())
		    		existed = true;
	        }
    	} catch(SQLException e) {
    		if(e.getMessage() != null) Log.println(Log.ERROR, "isUserExisted", e.getMessage());
        }
		return existed;
    }//isUserExisted method

	/**
	 * The same query as getGameLetter but returns -1 when no game row is found or the query fails,
	 * so a missing game differs from letter 0.
	 */
	public int getRoomCurrentLatter(room Room) {//return the current latter of the room
		int latter = -1;
		try {
    		Statement state = connection.createStatement();
            
            String search = "SELECT currentLetter FROM game where  roomID = "+String.valueOf(Room.roomID);
            state.execute(search);
            ResultSet result = state.getResultSet();
            if(result != null){
            	if (result.next()) {
	            	latter = result.getInt("currentLetter");
	            }
            }
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getRoomCurrentLatter", e.getMessage());
        }
		
		return latter;
	}//getRoomCurrentLatter method
      
    /**
     * Picks the fresh non-robot row with the smallest masterPos and compares its userID with fbID.
     * Starting at 1000 means a row with masterPos 1000 or more is never chosen, and the strict
     * comparison keeps the first row read on ties.
     */
    public boolean ifImMaster(String fbID,room Room){//check is this user have min (mast) position in the room
    	boolean imMaster = false;
    	int masterPos = 1000;
    	String masterID = "";
    	try {
    		Statement state = connection.createStatement();
            
            String search = "SELECT masterPos, TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) as time , userID  FROM playingNow  where  roomID = "+String.valueOf(Room.roomID);
            state.execute(search);
            ResultSet result = state.getResultSet();
            if(result != null){
            	while (result.next()) {
            		//only active players that are not robots count
            		if(result.getLong("time") < 5 && !result.getString("userID").endsWith("CCR")){
            			if(result.getInt("masterPos") < masterPos){
            		   		masterPos = result.getInt("masterPos");
            		   		masterID = result.getString("userID");
            			}
            		}
	            }
            }
            if(fbID.equals(masterID)) imMaster = true;
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "ifImMaster", e.getMessage());
        }
		return imMaster;
    }//ifImMaster method

    /**
     * The same rule in SQL: the lowest masterPos among fresh rows not ending in CCR, or "" when
     * there is none.
     */
    public String getRoomMaster(room Room){//return the userID of the room master
    	String masterID = "";
    	try {
    		Statement state = connection.createStatement();
            
            String search = "SELECT userID  FROM playingNow  where  userID NOT LIKE '%CCR'" +
            		" AND TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) < 5 AND roomID = "+String.valueOf(Room.roomID)+" ORDER BY masterPos LIMIT 1";
            state.execute(search);
            ResultSet result = state.getResultSet();
            if(result != null){
            	if (result.next()) {
	            	masterID = result.getString("userID");
	            }
            }
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "ifImMaster", e.getMessage());
        }
		return masterID;
    }//getRoomMaster method
    
    public List<user> getFullDetailsActivePlayers(room Room,String PosSet){//return all active user in room full as user objects
    	List<user> players = new ArrayList<user>();
    	
        try {
        	//remove the last char (,) and split into positions
        	String[] usersPos = PosSet.substring(0, PosSet.length()-1).split(",", -1);
        	
    		Statement state = connection.createStatement();
            
    		String search = "SELECT playingNow.userID fbID,playingNow.masterPos masterPos,users.userID userID,users.email email,users.name name,TIMESTAMPDIFF(SECOND,playingNow.lastUpdate,NOW()) as time" +
    				" FROM playingNow, users" +
    				" where playingNow.masterPos IN ("+placeholders(usersPos.length)+") AND playingNow.roomID = "+String.valueOf(Room.roomID)+" AND users.fbID = playingNow.userID";
    		PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
    		for (int i = 0; i < usersPos.length; i++)
    			prepared.setString(i + 1, usersPos[i]);
    		prepared.execute();
    		state = prepared;
            
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	while (result.next()) {
            		// Rows older than 5 seconds are skipped even when their position was
            		// requested.
            		if(result.getLong("time") < 5){
            			user User = new user();

		            	User.setUserID(result.getString("userID"));
		                User.fbID = result.getString("fbID");
		                User.setEmail(result.getString("email"));
		                User.setname(result.getString("name"));
		                User.pos = result.getInt("masterPos");
		                
		                // Ids without the CCA or CCR suffix fetch a small profile picture over the
		                // network on the calling thread; CCR ids get the bundled robot drawable
		                // and CCA ids get no picture. A failed download is printed and the player
		                // is still added.
		                if (!User.fbID.endsWith("CCA") && !User.fbID.endsWith("CCR")) {
		                    try {
		                        URL img_url = new URL("https://graph.facebook.com/" + User.fbID + "/picture?type=small");
		                        InputStream picture = img_url.openConnection().getInputStream();
		                        User.map = BitmapFactory.decodeStream(picture);
		                        picture.close();

		                    } catch (IOException e) {
		                        e.printStackTrace();
		                    }

		                } else if(User.fbID.endsWith("CCR")){
		                	User.map = BitmapFactory.decodeResource(mThis.getResources(), R.drawable.mustachebot_small);
		                }
		                
		                players.add(User);
            		}
	            }
            	
            	state.close();
    			result.close();
            }
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getFullDetailsActivePlayers", e.getMessage());
        }
        
        return players;
    }//getFullDetailsActivePlayers method
    
    public void SetUserAFK(user User,room Room) {//set AFK of user in room
    	try {
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
    		
    		if(Room != null){
	    		try{
	    			// Setting lastUpdate to a fixed old timestamp pushes the row outside every
	    			// 5-second window, so the user stops counting as active while the row stays;
	    			// with a null room the same update hits all of this user's rows.
	    			PreparedStatement prepared = (PreparedStatement) connection.prepareStatement("update playingNow set lastUpdate = '1995-03-03 21:58:38'  where roomID = "+String.valueOf(Room.roomID)+" AND userID = ?");
	    			prepared.setString(1, User.fbID);
	    			prepared.execute();
	    		} catch (MySQLSyntaxErrorException e) {
	    			if(e.getMessage() != null) Log.println(Log.ERROR, "SetUserAFK", e.getMessage());
	    		}
	    	}else{
	    		try{
	    			if(Room == null){
	    				PreparedStatement prepared = (PreparedStatement) connection.prepareStatement("update playingNow set lastUpdate = '1995-03-03 21:58:38'  where  userID = ?");
	    				prepared.setString(1, User.fbID);
	    				prepared.execute();
	    			}
	    		} catch (MySQLSyntaxErrorException e) {
	    			if(e.getMessage() != null) Log.println(Log.ERROR, "SetUserAFK", e.getMessage());
	    		}
	    	}
        } catch (Exception e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "SetUserAFK", e.getMessage());
        }
    }//SetUserAFK method
    
    public void setRoomSize(room Room,int size) {//set number of players in room
    	try {
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
    		
    		try{
    			// Overwrites numberOfplayers with size, unlike addThisPlayerToRoom, which only
    			// increments below the maximum.
    			state.execute("update room set numberOfplayers = "+String.valueOf(size)+"  where roomID = "+String.valueOf(Room.roomID));
    		} catch (MySQLSyntaxErrorException e) {
    			if(e.getMessage() != null) Log.println(Log.ERROR, "SetUserAFK", e.getMessage());
    		}
        } catch (Exception e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "SetUserAFK", e.getMessage());
        }
    }//setRoomSize method

    public Boolean setGoodWordAtCurrentRound(room Room){//set the words that checked as legit and return true if there is more word to check
	    Boolean thereIsWordsToCheck = false;
	    try{
	    	// Only unvoted words come back; each found in its category table is marked approved,
	    	// and any other sets the result to true so players vote on it. An exception partway
	    	// returns what was found up to then.
	    	List<word> words = selectUsersWords(Room);
	    	for (word Word : words) {
	    		if(isWordLegit(Word,Room.languageID)){
	    			setWordAsApprove(Word,Room);
	    		}else{
	    			thereIsWordsToCheck = true;
	    		}
	    	}
	    } catch (Exception e) {
	    	if(e.getMessage() != null) Log.println(Log.ERROR, "setGoodWordAtCurrentRound", e.getMessage());
	    }
		return thereIsWordsToCheck;
    }//setGoodWordAtCurrentRound method
    
    /**
     * Sets the vote counter to -10 for every matching submission, which keeps those words above
     * the disapproval threshold and out of selectUsersWords.
     */
    private void setWordAsApprove(word Word, room Room) {//set word as approve
		try {
    		PreparedStatement state = (PreparedStatement) connection.prepareStatement("update wordSubmit set numOfDisapprove = -10 where roomID = ? AND word = ? AND cateName = ? AND roundNumber = ?");
        	try {
				state.setInt(1, Room.roomID);
				state.setString(2, Word.word);
				state.setString(3, Word.cate.CategoryText);
				state.setInt(4, Room.currentRound);
				state.execute();
			} catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setWordAsApprove", e.getMessage());
			}
            
        } catch (Exception e) {
        	Log.println(Log.ERROR, "setWordAsApprove", e.getMessage());
        }
	}//setWordAsApprove method

	/**
	 * A word is legit when its category's table has a row with this word and a count above 4; zero
	 * matches or an SQL error give false. The table name comes from map, so the instance must have
	 * been built first.
	 */
	public static boolean isWordLegit(word OriginalWord,int languageID) {
		 boolean check = true;
		 try {
			 
			 connectionCheck();
			 String search = "SELECT COUNT(1) counter FROM " + map.get(OriginalWord.cate.CategoryText) + " WHERE word = ? AND count > 4";
			 PreparedStatement state = (PreparedStatement) connection.prepareStatement(search);
			 state.setString(1, OriginalWord.word);
				 			
			 state.execute();
			 ResultSet result = state.getResultSet();

			 if(result != null){
				 if (result.next()) {
			    	 int counter = result.getInt("counter");
			    	 if(counter == 0){
			    		 check = false;		 
				     }
			     }
			  }
        
		 } catch (SQLException e) {
			 if(e.getMessage() != null) Log.println(Log.ERROR, "isWordLegit", e.getMessage());
			 check = false;
		 }
		return check;
    }//isWordLegit method

	/**
	 * Builds a ranked list for type 1 (weekly AT score) or type 2 (weekly D wins); types above 2
	 * go to getLeaderBoardForChampions. The list holds the first numberOfResults rows plus the
	 * requesting user's row if it ranks lower, and CurrentRoundScore carries each row's 1-based
	 * position.
	 */
	public List<score> getLeaderBoard(user user, int type, int numberOfResults) {
        List<score> leaderboard = new ArrayList<score>();
        try
        {
        	connectionCheck();
        	
            
            Statement state = connection.createStatement();
            
            //type:
            // 1: ordered by weeklyScoreAT
            // 2: ordered by rank of weeklyWinsD
            // 3: ATwinners champions
            // 4: Dwinners champions
            
            
            //build search according to leader board type requested:
            String search = "";
            boolean userAdded = false;
            if(type==1){
                search = "SELECT statistics.userID as fbID, name,  weeklyScoreAT as score FROM statistics INNER JOIN users ON statistics.userID = users.fbID ORDER BY  score DESC";
            }
            else if(type==2){
                // FIND_IN_SET returns a value's first position in the sorted comma list, so ties
                // share a rank: wins 5, 5, 3 give "5,5,3" and ranks 1, 1, 3.
                search = "SELECT statistics.userID as fbID, name,  weeklyWinsD as score, FIND_IN_SET(  weeklyWinsD, ( SELECT GROUP_CONCAT(  weeklyWinsD  ORDER BY  weeklyWinsD DESC )  FROM statistics ) ) AS rank  FROM statistics INNER JOIN users ON statistics.userID = users.fbID ORDER BY  rank ASC ";
            }


            if (type>2){
            	return this.getLeaderBoardForChampions(search, type);
            }
            
            // The timings around the query and the loop are printed to standard output only.
            long startTime = System.currentTimeMillis();
            state.execute(search);
            ResultSet result = state.getResultSet();
            long endTime = System.currentTimeMillis();
            System.out.println("statement.execute(search) took " + (endTime - startTime) + " milliseconds");
            
            startTime = System.currentTimeMillis();
            int rank = 0;
            if(result != null)
            {
	            while(result.next()) {
	            	score thisuser = new score();
	            	thisuser.userID = result.getString("fbID");
	            	rank++;
	            	//list limit or currentUser
	            	if( leaderboard.size() < numberOfResults || user.fbID.equals(thisuser.userID)){
		            	thisuser.userName = result.getString("name");
		            	thisuser.TotalScore = result.getInt("score");
		            	thisuser.CurrentRoundScore = rank;
		            	
		            	if (!thisuser.userID.endsWith("CCA") && !thisuser.userID.endsWith("CCR")) {
			                try {
			                    URL img_url = new URL("https://graph.facebook.com/" + thisuser.userID+"/picture?type=small");
			                    InputStream picture = img_url.openConnection().getInputStream();
			                    thisuser.map = BitmapFactory.decodeStream(picture);
			                    picture.close();
			
			                } catch (IOException e) {
			                    e.printStackTrace();
			                }
			
			            }else if(thisuser.userID.endsWith("CCR")){
			            	thisuser.map = BitmapFactory.decodeResource(mThis.getResources(), R.drawable.mustachebot_small);
			            }
		            	
		            	leaderboard.add(thisuser);
		            	//add if it is user
		            	if(user.fbID.equals(thisuser.userID))
		            		userAdded = true;
	            	}
	            	
	            	if(userAdded){
		            	//break if limit reached(only if it not on top it may get to the bottom)
		            	if(leaderboard.size() >= numberOfResults)
		            		break;
	            	}
	            }
            }
            
            endTime = System.currentTimeMillis();
            System.out.println("while(result.next()) took " + (endTime - startTime) + " milliseconds");
            

                
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getLeaderBoard", e.getMessage());
        }//end catch
        
        return leaderboard;
    }//getLeaderBoard method
	
    /**
     * Ignores the passed search for types 3 and 4 and lists past weekly winners by score, highest
     * first; each winner column is a comma list of which only the first id is used, and the name
     * comes from getUser.
     */
    private List<score> getLeaderBoardForChampions(String search, int type){
    	
    	if (type==4)
    		search = "SELECT Dwinners,DwinnerScore FROM `WeeklyWinners` ORDER BY `DwinnerScore` DESC";
    	if (type==3)
    		search = "SELECT ATwinners,ATwinnerScore FROM `WeeklyWinners` ORDER BY `ATwinnerScore` DESC";
    	
    	
    	String winnersColumn = "Dwinners";
    	String scoreColumn = "DwinnerScore";
    	if (type==3){
    		winnersColumn = "ATwinners";
    		scoreColumn = "ATwinnerScore";
    	}
    	
    	
    	List<score> leaderboard = new ArrayList<score>();
    	
    	try {
            connectionCheck();
            Statement state = connection.createStatement();
            
            state.execute(search);
	        ResultSet result = state.getResultSet();
	        if(result != null)
	        {
	            int rank = 1;
	            while(result.next()) {
	            	score s = new score();
	            	// A missing user makes getUser return null and getname throw; the row is
	            	// logged and skipped before rank advances, so ranks stay consecutive.
	            	try{//check for null if someone left without delete
	            		String[] thisset = result.getString(winnersColumn).split(","); 
	                	s.userID = thisset[0];
	                	s.TotalScore = (result.getInt(scoreColumn));
	                	user player = getUser(s.userID);
	                	s.userName = player.getname();
	                	
	                	s.CurrentRoundScore = rank;
	                	rank++;
	                	
	                	if (!s.userID.endsWith("CCA") && !s.userID.endsWith("CCR")) {
			                try {
			                    URL img_url = new URL("https://graph.facebook.com/" + s.userID+"/picture?type=small");
			                    InputStream picture = img_url.openConnection().getInputStream();
			                    s.map = BitmapFactory.decodeStream(picture);
			                    picture.close();
			
			                } catch (IOException e) {
			                    e.printStackTrace();
			                }
			            }else if(s.userID.endsWith("CCR")){
		            		s.map = BitmapFactory.decodeResource(mThis.getResources(), R.drawable.mustachebot_small);
		            	}
		                
		            	leaderboard.add(s);
	            	}
	            	catch(Exception e){
	            		Log.d("NOT FOUND USERID: ", s.userID);
	            	}
	            }
	        }
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getLeaderBoardForChampions", e.getMessage());
        }//end catch
        
        return leaderboard;
    }//getLeaderBoardForChampions method
    
    /**
     * Returns the stored totals for the user, or a default statistics object when no row exists or
     * the query fails.
     */
    public statistics getPlayerStats(user User){//return all the user statistics
    	statistics Stats = new statistics();
    	try {
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
            
            String search = "SELECT * FROM statistics where  userID = ?";
            PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
            prepared.setString(1, User.fbID);
            prepared.execute();
            state = prepared;
            ResultSet result = state.getResultSet();
            if(result != null){
            	if (result.next()) {
	            	Stats.totalWinsD = result.getInt("totalWinsD");
	            	Stats.totalScoreAT = result.getInt("totalScoreAT");
	            	Stats.totalScoreVP = result.getInt("totalScoreVP");
	            	Stats.timesPlayed = result.getInt("timesPlayed");
	            	Stats.totalWinsVP = result.getInt("totalWinsVP");
	            }
            }
        } catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getRoomCurrentLatter", e.getMessage());
        }
		return Stats;
    }//getPlayerStats method
    
    /**
     * Clears ready for every row in the room, robots included.
     */
    public void setAllNotReady(room Room) {
    	try {
    		Statement state = connection.createStatement();
        	
        	try {
    			String search = "update playingNow set ready = "+String.valueOf(0)+" where roomID = "+String.valueOf(Room.roomID);
    			state.execute(search);
    		} catch (MySQLSyntaxErrorException e) {
    			Log.println(Log.ERROR, "setAllNotReady", e.getMessage());
    		}
        } catch (Exception e) {
        	Log.println(Log.ERROR, "setAllNotReady", e.getMessage());
        }   
	}//setAllNotReady method
    
    /**
     * Read by connect to choose how many attempts each branch gets; connect sets it true again
     * after each success.
     */
    public static boolean firsttimeloading = true;
    /**
     * Starts a helper thread that calls Reconnect when the connection is closed, or after 100 ms
     * when it is null, both only while no connect is running. The caller then blocks, polling
     * every 100 ms, until the connection exists and isValid(0), which sets no timeout, is true. It
     * returns true in every case, an exception being only printed, and called on the main thread
     * it blocks the UI while it waits.
     */
    public static Boolean connectionCheck(){//check connection to database, if closed than reconnect
    	try{

			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						if (connection != null) {
							if(connection.isClosed() && !isConnectingNow)
		    					Reconnect();
						} else {
							ThreadSleepOnly.Sleep(100);
							if(!isConnectingNow)
		    					Reconnect();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}//run
			}).start();

    		while (connection == null){
    			ThreadSleepOnly.Sleep(100);
    		}
    		
    		while (!connection.isValid(0))
    		{
   				ThreadSleepOnly.Sleep(100);
    		}   		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return true;
	}//connectionCheck method
    
    /**
     * Shows a wait dialog, then closes and reopens the connection until it is non-null and valid,
     * pausing 100 ms between rounds; isValid(100) may wait up to 100 seconds, and each connect
     * call makes up to six attempts before returning.
     */
    private static void Reconnect(){//reconnect connection
    	ProWait = new ProDialog(mThis);
		ProWait.messageWaitDialog = mThis.getString(R.string.connection_lost_reconnecting_);
		// The dialog is shown from its own thread so the reconnect loop does not wait on it.
		new Thread(new Runnable(){
			@Override
				public void run() {
					if(!ProWait.isShowing())
						ProWait.ShowWaitDialog(null);
				}
		}).start();
		
		try {
			do{
				try {
					if (connection != null) connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				connect();
				ThreadSleepOnly.Sleep(100);
			}while(connection == null || !connection.isValid(100));
		} catch (SQLException e) {
			e.printStackTrace();
		}
			
		ProWait.dismissWindow();
    }//Reconnect method
    
    /**
     * Adds the round's results to the lifetime totals and to the weekly AT score and D wins, and
     * adds one to timesPlayed; the weekly columns feed getLeaderBoard types 1 and 2.
     */
    public void updateMyStats(user User, int WinVP, int scoreVP, int scoreAT, int WinD) {
    	try{
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
    		
    		String Search ="UPDATE statistics SET totalWinsD = totalWinsD + "+String.valueOf(WinD)
    				+", totalScoreAT = totalScoreAT + "+String.valueOf(scoreAT)+
    				", totalScoreVP = totalScoreVP + "+String.valueOf(scoreVP)+
    				", weeklyScoreAT = weeklyScoreAT + "+String.valueOf(scoreAT)+
    				", timesPlayed = timesPlayed + 1 "
    				+", totalWinsVP = totalWinsVP + "+String.valueOf(WinVP)
    				+", weeklyWinsD = weeklyWinsD + "+String.valueOf(WinD)
    				+" WHERE userID = ?";
    		PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(Search);
    		prepared.setString(1, User.fbID);
    		prepared.execute();
    		
    	}catch (Exception e) {
    		if(e.getMessage() != null) Log.println(Log.ERROR, "updateMyStats", e.getMessage());
    	}
    }//updateMyStats method

	public void removeAFKAndNotColseAppUsersFromPlayingNow(room Room){
		try {
        	Statement state = connection.createStatement();
        	// Deletes every playingNow row in the room whose ready is 0, whether or not it is
        	// still fresh.
        	String search = "DELETE FROM playingNow WHERE ready = 0 AND roomID = "+String.valueOf(Room.roomID);
        	state.execute(search);
        } catch (MySQLSyntaxErrorException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "removeAFKAndNotColseAppUsersFromPlayingNow", e.getMessage());
    	}
        catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "removeAFKAndNotColseAppUsersFromPlayingNow", e.getMessage());
        }
	}//removeAFKAndNotColseAppUsersFromPlayingNow method
	
	public void setRobotReady(room Room, int isReady){//set ready of all the robot that in room, mush call if there is robot
		try {
    		Statement state = connection.createStatement();
        	
        	try {
    			// Robots are recognised by the CCR suffix of userID.
    			String search = "update playingNow set ready = "+String.valueOf(isReady)+" where roomID = "+String.valueOf(Room.roomID)+" AND userID LIKE '%CCR'";
    			state.execute(search);
    		} catch (MySQLSyntaxErrorException e) {
    			Log.println(Log.ERROR, "setAllNotReady", e.getMessage());
    		}
        } catch (Exception e) {
        	Log.println(Log.ERROR, "setAllNotReady", e.getMessage());
        }   
	}//setRobotReady method

	public void addRobotWords(room Room, int chancePercent) {//add robot words
		
		
		Random ran = new Random();
		List<word> robotWords = new ArrayList<word>();
		//prepare words not all words randomly more likely to win
		for (user User : Room.players) {
			if(User.fbID.endsWith("CCR")){//if is it robot then go etc... legit robot check
				user Robot = User;
				if(Robot != null){
					robotWords.clear();
					for (categories Cate : Room.categoriesList) {
						// Each robot and category starts with a chance between 40 and 74 percent;
						// each of five draws from 0 to 99 that falls below it adds a word and then
						// halves the chance while it is above 5. Example: 60 gives a 60 percent
						// first chance, then 30, 15, 7 and 3 after successive hits.
						int ResultForWin = ran.nextInt(35)+40;
						for (int i = 0; i<5;i++){
							int ranResult = ran.nextInt(100);
							if(ResultForWin>ranResult){
								int tries = 0;
								word newWord;
								// Up to five fetches look for a word not already picked; a word is
								// kept only if it turned up within the first four, because
								// reaching tries 5 ends the loop and blocks the add.
								do{
									newWord = getRandomWord(Cate.CategoryText,Room.currentLetter,Room.languageID);
									tries++;
								}while(newWord != null && robotWords.contains(newWord) && tries!=5);
								if(newWord != null && tries!=5){
									robotWords.add(newWord);
								}
								if(ResultForWin>5){
									ResultForWin = ResultForWin/2;
								}
							}
						}
					}
					// Robot words go through addMyWords, so English robot words are uppercased
					// like player words; robotWords is cleared before each robot so lists are not
					// shared.
					addMyWords(robotWords, Room, Robot);
				}
			}
		}//for Room.players
	}//addRobotWords method

	
	/**
	 * Picks one random word from the category table whose count is above 4 and which starts with
	 * the letter string at index currentLetter of the Heb (language 1) or Eng (language 2)
	 * resource array; returns null when nothing matches or the query fails.
	 */
	public word getRandomWord(String CateName, int currentLetter, int languageID) {
		word newWord = null;
		String[] names = null;
		if(languageID == 1)
		names = mThis.getResources().getStringArray(R.array.Heb);
		else if(languageID == 2)
		names = mThis.getResources().getStringArray(R.array.Eng);
		try {
    		Statement state = connection.createStatement();
            String search = "SELECT word FROM " + map.get(CateName) + " WHERE count > 4 AND word LIKE '" + names[currentLetter] + "%' ORDER BY RAND() LIMIT 1";
            state.execute(search);
            ResultSet result = state.getResultSet();
	        if(result != null){
		    	if (result.next()) {
					String wordText = result.getString("word");
					newWord = new word(new categories(CateName,true,-1),wordText);
		    	}
	        }
    	} catch(SQLException e) {
    		if(e.getMessage() != null) Log.println(Log.ERROR, "getRandomWord", e.getMessage());
        }
		return newWord;
		
	}//getRandomWord method

	/**
	 * Returns the user's coin count, or 0 with no row or on error.
	 */
	public static int getCurrentCoins(user user) {
		try {
			connectionCheck();
	    	Statement state = connection.createStatement();
	        
	        String search = "SELECT numCoins FROM coins where userID = ?";
	        PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
	        prepared.setString(1, user.fbID);
	        prepared.execute();
	        state = prepared;
	        ResultSet result = state.getResultSet();
	        if(result != null)
	        {
	        	if (result.next()) {
	    			int numCoins = result.getInt("numCoins");
	    			state.close();
	    			result.close();
	        		return numCoins;
	    		}
	        }
    	} catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getCurrentCoins", e.getMessage());
        }
		return 0;
	}//getCurrentCoins method
	
	/**
	 * Returns the seconds elapsed since the coins row's lastUpdate, which addUser and a refill in
	 * updateNumCoins set, or 0 with no row or on error.
	 */
	public static long getTimeLeftToUpdateCoinStatus(user User) {
		try {
			connectionCheck();
	    	Statement state = connection.createStatement();
	        
	        String search = "SELECT TIMESTAMPDIFF(SECOND,lastUpdate,NOW()) as time  FROM coins  where  userID = ?";
	        PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
	        prepared.setString(1, User.fbID);
	        prepared.execute();
	        state = prepared;
	        ResultSet result = state.getResultSet();
	        if(result != null)
	        {
	        	if (result.next()) {
	    			return result.getLong("time");
	    		}
	        	state.close();
    			result.close();
	        }
    	} catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getTimeLeftToUpdateCoinStatus", e.getMessage());
        }
		return 0;
	}//getTimeLeftToUpdateCoinStatus method

	/**
	 * Changes coins within 0 to 3: amount 1 adds one only below 3, -1 removes one only above 0,
	 * and 3 refills to 3 and restamps lastUpdate only when below 3; any other amount returns false
	 * without a query. True means the update ran, not that a row changed.
	 */
	public static boolean updateNumCoins(user User,int amount) {
		boolean updated = false;
		try {
			connectionCheck();
	    	Statement state = connection.createStatement();
	        
	        try{
	        	String update;
	        	if(amount==1)
	        		update = "update coins set numCoins = numCoins + "+String.valueOf(amount)+" WHERE userID = ? AND numCoins < 3";
	        	else if(amount==-1)
	        		update = "update coins set numCoins = numCoins + "+String.valueOf(amount)+" WHERE userID = ? AND numCoins > 0";
	        	else if(amount==3)
		        	update = "update coins set numCoins = 3, lastUpdate = NOW() WHERE userID = ? AND numCoins < 3";
	        	else
	        		return updated;
	        	PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(update);
	        	prepared.setString(1, User.fbID);
	        	prepared.execute();
	        	
	        	updated = true;
	        } catch (MySQLSyntaxErrorException e) {
	        	if(e.getMessage() != null) Log.println(Log.ERROR, "updateNumCoins", e.getMessage());
	        }
    	} catch (Exception e) {
        	Log.println(Log.ERROR, "updateNumCoins", e.getMessage());
        }
		return updated;
	}//updateNumCoins method	

    /**
     * Adds a lobby row for the user stamped with NOW(); pos is not supplied here and getMyPosOVO
     * reads it back.
     */
    public static void AddMeToPlayingOVO(user User){//put user in the one vs one lobby
    	try{
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
            
            PreparedStatement prepared = (PreparedStatement) connection.prepareStatement("insert into playingOVO(fbID,imHereUpdate) values(?, NOW() )");
            prepared.setString(1, User.fbID);
            prepared.execute();
        	
    	}catch (Exception e) {
			if(e.getMessage() != null) Log.println(Log.ERROR, "AddMeToPlayingOVO", e.getMessage());
    	}
    }//AddMeToPlayingOVO
	
    /**
     * Returns the highest pos among this user's fresh lobby rows; MAX over no rows is SQL NULL,
     * which getInt reads as 0, so 0 means no fresh row and -1 means the query failed.
     */
    public static int getMyPosOVO(user User){// get pos number of the user bettwen other users
    	int pos = -1;
		try {
			connectionCheck();
			Statement state = connection.createStatement();
            
            String search = "SELECT MAX(temp.pos) pos FROM (Select pos FROM playingOVO  where  fbID = ? AND TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) < 5 ) temp";
            PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
            prepared.setString(1, User.fbID);
            prepared.execute();
            state = prepared;
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	while (result.next()) {
            		pos = result.getInt("pos");
            	}
    			state.close();
    			result.close();
            }
            
            
            
		} catch (SQLException e) {
        	Log.println(Log.ERROR, "getMyPosOVO", e.getMessage());
        }
    	return pos;
    }//getMyPosOVO
	
    /**
     * False as soon as another fresh waiting row (ready 0) has a pos below the static user.posOVO;
     * true otherwise, and also on error.
     */
    public static boolean isTopPosOVO(user User){//check if user has top pos in lobby
    	Boolean isTopPosOVO = true;
		try {
			connectionCheck();
			Statement state = connection.createStatement();
            
            String search = "SELECT fbID, pos, TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) as time  FROM playingOVO where ready = 0";
            state.execute(search);
            ResultSet result = state.getResultSet();
	        if(result != null){

	        	while (result.next())
	        	{
	        		 if(5 > result.getLong("time") && result.getInt("pos") < user.posOVO && !result.getString("fbID").equals(User.fbID)){
	            		isTopPosOVO = false;
	            		return isTopPosOVO;
	        		 }
			     }
	        	state.close();
	        	result.close();
	        }
            
		} catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "isTopPosOVO", e.getMessage());
        }
		return isTopPosOVO;
    }//isTOpPosOVO
	
    /**
     * True when this user's row at user.posOVO has ready 1, which setMeForOppOVO or
     * setMeWithRobotOppOVO set on pairing.
     */
    public static boolean isIhaveOppOVO(user User){//if i have opp or not
		try {
			connectionCheck();
			
			Statement state = connection.createStatement();
            
            String search = "SELECT ready  FROM playingOVO  where  fbID = ? AND ready = 1 AND pos = "+String.valueOf(user.posOVO);
            PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
            prepared.setString(1, User.fbID);
            prepared.execute();
            state = prepared;
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	if (result.next()) {
            		return true;
            	}
            	state.close();
    			result.close();
            }
            
		} catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "isIhaveOppOVO", e.getMessage());
        }
    	return false;
    }//isIhaveOppOVO
	
    public static void setMeForOppOVO(user User){//pair this user with the nearest active waiting user after him
    	try {
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
            
            String search = "SELECT pos,fbID, TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) as time  FROM playingOVO where ready = 0 ";
            state.execute(search);
	        ResultSet result = state.getResultSet();
	        // The opponent is the fresh waiting row with the smallest pos above this user's; with
	        // own pos 12 and waiting rows at 15 and 20 it picks 15. The starting value 10000000
	        // stays when no candidate exists, and then nothing is written.
	        int minPos = 10000000;
	        String oppID = "";
	        if(result != null){
		        while (result.next()) {
		        	if(5 > result.getLong("time") && result.getInt("pos") > user.posOVO && result.getInt("pos")<minPos){
		        		minPos = result.getInt("pos");
		        		oppID = result.getString("fbID");
		        	}
		        }
	        }
	        
	        if(minPos!=10000000){
	        	// Both rows get each other's fbID and ready 1; each update also requires ready 0
	        	// and a fresh row, so an entry already paired or gone is left unchanged.
	        	PreparedStatement update = (PreparedStatement) connection.prepareStatement("update playingOVO set oppID = ?, ready = 1 WHERE fbID = ? AND TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) < 5 AND ready = 0 AND pos = "+String.valueOf(user.posOVO));
	        	update.setString(1, oppID);
	        	update.setString(2, User.fbID);
	        	update.execute();
	        	update = (PreparedStatement) connection.prepareStatement("update playingOVO set oppID = ?, ready = 1 WHERE fbID = ? AND TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) < 5 AND ready = 0 AND pos = "+String.valueOf(minPos));
	        	update.setString(1, User.fbID);
	        	update.setString(2, oppID);
	        	update.execute();
	        }
    	}catch (Exception e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "setMeForOppOVO", e.getMessage());
        }
    }//setMeForOppOVO
    
    /**
     * Marks this user's fresh waiting row as paired with the literal opponent id 'robot'.
     */
    public static void setMeWithRobotOppOVO(user User){
    	try {
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
        	PreparedStatement prepared = (PreparedStatement) connection.prepareStatement("update playingOVO set oppID = 'robot', ready = 1 WHERE fbID = ? AND TIMESTAMPDIFF(SECOND,imHereUpdate,NOW()) < 5 AND ready = 0 AND pos = "+String.valueOf(user.posOVO));
        	prepared.setString(1, User.fbID);
        	prepared.execute();
    	}catch (Exception e) {
        	Log.println(Log.ERROR, "setMeWithRobotOppOVO", e.getMessage());
        }
    }//setMeWithRobotOppOVO method
    
    /**
     * Joins the lobby row at posOVO to users through oppID and returns the opponent's name and
     * fbID, or null when no users row matches.
     */
    public user getOppForOVO(int posOVO){//return user opponent for OVO
    	user User = null;
    	try {
    		connectionCheck();
    		
    		
    		Statement state = connection.createStatement();
            String search = "SELECT users.fbID fbID, users.name name FROM users,playingOVO where playingOVO.pos = "+String.valueOf(posOVO)+" AND users.fbID = playingOVO.oppID";
            state.execute(search);
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	if (result.next()) {
            		String name = result.getString("name");
            		String fbID = result.getString("fbID");
            		User = new user();
            		User.setname(name);
            		User.fbID = fbID;
            	}
            	state.close();
    			result.close();
            }
            
		} catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getOppForOVO", e.getMessage());
        }
    	return User;
    }//getOppForOVO method
    
	/**
	 * Reads the opponent's lastWord, which setMyWordOVO writes on their side; null with no row.
	 */
	public String getOppLastWord(dual Dual) {
		String lastWord = null;
		try {
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
            String search = "SELECT lastWord From playingOVO where pos = "+String.valueOf(Dual.Opponent.pos)+" AND fbID = ?";
            PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
            prepared.setString(1, Dual.Opponent.fbID);
            prepared.execute();
            state = prepared;
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	if (result.next()) {
            		lastWord = result.getString("lastWord");
            	}
            	state.close();
    			result.close();
            }
            
		} catch (SQLException e) {
			if(e.getMessage() != null) Log.println(Log.ERROR, "getOppLastWord", e.getMessage());
        }
    	return lastWord;
	}//getOppLastWord method
    
    /**
     * Returns the opponent's ready flag, or 0 with no row or on error.
     */
    public int isReadyOVO(user Opponent){//return the ready value of the opponent
		try {
			connectionCheck();
    		Statement state = connection.createStatement();
            String search = "SELECT ready  FROM playingOVO  where  fbID = ? AND pos = "+String.valueOf(Opponent.pos);
            PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
            prepared.setString(1, Opponent.fbID);
            prepared.execute();
            state = prepared;
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	if (result.next()) {
            		return result.getInt("ready");
            	}
            	state.close();
    			result.close();
            }
		} catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "isReadyOVO", e.getMessage());
        }
    	return 0;
    }//isReadyOVO method
    
    /**
     * Writes ready for the lobby row keyed by User.pos and fbID.
     */
    public void setReadyOVO(user User,int ready){
    	try {
    		connectionCheck();
    		Statement state = connection.createStatement();
        	
        	try {
        		PreparedStatement prepared = (PreparedStatement) connection.prepareStatement("update playingOVO set ready = "+String.valueOf(ready)+"  where pos = "+String.valueOf(User.pos)+" AND fbID = ?");
        		prepared.setString(1, User.fbID);
        		prepared.execute();
    		} catch (MySQLSyntaxErrorException e) {
    			if(e.getMessage() != null) Log.println(Log.ERROR, "setReadyOVO", e.getMessage());
    		}
        } catch (Exception e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "setReadyOVO", e.getMessage());
        }   
    }//setReadyOVO method
	
	/**
	 * The master writes round, letter and category into the roomOVO row keyed by its fbID and pos;
	 * the other side reads them with getCurrentLetterCateAndRoundOVO.
	 */
	public void setCurrentLetterCateAndRoundOVO(dual Dual) {
		try {
    		connectionCheck();
    		Statement state = connection.createStatement();
        	user User = Dual.getMaster();
    		try {
	        	PreparedStatement prepared = (PreparedStatement) connection.prepareStatement("update roomOVO set currentRound = "+String.valueOf(Dual.currentRound)+", currentLetter = "+String.valueOf(Dual.currentLetter)+", currentCate = "+String.valueOf(Dual.currentCategorie)+"  where master_pos = "+String.valueOf(User.pos)+" AND master_fbID = ?");
	        	prepared.setString(1, User.fbID);
	        	prepared.execute();
    		} catch (MySQLSyntaxErrorException e) {
    			if(e.getMessage() != null) Log.println(Log.ERROR, "setCurrentLetterCateAndRoundOVO", e.getMessage());
    		}
        } catch (Exception e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "setCurrentLetterCateAndRoundOVO", e.getMessage());
        }   
		
	}//setCurrentLetterCateAndRoundOVO method

	/**
	 * Adds one point to this user's MyScore per call.
	 */
	public void setMyScoreOVO(dual Dual) {
		try {
			connectionCheck();
			
			Statement state = connection.createStatement();
			try {
				PreparedStatement prepared = (PreparedStatement) connection.prepareStatement("UPDATE playingOVO set MyScore = MyScore + 1  WHERE pos = "+String.valueOf(Dual.User.pos)+" AND fbID = ?");
				prepared.setString(1, Dual.User.fbID);
				prepared.execute();
			}catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setMyScoreOVO", e.getMessage());
        	}
		} catch (Exception e) {
			Log.println(Log.ERROR, "setMyScoreOVO", e.getMessage());
    	}
	}//setMyScoreOVO method

	/**
	 * Copies the master's current letter and category into Dual; both stay unchanged when no row
	 * exists.
	 */
	public void getCurrentLetterCateAndRoundOVO(dual Dual) {
		try {
			connectionCheck();
			
			Statement state = connection.createStatement();
            user User = Dual.getMaster();
			
			String search = "SELECT currentLetter,currentCate,currentRound  FROM roomOVO  WHERE  master_fbID = ? AND master_pos = "+String.valueOf(User.pos);
            PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
            prepared.setString(1, User.fbID);
            prepared.execute();
            state = prepared;
            ResultSet result = state.getResultSet();
            
	        if(result != null)
	        {
	        	if (result.next()) {
	        		Dual.currentLetter = result.getInt("currentLetter");
            		Dual.currentCategorie = result.getInt("currentCate");
            	}
	        	state.close();
    			result.close();
	        }
		} catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getCurrentLetterCateAndRoundOVO", e.getMessage());
        }
	}//getCurrentLetterCateAndRoundOVO method

	/**
	 * Stores this user's latest word so the opponent's getOppLastWord can read it.
	 */
	public void setMyWordOVO(dual Dual) {
		try {
			connectionCheck();
			
			PreparedStatement state = (PreparedStatement) connection.prepareStatement("UPDATE playingOVO set lastWord = ?  WHERE pos = ? AND fbID = ?");
			try {
				state.setString(1, Dual.MylastWord);
				state.setInt(2, Dual.User.pos);
				state.setString(3, Dual.User.fbID);
				state.execute();
			}catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setMyWordOVO 1", e.getMessage());
        	}
		} catch (Exception e) {
			Log.println(Log.ERROR, "setMyWordOVO 2", e.getMessage());
    	}
	}//setMyWordOVO method

	/**
	 * Creates the roomOVO row keyed by the master's fbID and pos, which the two OVO letter methods
	 * update and read.
	 */
	public static void AddRoomOVO(user User) {
	    try {
	    	connectionCheck();

	    	Statement state = connection.createStatement();
	        
	        PreparedStatement prepared = (PreparedStatement) connection.prepareStatement("insert into roomOVO (master_fbID,master_pos) values(?, ?)");
	        prepared.setString(1, User.fbID);
	        prepared.setString(2, String.valueOf(User.pos));
	        prepared.execute();
	    	
		}catch (Exception e) {
			if(e.getMessage() != null) Log.println(Log.ERROR, "AddRoomOVO", e.getMessage());
		}
	}//AddRoomOVO method

	/**
	 * Returns the users row for fbID as a user object, or null when none exists.
	 */
	public user getUser(String fbID) {
		user User = null;
		try {
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
    		//fbID,name,email
    		String search = "SELECT fbID,name,email  FROM users  WHERE  fbID = ?";
            PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
            prepared.setString(1, fbID);
            prepared.execute();
            state = prepared;
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	if (result.next()) {
            		User = new user(result.getString("name"),"",result.getString("email"),
        					result.getString("fbID"),result.getString("fbID"));
            	}
            	state.close();
    			result.close();
            }
            
		} catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getUser", e.getMessage());
        }
		return User;
	}//getUser method

	/**
	 * Writes the user's name to the users row matched by fbID.
	 */
	public void setUserName(user User) {
	    try {
			connectionCheck();
			
			PreparedStatement state = (PreparedStatement) connection.prepareStatement("UPDATE users set name = ?  WHERE  fbID = ?");
	    	try {
				state.setString(1, User.getname());
				state.setString(2, User.fbID);
				state.execute();
			}catch (MySQLSyntaxErrorException e) {
				Log.println(Log.ERROR, "setUserName 1", e.getMessage());
			}
		} catch (Exception e) {
			Log.println(Log.ERROR, "setUserName 2", e.getMessage());
		}
	}//setUserName method
	
	public static String getLastWeekTopPlayers(int gameSelected) {//return last week's winners of the selected game and save the week number
		String LastWeekTopPlayers = "";
    	try {
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
            String search ;
            // gameSelected 0 reads ATwinners and any other value Dwinners, from the row with the
            // highest WeekNumber.
            if(gameSelected == 0)
            search = "SELECT ATwinners,WeekNumber FROM WeeklyWinners WHERE (SELECT MAX(WeekNumber) FROM WeeklyWinners ) = WeekNumber";
            else
            search = "SELECT Dwinners,WeekNumber FROM WeeklyWinners WHERE (SELECT MAX(WeekNumber) FROM WeeklyWinners ) = WeekNumber";
            state.execute(search);
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	if (result.next()) {
            		if(gameSelected == 0)
            		LastWeekTopPlayers = result.getString("ATwinners");
            		else
            		LastWeekTopPlayers = result.getString("Dwinners");
            		int weekNum = result.getInt("WeekNumber");
            		//insert it
            		SharedPreferences SharedPre = mThis.getSharedPreferences("file",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = SharedPre.edit();
					editor.putInt("lastWeekNumber", weekNum);//put integer
					editor.commit();
					//end of inserting
            		
            	}
            	state.close();
    			result.close();
            }
    	} catch (SQLException e) {
        	if(e.getMessage() != null) Log.println(Log.ERROR, "getLastWeekTopPlayers", e.getMessage());
        }
		return LastWeekTopPlayers;
	}//getLastWeekTopPlayers method
	
    /**
     * Turns a comma list of ids with a trailing comma into names in the same order; ids with no
     * users row stay as ids. Example: "a,b," gives [a,b], the query binds a and b, and each
     * returned row replaces the first equal entry, so a repeated id has only its first copy
     * replaced.
     */
    public static List<String> getListOfPlayersName(String setOfPlayers){
    	List<String> list = new ArrayList<String>();
    	try {

    		// split without a limit drops the trailing empty field, so the list has one entry per
    		// id.
    		for(String string:setOfPlayers.split(",")){
        		list.add(string);
        	}
    		
    	    String[] ids = setOfPlayers.substring(0,setOfPlayers.length() - 1).split(",", -1);
    	    

    		
    		connectionCheck();
    		
    		Statement state = connection.createStatement();
            
            String search = "SELECT name,fbID FROM users WHERE fbID IN ("+placeholders(ids.length)+")";
            PreparedStatement prepared = (PreparedStatement) connection.prepareStatement(search);
            for (int i = 0; i < ids.length; i++)
            	prepared.setString(i + 1, ids[i]);
            prepared.execute();
            state = prepared;
            ResultSet result = state.getResultSet();
            if(result != null)
            {
            	while (result.next()) {
            		int index = 0;
            		String name = result.getString("name");
            		String fbID = result.getString("fbID");
            		for(String string:list){
            			if(string.equals(fbID)){
            				list.set(index, name);
            				break;
            			}
            			index++;
            		}
            	}
            	state.close();
    			result.close();
            }
		}catch (SQLException e) {
			if(e.getMessage() != null) Log.println(Log.ERROR, "getListOfPlayersName", e.getMessage());
		}
    	return list;
	}//getListOfPlayersName method

    /**
     * Example: a count of 3 gives "?,?,?", while 0 gives "", leaving the caller's IN list empty.
     */
    private static String placeholders(int count) {//"?,?,...,?" with count marks
    	StringBuilder marks = new StringBuilder();
    	for (int i = 0; i < count; i++) {
    		if (i > 0) marks.append(',');
    		marks.append('?');
    	}
    	return marks.toString();
    }//placeholders method
}
