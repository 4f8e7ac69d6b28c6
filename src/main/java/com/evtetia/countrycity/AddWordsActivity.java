/*
 * Runs the word-entry stage of a round: it loads the room, shows the chosen letter, waits until
 * every player is ready (room status 3), then gives the user 30 seconds per category to fill in
 * words. Background threads poll DatabaseManager throughout. They hand work back to the UI thread
 * with runOnUiThread. The shared flags answered, timeUp, submitted and resultShown decide whether
 * a trigger shows the timer popup or goes straight to waitForResults. waitForResults uploads
 * wordList, lets the room master move the room to status 4 or 5, and then clicks the hidden
 * summaryButton to open the next screen. The static running flag ends every polling loop once the
 * activity has navigated away.
 */
package com.evtetia.countrycity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.popup.PopupManager;

import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.PlayerInfo;
import com.evtetia.objects.PlayerSlot;
import com.evtetia.objects.Room;
import com.evtetia.objects.RoomFileStore;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ViewCleaner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AddWordsActivity extends FragmentActivity {
	ViewPager viewPager = null;
	protected Room round = null;
	Card profile = null;
	/**
	 * Set only when the start button submits with every category filled. It stops the timer
	 * popup's thread from calling waitForResults a second time.
	 */
	private boolean answered = false;
	/**
	 * Set by the countdown ending, by the start button, or by waitForOthers seeing another player
	 * ready. Once it is set, waitForOthers stops polling and acts no more.
	 */
	protected boolean timeUp = false;
	/**
	 * Passed to the back-button popup. confirmExit's watcher thread waits for its value to become
	 * true.
	 */
	Flag exitFlag = new Flag(false);
	/**
	 * Set when the user confirms an early submit with some categories empty. Later, waitForOthers
	 * sees it and goes straight to waitForResults instead of showing the timer popup.
	 */
	private boolean submitted = false;
	/**
	 * Room status last read by waitForResults. The summary button opens the word-checking screen
	 * when it is 4 and the summary screen otherwise.
	 */
	int state;
	JellyBeanSpanFixTextView summaryButton;
	public PopupManager submitWaitDialog, loadingDialog, resultDialog, waitDialog;
	/**
	 * Static, so it is cleared in init to drop the previous round's words. countAnswers reads it
	 * as five slots per category, and waitForResults uploads it.
	 */
	public static List<PlayerSlot> wordList = new ArrayList<PlayerSlot>();
	/**
	 * Set as the first step of waitForResults. Every caller checks it first, so the result wait
	 * starts at most once per visit.
	 */
	private boolean resultShown = false;
	/**
	 * Created in init rather than taken from the layout. setupButtons attaches its click handling.
	 */
	public static Button startButton;
	/**
	 * Starts as an unstarted Thread, so isAlive() is false until showTimerPopup replaces it. The
	 * start button ignores clicks while the popup countdown runs.
	 */
	static Thread waitThread = new Thread();
	Animation slideAnim = null;
	public static boolean running = true;
	/**
	 * Kept by onStart and onStop. showTimerPopup shows nothing while this is false.
	 */
	static boolean visible = false;
	/**
	 * Cleared just before navigating away, so onPause leaves the music playing into the next
	 * screen.
	 */
	private boolean active = true;
	int popupShowCount = 1;
	private Thread gameThread;
	CountDownTimer countDown;
	/**
	 * Holds the remaining time as mm:ss for the waiting popups. It is nulled once the start button
	 * submits and the countdown has been cancelled.
	 */
	public TimerHolder timer = new TimerHolder();
	public class TimerHolder {
		public String time;

	}

	/**
	 * init must run first, because both buttons are created there.
	 */
	private void setupButtons() {
		startButton.setSoundEffectsEnabled(false);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final int answerCount = countAnswers();
				// For example, with rank 3 and all 3 categories filled, the words are submitted at
				// once; with 2 of 3 filled, the user is asked to confirm first.
				if (answerCount == round.rank && !waitThread.isAlive()) {
					answered = true;
					timeUp = true;
					countDown.cancel();
					timer = null;
					if (resultShown == false)
						AddWordsActivity.this.waitForResults();
					// waitForResults has just set resultShown, so this only shows the timer popup
					// when not already submitted. Because answered is true, the popup's thread
					// will not start the result wait again.
					try {
						if (submitted == false)
							showTimerPopup(true);
						else if (resultShown == false)
							AddWordsActivity.this.waitForResults();
					} catch (Exception e) {
						// An exception without a message is dropped without a retry.
						if (e.getMessage() != null)
							scheduleRetry();
					}
				} else if (!waitThread.isAlive()) {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									// Runs off the UI thread because the DatabaseManager calls may
									// block. It only marks readiness and shows a waiting popup;
									// the result wait starts later from waitForOthers.
									new Thread(new Runnable() {
										public void run() {
											submitted = true;
											// Readiness value 2 marks an early submit. The user
											// and bots are marked, and bots only if the user is
											// the room master.
											gameManager.setIfUserReady(profile, round, 2);
											if(gameManager.isOwnRoomMaster(profile.extra, round)) {
												gameManager.setBotsReady(round, 2);
											}
											if (submitWaitDialog != null) {
												submitWaitDialog.dismissDialog();
											}
											submitWaitDialog = new PopupManager(AddWordsActivity.this);
											submitWaitDialog.loadingText = getString(R.string.waitng_for_other_players);
											submitWaitDialog.showWaitingWithWords(timer);
										}
									}).start();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(AddWordsActivity.this);
					// Builds a message such as "2/3" from the filled and total category counts.
					builder.setMessage(getString(R.string.you_fill_only_)+ String.valueOf(answerCount)+ "/" + String.valueOf(round.rank) + getString(R.string._categories_are_you_sure_you_want_to_leave_it_as_it_is_))
							.setPositiveButton(R.string.yes, dialogClickListener)
							.setNegativeButton(R.string.no, dialogClickListener).show();
				}
			}
		});

		summaryButton.setSoundEffectsEnabled(false);
		// Never shown on screen; waitForResults clicks it to leave this activity. Setting running
		// to false afterwards keeps a second click from navigating twice.
		summaryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Status 4 means the master found good words for the round, so the user goes to
				// check them; any other status leads to the summary.
				if (running && state == 4) {
					ActivityHelper.cleanUp(AddWordsActivity.this);
					active = false;
					final Intent i = new Intent().setClass(AddWordsActivity.this, CheckUsersWordsActivity.class);
					i.putExtra("profile_details", (Parcelable) profile);
					startActivity(i);
					AddWordsActivity.this.finish();
					running = false;
				} else if (running) {
					ActivityHelper.cleanUp(AddWordsActivity.this);
					active = false;
					final Intent i = new Intent().setClass(AddWordsActivity.this, SummaryActivity.class);
					i.putExtra("profile_details", (Parcelable) profile);
					startActivity(i);
					AddWordsActivity.this.finish();
					running = false;
				}
			}
		});
	}

	/**
	 * The intent must carry a profile_details extra. DatabaseManager.context is set before
	 * getInstance, and the room is loaded before the adapter, which needs its rank and players.
	 */
	private void init() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		wordList.clear();
		profile = getIntent().getExtras().getParcelable("profile_details");

		DatabaseManager.context = this;
		gameManager = DatabaseManager.getInstance();
		round = RoomFileStore.loadRoom(this);
		summaryButton = new JellyBeanSpanFixTextView(getApplicationContext());
		startButton = new Button(getApplicationContext());

		viewPager = findViewById(R.id.addWords);
		// The pager gets one page per category, so the page count equals round.rank.
		viewPager.setAdapter(new CategoryPagerAdapter(round.rank, round.players));
		startLoading();
	}

	/**
	 * Page positions start at 0, but each fragment receives position + 1. getPageTitle needs
	 * categories to hold more entries than the page position.
	 */
	public class CategoryPagerAdapter extends FragmentPagerAdapter {
		int count = 5;
		List<PlayerInfo> categories = null;

		public CategoryPagerAdapter(int rank, List<PlayerInfo> cat) {
			super(AddWordsActivity.this.getSupportFragmentManager());
			count = rank;
			categories = cat;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return categories.get(position).name;
		}

		@Override
		public Fragment getItem(int position) {
			return WordPageFragment.newInstance(position + 1, categories, round);
		}
	}

	/**
	 * Returns null for a null view, or when getLocationOnScreen throws. Otherwise it returns the
	 * view's on-screen bounds: a 50x30 view at (100,200) gives left 100, top 200, right 150,
	 * bottom 230.
	 */
	public static Rect getScreenRect(View v) {
		Rect r = null;
		int[] loc = new int[2];
		if (v == null) {
			return null;
		}
		try {
			v.getLocationOnScreen(loc);
		} catch (NullPointerException e) {
			return r;
		}
		r = new Rect();
		r.left = loc[0];
		r.top = loc[1];
		r.right = r.left + v.getWidth();
		r.bottom = r.top + v.getHeight();
		return r;
	}

	/**
	 * Errors from stopping the sound player are ignored, so cleanup still finishes.
	 */
	private void stopTimers() {
		if (countDown != null)
			countDown.cancel();
		if (player != null)
			try {
				player.stop();
			} catch (Exception e) {
			}
	}

	// Method to display loading
	private void startLoading() {
		// Shows the round's letter on a background thread while the second thread waits for
		// players.
		new Thread(new Runnable() {
			public void run() {
				if (loadingDialog != null)
					loadingDialog.dismissDialog();
				loadingDialog = new PopupManager(AddWordsActivity.this);
				String letters[] = null;
				// Only modes 1 and 2 pick a letter array, and round.bonus indexes it.
				if (round.mode == 1) {
					letters = AddWordsActivity.this.getResources().getStringArray(R.array.Heb);
				} else if (round.mode == 2) {
					letters = AddWordsActivity.this.getResources().getStringArray(R.array.Eng);
				}
				loadingDialog.loadingText = getString(R.string.waitng_for_other_players);
				loadingDialog.showSelectedLetter(letters[round.bonus]);
			}

		}).start();

		// After 1.5 s, this thread polls the room status once a second until it reaches 3. The
		// user is marked ready once. Only the room master marks the bots and advances the room.
		// Other players just wait for the master to set status 3.
		new Thread(new Runnable() {
			private boolean timedOut = false;
			private int loopControl = 0;
			private boolean firstPass = true, firstMasterPass = true;
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int state = gameManager.getRoomStatus(round);
				while (running && state != 3) {
					if (firstPass && state != 3) {
						gameManager.setIfUserReady(profile, round, 1);
						firstPass = false;
					}
					if(gameManager.isOwnRoomMaster(profile.extra, round)){
						if(firstMasterPass){
							gameManager.setBotsReady(round, 1);
							firstMasterPass = false;
						}
						// After 30 polls the master stops waiting: it drops AFK players and starts
						// the round anyway. Resetting readiness lets the next stage count ready
						// players from zero.
						if(gameManager.isAllReady(round) || timedOut){
							if(timedOut)
								gameManager.removeAFKFromPlayingNow(round);
							gameManager.updateGameStatus(3, round);
							gameManager.setAllNotReady(round);
							break;
						}
					}
					try {
						Thread.sleep(1000);
						loopControl += 1000;
						// The flag is set only after exactly 30 uninterrupted one-second sleeps,
						// since an interrupted sleep does not add to loopControl.
						if (loopControl == 30000) {
							timedOut = true;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					state = gameManager.getRoomStatus(round);
				}
				// The countdown and the wait for others start only after the loading popup closes
				// and the room has reached status 3.
				if (running) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(loadingDialog != null)
								loadingDialog.dismissDialog();
							waitForOthers();
							startCountdown();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Retries the result wait 15 s after a failed popup, unless it has started in the meantime.
	 */
	private void scheduleRetry() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (resultShown == false)
					waitForResults();
			}
		}).start();
	}

	/**
	 * Bot words are added in the background. waitForResults waits for this thread to end before
	 * the master can move the room on.
	 */
	private void startGameThread() {
		gameThread = new Thread(new Runnable() {
			@Override
			public void run() {
				gameManager.addBotWords(round, 10);
			}
		});
		gameThread.start();
	}

	/**
	 * Polls exitFlag every 300 ms and shows a non-cancelable confirmation once the back popup sets
	 * it.
	 */
	private void confirmExit() {
		new Thread(new Runnable() {
			public void run() {
				while (running && !exitFlag.value) {
					ThreadUtils.sleep(300);
				}
				if (running) {
					runOnUiThread(new Runnable() {
						public void run() {
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
										case DialogInterface.BUTTON_POSITIVE:
											Random rand = new Random();
											SharedPreferences prefs = getSharedPreferences("file", MODE_PRIVATE);
											SharedPreferences.Editor editor = prefs.edit();
											// Stores a random 0 or 1 under fullScreenAd, then
											// leaves on a new thread because goToMenu sleeps while
											// it waits.
											editor.putInt("fullScreenAd", rand.nextInt(2));
											editor.commit();
											new Thread(new Runnable() {
												public void run() {
													goToMenu();
												}
											}).start();
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											// Resets the flag and starts a new watcher, so the
											// next back press can ask again.
											exitFlag.value = false;
											confirmExit();
											break;
									}
								}
							};
							AlertDialog.Builder builder = new AlertDialog.Builder(AddWordsActivity.this);
							builder.setMessage(R.string.are_you_sure_you_want_to_exit_)
									.setPositiveButton(R.string.yes, dialogClickListener)
									.setNegativeButton(R.string.no, dialogClickListener);

							builder.setCancelable(false);
							builder.show();
						}
					});
				}
			}
		}).start();
	}

	// Method to count down
	private void startCountdown() {
		// Runs 30 s per category with one-second ticks. For rank 3 that is 90000 ms, shown first
		// as 01:30: 90000/60000 gives 1 minute and 90000/1000 % 60 gives 30 seconds.
		countDown = new CountDownTimer(round.rank * 30 * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				long seconds = (millisUntilFinished / 1000) % 60;
				long minutes = (millisUntilFinished / 60000) % 60;
				timer.time = String.format(Locale.US, "%02d:%02d", minutes, seconds);
				if(timer.time.equals("00:10")){//10 seconds remaining
				}
			}

			// On time-out the timer popup is shown; if showing it fails, the error is logged and
			// the result wait is retried 15 s later.
			public void onFinish() {
				timer.time = String.format(Locale.US, "%02d:%02d", 0, 0);
				timeUp = true;
				try {
					showTimerPopup(true);
				} catch (Exception e) {
					if (e.getMessage() != null)
						Log.println(Log.ERROR, "AddWordsActivity", e.getMessage());
					scheduleRetry();
				}
			}
		}.start();
	}

	// Method to display waiting for all players to finish the round
	public void waitForOthers() {
		// Polls every 3 s after a first 3 s delay. The first time any player is ready, this user's
		// entry ends as well. The loop also ends once timeUp is set elsewhere or the activity
		// stops running.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				do {
					Boolean any = gameManager.isAnyOneReady(round);
					Boolean all = gameManager.isAllReady(round);
					if ((any || all) && !timeUp) {
						timeUp = true;
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (submitted == false)
										showTimerPopup(true);
									else if (resultShown == false)
										AddWordsActivity.this.waitForResults();
								} catch (Exception e) {
									if (e.getMessage() != null)
										Log.println(Log.ERROR, "AddWordsActivity", e.getMessage());
									scheduleRetry();
								}
							}
						});
						break;
					}
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (running && !timeUp);
			}
		}).start();
	}

	/**
	 * wordList holds five slots per category: rank 3 uses indexes 0-4, 5-9 and 10-14. A category
	 * counts once if any of its slots has a non-empty word, so the result is at most rank.
	 * wordList must hold at least rank*5 entries.
	 */
	protected int countAnswers() {
		int ans = 0;
		for (int i = 0; i < round.rank; i++) {
			int x = i * 5;
			for (int j = x; j < (x + 5); j++) {
				if (!wordList.get(j).word.equals("")) {
					ans++;
					break;
				}
			}
		}
		return ans;
	}

	@Override
	public void onBackPressed() {
		// The back popup gets exitFlag, which the watcher started by confirmExit is waiting on.
		new Thread(new Runnable() {
			public void run() {
				if (resultDialog != null)
					resultDialog.dismissDialog();
				resultDialog = new PopupManager(AddWordsActivity.this);
				resultDialog.showBackFrame(exitFlag);
			}
		}).start();
	}

	// Method to return to menu
	public void goToMenu() {
		DatabaseManager.keepUpdating = false;
		while (running && DatabaseManager.refreshThread.isAlive()
				&& DatabaseManager.updateThread.isAlive()) {
			ThreadUtils.sleep(100);
		}
		if (running) {
			runOnUiThread(new Runnable() {
				public void run() {
					ActivityHelper.cleanUp(AddWordsActivity.this);
					DatabaseManager.activePositions = new ArrayList<>();
					// The user is marked AFK in the room before the menu opens.
					gameManager.setUserAFK(profile, round);
					active = false;
					final Intent i = new Intent().setClass(AddWordsActivity.this, MenuActivity.class);
					i.putExtra("profile_details", (Parcelable) profile);
					startActivity(i);
					AddWordsActivity.this.finish();
					running = false;
				}
			});
		}
	}

	// Method to show time up message
	public void showTimerPopup(Boolean startWaitingResults) {
		// Needs WordPageFragment.rootView to be laid out, because the popup is placed from the
		// on-screen bounds of its TVletter2 view. Any failure here schedules a retry of the result
		// wait.
		RelativeLayout categoryLayout = WordPageFragment.rootView
				.findViewById(R.id.RLcate_AW);
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View view = inflater.inflate(R.layout.timer, null);
		final PopupWindow popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(false);
		popupWindow.setContentView(view);
		JellyBeanSpanFixTextView letter2 = categoryLayout.findViewById(R.id.TVletter2);
		Rect letter2Rect = AddWordsActivity.getScreenRect(letter2);
		int letterWidth = letter2.getWidth();
		try {
			Log.println(Log.ERROR, "AddWordsActivity", "pop show num: " + popupShowCount + " " + visible);
			if (visible)
				popupWindow.showAtLocation(categoryLayout, Gravity.TOP | Gravity.RIGHT, (letter2Rect.right + letterWidth), letter2Rect.top);
			else
				return;
			// popupShowCount is only used in the log line above.
			popupShowCount++;
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.println(Log.ERROR, "AddWordsActivity", e.getMessage());
			scheduleRetry();
			return;
		}
		LinearLayout timerLayout = view.findViewById(R.id.bfhh56rr);
		slideAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		timerLayout.startAnimation(slideAnim);
		timerText = view.findViewById(R.id.TVtimer);
		// Waits for the slide-in to end, then plays sound 7. It then counts 15 down to 0, which is
		// 16 one-second steps, about 16 s in all.
		waitThread = new Thread(new Runnable() {
			public void run() {
				while (running && !slideAnim.hasEnded()) {
					ThreadUtils.sleep(300);
				}
				player = SoundPlayer.playSound(AddWordsActivity.this, 7);
				if (running) {
					int count = 15;
					do {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {

						}
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									// Decrements the number shown in the popup. It stops at 0, and
									// a non-numeric value is left unchanged.
									int count = 0;
									count = Integer.valueOf(timerText.getText().toString());
									count--;
									if (count != -1) {
										timerText.setText(String.valueOf(count));
										timerText.refreshDrawableState();
									}
								} catch (NumberFormatException e) {

								}
							}
						});
						count--;
					} while (count != -1);

				}
				// The wait ends by marking the user ready. waitForResults runs only if the start
				// button did not submit, the results are not already shown, and the caller asked
				// for it.
				gameManager.setIfUserReady(profile, round, 1);
				if (running && !answered && !resultShown && startWaitingResults)
					AddWordsActivity.this.waitForResults();
			}
		});
		waitThread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The other screens' running flags are cleared so their polling loops stop. init must
		// precede setupButtons; the exit watcher and bot words start last.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_words);
		AddWordsActivity.running = true;
		CheckUsersWordsActivity.running = false;
		RoomActivity.alive = false;
		RunLetterActivity.running = false;
		SummaryActivity.running = false;
		init();
		setupButtons();
		confirmExit();
		startGameThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ViewCleaner.clean(findViewById(R.id.addWords));
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Music is paused only when the activity is not leaving for another screen.
		if (MusicPlayer.paused == false && active == true) {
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

	@Override
	public void onStart() {
		super.onStart();
		visible = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		visible = false;
	}
	private MediaPlayer player;
	private JellyBeanSpanFixTextView timerText;
	private DatabaseManager gameManager;

	protected void waitForResults() {
		// Set before any thread starts, so callers that check it cannot start a second result
		// wait.
		resultShown = true;
		new Thread(new Runnable() {
			public void run() {
				if (waitDialog != null) {
					waitDialog.dismissDialog();
				}
				waitDialog = new PopupManager(AddWordsActivity.this);
				waitDialog.loadingText = getString(R.string.waitng_for_other_players);
				waitDialog.showWaitingWithWords(timer);
			}
		}).start();
		// Uploads the user's words, then polls once a second until the room reaches 4 or 5.
		// Because && binds tighter than ||, the firstPass term forces at least one loop even when
		// the status is already final.
		new Thread(new Runnable() {
			private boolean timedOut = false;
			private int loopControl = 0;
			private boolean firstPass = true, firstMasterPass = true;
			public void run() {
				gameManager.addMyWords(wordList, round, profile);
				state = gameManager.getRoomStatus(round);
				while (running && state != 4 && state != 5 || firstPass == true){
					if(firstPass){
						gameManager.setIfUserReady(profile, round, 1);
						firstPass = false;
					}
					// The master marks the bots, waits for the bot-word thread, and after all are
					// ready or 30 polls settles the round. setGoodWordAtCurrentRound decides
					// whether the room moves to status 4 or status 5.
					if(gameManager.isOwnRoomMaster(profile.extra, round)){
						if(firstMasterPass){
							gameManager.setBotsReady(round, 2);
							while(gameThread.isAlive()) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							firstMasterPass = false;
						}
						if(gameManager.isAllReady(round) || timedOut){
							if(timedOut)
								gameManager.removeAFKFromPlayingNow(round);
							if(gameManager.setGoodWordAtCurrentRound(round)) {
								gameManager.updateGameStatus(4, round);
								state = 4;
							} else {
								gameManager.updateGameStatus(5, round);
								state = 5;
							}
							gameManager.setAllNotReady(round);
							break;
						}
					}
					try {
						Thread.sleep(1000);
						loopControl += 1000;
						if(loopControl == 30000){
							timedOut = true;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					state = gameManager.getRoomStatus(round);
				}
				// Runs even when the loop ended because running went false. The summary button
				// then navigates only if running is still true.
				runOnUiThread(new Runnable() {
					public void run() {
						if (waitDialog != null)
							waitDialog.dismissDialog();
						stopTimers();
						summaryButton.performClick();
					}
				});
			}
		}).start();
	}
}
