/*
 * Shows the game's main menu for the profile passed in the launching Intent and wires its mode,
 * navigation, language and leaderboard controls. onCreate builds everything in order: the sliding
 * panels, a background thread that registers the user and loads last week's winners, the buttons,
 * then either the entrance animation or a language prompt, and finally an exit watcher. Slow work
 * such as database calls, popups, leaderboard and stats loading runs on plain threads, which hand
 * view updates back through runOnUiThread. The static flags keepRunning and isActive and the
 * static category texts are shared with other screens and with the background threads; navigation
 * clears keepRunning before finishing so that waiting loops end. The "file" preferences hold the
 * chosen language and the ad and rating counters.
 */
package com.evtetia.countrycity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.ui.adapter.LeaderboardAdapter;
import app.popup.PopupManager;
import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.InterstitialAdManager;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.ListItem;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.PlayerStats;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ViewCleaner;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MenuActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity
{
	/**
	 * Singleton from DatabaseManager.getInstance, set in onCreate after DatabaseManager.context;
	 * worker threads use it for leaderboard, stats and user updates.
	 */
	public DatabaseManager gameManager;
	/**
	 * Static profile read from the "profile_details" extra. It is passed on to every screen this
	 * menu opens, and its extra field is matched against leaderboard titles and weekly winner ids.
	 */
	public static Card currentProfile;
	/**
	 * True until the first leaderboard load, which sets up the spinner and asks for board 1; later
	 * loads use the spinner position plus one.
	 */
	private boolean firstLoad = true;
	/**
	 * The first onItemSelected call only sets this to true; every later selection reloads the
	 * leaderboard on a new thread.
	 */
	private boolean spinnerInitialized = false;
	/**
	 * Static; set true in onCreate and cleared when this menu hands over to another screen, which
	 * ends the DatabaseManager wait loops that check it and also ends the exit watcher.
	 */
	public static boolean keepRunning = true;
	/**
	 * Cleared just before leaving for another screen or exiting; onPause pauses the music only
	 * while it is still true.
	 */
	public static Boolean isActive = true;
	private AdView adView;

	LeaderboardAdapter leaderAdapter;
	ProgressBar leaderProgressBar;
	public static Button oneVsOneButt, helpButt, againstTimeButt, createGameButt, gamesListButt;
	/**
	 * Counts langButt clicks: an odd count means the language panel is opening, an even count
	 * means it is closing.
	 */
	private int langToggleCount = 0;
	ImageView oneVsOneImage, againstTimeImage, multiplayerImage;
	ImageView hebrewRadio, englishRadio;
	Button langButt, hebrewButt, englishButt;
	LinearLayout langSelectLayout;
	private RelativeLayout multiplayerLayout, againstTimeLayout, oneVsOneLayout;
	private ListView leaderListView;
	private SlidingMenu slidingMenu;
	public PopupManager leaderPlayerTask;
	/**
	 * Passed to the back popup; watchForExit polls its value and exits the app once it becomes
	 * true.
	 */
	Flag exitFlag = new Flag(false);
	/** Set at onDestroy, so this instance's exit watcher ends when the screen is recreated. */
	private volatile boolean destroyed = false;
	public PopupManager singleTimeTask, oneVsOneTask, multiplayerTask, exitTask;
	private PlayerStats playerStats;
	private JellyBeanSpanFixTextView playedNumText,topPositionText,highScoreVsText,highScoreAtText,dualWinsText;
	private Spinner leaderSpinner;
	private ProgressBar statsProgressBar;
	private JellyBeanSpanFixTextView statsTitleText;
	/**
	 * Views in entrance order, built by animateMenuIn and walked by ButtonAnimLoop and
	 * ButtonAnimStarter.
	 */
	ArrayList<View> animatedViews;
	public PopupManager weeklyTask;
	/**
	 * Static texts of last week's top players per category. Empty means not loaded yet, so
	 * loadWordsInBackground fetches only the categories still empty in this process.
	 */
	public static String categoryOneText = "";
	public static String categoryTwoText = "";
	/**
	 * The thread started by loadWordsInBackground; each call replaces it.
	 */
	public static Thread loadThread = null;
	private ImageButton leaderDragButt,playerStatButt;
	public PopupManager weekSummaryTask;
	private AdRequest adRequest;

	/**
	 * Starts a thread that handles category 0 and then category 1. For each category whose text is
	 * still empty, it fetches last week's top players, formats them into a numbered line and may
	 * show one weekly popup.
	 */
	private void loadWordsInBackground()
	{
		loadThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean weekShown = false;
				String players;
				String playersText;
				SharedPreferences shared = getSharedPreferences("file", Context.MODE_PRIVATE);
				// Read before getLastWeekTopPlayers. If the value read after that call differs, it
				// is treated as a new week, and that is what triggers a popup.
				int lastWeekBefore = shared.getInt("lastWeekNumber", 0);
				if (categoryOneText.isEmpty())
				{
					playersText = "";
					players = DatabaseManager.getLastWeekTopPlayers(0);
					if (!players.isEmpty())
					{
						boolean userWinner = false;
						// players is a comma-separated id list, e.g. "7,12,30"; the user is a
						// winner when their profile extra is one of the ids.
						if(Arrays.asList(players.split(",")).contains(currentProfile.extra))
							userWinner = true;
						int i = 1;
						for (String currentName : DatabaseManager.getPlayersNames(players))
							playersText += "\u200e" + String.valueOf(i++) + ".\u200e " + currentName + " ";
						categoryOneText = (playersText.substring(0, playersText.length() - 1));
						int lastWeekAfter = shared.getInt("lastWeekNumber", 0);
						// When no week was stored before, the new one is adopted, so the very
						// first run shows no popup.
						if (lastWeekBefore == 0)
							lastWeekBefore = lastWeekAfter;
						// A winning user gets the week summary and anyone else gets the plain
						// last-week-winner popup. Each popup is built and shown on its own thread,
						// so this loader carries on without waiting.
						if(userWinner&&lastWeekBefore!=lastWeekAfter)
						{
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									weekSummaryTask = new PopupManager(MenuActivity.this);
									weekSummaryTask.showWeekWinnerSummary(lastWeekAfter, 0);
								}
							}).start();
						}
						else if (lastWeekBefore != lastWeekAfter)
						{
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									weeklyTask = new PopupManager(MenuActivity.this);
									weeklyTask.showLastWeekWinner(lastWeekAfter, 0);
								}
							}).start();
							// Records that category 0 showed the plain popup, so category 1 will
							// not show a second one; summary popups are not limited this way.
							weekShown = true;
						}
					}
				}
				// Category 1 compares against the same lastWeekBefore, which the block above may
				// already have replaced.
				if (categoryTwoText.isEmpty())
				{
					players = DatabaseManager.getLastWeekTopPlayers(1);
					if (!players.isEmpty())
					{
						boolean userWinner = false;
						if(Arrays.asList(players.split(",")).contains(currentProfile.extra))
							userWinner = true;
						playersText = "";
						int i = 1;
						for (String currentName : DatabaseManager.getPlayersNames(players))
							playersText += "\u200e" + String.valueOf(i++) + ".\u200e " + currentName + " ";
						categoryTwoText = (playersText.substring(0, playersText.length() - 1));
						int lastWeekAfter = shared.getInt("lastWeekNumber", 0);
						if (lastWeekBefore == 0)
							lastWeekBefore = lastWeekAfter;
						if(userWinner&&lastWeekBefore!=lastWeekAfter)
						{
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									weekSummaryTask = new PopupManager(MenuActivity.this);
									weekSummaryTask.showWeekWinnerSummary(lastWeekAfter,1);
								}
							}).start();
						}
						else if (lastWeekBefore != lastWeekAfter && !weekShown)
						{
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									weeklyTask = new PopupManager(MenuActivity.this);
									weeklyTask.showLastWeekWinner(lastWeekAfter, 1);
								}
							}).start();
						}
					}
				}					
			}
		});
		loadThread.start();
	}

	/**
	 * Finds the layout's language, mode and option views and attaches their handlers. It also
	 * creates five Buttons in code that are never placed in a layout; they carry the help and
	 * navigation actions. It must run before the radio setup and animateMenuIn in onCreate, which
	 * use views assigned here.
	 */
	private void setupMenuButtons()
	{
		final SharedPreferences shared = getSharedPreferences("file", Context.MODE_PRIVATE);
		langSelectLayout = findViewById(R.id.LLlangSelect);
		langSelectLayout.setSoundEffectsEnabled(false);

		// Once a language has been chosen, the panel starts in its closed position with
		// push_helf_left_out; otherwise helfout plays, and showLanguagePrompt later opens the
		// panel.
		if (shared.getBoolean("isSelectedLang", false))
		{
			Animation animation = AnimationUtils.loadAnimation(langSelectLayout.getContext(), R.anim.push_helf_left_out);
			langSelectLayout.startAnimation(animation);
		}
		else
		{
			Animation animation = AnimationUtils.loadAnimation(langSelectLayout.getContext(), R.anim.helfout);
			langSelectLayout.startAnimation(animation);
		}
		// Tapping anywhere on the panel behaves like tapping langButt.
		langSelectLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View bar)
			{
				langButt.performClick();
			}
		});
		helpButt = new Button(this);
		helpButt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The help action only requests an interstitial ad.
						new InterstitialAdManager(MenuActivity.this).requestAd();
					}
				});
			}
		});
		
		gamesListButt = new Button(this);
		gamesListButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Navigation: clean up, stop DatabaseManager's updating and wait for its threads,
				// clear the active positions, then open the games list with the profile.
				// keepRunning is cleared after startActivity so that other wait loops and the exit
				// watcher stop, and then this menu finishes.
				ActivityHelper.cleanUp(MenuActivity.this);
				if(DatabaseManager.refreshThread!=null)
				{
					DatabaseManager.keepUpdating = false;
					// Polls every 100 ms while both the refresh and update threads are alive; it
					// ends as soon as either one stops or keepRunning turns false.
					while(keepRunning&&(DatabaseManager.refreshThread.isAlive()&&DatabaseManager.updateThread.isAlive()))
						ThreadUtils.sleep(100);
					DatabaseManager.activePositions = new ArrayList<>();
				}
				isActive = false;
				Intent intent = new Intent().setClass(MenuActivity.this, GamesListActivity.class);
				intent.putExtra("profile_details", (Parcelable) currentProfile);
				startActivity(intent);
				keepRunning = false;
				finish();
			}
		});
		createGameButt = new Button(this);
		createGameButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityHelper.cleanUp(MenuActivity.this);
				if(DatabaseManager.refreshThread!=null)
				{
					DatabaseManager.keepUpdating = false;
					while(keepRunning&&(DatabaseManager.refreshThread.isAlive()&&DatabaseManager.updateThread.isAlive()));
					DatabaseManager.activePositions = new ArrayList<>();
				}
				isActive = false;
				Intent intent = new Intent().setClass(MenuActivity.this, CreateGameActivity.class);
				intent.putExtra("profile_details", (Parcelable) currentProfile);
				startActivity(intent);
				keepRunning = false;
				finish();
			}
		});
		oneVsOneButt = new Button(this);
		oneVsOneButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityHelper.cleanUp(MenuActivity.this);
				if(DatabaseManager.refreshThread!=null)
				{
					DatabaseManager.keepUpdating = false;
					while((DatabaseManager.refreshThread.isAlive()&&DatabaseManager.updateThread.isAlive()));
					DatabaseManager.activePositions = new ArrayList<>();
				}
				isActive = false;
				Intent intent = new Intent().setClass(MenuActivity.this, OneVsOneActivity.class);
				intent.putExtra("profile_details", (Parcelable) currentProfile);
				startActivity(intent);
				keepRunning = false;
				finish();
			}
		});
		againstTimeButt = new Button(this);
		againstTimeButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityHelper.cleanUp(MenuActivity.this);
				if(DatabaseManager.refreshThread!=null)
				{
					DatabaseManager.keepUpdating = false;
					while((DatabaseManager.refreshThread.isAlive()&&DatabaseManager.updateThread.isAlive()));
					DatabaseManager.activePositions = new ArrayList<>();
				}
				isActive = false;
				Intent intent = new Intent().setClass(MenuActivity.this, AgainstTimeActivity.class);
				intent.putExtra("profile_details", (Parcelable) currentProfile);
				startActivity(intent);
				keepRunning = false;
				finish();
			}
		});
		langButt = findViewById(R.id.langButt);
		langButt.setSoundEffectsEnabled(false);
		langButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoundPlayer.playSound(MenuActivity.this, 0);
				// Each click flips the panel: an odd count slides it in and an even count slides
				// it out. The option buttons stay unclickable until the animation ends.
				langToggleCount++;
				hebrewButt.setClickable(false);
				englishButt.setClickable(false);

				Animation animation;
				if (langToggleCount % 2 != 0)
					animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.push_helf_left_in);
				else
					animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.push_helf_left_out);

				// At the start the options are shown and every language control is made
				// unclickable, so a second tap cannot start an overlapping animation. At the end
				// they become clickable again, and after a closing animation the options are
				// hidden and disabled.
				Animation.AnimationListener listener = new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation a)
					{
						hebrewButt.setClickable(true);
						englishButt.setClickable(true);
						langButt.setClickable(true);
						langSelectLayout.setClickable(true);
						if (langToggleCount % 2 == 0)
						{
							hebrewRadio.setVisibility(View.INVISIBLE);
							englishRadio.setVisibility(View.INVISIBLE);
							hebrewRadio.setClickable(false);
							englishRadio.setClickable(false);
							hebrewButt.setVisibility(View.INVISIBLE);
							englishButt.setVisibility(View.INVISIBLE);
							hebrewButt.setClickable(false);
							englishButt.setClickable(false);
						}
					}

					@Override
					public void onAnimationRepeat(Animation a)
					{}

					@Override
					public void onAnimationStart(Animation a)
					{
						hebrewRadio.setVisibility(View.VISIBLE);
						englishRadio.setVisibility(View.VISIBLE);
						hebrewButt.setVisibility(View.VISIBLE);
						englishButt.setVisibility(View.VISIBLE);
						hebrewButt.setClickable(false);
						englishButt.setClickable(false);
						langButt.setClickable(false);
						langSelectLayout.setClickable(false);
					}

				};
				animation.setAnimationListener(listener);
				langSelectLayout.startAnimation(animation);
			}
		});
		againstTimeImage = findViewById(R.id.IVagainstTime);
		againstTimeImage.setSoundEffectsEnabled(false);
		againstTimeImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				SoundPlayer.playSound(MenuActivity.this, 0);	
				// Starting a mode hides the language panel, disables all three mode images and
				// shows the PBover overlay until the helper thread below restores them.
				langSelectLayout.setVisibility(View.INVISIBLE);
				againstTimeImage.setEnabled(false);
				oneVsOneImage.setEnabled(false);
				multiplayerImage.setEnabled(false);
				findViewById(R.id.PBover).setVisibility(View.VISIBLE);
				// The popup manager is built here on the UI thread, but the popup is shown from a
				// worker thread after DatabaseManager.ensureConnection.
				singleTimeTask = new PopupManager(MenuActivity.this);
				final Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						DatabaseManager.ensureConnection();
						// Mode 0 is against-time; the one-vs-one handler passes 1 to the same
						// method.
						singleTimeTask.showAgainstTimeStart(currentProfile, 0);
					}
				});
				t.start();
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Waits until the popup thread is seen running, then allows a fixed 1.5 s;
						// the buttons come back whether or not the popup has finished.
						while (!t.isAlive())
							ThreadUtils.sleep(100);
						ThreadUtils.sleep(1500);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								findViewById(R.id.PBover).setVisibility(View.INVISIBLE);
								againstTimeImage.setEnabled(true);
								oneVsOneImage.setEnabled(true);
								multiplayerImage.setEnabled(true);
							}
						});
					}
				}).start();
			}
		});
		// Swaps in the pressed drawable on down and restores the normal one on up or cancel.
		// Returning false leaves the event unconsumed, so the click listener still fires.
		againstTimeImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{		
				switch (e.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.butt_a_time_onclick);
					v.refreshDrawableState();
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.butt_a_time);
					v.refreshDrawableState();
					v.invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.drawable.butt_a_time);
					v.refreshDrawableState();
					v.invalidate();
					break;
				}
				return false;
			}
		});
		oneVsOneImage = findViewById(R.id.IV1vs1);
		oneVsOneImage.setSoundEffectsEnabled(false);
		oneVsOneImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoundPlayer.playSound(MenuActivity.this, 0);	
				langSelectLayout.setVisibility(View.INVISIBLE);
				againstTimeImage.setEnabled(false);
				oneVsOneImage.setEnabled(false);
				multiplayerImage.setEnabled(false);
				findViewById(R.id.PBover).setVisibility(View.VISIBLE);
				oneVsOneTask = new PopupManager(MenuActivity.this);
				final Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						DatabaseManager.ensureConnection();
						oneVsOneTask.showAgainstTimeStart(currentProfile, 1);
					}
				});
				t.start();
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while (!t.isAlive())
							ThreadUtils.sleep(100);
						ThreadUtils.sleep(1500);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								findViewById(R.id.PBover).setVisibility(View.INVISIBLE);
								againstTimeImage.setEnabled(true);
								oneVsOneImage.setEnabled(true);
								multiplayerImage.setEnabled(true);
							}
						});
					}
				}).start();
			}
		});
		// Same pressed-state swap as the against-time image, using the one-vs-one drawables.
		oneVsOneImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				switch (e.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.butt_1_vs_1_onclick);
					v.refreshDrawableState();
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.butt_1_vs_1);
					v.refreshDrawableState();
					v.invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.drawable.butt_1_vs_1);
					v.refreshDrawableState();
					v.invalidate();
					break;
				}
				return false;
			}
		});
		hebrewButt = findViewById(R.id.hebrewButt);
		hebrewButt.setSoundEffectsEnabled(false);
		hebrewButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoundPlayer.playSound(MenuActivity.this, 0);
				hebrewRadio.setImageResource(R.drawable.greenselected_radio_butt);
				englishRadio.setImageResource(R.drawable.greyselected_radio_butt);
				SharedPreferences shared = getSharedPreferences("file", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = shared.edit();
				// Language is 1 here and 2 in englishButt; onCreate shows the first radio selected
				// for 1 and the second for any other value.
				editor.putInt("language", 1);
				// On the first choice ever: close the panel, hide the prompt text, record that a
				// language is chosen and run the menu entrance that onCreate held back.
				if (!shared.getBoolean("isSelectedLang", false))
				{
					langButt.performClick();
					((JellyBeanSpanFixTextView) findViewById(R.id.TVselectLangMass)).setVisibility(View.INVISIBLE);
					editor.putBoolean("isSelectedLang", true);
					startButtonAnimation();
				}
				// commit writes both keys together, synchronously, on the UI thread.
				editor.commit();
			}
		});
		englishButt = findViewById(R.id.englishButt);
		englishButt.setSoundEffectsEnabled(false);
		englishButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoundPlayer.playSound(MenuActivity.this, 0);
				hebrewRadio.setImageResource(R.drawable.greyselected_radio_butt);
				englishRadio.setImageResource(R.drawable.greenselected_radio_butt);

				SharedPreferences shared = getSharedPreferences("file", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = shared.edit();
				// Same flow as hebrewButt, but it stores language 2.
				editor.putInt("language", 2);

				if (!shared.getBoolean("isSelectedLang", false))
				{
					langButt.performClick();
					((JellyBeanSpanFixTextView) findViewById(R.id.TVselectLangMass)).setVisibility(View.INVISIBLE);
					editor.putBoolean("isSelectedLang", true);
					startButtonAnimation();
				}
				editor.commit();
			}
		});
		multiplayerImage = findViewById(R.id.multiplayerButt);
		multiplayerImage.setSoundEffectsEnabled(false);
		multiplayerImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoundPlayer.playSound(MenuActivity.this, 0);	
				langSelectLayout.setVisibility(View.INVISIBLE);
				againstTimeImage.setEnabled(false);
				oneVsOneImage.setEnabled(false);
				multiplayerImage.setEnabled(false);
				findViewById(R.id.PBover).setVisibility(View.VISIBLE);
				multiplayerTask = new PopupManager(MenuActivity.this);
				final Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The multiplayer popup is shown without calling ensureConnection first.
						multiplayerTask.showMultiplayerScreen();
					}
				});
				t.start();
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while (!t.isAlive())
							ThreadUtils.sleep(100);
						ThreadUtils.sleep(1500);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Only this restore step checks that PBover still exists.
								if (findViewById(R.id.PBover) != null)
									findViewById(R.id.PBover).setVisibility(View.INVISIBLE);
								againstTimeImage.setEnabled(true);
								oneVsOneImage.setEnabled(true);
								multiplayerImage.setEnabled(true);
							}
						});
					}
				}).start();
			}
		});
		// Same pressed-state swap, using the multiplayer drawables.
		multiplayerImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				switch (e.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.butt_multiplayer_onclick);
					v.refreshDrawableState();
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.butt_multiplayer);
					v.refreshDrawableState();
					v.invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.drawable.butt_multiplayer);
					v.refreshDrawableState();
					v.invalidate();
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Requests an interstitial when "fullScreenAd" holds any value other than -1, then stores -1,
	 * so one setting yields at most one request. Exceptions from the request are dropped, and the
	 * reset still happens.
	 */
	private void showFullScreenAd()
	{
		SharedPreferences shared = getSharedPreferences("file", Context.MODE_PRIVATE);
		try
		{
			int level = shared.getInt("fullScreenAd", -1);
			if(level!=-1)
			{
				new InterstitialAdManager(this).requestAd();				
			}
	    }
	    catch (Exception e) {}
		SharedPreferences.Editor editor = shared.edit();		
		editor.putInt("fullScreenAd", -1);
		editor.commit();
	}

	/**
	 * Runs on a worker thread and loads the leaderboard chosen in the spinner. Without IleftsideM
	 * in the layout, the board lives in the sliding menu and shows 10 rows; with it, the board is
	 * embedded and shows 15 rows. All visibility and adapter changes go through runOnUiThread.
	 */
	private void loadLeaderBoard()
	{
		View leader = findViewById(R.id.IleftsideM);
		List<ListItem> leaderBoard = new ArrayList<ListItem>();
		if (leader == null)
		{
			slidingMenu = getSlidingMenu();
			leaderProgressBar = slidingMenu.findViewById(R.id.PBloadingLBF);
			leaderListView = slidingMenu.findViewById(R.id.LVleader_board);
			leaderSpinner = slidingMenu.findViewById(R.id.Sleader_board);

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Sets the sliding menu's behind offset to 100 again while the board loads.
					getSlidingMenu().setBehindOffset(100);
					leaderProgressBar.setVisibility(View.VISIBLE);

				}
			});

			// On the first load the spinner has no selection yet, so board 1 is requested. Later
			// calls map spinner position 0 to board 1, position 1 to board 2, and so on.
			if (firstLoad)
			{
				setupLeaderSpinner(slidingMenu.getContext());
				leaderBoard = gameManager.getLeaderBoard(currentProfile, 1, 10);
			}
			else
				leaderBoard = gameManager.getLeaderBoard(currentProfile, leaderSpinner.getSelectedItemPosition() + 1, 10);
			firstLoad = false;

			leaderBoard = applyRowColors(leaderBoard);
			leaderAdapter = new LeaderboardAdapter(slidingMenu.getContext(), leaderBoard);

			try
			{
				// Holds this worker for 1.5 s before the list is shown, so the progress bar stays
				// visible at least that long.
				Thread.sleep(1500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					leaderListView.setAdapter(leaderAdapter);
					leaderProgressBar.setVisibility(View.INVISIBLE);
				}
			});
		}
		else
		{
			leaderListView = leader.findViewById(R.id.LVleader_board);
			leaderSpinner = leader.findViewById(R.id.Sleader_board);
			leaderProgressBar = leader.findViewById(R.id.PBloadingLBF);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					leaderProgressBar.setVisibility(View.VISIBLE);

				}
			});

			// Same first-load rule as above, with 15 rows.
			if (firstLoad)
			{
				setupLeaderSpinner(leader.getContext());
				leaderBoard = gameManager.getLeaderBoard(currentProfile, 1, 15);
			}
			else
				leaderBoard = gameManager.getLeaderBoard(currentProfile, leaderSpinner.getSelectedItemPosition() + 1, 15);
			firstLoad = false;

			leaderBoard = applyRowColors(leaderBoard);
			leaderAdapter = new LeaderboardAdapter(leader.getContext(), leaderBoard);

			try
			{
				Thread.sleep(1500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					leaderListView.setAdapter(leaderAdapter);
					leaderProgressBar.setVisibility(View.INVISIBLE);
				}
			});
		}

		// Tapping a row builds a Card from the row's description and title, fetches that player's
		// stats on a new thread and shows them in a popup.
		leaderListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				final ListItem item = (ListItem) adapter.getItemAtPosition(position);
				if (item != null)
				{
					final Card c = new Card(item.description, "", "", "", item.title);

					new Thread(new Runnable()
					{
						public void run()
						{
							final PlayerStats stats = gameManager.getUserStats(c);
							leaderPlayerTask = new PopupManager(MenuActivity.this);
							leaderPlayerTask.showPlayerStatistics(stats, c);
						}
					}).start();
				}
			}
		});

		leaderListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Any scroll state change, including the start of a scroll, clears the adapter's
				// static scrolling flag.
				LeaderboardAdapter.scrolling = false;
			}
		});
	}

	/**
	 * Fills the spinner from R.array.allLeaderBoards on the UI thread, and reloads the board on a
	 * new thread for each selection after the first.
	 */
	private void setupLeaderSpinner(Context context)
	{
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.allLeaderBoards, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				leaderSpinner.setAdapter(adapter);
			}
		});
		leaderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (spinnerInitialized)
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							loadLeaderBoard();
						}
					}).start();
				}
				else
					spinnerInitialized = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{}
		});
	}
	
	/**
	 * Runs on a worker thread. It shows the stats progress bar and fetches the player's stats
	 * synchronously into playerStats. It then posts the numbers, plus a title containing the
	 * player's name, to the stats panel.
	 */
	private void loadPlayerStats(final Card c)
	{
		slidingMenu = getSlidingMenu();
		playedNumText = slidingMenu.findViewById(R.id.TVplayed_num);
		topPositionText = slidingMenu.findViewById(R.id.TVtoppostion_num);
		highScoreVsText = slidingMenu.findViewById(R.id.TVhighScoreVsPlayers_num);
		highScoreAtText = slidingMenu.findViewById(R.id.TVhighScoreAT_num);
		dualWinsText = slidingMenu.findViewById(R.id.TVdualNumWins_num);
		statsProgressBar = slidingMenu.findViewById(R.id.PBloadingPSF);
		statsTitleText = slidingMenu.findViewById(R.id.TVtitle_PSF);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getSlidingMenu().setBehindOffset(100);
				statsProgressBar.setVisibility(View.VISIBLE);
			}
		});
		
		// Written here on the worker thread and read by the runnable posted next.
		playerStats = gameManager.getUserStats(c);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				playedNumText.setText(String.valueOf(playerStats.gamesPlayed));
				topPositionText.setText(String.valueOf(playerStats.topPosition));
				highScoreVsText.setText(String.valueOf(playerStats.highScoreVsPlayers));
				highScoreAtText.setText(String.valueOf(playerStats.highScoreAgainstTime));
				dualWinsText.setText(String.valueOf(playerStats.duelWins));
				statsTitleText.setText(getString(R.string._statistics) + '\n' + c.getTitle());
				statsProgressBar.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Collects the entrance views into animatedViews: leaderDragButt first when present, then
	 * playerStatButt, multiplayer, one-vs-one and against-time. ButtonAnimLoop animates them in
	 * that order, 250 ms apart. This method also starts the fullout animation on each view and
	 * makes the mode images unclickable until ButtonAnimStarter re-enables them.
	 */
	private void animateMenuIn()
	{
		multiplayerLayout = findViewById(R.id.RLmultiplayer);
		againstTimeLayout = findViewById(R.id.RL_a_time);
		oneVsOneLayout = findViewById(R.id.RL_1vs1);
		leaderDragButt = findViewById(R.id.IBleader_drag);
		playerStatButt = findViewById(R.id.IBplaye_stat);
		
		animatedViews = new ArrayList<View>();		
		if(leaderDragButt!=null)
			animatedViews.add(leaderDragButt);
		animatedViews.add(playerStatButt);
		animatedViews.add(multiplayerLayout);
		animatedViews.add(oneVsOneLayout);
		animatedViews.add(againstTimeLayout);

		// Uses againstTimeImage and the other images assigned in setupMenuButtons, so this method
		// must run after it.
		againstTimeImage.setClickable(false);
		oneVsOneImage.setClickable(false);
		multiplayerImage.setClickable(false);
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fullout);
		multiplayerLayout.startAnimation(animation);
		againstTimeLayout.startAnimation(animation);
		playerStatButt.startAnimation(animation);
		oneVsOneLayout.startAnimation(animation);
		if(leaderDragButt!=null)
			leaderDragButt.startAnimation(animation);
	}

	/**
	 * Used while no language has been chosen. After the first layout pass and a 250 ms pause on a
	 * worker thread, it greys both radios, shows the prompt text and opens the panel through
	 * langButt, which makes the count odd.
	 */
	private void showLanguagePrompt()
	{
		langButt.post(new Runnable()
		{
			@Override
			public void run()
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(250);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								hebrewRadio.setImageResource(R.drawable.greyselected_radio_butt);
								englishRadio.setImageResource(R.drawable.greyselected_radio_butt);
								((JellyBeanSpanFixTextView) findViewById(R.id.TVselectLangMass)).setVisibility(View.VISIBLE);
								langButt.performClick();
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Marks each leaderboard row in place and returns a new list holding the same objects in the
	 * same order. A row with count 1 gets the leader style even if it is the user's own. Otherwise
	 * the user's row, matched by comparing the profile extra with the title, gets the own-row
	 * style, and all other rows keep their values.
	 */
	private List<ListItem> applyRowColors(List<ListItem> entities)
	{
		List<ListItem> results = new ArrayList<ListItem>();

		for (ListItem entity : entities)
		{
			if (entity.count == 1)
			{
				entity.background = R.drawable.listview_leader;
				entity.textColor = -9984;
			}
			else if (currentProfile.extra.equals(entity.title))
			{
				entity.background = R.drawable.listview_me_lb;
				entity.textColor = -14033921;
			}
			results.add(entity);
		}
		return results;
	}

	/**
	 * Polls every 300 ms until exitFlag is set by the back popup. If keepRunning was cleared or
	 * this instance was destroyed first, it returns without acting. Otherwise it sends the user to
	 * the home screen, finishes and kills the process.
	 */
	private void watchForExit()
	{
		// watching for exit flag;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!exitFlag.value && keepRunning && !destroyed)
					ThreadUtils.sleep(300);
				if (keepRunning && exitFlag.value)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							ActivityHelper.cleanUp(MenuActivity.this);
							isActive = false;
							ActivityHelper.cleanUp(MenuActivity.this);
							Intent homeIntent = new Intent(Intent.ACTION_MAIN);
							homeIntent.addCategory(Intent.CATEGORY_HOME);
							homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(homeIntent);
							MenuActivity.this.finish();
							// killProcess ends the whole app process right after finish, including
							// any background threads still running.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Asks for a rating only when "CountPlay" equals exactly 5, "lastActivityIsMain" is true and
	 * some app can open the store URI. Yes opens the store page, No starts a review e-mail, and
	 * cancelling resets CountPlay to 0; the two buttons leave CountPlay unchanged here.
	 */
	private void showRateDialog()
	{
		final SharedPreferences shared = getSharedPreferences("file", Context.MODE_PRIVATE);
		if (shared.getInt("CountPlay", 0) == 5 && shared.getBoolean("lastActivityIsMain", false))
		{

			final String appPackageName = getApplicationContext().getPackageName();
			Uri uri = Uri.parse("market://details?id=" + appPackageName);
			final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						startActivity(rateAppIntent);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						sendReviewEmail();
						break;
					}
				}
			};
			if (getPackageManager().queryIntentActivities(rateAppIntent, 0).size() > 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.hey_do_you_like_cc_).setPositiveButton(R.string.rate_us_, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						SharedPreferences.Editor editor = shared.edit();
						editor.putInt("CountPlay", 0);
						editor.commit();
					}
				});
				builder.show();
			}
		}
		// Cleared on every call, whether or not the dialog was shown, so the dialog needs a fresh
		// true value from elsewhere before it can appear again.
		SharedPreferences.Editor editor = shared.edit();
		editor.putBoolean("lastActivityIsMain", false);
		editor.commit();
	}

	private void startButtonAnimation()
	{
		// Posted to langButt so it runs on the UI thread after pending layout; ThreadStarter then
		// moves the loop onto its own thread.
		langButt.post(new ThreadStarter(this));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 resets CountPlay to 0 whatever the result code; both branches store the
		// same value.
		if (requestCode == 1)
		{
			final SharedPreferences shared = getSharedPreferences("file", Context.MODE_PRIVATE);
			if (requestCode == 1 && resultCode == RESULT_CANCELED)
			{
				SharedPreferences.Editor editor = shared.edit();
				editor.putInt("CountPlay", 0);
				editor.commit();
			}
			else
			{
				SharedPreferences.Editor editor = shared.edit();
				editor.putInt("CountPlay", 0);
				editor.commit();
			}
		}
	}

	/**
	 * Opens a mail chooser addressed to the fixed feedback address. The subject and chooser title
	 * follow the device's default display language: one fixed string selects the first set, and
	 * anything else selects the English set. With no mail app installed, a toast is shown instead.
	 */
	protected void sendReviewEmail()
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);// ACTION_SEND
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String displayLanguage = Locale.getDefault().getDisplayLanguage();
		try
		{
			if (displayLanguage.equals("\u05e2\u05d1\u05e8\u05d9\u05ea"))
			{
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "\u05d1\u05d9\u05e7\u05d5\u05e8\u05ea \u05dc\u05d0\u05e8\u05e5 \u05e2\u05d9\u05e8 - Country City");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "\u05e9\u05dc\u05d7 \u05d1\u05d9\u05e7\u05d5\u05e8\u05ea..."));
			}
			else
			{
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Review for Country City");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "Send review..."));
			}
		}
		catch (android.content.ActivityNotFoundException ex)
		{
			Toast.makeText(MenuActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the ad request on a worker thread and loads it into adView on the UI thread;
	 * exceptions on either side are dropped, which leaves the ad empty.
	 */
	public void loadAd()
	{
		adView = findViewById(R.id.adView);
    	new Thread(new Runnable()
    	{
			@Override
			public void run()
			{
				try
			    {		    		
			    	AdRequest.Builder newBuilder = new AdRequest.Builder();
			    	newBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");        	
			    	
			    	adRequest = newBuilder.build();
					if(adRequest!=null)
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
			    				catch(Exception e){}
							}
						});
					}
				}
	    		catch(Exception e){}
			}
    	}).start();
	}
	
	/**
	 * Requires the launching Intent to carry a "profile_details" extra; without any extras,
	 * getExtras returns null and this method fails.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		setContentView(R.layout.activity_menu);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		loadAd();
		
		new Handler();
		// Clears the running flags of other screens and sets this menu's own, marking the menu as
		// the active screen.
		AddWordsActivity.running = false;
		CheckUsersWordsActivity.running = false;
		RoomActivity.alive = false;
		RunLetterActivity.running = false;
		SummaryActivity.running = false;
		AgainstTimeActivity.gameActive = false;
		isActive = true;
		keepRunning = true;
		
		currentProfile = getIntent().getExtras().getParcelable("profile_details");
		// DatabaseManager.context must be set before getInstance is called.
		DatabaseManager.context = this;
		gameManager = DatabaseManager.getInstance();
		View leftsideM = findViewById(R.id.IleftsideM);
		getSlidingMenu().setBehindOffset(100);
		// With IleftsideM in the layout, the leaderboard is embedded and loaded at once, and the
		// sliding menu holds only the stats panel. Otherwise the left side holds the leaderboard
		// and the secondary menu holds the stats, and both load on the first open.
		if (leftsideM != null)
		{
			getSlidingMenu().setMode(1);
			getSlidingMenu().setTouchModeAbove(1);
			getSlidingMenu().setSlidingEnabled(true);
			setBehindContentView(R.layout.player_statistics_frame);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					loadLeaderBoard();
				}
			}).start();
				
			getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener()
			{
				@Override
				public void onOpen()
				{
					new Thread(new Runnable()
					{
						// A new Runnable is made on each open, so firstRun is always true here and
						// the stats reload every time the menu opens.
						private boolean firstRun = true;
						@Override
						public void run()
						{
							if(firstRun)
							{
								loadPlayerStats(currentProfile);
							}
							firstRun = false;
						}
					}).start();
				}
			});		
		}
		else
		{
			getSlidingMenu().setMode(2);
			getSlidingMenu().setTouchModeAbove(1);
			setBehindContentView(R.layout.leader_bored_fram);
			getSlidingMenu().setSecondaryMenu(R.layout.player_statistics_frame);

			getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener()
			{
				// Kept on the listener itself, so only the first open loads the board and stats.
				private boolean firstOpen = true;
				@Override
				public void onOpen()
				{
					if (firstOpen)
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								loadLeaderBoard();								
								loadPlayerStats(currentProfile);
							}
						}).start();
					}
					firstOpen = false;					
				}
			});
		}
		// Worker thread: registers the user, starts the weekly-winner loader, stops
		// DatabaseManager's updating and waits for its threads, clears the active positions, then
		// calls setUserAFK for the profile.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				gameManager.addUser(currentProfile);
				loadWordsInBackground();
				if(DatabaseManager.refreshThread!=null)
				{
					DatabaseManager.keepUpdating = false;
					while(keepRunning&&DatabaseManager.refreshThread.isAlive()&&DatabaseManager.updateThread.isAlive())
						ThreadUtils.sleep(100);
					DatabaseManager.activePositions = new ArrayList<>();
				}
				gameManager.setUserAFK(currentProfile, null);				
			}
		}).start();
		// Assigns hebrewButt, englishButt and the mode images that the lines below and
		// animateMenuIn use, so it must come first.
		setupMenuButtons();
		hebrewRadio = findViewById(R.id.hebrewIV);
		englishRadio = findViewById(R.id.englishIV);
		SharedPreferences shared = getSharedPreferences("file", Context.MODE_PRIVATE);
		// Language 1, the default, selects the first radio; any other value selects the second.
		if (shared.getInt("language", 1) == 1)
		{
			hebrewRadio.setImageResource(R.drawable.greenselected_radio_butt);
			englishRadio.setImageResource(R.drawable.greyselected_radio_butt);
		}
		else
		{
			hebrewRadio.setImageResource(R.drawable.greyselected_radio_butt);
			englishRadio.setImageResource(R.drawable.greenselected_radio_butt);
		}
		hebrewRadio.setClickable(false);
		englishRadio.setClickable(false);
		hebrewButt.setClickable(false);
		englishButt.setClickable(false);
		animateMenuIn();
		// If a language is already chosen, the entrance starts now. Otherwise the prompt opens,
		// and the entrance starts once hebrewButt or englishButt is tapped.
		if (shared.getBoolean("isSelectedLang", false))
		{
			startButtonAnimation();
		}
		else
		{
			showLanguagePrompt();
		}
		watchForExit();
		MusicPlayer.paused = false;
		MusicPlayer.pauseAll();
		MusicPlayer.paused = true;
		MusicPlayer.playMusic(this, MusicPlayer.CHERRY);
		showRateDialog();	
		showFullScreenAd();
	}
	
	@Override
	public void onDestroy()
	{
		if(adView!=null)
			adView.destroy();
		super.onDestroy();
		destroyed = true;
		try
		{
			// Cleans the menu frame and the leaderboard adapter's view; any exception here is
			// ignored.
			ViewCleaner.clean(findViewById(R.id.menu_frame));
			if(leaderAdapter!=null)
				ViewCleaner.clean(leaderAdapter.view);
		}
		catch(Exception e){}
		System.gc();
	}
	
	@Override
	public void onPause()
	{
		if(adView!=null)
			adView.pause();
		super.onPause();
		// Pauses the music only while this menu is active. Leaving through a navigation button
		// clears isActive first, so the music keeps playing in that case.
		if(!MusicPlayer.paused&&isActive)
		{
			MusicPlayer.pauseAll();
			MusicPlayer.paused = true;
		}
	}

	@Override
	public void onResume()
	{
		if(adView!=null)
			adView.resume();
		super.onResume();
		MusicPlayer.paused = false;
		// Always starts the menu track on resume, after clearing paused.
		MusicPlayer.playMusic(this, MusicPlayer.CHERRY);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Runs on each focus change, after views have been measured, and sizes each radio image to
		// its button's current height.
		hebrewRadio.getLayoutParams().height = hebrewButt.getHeight();
		englishRadio.getLayoutParams().height = englishButt.getHeight();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back does not finish directly: it shows an exit popup from a worker thread, and
		// watchForExit exits the app once that popup sets exitFlag.
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				exitTask = new PopupManager(MenuActivity.this);
				exitTask.backToMenuText = getString(R.string.exit);
				exitTask.showBackFrame(exitFlag);
			}
		}).start();
	}
	
}
