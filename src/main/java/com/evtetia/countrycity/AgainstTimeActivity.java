/*
 * Runs a timed word game screen: each round draws an unused random category and letter pair,
 * slides it in, and checks the player's typing in the background, adding a valid word
 * automatically for one point. onCreate runs setup, an exit-watcher thread, ads, the start popup
 * and the first startWordLoop, whose first pass starts a 90-second CountDownTimer that also drives
 * a skip cooldown. Adding or skipping calls animateOutThenNext, which ends by calling
 * startWordLoop again, so rounds chain until onFinish saves the score and shows the end popup. The
 * static gameActive and instance running flags are checked by the waiting loops and cleared by the
 * menu and exit paths.
 */
package com.evtetia.countrycity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.popup.PopupManager;

import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.ListItem;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.PlayerInfo;
import com.evtetia.objects.PlayerSlot;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ViewCleaner;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AgainstTimeActivity extends Activity 
{
	ProgressBar progressBar;
	ImageView wordImage;
	EditText wordInput;
	Button addButton;
	/**
	 * Set through the back popup opened by onBackPressed and polled by the confirmExit thread; the
	 * No answer resets it to false.
	 */
	Flag backPressed = new Flag(false);
	/**
	 * Created in showStartTimer before startWordLoop runs, because startWordLoop polls it without
	 * a null check.
	 */
	public PopupManager timerDialog;
	public PopupManager finishHelper;
	public PopupManager exitHelper;
	/**
	 * Static, so onCreate sets it back to true for each new game; the menu and Yes-exit paths set
	 * it false.
	 */
	public static boolean gameActive = true; 
	boolean running = true;
	/**
	 * Latest text seen by the watcher; checkWordAsync compares its captured word against it to
	 * drop checks for text that has since changed.
	 */
	String lastInput = "";
	/**
	 * Becomes true only through showResult(4); the add handler ignores clicks while it is false.
	 */
	boolean wordValid = false;
	/**
	 * Only the first pass of startWordLoop starts the countdown, so later rounds keep the running
	 * timer.
	 */
	private boolean firstRound = true;
	private CountDownTimer countDownTimer;
	private DatabaseManager gameManager;
	private JellyBeanSpanFixTextView timerView, letterView, categoryView, pointsView;
	private Button skipButton;
	private int points = 0;
	/**
	 * Created in code in initViews rather than found in the layout; its click handler is the menu
	 * exit path.
	 */
	public static Button menuButton;
	private Card profile;
	private AdView adView;
	private AdRequest adRequest;
	private int language;
	private String letters[], categories[];
	/**
	 * Each entry is {categoryIndex, letterIndex} of a pair already drawn, so isPairUsed can stop a
	 * pair repeating within one game.
	 */
	private List<Integer[]> usedPairs;
	/**
	 * The current round's pair, written by the startWordLoop thread and read by validateInput and
	 * animateInWord.
	 */
	private int categoryIndex, letterIndex;
	private JellyBeanSpanFixTextView skipTimerView;

	private Random random; 
	
	/**
	 * Holds letterView then categoryView; element 0 is also used to post work to the UI thread.
	 */
	private ArrayList<View> animatedViews;

	/**
	 * Dereferences the views, so it must run after initViews, as onCreate does.
	 */
	private void setupListeners() 
	{
		menuButton.setSoundEffectsEnabled(false);
		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Both flags must still be set, so a second exit cannot start once one has begun.
				if (gameActive && running) 
				{
					if (countDownTimer != null)
					{
						countDownTimer.cancel();
					}
					
					Random random = new Random();
					SharedPreferences preferences = getSharedPreferences("file", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// Stores 0 or 1 at random under "fullScreenAd" before leaving for the menu.
					editor.putInt("fullScreenAd", random.nextInt(2));
					editor.commit();
					
					ActivityHelper.cleanUp(AgainstTimeActivity.this);
					running = false;
					Intent intent = new Intent().setClass(AgainstTimeActivity.this, MenuActivity.class);
					// Hands the profile back so the menu keeps the player's details.
					intent.putExtra("profile_details", (Parcelable) profile);
					gameActive = false;
					startActivity(intent);
					finish();
				}
			}
		});
		
		skipButton.setSoundEffectsEnabled(false);
		skipButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				SoundPlayer.playSound(AgainstTimeActivity.this, 0);
				// Skip works only while the cooldown view is hidden, which onTick does once the
				// previous cooldown reaches 00.
				if (skipTimerView.getVisibility() == View.INVISIBLE)
				{
					skipButton.setVisibility(View.INVISIBLE);
					wordImage.setVisibility(View.INVISIBLE);
					wordInput.setText("");
					skipTimerView.setVisibility(View.VISIBLE);
					// Starts a five-tick cooldown: onTick turns 05 into 04, 03, 02, 01, 00, and
					// the tick after that hides the view and shows skip again.
					skipTimerView.setText("05");
					
					animateOutThenNext();
				}
			}
		});
		
		addButton.setSoundEffectsEnabled(false);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				SoundPlayer.playSound(AgainstTimeActivity.this, 0);
				if (wordValid)
				{
					wordInput.setText("");
					skipTimerView.setVisibility(View.VISIBLE);
					skipTimerView.setText("05");
					skipButton.setVisibility(View.INVISIBLE);
					wordImage.setVisibility(View.INVISIBLE);
					// pointsView must match points because onFinish reads the final score from the
					// view's text.
					points++;
					pointsView.setText(String.valueOf(points));
					
					animateOutThenNext();
				}
			}
		});
		
		wordInput.addTextChangedListener(new TextWatcher()
		{	
			@Override
			public void afterTextChanged(Editable s) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,	int count) 
			{
				// Cleared on every keystroke so a verdict for older text cannot be added.
				wordValid = false;
				lastInput = s.toString();
				checkWordAsync(lastInput);
			}
		});
	}
	
	private void initViews()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The launching intent must carry extras with "profile_details", or getExtras returns null
		// here.
		profile = getIntent().getExtras().getParcelable("profile_details");
		// The context is set before getInstance so the manager has one when it is first used.
		DatabaseManager.context = this;
		gameManager = DatabaseManager.getInstance();
		timerView = findViewById(R.id.TVmainTimerAT);
		letterView = findViewById(R.id.TVletterAT);
		categoryView = findViewById(R.id.TVcateAT);
		pointsView = findViewById(R.id.TVpointsAT);
		skipButton = findViewById(R.id.BUTTskipAT);
		addButton = findViewById(R.id.BUTTaddAT);
		menuButton = new Button(AgainstTimeActivity.this);
		wordImage = findViewById(R.id.IVwordAT);
		skipTimerView = findViewById(R.id.TVskipTimer);
		wordInput = findViewById(R.id.editTextEnterWordsAT);
		progressBar = findViewById(R.id.PBcalculateAT);
		
		SharedPreferences file = getSharedPreferences("file", MODE_PRIVATE);
		// Defaults to 1; 1 loads the Heb arrays and any other value the Eng arrays.
		language = file.getInt("language", 1); 
		if (language == 1)
		{
			letters = getResources().getStringArray(R.array.Heb);
			categories = getResources().getStringArray(R.array.HebCategoriesApproved);
		}
		else
		{
			letters = getResources().getStringArray(R.array.Eng);
			categories = getResources().getStringArray(R.array.EngCategoriesApproved);
		}
		
		usedPairs = new ArrayList<Integer[]>();
		random = new Random();
	}
	
	private void startWordLoop()
	{
		// Runs off the UI thread because it sleeps and polls.
		new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				// Redraws until the pair is unused, or stops early once the game ends; with 3
				// categories and 2 letters there are 6 possible pairs.
				do
				{
					categoryIndex = random.nextInt(categories.length);
					letterIndex = random.nextInt(letters.length);
				}
				while (isPairUsed() && gameActive && running);
				
				usedPairs.add(new Integer[] {categoryIndex, letterIndex});
				
				ThreadUtils.sleep(500);
				// Waits while the start popup is still showing, so the first word and the
				// countdown appear only after it closes.
				while (timerDialog.isDialogShowing() && gameActive && running)
				{
					ThreadUtils.sleep(200);
				}
				
				if (firstRound)
				{
					firstRound = false;
					// 90000 ms is 90 seconds, first shown as 01:30.
					startCountdown(90000);
				}
				animateInWord();
			}
		}).start();
	}
	
	private void playIntroAnimation()
	{
		// Built here and indexed by both animation methods, so this must run before any add or
		// skip.
		animatedViews = new ArrayList<View>();
		animatedViews.add(letterView);
		animatedViews.add(categoryView);
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fullout);
		letterView.startAnimation(animation);
		categoryView.startAnimation(animation);
	}
	
    /**
     * A thread polls backPressed every 300 ms; once it is set and the game is still on, it shows a
     * Yes/No dialog on the UI thread.
     */
    private void confirmExit()
    {
    	new Thread(new Runnable()
    	{
			@Override
			public void run() 
			{	
				while(gameActive && running && backPressed.value == false)
				{
					ThreadUtils.sleep(300);
				}
				if (gameActive && running)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									switch (which)
									{
									case DialogInterface.BUTTON_POSITIVE:
										if (gameActive && running)
										{
											ActivityHelper.cleanUp(AgainstTimeActivity.this);
											if (countDownTimer != null)
											{
												countDownTimer.cancel();
											}
											running = false;
											Intent intent = new Intent().setClass(AgainstTimeActivity.this, MenuActivity.class);
											intent.putExtra("profile_details", (Parcelable) profile);
											gameActive = false;
											startActivity(intent);
											finish();
										}
										break;
								
									case DialogInterface.BUTTON_NEGATIVE:
										// stay in the game and wait for the next exit request
										backPressed.value = false;
										// The earlier watcher thread has ended, so a new one is
										// started.
										confirmExit();
										break;
									}
								}
							};
									
							AlertDialog.Builder builder = new AlertDialog.Builder(AgainstTimeActivity.this);
							builder.setMessage(R.string.are_you_sure_you_want_to_exit_).setPositiveButton(R.string.yes,
									onClick).setNegativeButton(R.string.no, onClick);
							// Not cancelable, so the player must pick Yes or No and the No path
							// can re-arm the watcher.
							builder.setCancelable(false);
							builder.show();
						}});
				}
			}
    	}).start();
    }
    
	private void startCountdown(final long time)
	{
		// The timer is created on the UI thread so its callbacks run there and may change views.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				countDownTimer = new CountDownTimer(time, 1000)
				{
					@Override
					public void onTick(long millisUntilFinished)
					{
						// Example: 75000 ms left gives minute 1 and second 15, shown as 01:15.
						long second = (millisUntilFinished / 1000) % 60;
						long minute = (millisUntilFinished / (1000 * 60)) % 60;
						
						String timeFormatted = String.format(Locale.US, "%02d:%02d", minute, second);
						timerView.setText(timeFormatted);
						
						// count down the skip cooldown, then show the skip button again
						String skipTime = skipTimerView.getText().toString();
						if (!skipTime.equals("00"))
						{
							int newST = Integer.valueOf(skipTime) - 1;
							skipTimerView.setText("0" + String.valueOf(newST));
						}
						else 
						{
							skipTimerView.setVisibility(View.INVISIBLE);
							skipButton.setVisibility(View.VISIBLE);
						}
						
						// The text equals 00:10 on one tick only, so the warning sound plays once.
						if (timerView.getText().toString().equals("00:10"))
						{
							SoundPlayer.playSound(AgainstTimeActivity.this, 7);
						}
					}

					@Override
					public void onFinish()
					{
						if (gameActive && running)
						{
							if (running)
							{
								// Writes 00:00 because the last tick may have left 00:01.
								String timeFormatted = String.format(Locale.US, "%02d:%02d", 0, 0);
								timerView.setText(timeFormatted);
								// Input and skip are disabled so no points can be scored after
								// time runs out.
								wordInput.setEnabled(false);
								skipButton.setEnabled(false);

							finishHelper = new PopupManager(AgainstTimeActivity.this);
							new Thread(new Runnable()
							{
								@Override
								public void run() 
								{
									ThreadUtils.sleep(400);
									// The weekly rank is read before and after the stats update.
									// bestScore is true only if the entry titled profile.extra
									// moved up (a lower rank number). If no entry matches, both
									// values stay 0.
									int oldHighest = 0;
									List<ListItem> leaderBoardList = gameManager.getLeaderBoard(profile, 1, 1);
									for (ListItem listItem : leaderBoardList)
									{
										if (listItem.title.equals(profile.extra))
										{
											oldHighest = listItem.count;
										}
									}
									// The score is taken from pointsView, which the add handler
									// keeps equal to points.
									gameManager.updateMyStats(profile, 0, 0, Integer.valueOf(pointsView.getText().toString()), 0);
									int newHighest = 0;
									leaderBoardList = gameManager.getLeaderBoard(profile, 1, 1);
									for (ListItem listItem : leaderBoardList)
									{
										if (listItem.title.equals(profile.extra))
										{
											newHighest = listItem.count;
										}
									}
									// Sets paused to false before pauseAll, the same order
									// onCreate uses.
									MusicPlayer.paused = false;
									MusicPlayer.pauseAll();
									boolean bestScore = newHighest < oldHighest;
									finishHelper.showGameEnded(pointsView.getText().toString(), String.valueOf(newHighest), bestScore);
								}	
							}).start();
							}
						}
					}
				}.start();
			}
		});
	}
	
	/**
	 * Posts to the first view, then a thread slides each view out with sound 1 and 250 ms between
	 * them; with two views that is about 500 ms before startWordLoop draws the next pair.
	 */
	private void animateOutThenNext()
	{
		animatedViews.get(0).post(new Runnable() 
		{	
			@Override
			public void run() 
			{
				new Thread(new Runnable()
				{
					int index;
					@Override
					public void run() 
					{
						for (index = 0; index < animatedViews.size(); index++) 
						{
							// Copied into a final local so each posted animation gets its own view
							// rather than the shared index.
							final View view = animatedViews.get(index);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_out);
									view.startAnimation(animation);
								}
							});
							SoundPlayer.playSound(AgainstTimeActivity.this, 1);				
							try 
							{
								Thread.sleep(250);
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
						startWordLoop();
					}
				}).start();
			}
		});
	}
	
	/**
	 * timerDialog is assigned on the calling thread before returning, and only the popup display
	 * runs on the new thread.
	 */
	private void showStartTimer()
	{
		timerDialog = new PopupManager(this);
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				timerDialog.showStartGameTimer();
			}	
		}).start();
	}
	
	private void animateInWord()
	{
		// Posted to the UI thread because it sets the text of views.
		animatedViews.get(0).post(new Runnable()
		{
			@Override
			public void run() 
			{
				letterView.setText(letters[letterIndex]);
				categoryView.setText(categories[categoryIndex]);

				// Slides each view in with the same 250 ms pacing as animateOutThenNext.
				new Thread(new Runnable()
				{		
					int index;
					@Override
					public void run() 
					{
						for (index = 0; index < animatedViews.size(); index++) 
						{
							final View view = animatedViews.get(index);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in);
									view.startAnimation(animation);
								}
							});
							SoundPlayer.playSound(AgainstTimeActivity.this, 1);				
							try 
							{
								Thread.sleep(250);
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		});
	}
	
	/**
	 * Returns 1 for empty input, 2 for a wrong first letter or a single character, 3 when
	 * isWordLegit rejects the word for the current category, and 4 when it passes. The cheap
	 * checks run before the database lookup; for example, with letter b, the input "b" gives 2
	 * because its length is 1.
	 */
	protected int validateInput(String input)
	{
		if (input.equals(""))
		{
			return 1;
		}
		else if (!input.startsWith(letters[letterIndex]))
		{
			return 2;
		}
		else if (input.length() <= 1)
		{
			return 2;
		}
		else if (!DatabaseManager.isWordLegit(new PlayerSlot(new PlayerInfo(categories[categoryIndex], true, -1), 
							input), language))
		{
			return 3;
		}
		
		return 4;
	}
	
	/**
	 * Scans every stored pair and returns true on the first match with the current indices.
	 */
	protected boolean isPairUsed()
	{
		for (Integer[] pair : usedPairs)
		{
			if (pair[0] == categoryIndex && pair[1] == letterIndex)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The request is built on a background thread and loaded on the UI thread; exceptions are
	 * swallowed so an ad failure does not stop the game.
	 */
	public void loadAds()
	{
		adView = findViewById(R.id.adView);
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					AdRequest.Builder requestBuilder = new AdRequest.Builder();
					requestBuilder.addTestDevice("YOUR_TEST_DEVICE_HASH");
					requestBuilder.addTestDevice("TEST_DEVICE_ID");
					adRequest = requestBuilder.build();
					if (adRequest != null)
					{
						runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								try 
								{
									adView.loadAd(adRequest);
								} 
								catch (Exception e){}
							}
						});
					}
				}
				catch (Exception e){}
			}
		}).start();
	}
	
	/**
	 * Maps validateInput codes to the icon and wordValid; 2 and 3 share the not-ok icon, and any
	 * other value changes nothing.
	 */
	protected void showResult (int showWhat)
	{
		if (showWhat == 1)
		{
			wordImage.setVisibility(View.INVISIBLE);
			wordValid = false;
		}
		else if (showWhat == 2 || showWhat == 3)
		{
			wordImage.setImageResource(R.drawable.word_not_ok);
			wordImage.setVisibility(View.VISIBLE);
			wordValid = false;
		}
		else if (showWhat == 4)
		{
			wordImage.setImageResource(R.drawable.word_ok);
			wordImage.setVisibility(View.VISIBLE);
			wordValid = true;
		}
	}
	
	/**
	 * Each keystroke queues a task that sleeps 310 ms and continues only if no newer text arrived;
	 * typing "ca" then "cat" inside that time makes the "ca" task see lastInput "cat" and return.
	 */
	protected void checkWordAsync(final String word) 
	{
		AsyncTask.execute(new Runnable() 
		{
			@Override
			public void run() 
			{
				// only validate once the input has stopped changing
				ThreadUtils.sleep(310);
				if (word.equals(lastInput))
				{
					if (gameActive && running)
					{
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							progressBar.setVisibility(View.VISIBLE);
						}
					});

					// Validates the field's current text on this background thread, so the
					// database check does not block the UI.
					final int result = validateInput(wordInput.getText().toString());
					wordInput.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							showResult(result);
							progressBar.setVisibility(View.INVISIBLE);
							// Checks lastInput again because typing may have continued while
							// validation ran.
							if (word.equals(lastInput) && result == 4)
							{
								// a valid word is added automatically after a short delay
								new Thread(new Runnable()
								{	
									@Override
									public void run()
									{
										ThreadUtils.sleep(400);
										runOnUiThread(new Runnable() 
										{
											@Override
											public void run() 
											{
												wordImage.setVisibility(View.INVISIBLE);
												// Goes through the add handler, which accepts the
												// click because showResult(4) has just set
												// wordValid.
												addButton.performClick();
											}
										});
									}
								}).start();
							}
							else
							{
								// Any other verdict, or text that has changed since, leaves the
								// word unaddable.
								wordValid = false;
							}	
						}
					});
				}
				}
			}
		});
	}
	
	
	/**
	 * super is not called, so back never closes the screen directly. It only opens the back popup
	 * that sets backPressed.
	 */
	@Override
	public void onBackPressed()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				// The popup is built and shown from a new thread.
				exitHelper = new PopupManager(AgainstTimeActivity.this);
				exitHelper.showBackFrame(backPressed);
			}
		}).start();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_against_time);
		
		// Resets the static flag, which a previous game may have left false.
		gameActive = true;
		initViews();
		playIntroAnimation();
		setupListeners();
		confirmExit();
		loadAds();
		// Must run before startWordLoop, which polls timerDialog.
		showStartTimer();
		startWordLoop();
		
		// Stops any playing music, marks it paused, then starts the game track.
		MusicPlayer.paused = false;
		MusicPlayer.pauseAll();
		MusicPlayer.paused = true;
		MusicPlayer.playMusic(this, MusicPlayer.PLAYING_TO_WIN);
	}
	
	@Override
	public void onDestroy()
	{
		if (adView != null)
		{
			adView.destroy();
		}
		// Left without the menu or exit path (e.g. rotation): the countdown and the loops end here.
		if (countDownTimer != null)
		{
			countDownTimer.cancel();
		}
		// Clearing running ends the polling loops and blocks the exit and finish paths.
		running = false;
		super.onDestroy();
		ViewCleaner.clean(findViewById(R.id.ATactivity));
		System.gc();
	}
	
	@Override
	public void onPause()
	{
		if (adView != null)
		{
			adView.pause();
		}
		super.onPause();
		// Pauses music only if it is not already paused and the game has not been left through an
		// exit path.
		if (MusicPlayer.paused == false && running == true)
		{
			MusicPlayer.pauseAll();
			MusicPlayer.paused = true;
		}
	}
	
	@Override
	public void onResume()
	{
		if (adView != null)
		{
			adView.resume();
		}
		super.onResume();
		// Clears the paused flag and restarts the game track each time the screen returns.
		MusicPlayer.paused = false;
		MusicPlayer.playMusic(this, MusicPlayer.PLAYING_TO_WIN);
	}
}
