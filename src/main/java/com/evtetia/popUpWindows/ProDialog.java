/*
 * Shows the game's pop-up windows (waiting, messages, name entry, start countdowns, opponent
 * search, coin and ad screens, results, settings and statistics) in one ProgressDialog field that
 * each Show method replaces. Each Show method prepares a Looper on its calling thread, creates a
 * dialog whose dismiss listener ends that loop, and shows it only when the app's package owns the
 * top task. It then inflates a layout, wires listeners and blocks in Looper.loop until the dialog
 * is dismissed. Worker threads sleep and post back to views to run timed animations and
 * countdowns, and they poll static flags on the activities. Fields such as WaitDialog, PBover,
 * numCoins, countDownTimer and the shared animations are shared by a Show method, its private
 * helpers and those threads, so one instance serves one visible dialog at a time.
 */
package com.evtetia.popUpWindows;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.popup.PopupManager;

import com.evtetia.countrycity.AddWordsActivity;
import com.evtetia.countrycity.AgainstTimeActivity;
import com.evtetia.countrycity.MainActivity;
import com.evtetia.countrycity.MenuActivity;
import com.evtetia.countrycity.R;
import com.evtetia.objects.AdColonyInter;
import com.evtetia.objects.DBmaneger;
import com.evtetia.objects.IsBackPress;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.MusicManager;
import com.evtetia.objects.SoundManager;
import com.evtetia.objects.ThreadSleepOnly;
import com.evtetia.objects.Utility;
import com.evtetia.objects.statistics;
import com.evtetia.objects.user;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@SuppressLint("NewApi")
public class ProDialog {

	// class parameters
	private Context mThis;
	/**
	 * The dialog currently shown; each Show method overwrites it, and dismissWindow, isShowing and
	 * every helper act on whatever it holds when they run.
	 */
	private ProgressDialog WaitDialog;
	/**
	 * Message text view of the waiting layouts; setMessage spins until this has been assigned, so
	 * it must be set before any message is written.
	 */
	private JellyBeanSpanFixTextView TVwait_pop;
	/**
	 * When non-null during ShowWaitDialog, its data string is copied into the countdown view once
	 * a second for as long as the dialog shows.
	 */
	public AddWordsActivity.Container GameTimer;
	/**
	 * Text that ShowWaitDialog writes into the message view; the constructor gives it the loading
	 * string, and a caller may replace it before showing.
	 */
	public String messageWaitDialog;
	/**
	 * FiretWorks !!!!
	 */
	private ImageView IVfireworks_aa;
	/**
	 * This and the other firework views are looked up by showWinner and then started and faded by
	 * runWinnersAnimations on staggered delays.
	 */
	private ImageView IVfireworks_ab;
	private ImageView IVfireworks_ba;
	private ImageView IVfireworks_bb;
	private ImageView IVfireworks_ca;
	private ImageView IVfireworks_cb;
	private ImageView IVplaceWF;
	/**
	 * Receives the winner's name passed to showWinner.
	 */
	private JellyBeanSpanFixTextView TVwiner_name;
	// back press listeners
	private IsBackPress isBack;
	// ////////////////////
	public String TextOnBackPressed;
	// linear layout
	private LinearLayout lLsounda;
	/**
	 * Sound and music rows of the back-pressed dialog, assigned in ShowOnBackPressedDialog before
	 * loadOnBackListners attaches their toggles.
	 */
	private LinearLayout lLmusic;
	//////////////////////
	// new game
	private JellyBeanSpanFixTextView TVcoinsTimer;
	/**
	 * Shows the coin count as "x N"; updated from the refill timer and from the watch-ad path.
	 */
	private JellyBeanSpanFixTextView TVCoinCounter;
	/**
	 * Filled by the handler with the winners list that setWinnersTV fetches.
	 */
	private JellyBeanSpanFixTextView TVlistOfPlayers;
	/**
	 * Local copy of the player's coins, read from DBmaneger in ShowNewGameDialog; it is
	 * decremented together with each database deduction and set to 3 on every refill, so the label
	 * can be redrawn without another query.
	 */
	private int numCoins;
	// /////////////////////
	// progressBar
	private ProgressBar PBover;
	/**
	 * Determinate bar of the opponent search, with a maximum of 20 to match the twenty one-second
	 * ticks of the search timer.
	 */
	private ProgressBar PBloadingPSF;
	/**
	 * Created inside ShowNewGameDialog after Looper.prepare, so the message that setWinnersTV's
	 * worker sends is handled on the dialog's own thread, where the text view may be changed.
	 */
	Handler handler;
	/**
	 * Large letter view of ShowLatterWaitDialog; kept in a field so the posted spin animation can
	 * reach it.
	 */
	private JellyBeanSpanFixTextView TVMletter;
	// ingame layout
	private RelativeLayout RLselected_letter;
	private RelativeLayout rLcate_AW;
	private RelativeLayout rLoptions;
	/**
	 * Holds either the search progress timer or the coin refill timer, whichever was started last;
	 * the watch-ad path cancels it once coins are refilled.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Set to true by the name-entry button once a name has been stored; nothing in this class
	 * resets it or closes that dialog.
	 */
	public Boolean Ready = false;
	// // animations story
	private Animation animGone;
	/**
	 * animIn and animGone are shared by the start-game countdown and by ShowNewRound, and each of
	 * those methods reloads them, so the listeners set by AnimStartGameTimer belong only to the
	 * countdown's copies.
	 */
	private Animation animIn;
	/**
	 * Digit of the start-game countdown, 3 when the instance is created; AnimStartGameTimer lowers
	 * it once per cycle and dismisses the dialog when it reaches 1.
	 */
	int counter = 3;
	/**
	 * Digit view animated by AnimStartGameTimer.
	 */
	private JellyBeanSpanFixTextView tVtimerPSGT;
	// is counter thread nead to stop
	private Boolean isCounterFinishSearchForOppThread = false;

	// constructres
	public ProDialog(Context con) {
		// Both default texts come from string resources here; callers may overwrite the public
		// fields before calling a Show method.
		mThis = con;
		this.messageWaitDialog = con.getString(R.string.loading_);
		this.TextOnBackPressed = con.getString(R.string.back_to_menu);
	}

	// check if the app is running or not
	public boolean isServiceRunning() {

		// check for the app is runing or not
		ActivityManager manager = (ActivityManager) mThis.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks only for the single most recent task, so the check below looks at whichever
		// activity is in front right now.
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
		// Throws if the returned list is empty; callers here do not catch that, apart from the
		// BadTokenException handler in ShowWaitDialog.
		ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
		// True only when the front activity belongs to the app's own package, so no dialog is
		// shown while the app is in the background.
		if (componentInfo.getPackageName().equals("com.evtetia.countrycity"))
			return true;
		else
			return false;
	}

	// close the dialog
	public void dismissWindow() {
		// Any exception from dismiss is swallowed, for example when the owning window is already
		// gone, so the method can be called whether or not a dialog is still up.
		try {
			if (WaitDialog != null)
				WaitDialog.dismiss(); // dismiss the dialog
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////

	public void ShowWaitDialog(AddWordsActivity.Container _GameTimer) {
		// Every Show method prepares a Looper on the calling thread and then blocks in
		// Looper.loop() until its dialog is dismissed, so it must run on its own new thread that
		// has no Looper yet; a second prepare on the same thread throws. The dialog, its views and
		// every post to them then run on that thread.
		Looper.prepare();

		// Stored before the updater thread starts, because that thread reads the field rather than
		// the parameter.
		GameTimer = _GameTimer;

		// create new dialog
		WaitDialog = new ProgressDialog(mThis);
		// The dismiss listener is attached before show, so any later dismissal, wherever it comes
		// from, ends the Looper.loop below.
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);

		// if the app is not running do nothing
		try {// check if the app is runing or not
			// Returning here skips Looper.loop, so the calling thread does not block when the app
			// is not in front or the window token is no longer valid.
			if (isServiceRunning())
				WaitDialog.show(); // else show the message dialog
			else
				return;
		} catch (WindowManager.BadTokenException e) {
			return;
		}

		// The layout is set after show because the progress dialog builds its own default content
		// when first shown; this call then replaces that content.
		WaitDialog.setContentView(R.layout.popup_window_fram);
		// not able to cancel with back button,unless use the onBackPressedListener
		WaitDialog.setCancelable(false);
		// Declared final so that the updater thread and its posted runnables can use it.
		final JellyBeanSpanFixTextView TVcountDownGame = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVcountDownGame);

		// With a timer, a worker posts the timer text to the view once a second until the dialog
		// stops showing; without one, the countdown view stays hidden.
		if (GameTimer != null) {
			TVcountDownGame.setVisibility(TextView.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (WaitDialog != null)
						while (WaitDialog.isShowing()) {
							if (TVcountDownGame != null)
								TVcountDownGame.post(new Runnable() {
									@Override
									public void run() {
										if (GameTimer != null) {
											TVcountDownGame.setText(GameTimer.data);
										}
									}
								});
							if (WaitDialog == null)
								return;

							ThreadSleepOnly.Sleep(1000);
						}
				}
			}).start();
		} else
			TVcountDownGame.setVisibility(TextView.INVISIBLE);

		// setting the message
		this.setTVwait_pop((JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVwait_pop));
		// The view was found just above, so setMessage does not wait here.
		this.setMessage(this.messageWaitDialog);

		Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.push_left_in);
		LinearLayout LLwindowFrameWaiting = (LinearLayout) WaitDialog.findViewById(R.id.LLwindowFrameWaiting);
		// setAnimation only attaches the slide-in, which then runs when the frame is first drawn.
		LLwindowFrameWaiting.setAnimation(animIn);

		Looper.loop();
		// Reached only after the dialog has been dismissed and the loop has stopped, so the thread
		// that called this method can then continue.
		Looper.myLooper().quit();
	}

	// //////////////////////////////////////////////////////////////
	public void ShowMassageDialog(int selector) {
		// Shows a how-to-play style message; the selector picks the frame color and the text.
		Looper.prepare();

		// create the dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);
		// if the app is not running do nothing
		if (isServiceRunning()) {
			// else show the message dialog
			WaitDialog.show();

			// layout inflate
			WaitDialog.setContentView(R.layout.popup_window_message);
			// set cancelable
			WaitDialog.setCancelable(true);

			/*
			 * widgets
			 */
			RelativeLayout RLmessageFrame = (RelativeLayout) WaitDialog.findViewById(R.id.RLcate_AW);
			// Selectors 1 and 2 show the same text on blue or purple, selector 3 shows the
			// against-time text on red, and any other value keeps what the layout defines.
			JellyBeanSpanFixTextView TVmessage = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVmessage);

			if (selector == 1) {
				RLmessageFrame.setBackgroundResource(R.drawable.butt_blue);
				TVmessage.setText(R.string.ovo_massage);
			} else if (selector == 2) {
				RLmessageFrame.setBackgroundResource(R.drawable.butt_perpule);
				TVmessage.setText(R.string.ovo_massage);
			} else if (selector == 3) {
				RLmessageFrame.setBackgroundResource(R.drawable.butt_red);
				TVmessage.setText(R.string.at_message);
			}

			Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.push_left_in);
			RLmessageFrame.setAnimation(animIn);

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// //////////////////////////////////////////////////////////
	public void ShowEnterNameToAnonymous() {
		Looper.prepare();

		// create the dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);
		// if the app is not running do nothing
		if (isServiceRunning()) {
			// else show the message dialog
			WaitDialog.show();

			// layout inflate
			WaitDialog.setContentView(R.layout.popup_add_name);
			// set cancelable
			WaitDialog.setCancelable(true);
			// Clearing these flags lets the dialog window take focus and show the soft keyboard,
			// which the name field needs.
			WaitDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			/*
			 * widgets
			 */
			final EditText ETnamePAN = (EditText) WaitDialog.findViewById(R.id.ETnamePAN);
			// if pressed
			final ProgressBar PBwaitPAN = (ProgressBar) WaitDialog.findViewById(R.id.PBwaitPAN);

			final Button BgoPAN = (Button) WaitDialog.findViewById(R.id.BgoPAN);

			BgoPAN.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundManager.PlaySound(mThis, 0);
					// An empty field only blinks and stores nothing, but a name made only of
					// spaces passes this check.
					if (ETnamePAN.getText().toString().equals("")) {// make
																	// animation
																	// if name
																	// is empty
						Animation animBlink = AnimationUtils.loadAnimation(mThis, R.anim.blink);
						ETnamePAN.setAnimation(animBlink);
					} else {
						// The button and field are disabled and the progress shown, so the name is
						// stored and Ready is set once; the dialog itself stays open.
						PBwaitPAN.setVisibility(View.VISIBLE);
						BgoPAN.setEnabled(false);
						ETnamePAN.setEnabled(false);
						// The entered name is kept in a static field on MainActivity, where other
						// code can read it.
						MainActivity.UserNameAnony = ETnamePAN.getText().toString();
						Ready = true;
					}
				}
			});

			Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.push_left_in);
			RelativeLayout LLaddNameM = (RelativeLayout) WaitDialog.findViewById(R.id.LLaddNameM);
			LLaddNameM.setAnimation(animIn);

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// //////////////////////////////////////////////////////////
	public void ShowMultiplayerDialog() {
		Looper.prepare();

		// create the dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);
		// if the app is not running do nothing
		if (isServiceRunning()) {
			// else show the message dialog
			WaitDialog.show();

			// layout inflate
			WaitDialog.setContentView(R.layout.popup_multiplayer_screen);
			// set cancelable
			WaitDialog.setCancelable(true);

			// Kept in a field because the click handlers attached by MultiplayerListiners show
			// this progress bar.
			PBover = (ProgressBar) WaitDialog.findViewById(R.id.PBover);

			// listener
			MultiplayerListiners();

			Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.push_left_in);
			RelativeLayout RLmultiplayerScreen = (RelativeLayout) WaitDialog.findViewById(R.id.RLmultiplayerScreen);
			RLmultiplayerScreen.setAnimation(animIn);

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// //////////////////////////////////////////////////////////
	public void ShowAT_EndGameDialog(String score, String rankPos, boolean isNewRank) {
		Looper.prepare();

		// create the dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);
		// if the app is not running do nothing
		if (isServiceRunning()) {
			// else show the message dialog
			WaitDialog.show();

			// layout inflate
			WaitDialog.setContentView(R.layout.popup_game_ended_at);
			// set cancelable
			WaitDialog.setCancelable(false);

			// The animations also close this dialog, since it cannot be cancelled by the user.
			StartAnimationsAT_EndGame(score, rankPos, isNewRank);

			// Sound number 11 marks the end of the game.
			SoundManager.PlaySound(mThis, 11);

			Looper.loop();
			Looper.myLooper().quit();
		}

	}

	// //////////////////////////////////////////////////////////////////////
	private void StartAnimationsAT_EndGame(String score, final String rankPos, final boolean isNewRank) {

		// All animations are loaded once and reused; the blink is started twice on the title and
		// the score, once for the score and once for the rank.
		final Animation slow_motion_from_left = AnimationUtils.loadAnimation(mThis, R.anim.slow_motion_from_left);
		final Animation slow_motion_from_right = AnimationUtils.loadAnimation(mThis, R.anim.slow_motion_from_right);
		final Animation push_left_out_popwindow = AnimationUtils.loadAnimation(mThis, R.anim.push_left_out_popwindow);
		final Animation push_right_out = AnimationUtils.loadAnimation(mThis, R.anim.push_right_out);
		// cause the score to blink upon game over
		final Animation fade_in_and_fade_out = AnimationUtils.loadAnimation(mThis, R.anim.fade_in_and_fade_out);

		// Title and score text views of the end-game layout, shared by the animation listener and
		// the delayed rank swap.
		final JellyBeanSpanFixTextView TVtitleGE_AT = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVtitleGE_AT);
		final JellyBeanSpanFixTextView TVscoreGE_AT = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVscoreGE_AT);
		// set the first num
		TVscoreGE_AT.setText(score);

		// When the upper line has slid in, both lines slide out; 600 ms later the dialog is
		// dismissed and the against-time screen's hidden button is clicked to hand control back.
		slow_motion_from_left.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// start the slide out
				WaitDialog.findViewById(R.id.IVlineupEG_AT).startAnimation(push_right_out);
				WaitDialog.findViewById(R.id.IVlinedown_EG_AT).startAnimation(push_left_out_popwindow);

				// wait for 600 mili and exit the dialog and click to go main
				// menu
				new Thread(new Runnable() {

					@Override
					public void run() {
						ThreadSleepOnly.Sleep(600);
						// Posting through a view of the dialog runs the dismissal and the click on
						// the dialog's thread rather than on this worker.
						WaitDialog.findViewById(R.id.IVlineupEG_AT).post(new Runnable() {

							@Override
							public void run() {
								dismissWindow(); // stop the dialog
								// This static button on AgainstTimeActivity must already exist
								// when the click runs.
								AgainstTimeActivity.BforListinterOnly.performClick();
							}
						});
					}
				}).start();
			}
		});
		// slide the lines in and blink the title and score
		WaitDialog.findViewById(R.id.IVlinedown_EG_AT).startAnimation(slow_motion_from_right);
		// The two lines enter from opposite sides while the title and score blink, all starting
		// together.
		WaitDialog.findViewById(R.id.IVlineupEG_AT).startAnimation(slow_motion_from_left);
		TVtitleGE_AT.startAnimation(fade_in_and_fade_out);
		TVscoreGE_AT.startAnimation(fade_in_and_fade_out);

		// wait for 2500 mili and refresh TextView
		new Thread(new Runnable() {

			@Override
			public void run() {
				// After 2.5 s the score is replaced by the rank position and the title states
				// whether the rank is new; this timer runs alongside the slide-out sequence.
				ThreadSleepOnly.Sleep(2500);
				TVscoreGE_AT.post(new Runnable() {

					@Override
					public void run() {

						TVscoreGE_AT.setText(rankPos);
						if (isNewRank)
							TVtitleGE_AT.setText(R.string.new_rank_);
						else
							TVtitleGE_AT.setText(R.string.your_rank);

						TVtitleGE_AT.startAnimation(fade_in_and_fade_out);
						TVscoreGE_AT.startAnimation(fade_in_and_fade_out);
					}
				});
			}
		}).start();

	}

	// ////////////////////////////////////////////////////////////////////////
	private void MultiplayerListiners() {
		// Join and create follow the same steps: click sound, progress shown, a hidden
		// MenuActivity button clicked, then a worker waits while MenuActivity.CloseAllThreads
		// stays true before the dialog is dismissed.
		WaitDialog.findViewById(R.id.BjoinRoom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				SoundManager.PlaySound(mThis, 0);
				PBover.setVisibility(View.VISIBLE);
				MenuActivity.joinListinerOnly.performClick();

				new Thread(new Runnable() {

					@Override
					public void run() {
						// If the flag is already false the loop ends at once and the dialog closes
						// on the next pass of its looper.
						while (MenuActivity.CloseAllThreads)
							ThreadSleepOnly.Sleep(100);

						// The dismissal is posted to the clicked view so that it runs on the
						// dialog's thread.
						v.post(new Runnable() {
							@Override
							public void run() {
								dismissWindow();
							}

						});
					}
				}).start();
			}
		});

		// Same flow as joining, but it clicks the create-room button.
		WaitDialog.findViewById(R.id.BcreateRoom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				SoundManager.PlaySound(mThis, 0);
				PBover.setVisibility(View.VISIBLE);
				MenuActivity.createListinerOnly.performClick();

				new Thread(new Runnable() {

					@Override
					public void run() {
						while (MenuActivity.CloseAllThreads)
							ThreadSleepOnly.Sleep(100);

						v.post(new Runnable() {
							@Override
							public void run() {
								dismissWindow();
							}

						});
					}
				}).start();
			}
		});
	}

	// /////////////////////////////////////////////////////////////////
	public void ShowStartGameTimer() {
		Looper.prepare();

		// create the dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);
		// if the app is not running do nothing
		if (isServiceRunning()) {
			// else show the message dialog
			WaitDialog.show();

			// layout inflate
			WaitDialog.setContentView(R.layout.popup_start_game_timer);
			// set cancelable
			WaitDialog.setCancelable(false);

			// Both animations are stored in fields because AnimStartGameTimer's listeners must be
			// attached to these same objects before the first one starts.
			animIn = AnimationUtils.loadAnimation(WaitDialog.getContext(), R.anim.resize);
			animGone = AnimationUtils.loadAnimation(WaitDialog.getContext(), R.anim.fullout);
			tVtimerPSGT = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVtimerPSGT);

			RelativeLayout RLstartGameTimer = (RelativeLayout) WaitDialog.findViewById(R.id.RLstartGameTimer);
			// Listeners go on before the animation starts below, or the first end event would not
			// advance the countdown.
			AnimStartGameTimer();

			// The whole frame runs the first resize; its end event starts the digit cycle, which
			// shows 2 and then 1 and dismisses the dialog after the final resize.
			RLstartGameTimer.startAnimation(animIn);

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	public void ShowNewRound(final List<String> listMessages) {
		Looper.prepare();
		// create the dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);
		// if the app is not running do nothing
		if (isServiceRunning()) {
			// else show the message dialog
			WaitDialog.show();
			// layout inflate
			WaitDialog.setContentView(R.layout.popup_start_game_ovo);
			// set cancelable
			WaitDialog.setCancelable(false);

			final JellyBeanSpanFixTextView TV1 = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TV1OVO);
			final JellyBeanSpanFixTextView TV2 = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TV2OVO);
			final JellyBeanSpanFixTextView TV3 = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TV3OVO);

			// The list must hold at least two messages; a third is shown only when the size is
			// exactly 3.
			TV1.setText(listMessages.get(0));
			TV2.setText(listMessages.get(1));

			if (listMessages.size() == 3)
				TV3.setText(listMessages.get(2));

			animIn = AnimationUtils.loadAnimation(WaitDialog.getContext(), R.anim.new_fade_in_and_fade_out);

			// The zero-time fade hides all three lines at once, so each line appears only when the
			// worker below fades it in.
			animGone = AnimationUtils.loadAnimation(WaitDialog.getContext(), R.anim.fadeout_in_zero_time);

			TV1.startAnimation(animGone);
			TV2.startAnimation(animGone);
			TV3.startAnimation(animGone);

			// Timeline: after 0.5 s the first line fades in, 3 s later it is hidden and the second
			// appears, and 3 s after that the third replaces the second when it exists.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// wait for 0.5 sec
					ThreadSleepOnly.Sleep(500);
					// start the first text animation and make it visible
					TV1.post(new Runnable() {

						@Override
						public void run() {
							TV1.startAnimation(animIn);
						}
					});

					// wait for 3 sec
					ThreadSleepOnly.Sleep(3000);
					// start the second text animation and make it visible,
					// make the prvios one to gone
					TV2.post(new Runnable() {

						@Override
						public void run() {
							TV1.startAnimation(animGone);
							TV1.setVisibility(TextView.INVISIBLE);
							TV2.startAnimation(animIn);
						}
					});

					// wait for 3 sec
					ThreadSleepOnly.Sleep(3000);
					if (listMessages.size() == 3) {
						TV3.post(new Runnable() {

							@Override
							public void run() {
								TV2.startAnimation(animGone);
								TV2.setVisibility(TextView.INVISIBLE);
								TV3.startAnimation(animIn);
							}
						});
					}
				}
			}).start();

			tVtimerPSGT = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVtimerPSGT);

			RelativeLayout RLstartGameOVO = (RelativeLayout) WaitDialog.findViewById(R.id.RLstart_game_OVO);
			// The same animIn object is started on the frame here and on the lines by the worker,
			// so the frame and the first line share it.
			RLstartGameOVO.startAnimation(animIn);

			// The dialog cannot be cancelled and this method never dismisses it, so the loop runs
			// until dismissWindow is called on this instance.
			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// ////////////////////////////////////////////////////////////
	public void ShowSearchOpp(final user User) {
		Looper.prepare();
		// create the dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);
		// if the app is not running do nothing
		if (isServiceRunning()) {
			// else show the message dialog
			WaitDialog.show();
			// layout inflate
			WaitDialog.setContentView(R.layout.popup_window_fram);
			// set cancelable
			WaitDialog.setCancelable(false);

			PBloadingPSF = (ProgressBar) WaitDialog.findViewById(R.id.PBloadingPSF);
			// A fixed maximum of 20 lets each one-second tick of the 20-second search timer fill
			// one step.
			PBloadingPSF.setIndeterminate(false);
			PBloadingPSF.setMax(20);

			// find the progress bar and set the messages
			this.setTVwait_pop((JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVwait_pop));
			// The synced game countdown in this shared layout is hidden during the search.
			WaitDialog.findViewById(R.id.TVcountDownGame).setVisibility(TextView.GONE); // game
																						// count
																						// down
																						// sync
																						// counter
			this.setMessage(mThis.getString(R.string.searching_for_opponent));
			// thrad that search for oppent
			SearchForOppThread(User);

			Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.push_left_in);
			LinearLayout LLwindowFrameWaiting = (LinearLayout) WaitDialog.findViewById(R.id.LLwindowFrameWaiting);
			LLwindowFrameWaiting.setAnimation(animIn);

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	private void SearchForOppThread(final user User) {

		// progress bar timer
		countDownTimer = new CountDownTimer(20000, 1000) {

			// The tick count grows every second, but the bar is moved only on ticks where the
			// random boolean is true, so it jumps irregularly; for example, a true draw on tick 7
			// sets the bar to 7 even if ticks 5 and 6 were skipped.
			Random ran = new Random();
			int count = 0;

			@Override
			public void onTick(long millisUntilFinished) {
				count++;
				if (ran.nextBoolean())
					PBloadingPSF.setProgress(count);
			}

			@Override
			public void onFinish() {
				// The timer was created on the dialog's thread, so this flag is set there after
				// about 20 s and read by the search worker.
				isCounterFinishSearchForOppThread = true;
			}
		}.start();

		// oppent searching thread
		new Thread(new Runnable() {

			@Override
			public void run() {

				// add me to playing desk
				DBmaneger.AddMeToPlayingOVO(User);
				// get pos
				user.posOVO = DBmaneger.getMyPosOVO(User);
				// update that im play OVO
				DBmaneger.updateIplayingOVO(User);

				// did an oppent join
				Boolean isIhaveOpp = false;
				// Every 500 ms the user claims the opponent slot when at the top position, and the
				// loop stops as soon as an opponent is reported, or once the timer has finished.
				do {
					// if im top one change the ref in server my name sow i
					// have an oppent
					if (DBmaneger.isTopPosOVO(User))
						DBmaneger.setMeForOppOVO(User);
					// if i have an oppent
					if (DBmaneger.isIhaveOppOVO(User)) {
						isIhaveOpp = true;
						break;
					}
					ThreadSleepOnly.Sleep(500);
				} while (!isCounterFinishSearchForOppThread);

				// Fills the bar completely, whether the search found an opponent or ran out of
				// time.
				PBloadingPSF.setProgress(20);
				// clear the profil
				User.setpicture("");

				// Dismissing ends the loop in ShowSearchOpp; the worker then goes on to set up the
				// match.
				WaitDialog.dismiss();

				// if no opp come
				if (!isIhaveOpp) {
					// if countertimer finish time
					if (isCounterFinishSearchForOppThread) {

						// With no opponent after the full 20 s, the user's picture becomes "robot"
						// and a robot opponent is assigned in the database.
						User.setpicture("robot");
						// get robot to play
						DBmaneger.setMeWithRobotOppOVO(User);
					}
				}
				// One coin is spent per search, both with a real opponent and with the robot; the
				// local count and the database are lowered together.
				MenuActivity.OneVsOneListinerOnly.performClick();
				numCoins--;
				DBmaneger.updateNumCoins(User, -1);
			}
		}).start();
	}

	// //////////////////////////////////////////////////////////////////////////
	private void AnimStartGameTimer() {

		// Countdown cycle: every time animIn ends with counter above 1, the counter drops and
		// animGone hides the digit; when animGone ends, the new digit is written and animIn runs
		// again. Starting from 3, the digits 2 and 1 appear, and the end of the animIn that shows
		// 1 plays sound 10 and closes the dialog.
		animIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Sound 9 plays at each start of animIn, once per digit.
				SoundManager.PlaySound(mThis, 9);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if (counter == 1) {
					SoundManager.PlaySound(mThis, 10);
					WaitDialog.dismiss();
				} else {
					counter--;
					tVtimerPSGT.startAnimation(animGone);
				}
			}
		});
		animGone.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tVtimerPSGT.setText(String.valueOf(counter));
				tVtimerPSGT.startAnimation(animIn);
			}
		});

	}

	// //////////////////////////////////////////////////////////////////////////
	@SuppressLint("HandlerLeak")
	public void ShowNewGameDialog(final user User, final int gameSelected) {
		Looper.prepare();
		// create the dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);
		// if the app is not running do nothing
		if (isServiceRunning()) {

			WaitDialog.show();

			// for Setting TVlistOfPlayers
			handler = new Handler() {
				@Override
				@SuppressLint("HandlerLeak")
				public void handleMessage(Message msg) {

					try {
						String finalList = (String) msg.obj;

						// An empty list shows the in-progress text; a null object throws, and that
						// exception is swallowed below, leaving the searching text in place.
						if (finalList.isEmpty())
							TVlistOfPlayers.setText(R.string.on_progress);
						else {
							// encoding the final string
							String list = "";
							try {
								// The UTF-8 encode and decode gives back a copy of the same
								// string; fromHtml then turns markup and entities into plain text
								// for the view.
								list = new String(finalList.getBytes("UTF-8"), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							String decodedList = Html.fromHtml(list).toString();
							TVlistOfPlayers.setText(decodedList);

							TVlistOfPlayers.refreshDrawableState();

						}
					} catch (Exception e) {
					}
				}
			};

			// layout inflate
			WaitDialog.setContentView(R.layout.popup_ageinst_time_start_screen);
			// set cancelable
			WaitDialog.setCancelable(true);

			PBover = (ProgressBar) WaitDialog.findViewById(R.id.PBover);
			TVcoinsTimer = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVcoinsTimer);
			TVCoinCounter = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVCoinCounter);
			TVlistOfPlayers = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVlistOfPlayers);

			TVlistOfPlayers.setText(R.string.looking_for_winners_);
			// If the layout uses marquee ellipsizing, the text scrolls only while the view is
			// selected.
			TVlistOfPlayers.setSelected(true);

			// Must run after the handler above has been assigned, because the worker it starts
			// sends its result through that handler.
			setWinnersTV(gameSelected);

			// set bg by game selected ( different)
			RelativeLayout RLageinstTimeStartScreen = (RelativeLayout) WaitDialog.findViewById(R.id.RLageinstTimeStartScreen);
			// Game 1 switches the screen to the purple duel style; any other value keeps the
			// against-time look of the layout.
			if (gameSelected == 1) {
				JellyBeanSpanFixTextView TVtitleSGpopup = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVtitleSGpopup);
				ImageView IVsymbol_SG = (ImageView) WaitDialog.findViewById(R.id.IVsymbol_SG);

				RLageinstTimeStartScreen.setBackgroundResource(R.drawable.butt_perpule);
				IVsymbol_SG.setImageResource(R.drawable.crossed_swords);
				TVtitleSGpopup.setText(R.string.duel_1_vs_1);
			}

			// set the number of coins
			numCoins = DBmaneger.getCurrentCoins(User);

			// if num coins less then 3 then start counter for refill
			if (numCoins < 3) {
				// The refill window is 1800 s. The remaining seconds are 1800 minus the value from
				// DBmaneger; for example, 600 gives 1200 s and a timer shown from 20:00, while
				// 2000 gives -200, which falls outside 0..1800 and resets the coins to 3 at once.
				long second = (1800 - DBmaneger.getTimeLeftToUpdateCoinStatus(User));
				if (second > -1 && second < 1801)
					startCounterForCoin(second * 1000, User);
				else if (numCoins < 3) { // else make renew in db
					DBmaneger.updateNumCoins(User, 3);
					numCoins = 3;
				}
			}
			// Posted so the label is written after the loop starts, using numCoins as it stands
			// when the runnable runs.
			TVCoinCounter.post(new Runnable() {

				@Override
				public void run() {
					TVCoinCounter.setText("x " + String.valueOf(numCoins));
					// With a full stock of three or more coins, no refill timer is shown.
					if (numCoins >= 3)
						TVcoinsTimer.setVisibility(TextView.INVISIBLE);
				}
			});

			// set listiners
			NewGameDialogListiners(User, gameSelected);

			Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.push_left_in);
			RLageinstTimeStartScreen.setAnimation(animIn);

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// //////////////////////////////////////////////////////////
	private void setWinnersTV(final int gameSelected) {
		// Waits while MenuActivity's winners thread is alive and CloseAllThreads is set, then
		// sends the list for game 0 (against time) or any other game (duel) through the handler,
		// but only if this dialog is still showing.
		new Thread(new Runnable() {

			@Override
			public void run() {

				while (MenuActivity.WinnersThread.isAlive() && MenuActivity.CloseAllThreads)
					ThreadSleepOnly.Sleep(100);

				if (WaitDialog != null && WaitDialog.isShowing()) {
					String setOfPlayers;
					// set the message by the game chosen
					if (gameSelected == 0)
						setOfPlayers = MenuActivity.WinnersAT;
					else
						setOfPlayers = MenuActivity.WinnersOVO;

					Message m = new Message();
					m.obj = setOfPlayers;
					handler.sendMessage(m);
				}
			}
		}).start();
	}

	// //////////////////////////////////////////////////////////
	private void NewGameDialogListiners(final user User, final int gameSelected) {

		// Each how-to-play message runs on a new thread with a new ProDialog, because a Show
		// method needs its own Looper thread and would otherwise overwrite this instance's dialog.
		WaitDialog.findViewById(R.id.BhowToPlaySG).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (gameSelected == 0)
					new Thread(new Runnable() {

						@Override
						public void run() {
							// show the how to play message
							new ProDialog(mThis).ShowMassageDialog(3);
						}
					}).start();
				else
					new Thread(new Runnable() {

						@Override
						public void run() {
							// show the how to play message
							new ProDialog(mThis).ShowMassageDialog(2);
						}
					}).start();

			}
		});

		WaitDialog.findViewById(R.id.BstartWait).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundManager.PlaySound(mThis, 0);

				// Against time spends a coin at once and opens its screen; the duel instead closes
				// this dialog and reuses this instance for ShowSearchOpp on a new thread, whose
				// worker spends the coin later.
				if (numCoins > 0) {
					PBover.setVisibility(View.VISIBLE);
					if (gameSelected == 0) {
						// Dismissing ends ShowNewGameDialog's loop, so its thread returns while
						// the game screen opens.
						dismissWindow();
						MenuActivity.agienstTomeListinerOnly.performClick();
						numCoins--;
						DBmaneger.updateNumCoins(User, -1);
					} else {
						dismissWindow();
						// open new thread that will search for an oppent
						new Thread(new Runnable() {

							@Override
							public void run() {
								ShowSearchOpp(User);
							}
						}).start();
					}
				} else {
					// With no coins left, the watch-ad button blinks to point the player to the
					// refill option.
					Animation animation = AnimationUtils.loadAnimation(mThis, R.anim.blink);

					WaitDialog.findViewById(R.id.BstartWatch).startAnimation(animation);
				}

			}
		});
		WaitDialog.findViewById(R.id.BstartWatch).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				SoundManager.PlaySound(mThis, 0);
				PBover.setVisibility(View.VISIBLE);

				// The worker waits up to 25 × 100 ms = 2.5 s for an ad while the dialog shows,
				// then posts the show call in any case. On timeout it clicks
				// MenuActivity.AdOnnewGame; otherwise it waits until the ad finishes, stops being
				// available or the dialog closes.
				final AdColonyInter adColony = new AdColonyInter();
				new Thread(new Runnable() {

					@Override
					public void run() {
						int attempts = 0;

						while (!AdColonyInter.available && isShowing() && (attempts != 25)) {
							attempts++;
							ThreadSleepOnly.Sleep(100);
						}
						v.post(new Runnable() {

							@Override
							public void run() {
								adColony.showAdColony();
							}
						});

						if (attempts == 25)
							MenuActivity.AdOnnewGame.performClick();
						else
							// while the add is not finish
							while (!AdColonyInter.finish && AdColonyInter.available && isShowing())
								ThreadSleepOnly.Sleep(100);

						// Coins are refilled to 3 after a finished ad or after the timeout; when
						// the dialog closes before either, no refill happens.
						if (AdColonyInter.finish || (attempts == 25)) {
							if (numCoins < 3) {
								DBmaneger.updateNumCoins(User, 3);
								numCoins = 3;
							}

							TVCoinCounter.post(new Runnable() {

								@Override
								public void run() {
									if (numCoins <= 3) {
										TVCoinCounter.setText("x " + String.valueOf(3));
										TVcoinsTimer.setVisibility(TextView.INVISIBLE);
									}
									// Cancelling the refill timer keeps its onFinish from running
									// after the refill has already been made.
									if (countDownTimer != null)
										countDownTimer.cancel();
								}
							});
						}
						// The progress bar is hidden in every outcome.
						v.post(new Runnable() {

							@Override
							public void run() {
								PBover.setVisibility(View.INVISIBLE);
							}
						});
					}
				}).start();
			}
		});
	}

	// ////////////////////////////////////////////////////////////////
	private void startCounterForCoin(long miliSecond, final user User) {

		// A CountDownTimer delivers its callbacks on the thread that created it, here the dialog's
		// looper thread.
		countDownTimer = new CountDownTimer(miliSecond, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

				// Minutes and seconds come from the remaining milliseconds; for example, 1,199,500
				// ms is 1199 s, which shows as "19:59".
				long second = (millisUntilFinished / 1000) % 60;
				long minute = (millisUntilFinished / (60 * 1000)) % 60;

				final String time = String.format(Locale.US, "%02d:%02d", minute, second);

				TVcoinsTimer.post(new Runnable() {

					@Override
					public void run() {
						TVcoinsTimer.setText(time);
					}
				});
			}

			@Override
			public void onFinish() {

				// Refills to 3 only if coins are still short when the time runs out; the label and
				// the local count are updated together in the posted runnable.
				if (numCoins < 3) {
					DBmaneger.updateNumCoins(User, 3);
					TVCoinCounter.post(new Runnable() {

						@Override
						public void run() {
							TVCoinCounter.setText("x " + String.valueOf(3));
							numCoins = 3;
							TVcoinsTimer.setVisibility(TextView.INVISIBLE);
						}
					});

				}

			}
		}.start();
	}

	// ////////////////////////////////////////////////////////////
	@SuppressLint("NewApi")
	@TargetApi(16)
	public void ShowLatterWaitDialog(String letter) {
		Looper.prepare();

		// create new dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);

		// if the app is not running do nothing
		if (isServiceRunning()) {
			// else show the message dialog
			WaitDialog.show();

			// inflate the layout
			WaitDialog.setContentView(R.layout.popup_selected_letter);
			// disable cancel
			WaitDialog.setCancelable(false);

			// setting the text
			this.setTVwait_pop((JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVMwaitmass));
			// The chosen letter is shown in the large letter view.
			this.TVMletter = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVMletter);
			this.TVMletter.setText(letter);

			// setting the background for the view by screen size
			Configuration config = mThis.getResources().getConfiguration();
			int size = 0;
			// The screen-size class picks the pixel bound for decoding the letter background:
			// small 187, normal 250, large 400, xlarge 600, and 0 when the class is undefined.
			int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

			switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				size = 400;
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				size = 187;
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				size = 250;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				size = 600;
				break;
			}
			// setBackground exists only from API 16; older devices use setBackgroundDrawable with
			// the same sampled bitmap.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				this.TVMletter.setBackground(new BitmapDrawable(mThis.getResources(), Utility.decodeSampledBitmapFromResource(
						mThis.getResources(), R.drawable.new_letter_bg, size, size)));
			else
				this.TVMletter.setBackgroundDrawable(new BitmapDrawable(mThis.getResources(), Utility.decodeSampledBitmapFromResource(
						mThis.getResources(), R.drawable.new_letter_bg, size, size)));

			// set the animation for letter to push letter botton up
			RLselected_letter = (RelativeLayout) WaitDialog.findViewById(R.id.RLselected_letter);
			// Posted so the resize of the frame and the spin of the letter start once the views
			// are attached; this dialog cannot be cancelled and is closed from outside.
			RLselected_letter.post(new Runnable() {

				@Override
				public void run() {
					Animation animResize = AnimationUtils.loadAnimation(RLselected_letter.getContext(), R.anim.resize);
					RLselected_letter.startAnimation(animResize);

					Animation animSpin = AnimationUtils.loadAnimation(RLselected_letter.getContext(), R.anim.spin);
					TVMletter.startAnimation(animSpin);
				}
			});

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// ////////////////////////////////////////////////////////////
	public void ShowOnBackPressedDialog(IsBackPress isBackPress) {
		Looper.prepare();

		// Kept so the home row's handler can raise the back-press flag and then wait for it to be
		// cleared.
		isBack = isBackPress;
		// create new dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);

		if (isServiceRunning()) { // /////////////////////

			// show the message dialog
			WaitDialog.show();

			// inflate the layout
			WaitDialog.setContentView(R.layout.popup_back_frame);
			// set cancelable
			WaitDialog.setCancelable(true);

			PBover = (ProgressBar) WaitDialog.findViewById(R.id.PBover);
			lLsounda = (LinearLayout) WaitDialog.findViewById(R.id.LLsounda);
			lLmusic = (LinearLayout) WaitDialog.findViewById(R.id.LLmusic);

			JellyBeanSpanFixTextView TVhome = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVhome);
			// The home row shows TextOnBackPressed, which callers may change before showing.
			TVhome.setText(TextOnBackPressed);

			// set view's
			this.setButtOnBack();
			// listiners
			this.loadOnBackListners();
			// set the animation for options to be pushed up
			rLoptions = (RelativeLayout) WaitDialog.findViewById(R.id.RLoptions);
			rLoptions.post(new Runnable() {

				@Override
				public void run() {
					Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.bounce);
					rLoptions.startAnimation(animIn);
				}
			});

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// /////////////////////////////////////////////////////////
	public void showWinner(int place, String WinnerName) {
		Looper.prepare();

		// create new dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);

		if (isServiceRunning()) { // /////////////////////

			// show the message dialog
			WaitDialog.show();

			// inflate the layout
			WaitDialog.setContentView(R.layout.winner_frame);
			// set cancelable
			WaitDialog.setCancelable(true);

			IVfireworks_aa = (ImageView) WaitDialog.findViewById(R.id.IVfireworks_aa);
			IVfireworks_ab = (ImageView) WaitDialog.findViewById(R.id.IVfireworks_ab);
			IVfireworks_ba = (ImageView) WaitDialog.findViewById(R.id.IVfireworks_ba);
			IVfireworks_bb = (ImageView) WaitDialog.findViewById(R.id.IVfireworks_bb);
			IVfireworks_ca = (ImageView) WaitDialog.findViewById(R.id.IVfireworks_ca);
			IVfireworks_cb = (ImageView) WaitDialog.findViewById(R.id.IVfireworks_cb);
			IVplaceWF = (ImageView) WaitDialog.findViewById(R.id.IVplaceWF);
			TVwiner_name = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVwiner_name);

			TVwiner_name.setText(WinnerName);

			// get screen size
			WindowManager wm = (WindowManager) mThis.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			// The display size in pixels is passed as the decode bound, so the place image is
			// sampled to roughly screen resolution.
			display.getSize(size);

			// Places 1 to 3 each get their own image; any other place leaves the image view empty.
			if (place == 1)
				IVplaceWF.setImageBitmap(Utility.decodeSampledBitmapFromResource(mThis.getResources(), R.drawable.first_place, size.x,
						size.y));
			else if (place == 2)
				IVplaceWF.setImageBitmap(Utility.decodeSampledBitmapFromResource(mThis.getResources(), R.drawable.second_place, size.x,
						size.y));
			else if (place == 3)
				IVplaceWF.setImageBitmap(Utility.decodeSampledBitmapFromResource(mThis.getResources(), R.drawable.therd_place, size.x,
						size.y));

			// Posted so the place image fades in, and the fireworks start, only after the views
			// are attached.
			IVfireworks_aa.post(new Runnable() {

				@Override
				public void run() {

					Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.fade_in);
					IVplaceWF.startAnimation(animIn);

					runWinnersAnimations();
				}
			});

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// /////////////////////////////////////////////////////////
	public void showLose(int place) {
		Looper.prepare();

		// create new dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);

		if (isServiceRunning()) { // /////////////////////

			// show the message dialog
			WaitDialog.show();

			// inflate the layout
			WaitDialog.setContentView(R.layout.popup_lose_);
			// set cancelable
			WaitDialog.setCancelable(true);

			JellyBeanSpanFixTextView TVplaceNumPL = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVplaceNumPL);

			// For example, place 3 shows "3#".
			TVplaceNumPL.setText(String.valueOf(place) + "#");

			rLcate_AW = (RelativeLayout) WaitDialog.findViewById(R.id.RLcate_AW);
			rLcate_AW.post(new Runnable() {

				@Override
				public void run() {
					Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.fade_in);
					rLcate_AW.startAnimation(animIn);
				}
			});

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// ////////////////////////////////////////////////////////////
	// fireworks for winners
	// ////////////////////////////////////////////////////////////
	// run the animations one after another
	private void runWinnersAnimations() {
		// Each firework's start delay is set as an animation offset, counted from when its post
		// runs: 250, 1250, 1500, 2500, 2750 and 3750 ms. Sleeping threads fade the pairs out after
		// 2400, 3750 and 4950 ms.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Sound 2 plays from the worker, and sound 3 plays with the first firework.
				SoundManager.PlaySound(mThis, 2);

				// start each firework after its own offset
				IVfireworks_aa.post(new Runnable() {

					@Override
					public void run() {
						SoundManager.PlaySound(mThis, 3);

						Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.resize);
						animIn.setStartOffset((1 * 250));
						IVfireworks_aa.startAnimation(animIn);
					}
				});
				IVfireworks_ab.post(new Runnable() {

					@Override
					public void run() {
						Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.resize);
						animIn.setStartOffset((5 * 250));
						IVfireworks_ab.startAnimation(animIn);
					}
				});
				IVfireworks_ba.post(new Runnable() {

					@Override
					public void run() {

						Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.resize);
						animIn.setStartOffset((6 * 250));
						IVfireworks_ba.setVisibility(View.VISIBLE);
						IVfireworks_ba.startAnimation(animIn);
					}
				});

				new Thread(new Runnable() {

					@Override
					public void run() {

						// 10 × 240 = 2400 ms, so the first pair fades 1150 ms after the second
						// firework's 1250 ms offset.
						TheardSleep(10 * 240);
						IVfireworks_aa.post(new Runnable() {

							@Override
							public void run() {
								Animation animOut = AnimationUtils.loadAnimation(mThis, R.anim.fade_out);
								IVfireworks_aa.startAnimation(animOut);
								// Both views of the first pair share one fade-out animation
								// object.
								IVfireworks_ab.startAnimation(animOut);
							}
						});
					}
				}).start();

				IVfireworks_bb.post(new Runnable() {

					@Override
					public void run() {
						Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.resize);
						animIn.setStartOffset((10 * 250));
						IVfireworks_bb.setVisibility(View.VISIBLE);
						IVfireworks_bb.startAnimation(animIn);
					}
				});

				IVfireworks_ca.post(new Runnable() {

					@Override
					public void run() {
						Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.resize);
						animIn.setStartOffset((11 * 250));
						IVfireworks_ca.setVisibility(View.VISIBLE);
						IVfireworks_ca.startAnimation(animIn);
					}
				});
				new Thread(new Runnable() {
					@Override
					public void run() {
						TheardSleep(15 * 250);
						IVfireworks_ba.post(new Runnable() {
							@Override
							public void run() {
								Animation animOut = AnimationUtils.loadAnimation(mThis, R.anim.fade_out);
								IVfireworks_ba.startAnimation(animOut);
								IVfireworks_bb.startAnimation(animOut);
							}
						});
					}
				}).start();

				IVfireworks_cb.post(new Runnable() {
					@Override
					public void run() {
						Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.resize);
						animIn.setStartOffset((15 * 250));
						IVfireworks_cb.setVisibility(View.VISIBLE);
						IVfireworks_cb.startAnimation(animIn);
					}
				});

				new Thread(new Runnable() {
					@Override
					public void run() {
						// 15 × 330 = 4950 ms, 1200 ms after the last firework's 3750 ms offset.
						TheardSleep(15 * 330);
						IVfireworks_cb.post(new Runnable() {
							@Override
							public void run() {
								Animation animOut = AnimationUtils.loadAnimation(mThis, R.anim.fade_out);
								IVfireworks_ca.startAnimation(animOut);
								IVfireworks_cb.startAnimation(animOut);
							}
						});
					}
				}).start();
			}
		}).start();
	}

	// ////////////////////////////////////////////////////////////
	protected void TheardSleep(int millis) {
		try {
			// An interrupt is printed and swallowed, so the sleep can end early without the caller
			// knowing.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// /////////////////////////////////////////////////////////
	// set the view's
	// /////////////////////////////////////////////////////////
	private void setButtOnBack() {
		// Both settings default to on when their key is missing, and each value is written back,
		// so after this call both keys exist in the "file" preferences.
		SharedPreferences SharedPre = mThis.getSharedPreferences("file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = SharedPre.edit();

		// sound set up
		boolean isSoundOn = SharedPre.getBoolean("sound", true);
		ImageView IVsound = (ImageView) WaitDialog.findViewById(R.id.IVsound);
		JellyBeanSpanFixTextView TVsound = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVsound);
		if (isSoundOn) {
			// The sound row uses the music_butt images and the music row the sound_butt images,
			// and the click handlers keep the same pairing.
			IVsound.setImageResource(R.drawable.music_butt);
			TVsound.setText(R.string.sound_on);
			editor.putBoolean("sound", true);
		} else {
			IVsound.setImageResource(R.drawable.music_off_butt);
			TVsound.setText(R.string.sound_off);
			editor.putBoolean("sound", false);
		}

		// music set up
		boolean isMusicOn = SharedPre.getBoolean("music", true);
		ImageView IVmusic = (ImageView) WaitDialog.findViewById(R.id.IVmusic);
		JellyBeanSpanFixTextView TVmusic = (JellyBeanSpanFixTextView) WaitDialog.findViewById(R.id.TVmusic);
		if (isMusicOn) {
			IVmusic.setImageResource(R.drawable.sound_butt);
			TVmusic.setText(R.string.music_on);
			editor.putBoolean("music", true);
		} else {
			IVmusic.setImageResource(R.drawable.sound_off_butt);
			TVmusic.setText(R.string.music_off);
			editor.putBoolean("music", false);
		}
		editor.commit();
	}

	// //////////////////////////////////////////////////////////////
	private void loadOnBackListners() {

		// Sound option
		lLsounda.setSoundEffectsEnabled(false);
		// Each click flips the stored flag and SoundManager.isSoundOn together, then redraws the
		// row; the views are searched inside the clicked row.
		lLsounda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.PlaySound(mThis, 0);
				SharedPreferences SharedPre = mThis.getSharedPreferences("file", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = SharedPre.edit();

				boolean isSoundOn = SharedPre.getBoolean("sound", true);
				ImageView IVsound = (ImageView) v.findViewById(R.id.IVsound);
				JellyBeanSpanFixTextView TVsound = (JellyBeanSpanFixTextView) v.findViewById(R.id.TVsound);

				if (isSoundOn) {
					IVsound.setImageResource(R.drawable.music_off_butt);
					TVsound.setText(R.string.sound_off);
					editor.putBoolean("sound", false);
					SoundManager.isSoundOn = false;

				} else {
					IVsound.setImageResource(R.drawable.music_butt);
					TVsound.setText(R.string.sound_on);
					editor.putBoolean("sound", true);
					SoundManager.isSoundOn = true;
				}
				editor.commit();
			}
		});

		// MusicManager
		lLmusic.setSoundEffectsEnabled(false);
		// Turning music off pauses and releases MusicManager only while continueMusic is false,
		// then sets it true; turning it on restarts the current track and clears continueMusic.
		lLmusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.PlaySound(mThis, 0);
				SharedPreferences SharedPre = mThis.getSharedPreferences("file", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = SharedPre.edit();

				boolean isMusicOn = SharedPre.getBoolean("music", true);

				ImageView IVmusic = (ImageView) v.findViewById(R.id.IVmusic);
				JellyBeanSpanFixTextView TVmusic = (JellyBeanSpanFixTextView) v.findViewById(R.id.TVmusic);

				if (isMusicOn) {
					IVmusic.setImageResource(R.drawable.sound_off_butt);
					TVmusic.setText(R.string.music_off);
					editor.putBoolean("music", false);
					MusicManager.isMusicOn = false;

					if (!MusicManager.continueMusic) {
						MusicManager.pause();
						MusicManager.release();
						MusicManager.continueMusic = true;
					}

				} else {
					IVmusic.setImageResource(R.drawable.sound_butt);
					TVmusic.setText(R.string.music_on);
					editor.putBoolean("music", true);
					MusicManager.isMusicOn = true;
					MusicManager.start(mThis, MusicManager.MUSIC_Current, true);
					MusicManager.continueMusic = false;
				}
				editor.commit();
			}
		});
		// home
		LinearLayout LLhome = (LinearLayout) WaitDialog.findViewById(R.id.LLhome);
		LLhome.setSoundEffectsEnabled(false);
		// Home stores fullScreenAd = 1, shows progress and raises isBack.isBackPress; a worker
		// waits until that flag is cleared elsewhere or the dialog closes, then hides the progress
		// if the dialog still shows.
		LLhome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.PlaySound(mThis, 0);
				// update to full screen ad
				SharedPreferences SharedPre = mThis.getSharedPreferences("file", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = SharedPre.edit();
				ed.putInt("fullScreenAd", 1);
				ed.commit();
				PBover.setVisibility(View.VISIBLE);
				isBack.isBackPress = true;

				new Thread(new Runnable() {

					@Override
					public void run() {
						while (isBack.isBackPress && isShowing())
							ThreadSleepOnly.Sleep(100);
						if (isShowing())
							PBover.post(new Runnable() {

								@Override
								public void run() {
									PBover.setVisibility(View.INVISIBLE);
								}
							});
					}
				}).start();
			}
		});
	}

	// //////////////////////////////////////////////////////
	// other
	// - //////////////////////////////////////////////////////////
	public void setMessage(final String message) {
		// Busy-waits in 300 ms steps until TVwait_pop is assigned; called on a thread where it
		// never gets set, this never returns.
		while (TVwait_pop == null)
			ThreadSleepOnly.Sleep(300);

		// A view that is on screen gets the text directly; otherwise the change is posted to run
		// on the view's thread.
		if (this.TVwait_pop.isShown())
			this.TVwait_pop.setText(message);
		else
			this.TVwait_pop.post(new Runnable() {

				@Override
				public void run() {
					TVwait_pop.setText(message);
				}
			});
	}

	// //////////////////////////////////////////////////////
	public boolean isShowing() {

		// Returns false when no dialog has been created on this instance.
		if (this.WaitDialog != null)
			return this.WaitDialog.isShowing();

		return false;
	}

	// //////////////////////////////////////////////////////
	public JellyBeanSpanFixTextView getTVwait_pop() {
		return TVwait_pop;
	}

	// //////////////////////////////////////////////////////
	public void setTVwait_pop(JellyBeanSpanFixTextView tVwait_pop) {
		TVwait_pop = tVwait_pop;
	}

	// //////////////////////////////////////////////////////
	public Rect locateView(View v) {
		int[] loc_int = new int[2];
		Rect location = null;
		// A null view, or a failure to read its position, gives null; for example, a 50×30 view at
		// (100, 200) gives Rect(100, 200, 150, 230).
		if (v != null) {
			try {
				v.getLocationOnScreen(loc_int);
			} catch (NullPointerException npe) {
				// Happens when the view doesn't exist on screen anymore.
				return location;
			}
			location = new Rect();
			location.left = loc_int[0];
			location.top = loc_int[1];
			location.right = location.left + v.getWidth();
			location.bottom = location.top + v.getHeight();
		}
		return location;
	}

	// //////////////////////////////////////////////////////
	// show the user current statistics
	// /////////////////////////////////////////////////////////////////// //
	public void ShowUserStatistica(statistics stats, user User) {
		Looper.prepare();

		// create new dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);

		if (isServiceRunning()) { // /////////////////////

			// show the message dialog
			WaitDialog.show();

			// inflate the layout
			WaitDialog.setContentView(R.layout.player_statistics_frame);
			// set cancelable
			WaitDialog.setCancelable(true);

			final RelativeLayout RLplayerStatistica = (RelativeLayout) WaitDialog.findViewById(R.id.RLplayerStatistica);
			TextView TVplayed_num = (TextView) WaitDialog.findViewById(R.id.TVplayed_num);
			TextView TVtoppostion_num = (TextView) WaitDialog.findViewById(R.id.TVtoppostion_num);
			TextView TVhighScoreVsPlayers_num = (TextView) WaitDialog.findViewById(R.id.TVhighScoreVsPlayers_num);
			TextView TVhighScoreAT_num = (TextView) WaitDialog.findViewById(R.id.TVhighScoreAT_num);
			TextView TVdualNumWins_num = (TextView) WaitDialog.findViewById(R.id.TVdualNumWins_num);
			TextView TVtitle_PSF = (TextView) WaitDialog.findViewById(R.id.TVtitle_PSF);

			// Five counters from the statistics object are written as plain numbers.
			TVplayed_num.setText(String.valueOf(stats.timesPlayed));
			TVtoppostion_num.setText(String.valueOf(stats.totalWinsVP));
			TVhighScoreVsPlayers_num.setText(String.valueOf(stats.totalScoreVP));
			TVhighScoreAT_num.setText(String.valueOf(stats.totalScoreAT));
			TVdualNumWins_num.setText(String.valueOf(stats.totalWinsD));

			// The title holds the statistics label and, on a second line, the user's name.
			TVtitle_PSF.setText(mThis.getString(R.string._statistics) + "\n" + User.getname());

			// The loading bar is hidden because the statistics arrive already loaded.
			WaitDialog.findViewById(R.id.PBloadingPSF).setVisibility(View.GONE);

			RLplayerStatistica.post(new Runnable() {

				@Override
				public void run() {
					Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.fade_in);
					RLplayerStatistica.startAnimation(animIn);
				}
			});

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	// ////////////////////////////////////////////////////////////////
	public void showBirdyApp() {
		Looper.prepare();

		// create new dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);

		if (isServiceRunning()) { // /////////////////////

			// show the message dialog
			WaitDialog.show();

			// inflate the layout
			WaitDialog.setContentView(R.layout.popup_birdy_ad);
			// set cancelable
			WaitDialog.setCancelable(true);

			WaitDialog.findViewById(R.id.IBbirdySticker).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_VIEW with a market URI opens that app's store page in whatever app
					// handles such links.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evtetia.MissionBirdy"));
					mThis.startActivity(intent);
				}
			});

			Looper.loop();
			Looper.myLooper().quit();
		}
	}
	
	/**
	 * Weekly winner notice: the week number is appended to its label, and game type 0 shows the
	 * red against-time style while any other value shows the purple duel style.
	 */
	public void showWeeklyWinner(int weekNum, int gameType){
		Looper.prepare();

		// create new dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);

		if (isServiceRunning()) { // /////////////////////

			// show the message dialog
			WaitDialog.show();

			// inflate the layout
			WaitDialog.setContentView(R.layout.popup_last_week_winner);
			// set cancelable
			WaitDialog.setCancelable(true);
			
			TextView TVgameType = (TextView) WaitDialog.findViewById(R.id.TVgameType);
			TextView TVweekNum = (TextView) WaitDialog.findViewById(R.id.TVweekNum);
			LinearLayout LLwinner = (LinearLayout) WaitDialog.findViewById(R.id.LLwinner);

			// For example, week 12 shows the week label followed by " 12".
			TVweekNum.setText(mThis.getText(R.string.week_number_) + " " + String.valueOf(weekNum));
			if (gameType == 0) {
				LLwinner.setBackgroundResource(R.drawable.activity_bg_red);
				TVgameType.setText("" + mThis.getText(R.string.game_type_) + mThis.getText(R.string.against_time));
			} else {
				LLwinner.setBackgroundResource(R.drawable.activity_bg_perpule);
				TVgameType.setText("" + mThis.getText(R.string.game_type_) + mThis.getText(R.string.duel_1_vs_1));
			}

			Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.push_up_in);
			LLwinner.setAnimation(animIn);

			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	/**
	 * Reuses the winner layout but replaces its title and body with the not-in-top-10 texts; the
	 * week and game-type handling are the same as in showWeeklyWinner.
	 */
	public void showWeeklyLose(int weekNum, int gameType) {
		Looper.prepare();

		// create new dialog
		WaitDialog = new ProgressDialog(mThis);
		WaitDialog.setOnDismissListener(PopupManager.QUIT_LOOP_ON_DISMISS);

		if (isServiceRunning()) { // /////////////////////

			// show the message dialog
			WaitDialog.show();

			// inflate the layout
			WaitDialog.setContentView(R.layout.popup_last_week_winner);
			// set cancelable
			WaitDialog.setCancelable(true);

			TextView TVcontent = (TextView) WaitDialog.findViewById(R.id.TVcontent);
			TextView TVwinnerTitle = (TextView) WaitDialog.findViewById(R.id.TVwinnerTitle);
			TextView TVgameType = (TextView) WaitDialog.findViewById(R.id.TVgameType);
			TextView TVweekNum = (TextView) WaitDialog.findViewById(R.id.TVweekNum);
			LinearLayout LLwinner = (LinearLayout) WaitDialog.findViewById(R.id.LLwinner);

			TVwinnerTitle.setText(R.string.last_week_result);
			TVcontent.setText(R.string.last_week_you_did_not_achieve_top_10);
			TVweekNum.setText(mThis.getText(R.string.week_number_) + " " + String.valueOf(weekNum));
			if (gameType == 0) {
				LLwinner.setBackgroundResource(R.drawable.activity_bg_red);
				TVgameType.setText("" + mThis.getText(R.string.game_type_) + mThis.getText(R.string.against_time));
			} else {
				LLwinner.setBackgroundResource(R.drawable.activity_bg_perpule);
				TVgameType.setText("" + mThis.getText(R.string.game_type_) + mThis.getText(R.string.duel_1_vs_1));
			}

			Animation animIn = AnimationUtils.loadAnimation(mThis, R.anim.push_up_in);
			LLwinner.setAnimation(animIn);

			Looper.loop();
			Looper.myLooper().quit();
		}
	}
}
