/*
 * Lets the player set up a new game room: a number of players (2 to 8), a number of rounds (1 to
 * 10) and at least one ticked category from a list loaded for the saved language. The create
 * button validates on a worker thread, registers the Room through DatabaseManager, writes it to
 * the private file "Room" and opens RoomActivity. A second background thread polls cancelFlag,
 * which the back popup sets, and returns to MenuActivity. The running and leaving flags are shared
 * by these paths: running stops the exit poll once either navigation has happened, and leaving
 * decides whether onPause pauses the music.
 */
package com.evtetia.countrycity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import app.popup.PopupManager;

import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.PlayerInfo;
import com.evtetia.objects.Room;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ViewCleaner;
import com.evtetia.objects.MusicPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CreateGameActivity extends Activity {

	private ArrayAdapter<String> stringAdapter;
	private ArrayList<String> names;

	public EditText playersInput;
	public EditText roundsInput;
	/**
	 * Count of categories whose active flag is true, kept in step by the list's item click
	 * listener; validateInput needs at least 1 and createRoom stores it as room.rank.
	 */
	public int selectedCount = 0;
	public Button createButton;

	private DatabaseManager gameManager;
	public Room room;
	/**
	 * Backing list of CategoryAdapter; createRoom hands this same list to room.players, so
	 * unticked categories go with it, told apart by their active flag.
	 */
	private List<PlayerInfo> categories = new ArrayList<PlayerInfo>();
	private ArrayAdapter<PlayerInfo> categoryAdapter;
	private ListView categoriesList;
	private Card profile;
	public PopupManager popupManager;
	ImageView loader;
	Animation spinAnimation;

	Flag cancelFlag = new Flag(false);
	/**
	 * Cleared after finish() by whichever route leaves the screen, which ends watchForExit's
	 * polling loop.
	 */
	private boolean running = true;
	/**
	 * Set false just before starting another screen of the app, so onPause keeps the music playing
	 * across that switch and pauses it only when the app itself goes to the background.
	 */
	private boolean leaving = true;

	/**
	 * This only handles leaving. It polls every 300 ms until the back popup sets
	 * cancelFlag, or until running turns false because the screen already moved on to
	 * RoomActivity; in that case it navigates nowhere.
	 */
	private void watchForExit() {// wait for the back confirmation, then return to the menu

		new Thread(new Runnable() {
			@Override
			public void run() {
				while (running && !cancelFlag.value)
					ThreadUtils.sleep(300);
				if (running) {
					// Stops DatabaseManager's refresh loop, then waits while both the refresh and
					// update threads are alive; the wait ends as soon as either one has finished.
					DatabaseManager.keepUpdating = false;
					if (DatabaseManager.refreshThread != null) {
						while (running && DatabaseManager.refreshThread.isAlive() && DatabaseManager.updateThread.isAlive())
							ThreadUtils.sleep(300);
					}
					DatabaseManager.activePositions = new ArrayList<>();
					gameManager.setUserAFK(profile, room);
					// Navigation runs on the UI thread; leaving is cleared before startActivity so
					// the onPause it triggers does not pause the music.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActivityHelper.cleanUp(CreateGameActivity.this);
							leaving = false;
							Intent intent = new Intent().setClass(CreateGameActivity.this, MenuActivity.class);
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

	/**
	 * Categories are fetched off the main thread for the saved language (default 1) and added to
	 * the adapter's list on the UI thread. Each one is inserted at index 0, so the list ends up in
	 * reverse order.
	 */
	private void loadCategories() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences preferences = getSharedPreferences("file", Context.MODE_PRIVATE);
				// The same "language" preference, default 1, becomes room.mode in createRoom, so
				// the categories and the room match.
				final List<PlayerInfo> loadedCategories = gameManager.selectCategories(preferences.getInt("language", 1));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (PlayerInfo category : loadedCategories) {
							categories.add(0, category);
						}
						// Both adapters are notified, but the list view shows categoryAdapter,
						// which initCategoryList attached after initViews.
						stringAdapter.notifyDataSetChanged();
						categoriesList.smoothScrollToPosition(0);
						categoryAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private void setupListeners() {
		// ---------------create button---------------
		createButton.setSoundEffectsEnabled(false);
		// The spinner starts on the UI thread; validation, the database call and the file write
		// run on a worker thread so the click handler returns at once.
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				SoundPlayer.playSound(CreateGameActivity.this, 0);
				loader.setVisibility(View.VISIBLE);
				loader.startAnimation(spinAnimation);
				new Thread(new Runnable() {
					// True only after a room was created and RoomActivity started; in every other
					// case the spinner is stopped and hidden again.
					private boolean finished = false;

					@Override
					public void run() {
						// validateInput and the failure toast can run here because showToast posts
						// its work to the UI thread.
						if (validateInput(view)) {
							if (createRoom()) {
								ActivityHelper.cleanUp(CreateGameActivity.this);
								// leaving is cleared so the music keeps playing into RoomActivity,
								// and running is cleared after finish() so watchForExit's poll
								// stops and never also opens the menu.
								leaving = false;
								Intent intent = new Intent().setClass(CreateGameActivity.this, RoomActivity.class);
								intent.putExtra("profile_details", (Parcelable) profile);
								startActivity(intent);
								finish();
								running = false;
								finished = true;
							} else {
								showToast(view, getString(R.string.faild_to_create_game_please_try_late_), Toast.LENGTH_SHORT);
							}
						}
						if (!finished) { // invalid input or create room failed
							CreateGameActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loader.clearAnimation();
									loader.setVisibility(View.INVISIBLE);
								}
							});
						}
					}
				}).start();
			}
		});
		// Each tap flips the tapped category's active flag and its checkbox and moves
		// selectedCount by one; ticking two and unticking one leaves it at 1. The checkbox is made
		// unfocusable in getView so the tap reaches this listener.
		categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				final CheckBox checkBox = v.findViewById(R.id.checkBoxCategories);
				if (((PlayerInfo)av.getItemAtPosition(pos)).active) {
					((PlayerInfo)av.getItemAtPosition(pos)).active = false;
					selectedCount--;
					checkBox.setChecked(false);
				} else {
					((PlayerInfo)av.getItemAtPosition(pos)).active = true;
					selectedCount++;
					checkBox.setChecked(true);
				}
			}
		});
	}

	private void initViews() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// This screen must be started with a "profile_details" parcelable extra; it is passed on
		// to whichever screen comes next.
		profile = getIntent().getExtras().getParcelable("profile_details");// get profile details
		// The context is set before getInstance so the manager works against this activity.
		DatabaseManager.context = this;
		gameManager = DatabaseManager.getInstance();
		// ----------------text edit view----------
		createButton = findViewById(R.id.CreateBut);
		playersInput = findViewById(R.id.editTextnumOfPlayers);
		roundsInput = findViewById(R.id.editTexNumRounds);
		categoriesList = findViewById(R.id.listViewCategories);
		// ----------------list view-----------------
		names = new ArrayList<String>();
		names.clear();
		// Placeholder adapter over the empty names list; initCategoryList later swaps in
		// categoryAdapter on the same list view.
		stringAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		categoriesList.setAdapter(stringAdapter);
		stringAdapter.notifyDataSetChanged();
		categoriesList.setFocusable(true);
		categoriesList.setFocusableInTouchMode(true);
		categoriesList.refreshDrawableState();
		categoriesList.setItemsCanFocus(true);
		// ----------loader----------------
		loader = findViewById(R.id.IVloaderCG);
		loader.setImageResource(R.drawable.loader);
		spinAnimation = AnimationUtils.loadAnimation(this, R.anim.spin);
		// Repeats forever, so the spinner turns until clearAnimation is called.
		spinAnimation.setRepeatCount(Animation.INFINITE);
		loader.setVisibility(View.INVISIBLE);
	}

	private void initCategoryList() {
		categoryAdapter = new CategoryAdapter();
		categoriesList = findViewById(R.id.listViewCategories);
		categoriesList.setAdapter(categoryAdapter);
		categoryAdapter.notifyDataSetChanged();
		categoriesList.refreshDrawableState();
	}

	/**
	 * Builds each row from the list_of_categoreis layout, reusing a recycled view when given one,
	 * and shows the category's name and active flag on its checkbox.
	 */
	private class CategoryAdapter extends ArrayAdapter<PlayerInfo> {
		public CategoryAdapter() {
			super(CreateGameActivity.this, R.layout.list_of_categoreis, categories);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.list_of_categoreis, parent, false);
			PlayerInfo category = categories.get(position);
			CheckBox checkBox = view.findViewById(R.id.checkBoxCategories);
			checkBox.setText(category.name);
			checkBox.setChecked(category.active);
			checkBox.setFocusable(false);
			checkBox.setFocusableInTouchMode(false);
			notifyDataSetChanged();
			return view;
		}
	}

	/**
	 * Posts the toast to the UI thread, so worker threads may call it; the toast uses the given
	 * view's context.
	 */
	public void showToast(View v, final String msg, final int time) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(v.getContext(), msg, time).show();
			}
		});
	}

	/**
	 * Called only after validateInput has passed, so both fields parse. Example: players "4",
	 * rounds "3" and two ticked categories give wins 4, turn 3 and rank 2. Returns true only when
	 * both addNewRoom and saveRoom succeed.
	 */
	public Boolean createRoom() {
		room = new Room();
		room.players = categories;
		room.rank = selectedCount;
		room.wins = Integer.parseInt(playersInput.getText().toString());
		room.turn = Integer.parseInt(roundsInput.getText().toString());
		SharedPreferences preferences = getSharedPreferences("file", Context.MODE_PRIVATE);
		room.mode = preferences.getInt("language", 1);
		if (gameManager.addNewRoom(room)) {
			if (!saveRoom())
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Checks run in a fixed order and the first failure shows its own toast and returns false;
	 * bounds are inclusive, so "8" players passes and "9" gets the 2 to 8 message. Text that does
	 * not parse as an int, such as a number too large for int, lands in the catch and fails with
	 * no toast.
	 */
	protected boolean validateInput(View v) {
		try {
			if (playersInput.getText().toString().equals("")) {
				showToast(v, getString(R.string.please_enter_number_of_players_), Toast.LENGTH_SHORT);
				return false;
			} else if (Integer.parseInt(playersInput.getText().toString()) < 2 || Integer.parseInt(playersInput.getText().toString()) > 8) {
				showToast(v, getString(R.string.please_enter_number_of_players_between_2_8_), Toast.LENGTH_SHORT);
				return false;
			} else if (roundsInput.getText().toString().equals("")) {
				showToast(v, getString(R.string.please_enter_number_of_rounds_), Toast.LENGTH_SHORT);
				return false;
			} else if (Integer.parseInt(roundsInput.getText().toString()) < 1 || Integer.parseInt(roundsInput.getText().toString()) > 10) {
				showToast(v, getString(R.string.please_enter_number_of_rounds_between_1_10_), Toast.LENGTH_SHORT);
				return false;
			} else if (selectedCount < 1) {
				showToast(v, getString(R.string.you_need_to_select_at_least_1_category_), Toast.LENGTH_SHORT);
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			System.out.printf("class CreateGame: Bad input  to editTextnumOfPlayers");
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The popup sets cancelFlag when the exit is confirmed, and watchForExit's
				// polling thread picks it up.
				popupManager = new PopupManager(CreateGameActivity.this);
				popupManager.showBackFrame(cancelFlag);
			}
		}).start();
	}//----------------------default-----------------------

	/**
	 * initViews must run first, since setupListeners and initCategoryList use the views it finds;
	 * initCategoryList attaches the category adapter before loadCategories fills its list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_game);
		initViews();
		setupListeners();
		initCategoryList();
		loadCategories();
		watchForExit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_game, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the view tree under checkWords.
		ViewCleaner.clean(findViewById(R.id.checkWords));
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!MusicPlayer.paused && leaving) {
			MusicPlayer.pauseAll();
			MusicPlayer.paused = true;
		}
	}

	@Override
	public void onResume() {
		// Clears the paused flag and starts the CHERRY track again whenever the screen returns.
		super.onResume();
		MusicPlayer.paused = false;
		MusicPlayer.playMusic(this, MusicPlayer.CHERRY);
	}

	/**
	 * Serializes room into the private file "Room", replacing any earlier content; both streams
	 * close through try-with-resources. Any IOException, including NotSerializableException when
	 * the object graph is not Serializable, returns false so createRoom reports failure.
	 */
	public boolean saveRoom() {
		try (FileOutputStream fos = openFileOutput("Room", Context.MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos)) {
			os.writeObject(room);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
