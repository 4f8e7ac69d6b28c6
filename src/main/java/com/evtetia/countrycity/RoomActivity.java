/*
 * Runs the waiting room of a multiplayer game: on creation it loads the stored room, registers
 * this player on the server through DatabaseManager, and starts background threads that keep the
 * player list in sync and watch for failure. The watcher thread polls
 * DatabaseManager.activePositions, reloads player details whenever it differs from room.choices,
 * marks the master and redraws the list on the UI thread. The master's start button draws a bonus
 * index not in room.history, writes the game to the server and moves to RunLetterActivity; other
 * clients follow when their watcher reads status 2 and calls startGame. The static alive flag and
 * the syncing field are read by every thread and end them; each exit path sets alive false after
 * finish.
 */
package com.evtetia.countrycity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.popup.PopupManager;
import com.evtetia.objects.CircularImageView;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.ItemRankComparator;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.PlayerInfo;
import com.evtetia.objects.PlayerStats;
import com.evtetia.objects.Card;
import com.evtetia.objects.Room;
import com.evtetia.objects.RoomFileStore;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.ViewCleaner;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class RoomActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity {

	/**
	 * Static, so it is shared with every thread started here; onCreate sets it true, and
	 * leaveRoom, watchForExit and both start paths set it false after finish, which ends the
	 * polling loops.
	 */
	static boolean alive=true;
	
	public ListView playersList;
	private PlayersAdapter playersAdapter;
	public JellyBeanSpanFixTextView categoryText;
	private JellyBeanSpanFixTextView roomNumberText, numPlayersText;
	JellyBeanSpanFixTextView playedNumText, topPositionText, highScoreVsText, highScoreAtText, dualWinsText,statsTitleText;
	public Button startButton;
	private Button addRobotButton;

	private ProgressBar loadingBar;
	/**
	 * Cards already drawn in the list; getView animates a row only the first time its card appears
	 * here.
	 */
	public List<Card> animatedPlayers = new ArrayList<Card>();
			
	private SlidingMenu slidingMenu;
	public Room room;
	private Card profile;
	private DatabaseManager gameManager;
	private Thread watcherThread;
	private Thread shutdownHook;
	/**
	 * Cleared on leave, on failure and on game start; the watcher returns at the end of the pass
	 * in which it sees false.
	 */
	private boolean syncing = true;
	public PopupManager startingDialog,startGameDialog,exitDialog,addRobotDialog;	
	/**
	 * The sliding menu opens only from the second statistics load on, so the automatic click on
	 * the first row at start does not slide it open.
	 */
	private boolean firstLoad = true;
	
	Animation bounceAnimation;
	
	/**
	 * Set true by the watcher when player details come back empty, and passed to the back popup;
	 * watchForExit polls it and leaves to MenuActivity once it is true.
	 */
	Flag failureFlag = new Flag(false);

	PlayerStats playerStats=null;

	/**
	 * onPause pauses music only while this is true; each exit path clears it before starting the
	 * next activity, so switching screens does not pause the music.
	 */
	private boolean stayInRoom=true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room);
		setBehindContentView(R.layout.player_statistics_frame);
		AddWordsActivity.running=false;
		CheckUsersWordsActivity.running=false;
		RoomActivity.alive = true;
		RunLetterActivity.running=false;
		SummaryActivity.running=false;
		// initViews runs connectToRoom, which may leave the room and clear alive; in that case no
		// listeners, adapter or threads are set up.
		initViews();
		if(!alive)
			return;
		setListeners();
		setupAdapter();
		updateCategoryNames();	
		DatabaseManager.keepAliveInRoom(profile, room);
		// The refresh fills DatabaseManager.activePositions; the watcher started next keeps
		// sleeping while that list is empty.
		DatabaseManager.startRefreshingPlayers(room);
		startPlayersWatcher();
		watchForExit();
		
		// show the statistics of the first player once the list is filled
		new Thread (new Runnable() {
			@Override
			public void run() {
				// Polls every 300 ms off the UI thread until the adapter has a row, then simulates
				// a click on row 0 so its statistics load through the same listener as a tap.
				while(alive && playersList.getAdapter().isEmpty()){
					ThreadUtils.sleep(300);								
				}
				if(alive){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							playersList.performItemClick(playersList.getAdapter().getView(0, null, null), 0, playersList.getAdapter().getItemId(0));
						}

					});
				}
			}
		}).start();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.room, menu);
		return true;
	}
	/**
	 * Runs on a worker thread from the item click listener: finds the statistics views in
	 * leftFrameRoom when the layout has it, otherwise in the sliding menu, shows the loading bar,
	 * fetches the stats from the server on this thread, then posts the values to the UI thread and
	 * hides the bar.
	 */
	private void showStatistics(final Card user){

		View menuView=findViewById(R.id.leftFrameRoom);
		// Without leftFrameRoom the statistics live in the sliding behind view, which is opened on
		// every load after the first; with it, the frame sits in the main layout and only the
		// sliding menu's touch mode is changed.
		if(menuView==null){
			slidingMenu=getSlidingMenu();
			playedNumText=slidingMenu.findViewById(R.id.TVplayed_num);
			topPositionText=slidingMenu.findViewById(R.id.TVtoppostion_num);
			highScoreVsText=slidingMenu.findViewById(R.id.TVhighScoreVsPlayers_num);
			highScoreAtText=slidingMenu.findViewById(R.id.TVhighScoreAT_num);
			dualWinsText=slidingMenu.findViewById(R.id.TVdualNumWins_num);
			loadingBar=slidingMenu.findViewById(R.id.PBloadingPSF);
			statsTitleText=slidingMenu.findViewById(R.id.TVtitle_PSF);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					getSlidingMenu().setBehindOffset(100);

					loadingBar.setVisibility(View.VISIBLE);

					if(!firstLoad)
						slidingMenu.showMenu(true);

					firstLoad=false;
				}
			});
		}
		else{
			playedNumText=menuView.findViewById(R.id.TVplayed_num);
			topPositionText=menuView.findViewById(R.id.TVtoppostion_num);
			highScoreVsText=menuView.findViewById(R.id.TVhighScoreVsPlayers_num);
			highScoreAtText=menuView.findViewById(R.id.TVhighScoreAT_num);
			dualWinsText=menuView.findViewById(R.id.TVdualNumWins_num);
			loadingBar=menuView.findViewById(R.id.PBloadingPSF);
			statsTitleText=menuView.findViewById(R.id.TVtitle_PSF);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					getSlidingMenu().setTouchModeAbove(2); 

					loadingBar.setVisibility(View.VISIBLE);

				}
			});
		}

		// Blocking server call kept off the UI thread; it fills the playerStats field that the
		// runnable posted below reads.
		playerStats=gameManager.getUserStats(user);

		runOnUiThread( new Runnable() {

			@Override
			public void run() {

				playedNumText.setText(String.valueOf(playerStats.gamesPlayed));
				topPositionText.setText(String.valueOf(playerStats.topPosition));
				highScoreVsText.setText(String.valueOf(playerStats.highScoreVsPlayers));
				highScoreAtText.setText(String.valueOf(playerStats.highScoreAgainstTime));
				dualWinsText.setText(String.valueOf(playerStats.duelWins));					
				statsTitleText.setText(getString(R.string._statistics)+ "\n" + user.getTitle());
				loadingBar.setVisibility(View.INVISIBLE);
			}
		});			


	}	
	
	/**
	 * Shows a waiting popup on one thread while another picks a free random id below 100000,
	 * registers the robot as a user, adds it to the room on the server and waits for the list to
	 * grow before dismissing.
	 */
	private void addRobot() {
		addRobotDialog=new PopupManager(this);
		addRobotDialog.loadingText=getString(R.string.adding_new_robot_);
		final int previousCount = playersList.getCount();

		new Thread(new Runnable() {
			@Override
			public void run() {								
				addRobotDialog.showWaitingWithWords(null);
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// pick a robot id that is not taken yet
				Integer robotID=new Random().nextInt(100000);
				// Draws a new random id every 10 ms for as long as isUserExisted reports the
				// current one taken.
				while(gameManager.isUserExisted(robotID, true)){robotID=new Random().nextInt(100000);ThreadUtils.sleep(10);}

				Card robot = new Card("Robot "+robotID,"","Robot "+robotID,robotID+"CCR",robotID+"CCR");
				robot.selected=true;
				gameManager.addUser(robot);
				gameManager.addPlayerToPlayingNow(room, robot);

				int count=0;
				// The robot shows up only after the watcher's next pass rewrites the list, so this
				// waits on the list itself. Example: with 3 rows before, it polls every 100 ms
				// until the count is no longer 3 or 100 polls (about 10 s) have passed.
				while(playersList.getCount()==previousCount){
					if(count==100)
						break;
					count++;
					ThreadUtils.sleep(100);
				}

				if(addRobotDialog!=null)
					addRobotDialog.dismissDialog();
			}
		}).start();

	}
	private void setListeners(){

		addRobotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound(RoomActivity.this, 0);		
				// Robots may be added only by the master (the player whose rank room.isSelected
				// accepts) and only while room.losses differs from room.wins; otherwise a toast
				// names the condition that failed.
				if(room.losses!=room.wins && room.isSelected(profile.rank))
					addRobot();
				else{
					if(!room.isSelected(profile.rank))
						Toast.makeText(getApplicationContext(), R.string.you_need_to_be_master_for_this_, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getApplicationContext(), R.string.the_room_is_full_can_not_add_more_robots_, Toast.LENGTH_SHORT).show();
				}
			}
		});
		playersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view,final int pos, final long id) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Sound 8 plays only in the sliding-menu layout, where loading the
						// statistics also slides the menu open.
						if(findViewById(R.id.leftFrameRoom) == null)
							SoundPlayer.playSound(RoomActivity.this, 8);	
						// showStatistics blocks on the server, so it runs on this new thread
						// rather than on the UI thread.
						showStatistics((Card)parent.getItemAtPosition(pos));
					}
				}).start();										
			}
		});		
		// Removes this player from the room when the process shuts down; onDestroy takes it off
		// again.
		Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread(){
			@Override
			public void run(){ 
				gameManager.removeUserFromPlaying(profile, room);
			}
		});

		startButton.setSoundEffectsEnabled(false);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound(RoomActivity.this, 0);	
				// Only the master may start, and a room whose room.losses is 1, one player loaded,
				// must wait for another player.
				if(!room.isSelected(profile.rank)){
					Toast.makeText(getApplicationContext(), R.string.please_wait_for_the_master_to_start_the_game_, Toast.LENGTH_LONG).show();
				}
				else if(room.losses==1){
					Toast.makeText(getApplicationContext(), R.string.please_wait_for_one_more_player_to_join_, Toast.LENGTH_LONG).show();
				}
				else{
					// The room is saved first; if that fails nothing starts and a toast is shown.
					if(RoomFileStore.saveRoom(room, RoomActivity.this)){
						Random gen = new Random();
						// Draws an index into the Heb array when room.mode is 1, otherwise into
						// Eng, and repeats while room.history already holds it. Example: with 26
						// entries and history {3, 7}, a draw of 7 is rejected and another is
						// drawn.
						do{
							room.bonus = room.mode==1?gen.nextInt(getResources().getStringArray( R.array.Heb).length)
									:gen.nextInt(getResources().getStringArray( R.array.Eng).length);
							if(!alive)
								return;
						} while(room.history.contains(room.bonus));


						if(alive){
							// With syncing cleared the watcher returns after its current pass,
							// which the worker below waits for.
							syncing = false;
							// The start goes on off the UI thread; a second tap would draw again.
							startButton.setEnabled(false);

							new Thread(new Runnable() {
								@Override
								public void run() {
									if(startingDialog!=null)	
										startingDialog.dismissDialog();
									startingDialog=new PopupManager(RoomActivity.this);
									startingDialog.loadingText=getString(R.string.starting_the_game_);
									startingDialog.showWaitingWithWords(null);
								}
							}).start();

							new Thread(new Runnable() {
								@Override
								public void run() {
									// Writes the game and then status 2, the value other clients'
									// watchers wait for before calling startGame.
									gameManager.insertNewGame(room);

									gameManager.updateGameStatus(2, room);

									// Waits, off the UI thread, until the watcher has returned, so
									// it no longer rewrites room while the next activity starts.
									while (watcherThread.isAlive()){
										ThreadUtils.sleep(300);
									}

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Saved again after the watcher has stopped, so the
											// stored room holds the drawn bonus and the final
											// player list.
											RoomFileStore.saveRoom(room, RoomActivity.this);

											if(alive){	
												ActivityHelper.cleanUp(RoomActivity.this);
												
												stayInRoom=false;
												Intent intent = new Intent().setClass(RoomActivity.this, RunLetterActivity.class);
												intent.putExtra("profile_details",(Parcelable) profile);
												startActivity(intent);
												finish();
												alive = false;
											}
										}
									});
								}
							}).start();
						}
					}
					else
						Toast.makeText(getApplicationContext(), R.string.faild_to_run_game_, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}
	/**
	 * Joining takes three steps: removeUserFromPlaying, addPlayerToPlayingNow, then addPlayerToRoom only if the add
	 * succeeded; a full room leads back to the games list.
	 */
	private void connectToRoom(){
		// The stored room is required; without it the player goes straight back to the games list.
		room = RoomFileStore.loadRoom(this);
		if(room==null){
			Toast.makeText(this, R.string.faild_connect_to_room_1_, Toast.LENGTH_LONG).show();
			leaveRoom();
			return;
		}
		// Any earlier entry for this player is removed before it is added again.
		gameManager.removeUserFromPlaying(profile, room);

		if(gameManager.addPlayerToPlayingNow(room, profile))
			gameManager.addPlayerToRoom(profile, room);
		else{
			Toast.makeText(this, R.string.room_is_full_, Toast.LENGTH_LONG).show();
			leaveRoom();
		}
	}

	/**
	 * Stops server updates and the watcher, waits while both DatabaseManager threads are alive,
	 * resets activePositions, removes the player from the room and returns to GamesListActivity;
	 * the wait is skipped when the watcher was never started, as on a failed connect.
	 */
	private void leaveRoom() {
		DatabaseManager.keepUpdating = false;
		syncing=false;
		if(watcherThread!=null)
			while (alive && DatabaseManager.refreshThread.isAlive()&&DatabaseManager.updateThread.isAlive())
				ThreadUtils.sleep(300);
		// A fresh empty list, which the watcher treats as nothing loaded yet.
		DatabaseManager.activePositions=new ArrayList<Integer>();
		if(room!=null)
			gameManager.removeUserFromPlaying(profile, room);
		if(alive){	
			ActivityHelper.cleanUp(RoomActivity.this);
			
			stayInRoom=false;
			Intent intent = new Intent().setClass(RoomActivity.this, GamesListActivity.class);
			intent.putExtra("profile_details",(Parcelable) profile );
			startActivity(intent);
			finish();
			alive = false;
		}

	}

	public void startPlayersWatcher(){

		// polls the room and refreshes the player list until the game starts or the room is left
		watcherThread = new Thread(new Runnable() {
			List<Card> currentPlayers;
			@Override
			public void run() {
				while(true){
					if (alive && DatabaseManager.activePositions.isEmpty()){
						ThreadUtils.sleep(300);
						if(!syncing)
							return;
						continue;
					}

					if(alive){ 
						// A list larger than room.wins is ignored until it shrinks back within the
						// limit.
						if (!DatabaseManager.activePositions.equals( room.choices)
								&& DatabaseManager.activePositions.size() <= room.wins) {

							// Sound 6 plays only when the count grew, not when a player left.
							if( DatabaseManager.activePositions.size() > room.choices.size()){
								SoundPlayer.playSound(RoomActivity.this, 6);
							}

							gameManager.setRoomNumberOfPlayers(room, DatabaseManager.activePositions.size());
							// room.choices now refers to the same list object as
							// activePositions, not a copy.
							room.choices = DatabaseManager.activePositions;		

							// Builds a comma key with a trailing comma; choices [4, 9] give
							// "4,9,", which is passed to the details query.
							String playersKey = "";
							for (Integer player : room.choices)
								playersKey += player + ",";
							currentPlayers = gameManager.getFullDetailsActivePlayers(room,playersKey);
							// An empty result counts as a lost connection: the flag set here makes
							// watchForExit leave the room. Sorting and the loops below still run
							// on the empty list.
							if(currentPlayers.isEmpty())
								runOnUiThread( new Runnable() {
									public void run() {
										Toast.makeText(RoomActivity.this, R.string.faild_connect_to_room_7_, Toast.LENGTH_SHORT).show();
										failureFlag.value=true;
									}
								});
							// Sorted by ItemRankComparator, so the index handed to room.select
							// matches the order the list shows.
							Collections.sort(currentPlayers, new ItemRankComparator());

							room.losses=currentPlayers.size();

							// The master is found by comparing each card's extra with the id the
							// server reports; its index in the sorted list is selected in room.
							final String masterId = gameManager.getRoomMasterId(room);
							for (Card card : currentPlayers) {
								if(card.extra.equals(masterId)){
									room.select(currentPlayers.indexOf(card));
									break;
								}
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The add-robot button shows only on the master's device.
									if(masterId.equals(profile.extra))
										addRobotButton.setVisibility(View.VISIBLE);									
									else
										addRobotButton.setVisibility(View.GONE);		
								}
							});

							// Copies this player's rank from the server list, so
							// room.isSelected(profile.rank) in the button handlers follows the
							// current order.
							for (Card card : currentPlayers) {
								if(card.extra.equals(profile.extra)){
									profile.rank=card.rank;
									break;
								}
							}

							// The adapter's list is rewritten on the UI thread, where the list view
							// reads it.
							final List<Card> players = currentPlayers;
							// room.setTiles and notifyDataSetChanged run together on the UI
							// thread, where the adapter also reads room.tiles.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									room.setTiles(players);
									playersAdapter.notifyDataSetChanged();
									updatePlayerCount();
								}

							});
						}
						final int status = gameManager.getRoomStatus(room);
						// The start is checked only once the list is in step with the server; 2 is
						// the status the master's start button writes.
						if(DatabaseManager.activePositions.equals(room.choices)){
							if(DatabaseManager.activePositions.size() <= room.wins
									&& status == 2){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// startGame clears syncing, so the watcher returns at the
										// end of this pass.
										if(status == 2)
											startGame();
									}

								});
							}
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(!syncing || !alive)
						return;
				}

			}

		});

		watcherThread.start();
	}
	/**
	 * Shows room.losses over room.wins; three players loaded with room.wins 6 gives "(3/6)".
	 */
	public void updatePlayerCount() {
		numPlayersText.setText("("+String.valueOf(room.losses) + "/" + String.valueOf(room.wins)+")");
	}
	private void updateCategoryNames(){

		// Joins the category names with ", " and leaves the separator off the last one; names A, B
		// and C give "A, B, C".
		room.players=gameManager.getSelectedCategories(room);
		String categoryNames="";
		Iterator<PlayerInfo> iter = room.players.iterator();
		PlayerInfo category;
		while(iter.hasNext()){
			category = iter.next();
			if(!room.players.get(room.players.size()-1).name.equals(category.name))
				categoryNames+=category.name+", ";
			else
				categoryNames+=category.name;
		}
		categoryText.setText(categoryNames);
		AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in).restrictDuration(5000);
		AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_helf_left_out).restrictDuration(5000);
		categoryText.setSelected(true);

	}

	public void listViewAddNewUserAnimation(View rowView) {

		rowView.startAnimation(bounceAnimation);		  
	}

	private void initViews(){		

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The launching intent must carry the profile under "profile_details".
		profile = getIntent().getExtras().getParcelable("profile_details");

		DatabaseManager.context=this;
		gameManager = DatabaseManager.getInstance();

		bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);

		// Must precede the view setup below, which reads room.stage and the player counts.
		connectToRoom();	    
		if(!alive)
			return;

		startButton = findViewById(R.id.StartButt);
		addRobotButton = findViewById(R.id.ButtAddRobot);
		categoryText = findViewById(R.id.TVcateList);
		playersList = findViewById(R.id.playersList);
		roomNumberText = findViewById(R.id.RoomNumber);
		numPlayersText = findViewById(R.id.NumPlayers);	

		roomNumberText.setText(getString(R.string.room_)+String.valueOf(room.stage));
		updatePlayerCount();

	}

	@Override
	public void onBackPressed(){

		// The popup is built on a worker thread and receives failureFlag, the flag watchForExit
		// polls to leave the room.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(exitDialog!=null)
					exitDialog.dismissDialog();
				exitDialog=new PopupManager(RoomActivity.this);
				exitDialog.showBackFrame(failureFlag);
			}
		}).start();
	}
	/**
	 * Polls every 300 ms until failureFlag is set or alive is cleared; on failure it does the same
	 * teardown as leaveRoom but returns to MenuActivity, posting the switch to the UI thread.
	 */
	private void watchForExit(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(alive&&!failureFlag.value)
					ThreadUtils.sleep(300);					
				if(alive){
					DatabaseManager.keepUpdating = false;
					syncing=false;
					if(watcherThread!=null)
						while (alive && DatabaseManager.refreshThread.isAlive()&&DatabaseManager.updateThread.isAlive())
							ThreadUtils.sleep(300);
					DatabaseManager.activePositions=new ArrayList<Integer>();
					gameManager.removeUserFromPlaying(profile, room);
					if(alive)
						runOnUiThread( new Runnable() {
							public void run() {
								ActivityHelper.cleanUp(RoomActivity.this);
								
								stayInRoom=false;
								Intent intent = new Intent().setClass(RoomActivity.this, MenuActivity.class);
								intent.putExtra("profile_details",(Parcelable) profile );
								startActivity(intent);
								finish();
								alive = false;
							}});


				}
			}
		}).start();
	}


	@Override
	public void onDestroy(){
		super.onDestroy(); 
		if(shutdownHook!=null)
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		ViewCleaner.clean(findViewById(R.id.RLoptions));
		System.gc();
	} 

	/**
	 * Posted by the watcher on non-master clients; the bonus comes from the server off the UI
	 * thread and is saved before leaving, so the stored room carries it.
	 */
	private void startGame(){					
		syncing=false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(startGameDialog!=null)
					startGameDialog.dismissDialog();
				startGameDialog=new PopupManager(RoomActivity.this);		
				startGameDialog.loadingText=getString(R.string.starting_the_game_);
				startGameDialog.showWaitingWithWords(null);
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// getGameLetter fetches the bonus the master wrote; it blocks, so it runs here
				// rather than on the UI thread.
				room.bonus=gameManager.getGameLetter(room);

				// Waits for the watcher to return so it no longer rewrites room while the room is
				// saved and the next activity starts.
				while (alive && watcherThread.isAlive())
					ThreadUtils.sleep(300);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RoomFileStore.saveRoom(room, RoomActivity.this);

						if(alive){	
							ActivityHelper.cleanUp(RoomActivity.this);
							
							stayInRoom=false;
							Intent intent = new Intent().setClass(RoomActivity.this, RunLetterActivity.class);
							intent.putExtra("profile_details",(Parcelable) profile );
							startActivity(intent);
							finish();
							alive = false;
						}
					}
				});
			}
		}).start();
	}	
	@Override
	public void onPause(){
		super.onPause();
		// Pauses only once, and only while staying in the room; leaving through an exit path keeps
		// the music playing.
		if(!MusicPlayer.paused && stayInRoom){
			MusicPlayer.pauseAll();		
			MusicPlayer.paused = true;	
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		MusicPlayer.paused = false;
		MusicPlayer.playMusic(this, MusicPlayer.CHERRY);
	}


	/**
	 * Backed directly by room.tiles, so notifyDataSetChanged redraws whatever the watcher's posts
	 * wrote there.
	 */
	private class PlayersAdapter extends ArrayAdapter<Card>{
		private class ViewHolder{
			public CircularImageView avatarImageView;
			public JellyBeanSpanFixTextView profileNameText,roomMasterText;
		}

		public PlayersAdapter(){
			super(RoomActivity.this, R.layout.list_of_players, room.tiles);
		}		

		@Override
		public void remove(Card object) {	
			animatedPlayers.remove(object);		
			super.remove(object);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// The three row views are looked up once when a row is inflated and cached in the tag;
			// recycled rows reuse the holder.
			if(convertView == null){

				convertView = getLayoutInflater().inflate(R.layout.list_of_players,parent, false);

				holder = new ViewHolder();
				holder.avatarImageView = convertView.findViewById(R.id.picture_pi);
				holder.profileNameText = convertView.findViewById(R.id.PlayerName);				
				holder.roomMasterText=convertView.findViewById(R.id.roomMaster);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag();

			Card playerCard= room.tiles.get(position);
			// A card whose tag holds a bitmap shows it as the avatar; otherwise the default icon
			// is used.
			if(playerCard.tag!=null){			
				holder.avatarImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);						
				holder.avatarImageView.setImageBitmap((Bitmap)playerCard.tag);
				holder.avatarImageView.setBorderColor(getResources().getColor(R.color.GrayLight));
				holder.avatarImageView.invalidate();
			}
			else
				holder.avatarImageView.setImageResource(R.drawable.com_facebook_profile_default_icon);	

			holder.profileNameText.setText(playerCard.getTitle());				

			// The master badge shows only on the card whose rank room.isSelected accepts.
			if(!room.isSelected(playerCard.rank))
				holder.roomMasterText.setVisibility(View.INVISIBLE);
			else
				holder.roomMasterText.setVisibility(View.VISIBLE);

			// A card not yet in animatedPlayers is recorded and its row bounces once.
			if(!animatedPlayers.contains(playerCard)){

				animatedPlayers.add(playerCard);
				listViewAddNewUserAnimation(convertView);	
			}

			notifyDataSetChanged();			
			return convertView;
		}
	}
	private void setupAdapter() {		
		// The adapter is built on room.tiles, so this must run after connectToRoom has loaded
		// room.
		playersAdapter = new PlayersAdapter();
		playersList.setAdapter(playersAdapter);
		playersAdapter.notifyDataSetChanged();	
		playersList.refreshDrawableState();
	}


}
