/*
 * Runs the word-checking step of a round. Words returned by selectUsersWords for the room that
 * fail DatabaseManager.isWordLegit are listed with checkboxes, and the player has a 30-second
 * countdown to mark words as not valid. When the countdown ends or the finish button is pressed,
 * endRound sends the marked words, marks the player ready and polls the room until its status is
 * 6, then opens SummaryActivity. A back press shows a frame tied to stopFlag, after which a thread
 * started by confirmExit asks whether to leave for MenuActivity. The static running flag is
 * checked by every background thread here before it touches the UI.
 */
package com.evtetia.countrycity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.popup.PopupManager;

import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.PlayerSlot;
import com.evtetia.objects.Room;
import com.evtetia.objects.RoomFileStore;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ViewCleaner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CheckUsersWordsActivity extends Activity{
	private ListView wordsListView;
	/**
	 * Backing list of WordsAdapter; loadWords replaces its contents on the UI thread, and endRound
	 * reads each item's highlighted flag.
	 */
	private List<PlayerSlot> words = new ArrayList<PlayerSlot>();
	private Thread timerThread;
	private Card profile;
	public Room room;
	/**
	 * Static flag: onCreate sets it true and clears the running flags of the other game
	 * activities. The polling threads here stop, or skip their UI work, once it is false.
	 */
	public static boolean running = true;
	/**
	 * Passed to the back frame in onBackPressed; confirmExit waits for its value to become true
	 * and sets it back to false when the player answers No.
	 */
	Flag stopFlag = new Flag(false);
	private Button finishButton;
	/**
	 * Cleared when the activity is left, so that onPause no longer pauses the music.
	 */
	private boolean inGame = true;
	private ArrayList<PlayerSlot> wordList;
	private ArrayAdapter<PlayerSlot> listAdapter;
	Animation timerAnimation = null;
	private ArrayAdapter<PlayerSlot> wordsAdapter;
	
	private DatabaseManager gameManager;
	private JellyBeanSpanFixTextView timerText;
	public PopupManager loadingDialog;
	public PopupManager waitingDialog;
	public PopupManager exitDialog;
	private Thread loaderThread;
	/**
	 * Set by endRound, so the finish button and the countdown end the round only once.
	 */
	private boolean finishing = false;

	/**
	 * Starts a thread that polls stopFlag every 300 ms; if running turns false first, the thread
	 * ends without showing a dialog.
	 */
	private void confirmExit(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(running && stopFlag.value == false){
					ThreadUtils.sleep(300);
				}
				if(running){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							        switch (which){
							        case DialogInterface.BUTTON_POSITIVE:
										Random rand = new Random();
										// Stores 0 or 1 at random under fullScreenAd before
										// leaving.
										int n = rand.nextInt(2); 
										SharedPreferences settings = getSharedPreferences("file", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = settings.edit();
										editor.putInt("fullScreenAd", n); 
										editor.commit();
										//exit
										new Thread(new Runnable() {
											@Override
											public void run() {
												exitToMenu();
											}
										}).start();
							            break;
							        case DialogInterface.BUTTON_NEGATIVE:
							            //No button clicked
							        	stopFlag.value = false;
							        	// Re-arms the watcher, because the thread that showed this
							        	// dialog has already ended.
							        	confirmExit();
							            break;
							        }
							    }
							};

							AlertDialog.Builder builder = new AlertDialog.Builder(CheckUsersWordsActivity.this);
							builder.setMessage(R.string.are_you_sure_you_want_to_exit_).setPositiveButton(R.string.yes, dialogClickListener)
							    .setNegativeButton(R.string.no, dialogClickListener);
							// Not cancelable, so the watcher is re-armed only through the No
							// button.
							builder.setCancelable(false);
							builder.show();
						}
					});
				}
			}
		}).start();
	}
	private void loadWords() {
		loaderThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The query runs off the UI thread.
				List<PlayerSlot> wordsTemp = gameManager.selectUsersWords(room);
				// Duplicates by word and category name are kept once; only words that isWordLegit
				// rejects are listed, each inserted at the front, so the list ends up in reverse
				// of the query order. The list is built apart and handed to the adapter's list on
				// the UI thread.
				final List<PlayerSlot> found = new ArrayList<PlayerSlot>();
				for(PlayerSlot ps : wordsTemp){
					boolean exists = false;
					for(PlayerSlot pst : found){
						if(pst.word.equals(ps.word) && pst.category.name.equals(ps.category.name)){
							exists = true;
							break;
						}
					}
					if(exists == false){
						if(!DatabaseManager.isWordLegit(new PlayerSlot(ps.category, ps.word), room.mode)){
							found.add(0, ps);
						}
					}
				}
				// Skips the UI work if the activity was left while the query ran.
				if(running){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							words.clear();
							words.addAll(found);
							listAdapter.notifyDataSetChanged();
				            wordsListView.smoothScrollToPosition(0);
							wordsAdapter.notifyDataSetChanged();
							if(loadingDialog != null){
								loadingDialog.dismissDialog();
							}
							// The countdown starts only after the words are shown.
							showTimer();
						}
					});
				}
			}
		});
		loaderThread.start();
	}

	private void setupListeners() {
		wordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
				final CheckBox checkBox = view.findViewById(R.id.checkBoxWord);
				// Tapping a marked word unmarks it at once. Marking an unmarked word needs a Yes
				// in the dialog; No or dismissing the dialog leaves it unmarked.
				if(((PlayerSlot) parent.getItemAtPosition(position)).highlighted){
					((PlayerSlot) parent.getItemAtPosition(position)).highlighted = false;
					checkBox.setChecked(false);
				}
				else{//confirm user
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					            //Yes button clicked
					        	((PlayerSlot) parent.getItemAtPosition(position)).highlighted = true;
								checkBox.setChecked(true);
					            break;
					        case DialogInterface.BUTTON_NEGATIVE:
					            //No button clicked
					        	
					            break;
					        }
					    }
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(CheckUsersWordsActivity.this);
					builder.setMessage(getString(R.string.are_you_sure_you_want_to_mark_this_word_) + ((PlayerSlot)parent.getItemAtPosition(position)).word + ", " + ((PlayerSlot)parent.getItemAtPosition(position)).category.name + getString(R.string._as_not_vaild_word_)).setPositiveButton(R.string.yes, dialogClickListener)
					    .setNegativeButton(R.string.no, dialogClickListener);
					builder.show();
				}
			}
		});

		finishButton.setSoundEffectsEnabled(false);
		finishButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	SoundPlayer.playSound(CheckUsersWordsActivity.this, 0);
		    	if(!finishing){
		    		endRound();
				}
		    }
		});
	}
	/**
	 * Counts the label down from 30, once a second. The loop makes 31 passes as total goes 30, 29
	 * ... -1. The label reaches 0 on the 30th tick; on the 31st tick the computed value is -1, so
	 * the text stays 0, the loop ends about 31 seconds in, and the round ends. If running turns
	 * false, the thread stops early and does not end the round.
	 */
	private void startCountdown() {
		timerText.setText(R.string._30);
		timerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int total = 30;
				boolean canRun = true;
				do{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) { }
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								// Decrements whatever the label shows, so the text, not total,
								// drives the display; text that is not a number is left unchanged.
								int cur = Integer.valueOf(timerText.getText().toString()) - 1;
								if(cur != -1){//text update
									timerText.setText(String.valueOf(cur));
									timerText.refreshDrawableState();
								}
							}
							catch(NumberFormatException e){
								//do nothing
							}
						}
					});
					total--;
					canRun = running;
				}while(canRun && total != -1);
				
				if(canRun){
					// Checked on the UI thread, as the finish button checks it, so only one of the
					// two ends the round.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(finishing == false){
								endRound();
							}
						}
					});
				}
			}
		});
		timerThread.start();
	}
	/**
	 * Shows the loading popup, reads the profile passed under profile_details and loads the room
	 * from RoomFileStore. room and gameManager must be set before loadWords runs.
	 */
	private void initViews() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Dismisses any earlier popup before a new one replaces it.
		if(loadingDialog != null){
			loadingDialog.dismissDialog();
		}
		loadingDialog = new PopupManager(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadingDialog.loadingText = getString(R.string.loading_);
				loadingDialog.showWaitingWithWords(null);
			}
		}).start();
		
		profile = getIntent().getExtras().getParcelable("profile_details");
		DatabaseManager.context = this;
		gameManager = DatabaseManager.getInstance();
		
		room = RoomFileStore.loadRoom(this);
		wordsListView = findViewById(R.id.listViewWords);
		wordList = new ArrayList<PlayerSlot>();
		wordList.clear();
		// A plain adapter over wordList is set first; initWordsAdapter later replaces it on the
		// list view.
		listAdapter = new ArrayAdapter<PlayerSlot>(this, android.R.layout.simple_list_item_1, wordList);
		wordsListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		wordsListView.setFocusable(true);
		wordsListView.setFocusableInTouchMode(true);
		wordsListView.refreshDrawableState();
		
		finishButton = findViewById(R.id.finishCheckButt);
		
		LinearLayout timerLin = findViewById(R.id.LLtimerCW);
		// This local animation shadows the timerAnimation field, which is set later in showTimer.
		Animation timerAnimation = AnimationUtils.loadAnimation(this, R.anim.fullout);
		timerLin.startAnimation(timerAnimation);
	}
	/**
	 * Binds the list view to WordsAdapter, which renders the words list.
	 */
	private void initWordsAdapter(){
		wordsAdapter = new WordsAdapter();
		wordsListView.setAdapter(wordsAdapter);
		wordsAdapter.notifyDataSetChanged();
		wordsListView.refreshDrawableState();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_users_words);
		AddWordsActivity.running = false;

		CheckUsersWordsActivity.running = true;
		RoomActivity.alive = false;
		RunLetterActivity.running = false;
		SummaryActivity.running = false;
		// The views, listeners and adapters must exist before loadWords, whose UI step uses the
		// list view, both adapters and the loading popup. confirmExit starts its watcher last.
		initViews();
		setupListeners();
		initWordsAdapter();
		loadWords();
		confirmExit();
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    ViewCleaner.clean(findViewById(R.id.checkWords));
	    System.gc();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Pauses the music only while still in a round and not already paused.
		if(MusicPlayer.paused == false && inGame == true)
        {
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
	 * Slides the timer in, finds timerText, then posts startCountdown to the root view so that it
	 * runs on the UI thread with the label already set.
	 */
	public void showTimer() {
		LinearLayout timerLin = findViewById(R.id.LLtimerCW);
		timerAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		timerLin.startAnimation(timerAnimation);
		
		timerText = findViewById(R.id.TVtimer_secCW);
		
		findViewById(R.id.checkWords).post(new Runnable() {
		     @Override
		     public void run() {
		    	 startCountdown();
		     }
		});
	}
	
	/**
	 * Runs off the UI thread. It turns off DatabaseManager updating and waits while both the
	 * refresh and update threads are alive, so it continues once either ends or running turns
	 * false. On the UI thread it then marks the player AFK in the room and opens MenuActivity with
	 * the profile.
	 */
	public void exitToMenu(){
		DatabaseManager.keepUpdating = false;
		while(running == true && (DatabaseManager.refreshThread.isAlive() && DatabaseManager.updateThread.isAlive())){
			ThreadUtils.sleep(100);
		}
		if(running){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ActivityHelper.cleanUp(CheckUsersWordsActivity.this);
					DatabaseManager.activePositions = new ArrayList<Integer>();
					gameManager.setUserAFK(profile, room);
					inGame = false;
					Intent myIntent = new Intent().setClass(CheckUsersWordsActivity.this, MenuActivity.class);
					myIntent.putExtra("profile_details", (Parcelable) profile);
					startActivity(myIntent);
					finish();
					// Clearing running lets this activity's other polling threads stop.
					running = false;
				}
			});
        }
	}
	/**
	 * Renders each PlayerSlot as a checkbox labelled with its word, plus its category name,
	 * reading the words list directly.
	 */
	private class WordsAdapter extends ArrayAdapter<PlayerSlot> {
	
		public WordsAdapter() {
			super(CheckUsersWordsActivity.this, R.layout.list_of_words, words);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//Make sure we have a view to work with
			View itemView = convertView;
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(R.layout.list_of_words, parent, false);
			}
			
			//Find the Word to work with
			PlayerSlot currentWord = words.get(position);
			
			//fill the view
			CheckBox checkWord = itemView.findViewById(R.id.checkBoxWord);
			checkWord.setText(currentWord.word);
			// The checked state comes from highlighted, so recycled rows show the correct mark.
			checkWord.setChecked(currentWord.highlighted);
			// Keeps the checkbox from taking focus, so taps reach the list's item click listener.
			checkWord.setFocusable(false);
			checkWord.setFocusableInTouchMode(false);
			JellyBeanSpanFixTextView cat = itemView.findViewById(R.id.CateTV);
			cat.setText(currentWord.category.name);
			
			notifyDataSetChanged();
			
			return itemView;
		}
	}
	/**
	 * Shows a waiting popup. Then, on a background thread, it stores each marked word as
	 * disapproved and polls the room every 500 ms until the room status is 6.
	 */
	protected void endRound() {
		finishing  = true;
		if(waitingDialog != null){
			waitingDialog.dismissDialog();
		}
		waitingDialog = new PopupManager(this);
		new Thread(new Runnable() {	
			@Override
			public void run() {
				waitingDialog.loadingText = getString(R.string.waitng_for_other_players);
				waitingDialog.showWaitingWithWords(null);
			}
		}).start();
		
		new Thread(new Runnable() {
			private boolean first = true;
			private boolean markReady = true;
			@Override
			public void run() {
				for(PlayerSlot ws : words){
					if(ws.highlighted){
						gameManager.setDisapproveWord(ws, room);
					}
				}
				
				int game_status = gameManager.getRoomStatus(room);
				boolean canRun;
				while(true){
					canRun = running;
					// the first pass always runs so the user is marked ready
					if((!canRun || game_status == 6) && !first){
						break;
					}
					if(first){
						gameManager.setIfUserReady(profile, room, 1);
						first = false;
					}
					// Only the room master sets the bots ready, and only once. When everyone is
					// ready, it sets status 6 and clears the ready marks.
					if(gameManager.isOwnRoomMaster(profile.extra, room)){
						if(markReady) {
							gameManager.setBotsReady(room, 1);
						}
						markReady = false;
						if(gameManager.isAllReady(room)){
							gameManager.updateGameStatus(6, room);
							gameManager.setAllNotReady(room);
						}
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					game_status = gameManager.getRoomStatus(room);
				}
				// canRun is false only if running was cleared, for example by exitToMenu; in that
				// case no summary is opened.
				if(canRun){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActivityHelper.cleanUp(CheckUsersWordsActivity.this);
							inGame = false;
							CheckUsersWordsActivity.running = false;
			                Intent myIntent = new Intent().setClass(CheckUsersWordsActivity.this, SummaryActivity.class);
							myIntent.putExtra("profile_details", (Parcelable) profile);
							startActivity(myIntent);
							CheckUsersWordsActivity.this.finish();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Shows the back frame from a thread, replacing any earlier one. stopFlag links the frame to
	 * the confirmExit watcher.
	 */
	@Override
	public void onBackPressed() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(exitDialog != null){
					exitDialog.dismissDialog();
				}
				exitDialog = new PopupManager(CheckUsersWordsActivity.this);
				exitDialog.showBackFrame(stopFlag);
			}
		}).start();
	}
}
