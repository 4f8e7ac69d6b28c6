/*
 * Shows the open game rooms for the saved language, sorted by RoomScoreComparator, and lets the
 * player join one. When the database returns no rooms, loadRooms first creates a room with
 * randomly chosen categories and a robot player, then fetches again. Tapping a room asks
 * DatabaseManager on a worker thread whether it can be joined; on success the room is written to
 * the private file "Room" and RoomActivity opens. A polling thread watches cancelFlag, set by the
 * back popup, and returns to MenuActivity; running and leaving are shared by both exits the same
 * way as in CreateGameActivity.
 */
package com.evtetia.countrycity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.popup.PopupManager;

import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.Room;
import com.evtetia.objects.RoomScoreComparator;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ViewCleaner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class GamesListActivity extends Activity {

	private DatabaseManager gameManager;
	private Button refreshButton;
	private ProgressBar progressBar;
	private ListView roomsList;
	private Card profile;
	private DisplayMetrics metrics;
	private RoomAdapter roomAdapter;
	/**
	 * The tapped room, or the one createRobotGame builds; saveRoom writes it out.
	 */
	Room selectedRoom;
	PopupWindow popup;
	public PopupManager exitDialog;
	Flag cancelFlag = new Flag(false);

	private boolean running = true;
	private boolean leaving = true;

	private void setupListeners() {
		refreshButton.setSoundEffectsEnabled(false);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound(GamesListActivity.this, 0);
				loadRooms();
			}
		});
		roomsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
				// The list is disabled during the check so a second tap cannot start another join;
				// both failure branches turn it back on.
				roomsList.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				selectedRoom = roomAdapter.getItem(position);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Result codes as the branches below read them: 0 means joined, 1 means
						// full, anything else is an error.
						final int joinResult = gameManager.isRoomFull(selectedRoom);
						GamesListActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The joined room is written to the "Room" file before RoomActivity
								// starts; a failed write is treated as an error.
								if (joinResult == 0 && saveRoom()) { // the player added and now waiting
									ActivityHelper.cleanUp(GamesListActivity.this);
									leaving = false;
									Intent intent = new Intent().setClass(GamesListActivity.this, RoomActivity.class);
									intent.putExtra("profile_details", (Parcelable) profile);
									startActivity(intent);
									finish();
									running = false;
								} else if (joinResult == 1) { // the room full
									roomsList.setEnabled(true);
									progressBar.setVisibility(View.INVISIBLE);
									Toast.makeText(parent.getContext(), R.string.room_if_full_please_refresh_, Toast.LENGTH_SHORT).show();
								} else { // error
									roomsList.setEnabled(true);
									progressBar.setVisibility(View.INVISIBLE);
									Toast.makeText(parent.getContext(), R.string.fail_to_connect_try_later_, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Polls every 300 ms until the back popup sets cancelFlag or a join clears running; the menu
	 * is opened on the UI thread only while running is still true.
	 */
	private void waitThenOpenMenu() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!cancelFlag.value && running)
					ThreadUtils.sleep(300);
				if (running) {
					GamesListActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActivityHelper.cleanUp(GamesListActivity.this);
							leaving = false;
							Intent intent = new Intent().setClass(GamesListActivity.this, MenuActivity.class);
							intent.putExtra("profile_details", (Parcelable) profile);
							startActivity(intent);
							finish();
							running = false;
						}
					});
				}
			}
		}).start();
	}

	private void initViews() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		profile = getIntent().getExtras().getParcelable("profile_details");// get profile details
		DatabaseManager.context = this;
		gameManager = DatabaseManager.getInstance();
		// If DatabaseManager's refresh has been started, it is told to stop and this loop spins
		// while both refresh and update threads are alive and MenuActivity.keepRunning holds;
		// activePositions is then reset.
		if (DatabaseManager.refreshThread != null) {
			DatabaseManager.keepUpdating = false;
			while (MenuActivity.keepRunning && DatabaseManager.refreshThread.isAlive() && DatabaseManager.updateThread.isAlive()) {
			}
			DatabaseManager.activePositions = new ArrayList<>();
		}
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		roomsList = findViewById(R.id.GameslistView);
		roomsList.setFadingEdgeLength(0);
		progressBar = findViewById(R.id.PBover);
		refreshButton = findViewById(R.id.buttRefresh);
	}

	/**
	 * Draws random ids from 0 to 99999 until isUserExisted reports one unused; id 4217 gives the
	 * login "Robot 4217" and "4217CCR" for the last two Card fields. The robot is stored as a user
	 * and then added to selectedRoom, so selectedRoom must already be registered by addNewRoom.
	 */
	private void addRobotPlayer() {
		Integer robotId = new Random().nextInt(100000);
		while (gameManager.isUserExisted(robotId, true)) {
			robotId = new Random().nextInt(100000);
		}
		String login = "Robot " + robotId;
		Card robot = new Card(login, "", login, robotId + "CCR", robotId + "CCR");
		robot.selected = true;
		gameManager.addUser(robot);
		gameManager.addPlayerToPlayingNow(selectedRoom, robot);
	}

	/**
	 * Builds a room from the language's categories: setSize is 3 to 5, and random categories are
	 * removed until exactly that many remain; for example nextInt(3) of 1 gives 4. The remaining
	 * categories are all ticked, wins (shown as the room size) is 2 to 4 and turn (rounds) is 1 to
	 * 3. After addNewRoom succeeds the robot is added and the player count set to 1; a failure is
	 * logged and returns false.
	 */
	public Boolean createRobotGame() {
		selectedRoom = new Room();
		SharedPreferences preferences = getSharedPreferences("file", Context.MODE_PRIVATE);
		selectedRoom.players = gameManager.selectCategories(preferences.getInt("language", 1));
		Random rand = new Random();
		int setSize = rand.nextInt(3) + 3;
		while (selectedRoom.players.size() != setSize) {// change to set size
			selectedRoom.players.remove(rand.nextInt(selectedRoom.players.size()));
		}
		selectedRoom.rank = setSize;
		selectedRoom.wins = rand.nextInt(3) + 2;
		selectedRoom.turn = rand.nextInt(3) + 1;
		selectedRoom.mode = preferences.getInt("language", 1);
		for (int i = 0; i < selectedRoom.players.size(); i++) {
			selectedRoom.players.get(i).active = true;
		}
		if (gameManager.addNewRoom(selectedRoom)) {
			addRobotPlayer();
			gameManager.setRoomNumberOfPlayers(selectedRoom, 1);
			return true;
		} else {
			Log.println(Log.ERROR, "createGameWithRobot", 1 + "");
			return false;
		}
	}

	/**
	 * The spinner shows at once; fetching, the robot-room fallback and sorting run on a worker
	 * thread, and the new adapter is attached on the UI thread.
	 */
	public void loadRooms() {
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (popup != null)
					popup.dismiss();
				SharedPreferences preferences = getSharedPreferences("file", Context.MODE_PRIVATE);
				ArrayList<Room> roomList = gameManager.getActiveRooms(preferences.getInt("language", 1));
				// With no open rooms a robot room is created and the list fetched again, so that
				// room can appear in the list.
				if (roomList.isEmpty()) {// no rooms-create robot room
					createRobotGame();
					roomList = gameManager.getActiveRooms(preferences.getInt("language", 1));
				}
				Collections.sort(roomList, new RoomScoreComparator());
				roomAdapter = new RoomAdapter(GamesListActivity.this, roomList);
				GamesListActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						roomsList.setAdapter(roomAdapter);
						progressBar.setVisibility(View.INVISIBLE);
					}
				});
			}
		}).start();
	}

	/**
	 * Binds each room to a list_of_rooms row, caching the four text views in a ViewHolder tag so
	 * recycled rows skip findViewById.
	 */
	public class RoomAdapter extends ArrayAdapter<Room> {
		private Context context;
		private ArrayList<Room> rooms;
		private LayoutInflater inflater;

		public RoomAdapter(Context context, ArrayList<Room> rooms) {
			super(context, R.layout.list_of_rooms, rooms);
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.rooms = rooms;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final Room room = rooms.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_of_rooms, null);
				holder = new ViewHolder();
				holder.nameText = convertView.findViewById(R.id.textRoomName);
				holder.categoriesText = convertView.findViewById(R.id.textNubOfCate);
				holder.roundsText = convertView.findViewById(R.id.textNumOfRounds);
				holder.sizeText = convertView.findViewById(R.id.textSize);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			convertView.setBackgroundResource(R.drawable.room_bg);
			// Field use in the row: stage is the room number, rank the category count, turn the
			// rounds, and losses over wins the size, so 3 and 4 read "3/4".
			holder.nameText.setText(getString(R.string.room_) + String.valueOf(room.stage));
			holder.categoriesText.setText(getString(R.string.no_cate_) + String.valueOf(room.rank));
			holder.roundsText.setText(getString(R.string.no_rounds_) + String.valueOf(room.turn));
			holder.sizeText.setText(getString(R.string.size_) + String.valueOf(room.losses) + "/" + String.valueOf(room.wins));
			// The push_left_in animation plays each time a row is bound, including recycled rows.
			convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
			return convertView;
		}

		private class ViewHolder {
			public JellyBeanSpanFixTextView nameText;
			public JellyBeanSpanFixTextView sizeText;
			public JellyBeanSpanFixTextView categoriesText;
			public JellyBeanSpanFixTextView roundsText;
		}
	}

	/**
	 * Each back press opens a new PopupManager on a worker thread; the popup sets cancelFlag on
	 * confirmation, which waitThenOpenMenu picks up.
	 */
	@Override
	public void onBackPressed() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				exitDialog = new PopupManager(GamesListActivity.this);
				exitDialog.showBackFrame(cancelFlag);
			}
		}).start();
	}//----------------------default-----------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_games_list);
		// initViews stops DatabaseManager's refresh before loadRooms queries the rooms;
		// waitThenOpenMenu starts last.
		initViews();
		setupListeners();
		loadRooms();
		waitThenOpenMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.games_list, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the view tree under activity_game_list.
		ViewCleaner.clean(findViewById(R.id.activity_game_list));
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Music is paused only while leaving is still true, that is when no in-app navigation is
		// under way.
		if (!MusicPlayer.paused && leaving) {
			MusicPlayer.pauseAll();
			MusicPlayer.paused = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MusicPlayer.paused = false;
		MusicPlayer.playMusic(this, MusicPlayer.CHERRY);
	}

	/**
	 * Serializes selectedRoom into the private file "Room", the same name CreateGameActivity
	 * writes, replacing what was there; an IOException returns false, which the join handler
	 * treats as an error.
	 */
	public boolean saveRoom() {
		try (FileOutputStream fos = openFileOutput("Room", Context.MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos)) {
			os.writeObject(selectedRoom);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
