/*
 * Builds each popup as a ProgressDialog with a custom layout: a show* method fills the views,
 * wires buttons that play a click sound and often press static buttons of MenuActivity or
 * AgainstTimeActivity, then blocks until dismissal. Waiting work, such as polling a flag, sleeping
 * between animation steps or querying DatabaseManager, runs on short-lived threads that post their
 * results back to a view. The dialog, progressBar, coinCount, wordSource and animation fields are
 * state set by one show* call and read by its listeners and by the helper runnables in this
 * package. Those helpers therefore work only after the matching show* method has filled the
 * fields. A weak, synchronized set of managers lets dismissAll close the popups belonging to one
 * context.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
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

import com.evtetia.countrycity.AddWordsActivity;
import com.evtetia.countrycity.AgainstTimeActivity;
import com.evtetia.countrycity.MainActivity;
import com.evtetia.countrycity.MenuActivity;
import com.evtetia.countrycity.R;
import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.PlayerStats;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows one popup at a time in the dialog field, and each show* call replaces it. Every show*
 * method calls Looper.prepare() and then blocks in Looper.loop() until its dialog is dismissed.
 * Looper.prepare() throws if the thread already has a Looper, so call them from a fresh worker
 * thread. If the app is not in the foreground, nothing is shown and the call returns.
 */
@SuppressLint("NewApi")
public class PopupManager {
	/**
	 * Replaced by each show* call and null until the first one; package helpers such as
	 * ProgressTextUpdater and StartWatchClickListener read it directly.
	 */
	ProgressDialog dialog;
	private LinearLayout soundButton,musicButton;
	private RelativeLayout optionsLayout,selectedLetterLayout;
	private RelativeLayout categoryLayout;
	private JellyBeanSpanFixTextView letterText;
	private JellyBeanSpanFixTextView waitTextView;
	private ProgressBar waitProgressBar;
	/**
	 * Created by showAgainstTimeStart on its looper thread; showDelayedMessage's worker sends the
	 * winners text into it.
	 */
	Handler messageHandler;
	private JellyBeanSpanFixTextView timerText;
	private JellyBeanSpanFixTextView listingText;
	/**
	 * Set to true in showAddName once a non-empty name is submitted; the dialog stays open there,
	 * and nothing in this class sets it back to false.
	 */
	public Boolean nameEntered=false;
	/**
	 * The PBover overlay of the current layout, assigned by showMultiplayerScreen,
	 * showAgainstTimeStart and showBackFrame; click handlers make it visible while a slower action
	 * runs.
	 */
	ProgressBar progressBar;
	private JellyBeanSpanFixTextView coinCounterText;
	/**
	 * Loaded by showStartGameOvo and by showStartGameTimer from different animation resources; the
	 * Show*LineRunnable classes and bindAnimationListeners use whichever pair was loaded last.
	 */
	Animation fadeInAnimation,fadeOutAnimation;
	private ImageView fireworkAa;
	private ImageView fireworkBa;
	private ImageView fireworkCa;
	private ImageView placeImage;
	private JellyBeanSpanFixTextView countdownText;
	private JellyBeanSpanFixTextView winnerNameText;
	private ImageView fireworkAb;
	private ImageView fireworkBb;
	private ImageView fireworkCb;
	/**
	 * Polled once a second through WordTextRunnable while showWaitingWithWords is up; null hides
	 * the countdown view.
	 */
	public AddWordsActivity.TimerHolder wordSource;
	/**
	 * Local copy of the player's coins, loaded in showAgainstTimeStart and changed next to each
	 * DatabaseManager.updateNumCoins call, so labels and the start check need no new query.
	 */
	int coinCount;
	/**
	 * Holds either the coin refill countdown or the 20 s search timer, whichever was started last;
	 * the BstartWatch handler cancels whichever one it holds.
	 */
	private CountDownTimer countdownTimer;
	/**
	 * Start countdown value for bindAnimationListeners; it starts at 3 and is only ever
	 * decremented, by the fade-in end handler.
	 */
	int remainingCount=3;
	/**
	 * Shared with the caller of showBackFrame; the home row raises it and waits for it to drop.
	 */
	private Flag loopFlag;
	public String loadingText;
	public String backToMenuText;
	Context context;
	/**
	 * Set by the search timer's onFinish and read by startSearch's polling loop to stop looking
	 * for an opponent.
	 */
	private Boolean timeUp=false;
	/**
	 * Weak keys let a manager be collected once nothing else refers to it; dismissAll iterates
	 * over a toArray copy rather than the live set.
	 */
	private static final Set<PopupManager> managers=Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<PopupManager,Boolean>()));
	/**
	 * Set on each popup's dialog as it is made. The dialog's messages run on the worker thread that
	 * made it, so its dismissal ends that thread's Looper.loop() and the show* call returns.
	 */
	public static final DialogInterface.OnDismissListener QUIT_LOOP_ON_DISMISS=new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface d) {
			// quitSafely, unlike quit, still delivers messages already due before the loop
			// returns, so a pending post is not dropped.
			Looper.myLooper().quitSafely();
		}
	};


	/**
	 * Reads the two strings once from the context and registers this manager so dismissAll can
	 * reach it; no dialog exists until a show* method runs.
	 */
	public PopupManager(Context context) {
		this.context=context;
		this.loadingText=context.getString(R.string.loading_);
		this.backToMenuText=context.getString(R.string.back_to_menu);
		managers.add(this);

	}

	/**
	 * Wires the back frame's sound, music and home rows; soundButton, musicButton, dialog,
	 * progressBar and loopFlag must already be set by showBackFrame.
	 */
	private void bindOptionButtons() {
		soundButton.setSoundEffectsEnabled(false);
		soundButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound(context, 0);
				SharedPreferences prf=context.getSharedPreferences("file", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit=prf.edit();
				// The stored value, defaulting to true, decides the direction: true turns sound
				// off and false turns it on, changing icon, label, preference and
				// SoundPlayer.soundOn together.
				Boolean flag = prf.getBoolean("sound", true);
				ImageView iv=v.findViewById(R.id.IVsound);
				TextView tv=(JellyBeanSpanFixTextView)v.findViewById(R.id.TVsound);
				if(flag){
					iv.setImageResource(R.drawable.music_off_butt);
					tv.setText(R.string.sound_off);
					edit.putBoolean("sound", false);
					SoundPlayer.soundOn=false;
				}else{
					iv.setImageResource(R.drawable.music_butt);
					tv.setText(R.string.sound_on);
					edit.putBoolean("sound", true);
					SoundPlayer.soundOn=true;
				}
				// commit writes synchronously, so the new value is on disk before the click
				// handler returns.
				edit.commit();
			}
		});
		musicButton.setSoundEffectsEnabled(false);
		musicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound(context, 0);
				SharedPreferences prf=context.getSharedPreferences("file", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit=prf.edit();
				// Same toggle rule as the sound row, read from the "music" key.
				Boolean flag = prf.getBoolean("music", true);
				ImageView iv=v.findViewById(R.id.IVmusic);
				TextView tv=(JellyBeanSpanFixTextView)v.findViewById(R.id.TVmusic);
				if(flag){
					iv.setImageResource(R.drawable.sound_off_butt);
					tv.setText(R.string.music_off);
					edit.putBoolean("music", false);
					MusicPlayer.stopped=false;
					// Players are paused and released only if they are not already paused; paused
					// then stays true until music is switched back on.
					if(!MusicPlayer.paused){
						MusicPlayer.pauseAll();
						MusicPlayer.releaseAll();
						MusicPlayer.paused=true;

					}
					
				}else{
					iv.setImageResource(R.drawable.sound_butt);
					tv.setText(R.string.music_on);
					edit.putBoolean("music", true);
					MusicPlayer.stopped=true;
					// Restarts MusicPlayer.currentTrack and clears paused, so a later off click
					// pauses and releases again.
					MusicPlayer.playTrack(context,MusicPlayer.currentTrack,true);
					MusicPlayer.paused=false;
				}
				edit.commit();
			}
		});
		
		// Looked up from the dialog rather than a field, so the back frame layout must contain
		// LLhome.
		LinearLayout homeButton=dialog.findViewById(R.id.LLhome);
		homeButton.setSoundEffectsEnabled(false);
		homeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				SoundPlayer.playSound(context, 0);
				SharedPreferences prf=context.getSharedPreferences("file", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit=prf.edit();
				// Stores fullScreenAd as 1 in the same "file" preferences before the flag is
				// raised.
				edit.putInt("fullScreenAd", 1);
				edit.commit();
				progressBar.setVisibility(View.VISIBLE);
				// Raising loopFlag hands control to whoever holds the same Flag; the worker below
				// then checks every 100 ms until the flag drops back to false or the dialog
				// closes.
				loopFlag.value=true;
				Thread t=new Thread(new Runnable() {
					
					@Override
					public void run() {
						while(loopFlag.value&& isDialogShowing()){
							ThreadUtils.sleep(100);
						}
						// Hidden through post because this worker does not own the view, and only
						// while the dialog is still showing.
						if(isDialogShowing()){
							progressBar.post(new Runnable() {
								
								@Override
								public void run() {
									progressBar.setVisibility(View.INVISIBLE);
								}
							});
						}
					}
				});
				t.start();
			}
		});
		
	}

	/**
	 * Chains the two animations into the start countdown: when fadeIn ends, remainingCount drops
	 * and fadeOut runs on timerText; when fadeOut ends, the new number is written and fadeIn runs
	 * again. With remainingCount at 3, fadeIn ends three times: after the first two the text
	 * becomes 2 and then 1, and the third end plays sound 10 and dismisses. Sound 9 plays at each
	 * fadeIn start.
	 */
	private void bindAnimationListeners() {
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				SoundPlayer.playSound(context, 9);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// remainingCount 1 means the last number has been shown; dismissing ends the show*
				// loop through QUIT_LOOP_ON_DISMISS.
				if(remainingCount==1){
					SoundPlayer.playSound(context, 10);
					dialog.dismiss();
					
				}else{
					remainingCount--;
					timerText.startAnimation(fadeOutAnimation);
				}
				
			}
		});
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				timerText.setText(String.valueOf(remainingCount));
				timerText.startAnimation(fadeInAnimation);
				
			}
		});
		
	}

	/**
	 * Schedules six firework images: each resize waits its own start offset (Aa 250 ms, Ab 1250,
	 * Ba 1500, Bb 2500, Ca 2750, Cb 3750), and three sleeper threads fade the pairs out after
	 * about 2400, 3750 and 4950 ms. Ba, Bb, Ca and Cb are made visible just before their
	 * animation; Aa and Ab keep the visibility the layout gives them.
	 */
	private void playFireworks() {
		// This thread only posts, so every animation call runs on the views' thread; sound 2 plays
		// at once and sound 3 when the first firework starts.
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				SoundPlayer.playSound(context, 2);
				fireworkAa.post(new Runnable() {
					
					@Override
					public void run() {
						SoundPlayer.playSound(context, 3);
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.resize);
						anim.setStartOffset(250);
						fireworkAa.startAnimation(anim);
					}
				});
				fireworkAb.post(new Runnable() {
					
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.resize);
						anim.setStartOffset(1250);
						fireworkAb.startAnimation(anim);
					}
				});
				fireworkBa.post(new Runnable() {
					
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.resize);
						anim.setStartOffset(1500);
						fireworkBa.setVisibility(View.VISIBLE);
						
						fireworkBa.startAnimation(anim);
					}
				});
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						pause(2400);
						fireworkAa.post(new Runnable() {
							
							@Override
							public void run() {
								// One fade_out instance is shared by both views of a pair, so the
								// two fade together.
								Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
								fireworkAa.startAnimation(anim);
								fireworkAb.startAnimation(anim);
							}
						});
					}
				}).start();
				
				fireworkBb.post(new Runnable() {
					
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.resize);
						anim.setStartOffset(2500);
						fireworkBb.setVisibility(View.VISIBLE);
						fireworkBb.startAnimation(anim);
					}
				});
				fireworkCa.post(new Runnable() {
					
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.resize);
						anim.setStartOffset(2750);
						fireworkCa.setVisibility(View.VISIBLE);
						fireworkCa.startAnimation(anim);
					}
				});
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						pause(3750);
						fireworkBa.post(new Runnable() {
							
							@Override
							public void run() {
								Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
								fireworkBa.startAnimation(anim);
								fireworkBb.startAnimation(anim);
							}
						});
					}
				}).start();
				fireworkCb.post(new Runnable() {
					
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.resize);
						anim.setStartOffset(3750);
						fireworkCb.setVisibility(View.VISIBLE);
						fireworkCb.startAnimation(anim);
					}
				});
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						pause(4950);
						// Posted through fireworkCb but fades both Ca and Cb.
						fireworkCb.post(new Runnable() {
							
							@Override
							public void run() {
								Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
								fireworkCa.startAnimation(anim);
								fireworkCb.startAnimation(anim);
							}
						});
					}
				}).start();
				
			}
			
			
		});
		t.start();

	}

	/**
	 * Sleeps the calling thread; an interruption is printed and ends the wait early instead of
	 * propagating.
	 */
	protected void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Join and Create click MenuActivity's static buttons. A worker then polls MenuActivity.keepRunning
	 * every 100 ms and closes this dialog once it clears.
	 */
	private void bindJoinCreateButtons() {
		View b=dialog.findViewById(R.id.BjoinRoom);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				SoundPlayer.playSound(context, 0);
				progressBar.setVisibility(View.VISIBLE);
				// performClick runs the menu button's listener right away on this click thread,
				// before the waiting worker starts.
				MenuActivity.gamesListButt.performClick();
				Thread t=new Thread(new Runnable() {
					
					@Override
					public void run() {
						while(MenuActivity.keepRunning){
							ThreadUtils.sleep(100);
						}
						// Posted so dismissDialog runs on the thread that owns v rather than on
						// this worker.
						v.post(new Runnable() {
							
							@Override
							public void run() {
								dismissDialog();
							}
						});
					}
				});
				t.start();
			}
		});
		b=dialog.findViewById(R.id.BcreateRoom);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				SoundPlayer.playSound(context, 0);
				progressBar.setVisibility(View.VISIBLE);
				MenuActivity.createGameButt.performClick();
				Thread t=new Thread(new Runnable() {
					
					@Override
					public void run() {
						while(MenuActivity.keepRunning){
							ThreadUtils.sleep(100);
						}
						v.post(new Runnable() {
							
							@Override
							public void run() {
								dismissDialog();
							}
						});
					}
				});
				t.start();
			}
		});
		
	}

	/**
	 * Sets icons and labels of the sound and music rows from the stored values, each defaulting to
	 * true, and writes the same values back so both keys exist afterward. The mapping mirrors
	 * bindOptionButtons: sound on shows music_butt, music on shows sound_butt.
	 */
	private void refreshSoundMusicButtons() {
		SharedPreferences prf=context.getSharedPreferences("file", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=prf.edit();
		Boolean flag = prf.getBoolean("sound", true);
		ImageView iv=dialog.findViewById(R.id.IVsound);
		TextView tv=(JellyBeanSpanFixTextView)dialog.findViewById(R.id.TVsound);
		if(flag){
			iv.setImageResource(R.drawable.music_butt);
			tv.setText(R.string.sound_on);
			edit.putBoolean("sound", true);
		}else{
			iv.setImageResource(R.drawable.music_off_butt);
			tv.setText(R.string.sound_off);
			edit.putBoolean("sound", false);
		}
		flag = prf.getBoolean("music", true);
		iv=dialog.findViewById(R.id.IVmusic);
		tv=(JellyBeanSpanFixTextView)dialog.findViewById(R.id.TVmusic);
		if(flag){
			iv.setImageResource(R.drawable.sound_butt);
			tv.setText(R.string.music_on);
			edit.putBoolean("music", true);
		}else{
			iv.setImageResource(R.drawable.sound_off_butt);
			tv.setText(R.string.music_off);
			edit.putBoolean("music", false);
		}
		edit.commit();
	}
	/**
	 * mode 0 shows the against-time help (message 3), any other value the duel help
	 * (message 2). Each help popup gets its own PopupManager on a new thread, because show* blocks
	 * in its Looper.
	 */
	private void bindStartButtons(final Card c, final int mode) {
		dialog.findViewById(R.id.BhowToPlaySG).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mode==0){
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							PopupManager manager=new PopupManager(context);
							manager.showMessage(3);
							
						}
					}).start();
				}else{
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							PopupManager manager=new PopupManager(context);
							manager.showMessage(2);
							
						}
					}).start();
				}
				
			}
		});
		// BstartWait goes through StartWatchClickListener, which spends or checks a coin before
		// starting.
		dialog.findViewById(R.id.BstartWait).setOnClickListener(new StartWatchClickListener(this,mode,c));
		dialog.findViewById(R.id.BstartWatch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound(context, 0);
				progressBar.setVisibility(View.VISIBLE);
				
				Thread t=new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						MenuActivity.helpButt.performClick();
						// After the help action, coins below 3 are raised to exactly 3 in the
						// database and locally; a count of 5 stays 5.
						if(coinCount<3){
							DatabaseManager.updateNumCoins(c, 3);
							coinCount=3;
						}
						coinCounterText.post(new Runnable() {
							
							@Override
							public void run() {
								// coinCount is at least 3 here, so the label changes only when it
								// equals 3, for example after a top-up from 1, which also hides
								// the refill countdown.
								if(coinCount <=3){
									coinCounterText.setText("x "+String.valueOf(3));
									countdownText.setVisibility(View.INVISIBLE);
																	}

								// Cancelled whether or not the label changed, since coins are no
								// longer below 3.
								if(countdownTimer!=null){
									countdownTimer.cancel();
								}
								
							}
						});
						v.post(new Runnable() {
							
							@Override
							public void run() {
								progressBar.setVisibility(View.INVISIBLE);
								
							}
						});
					}
				});
				t.start();
			}
		});
		
	}

	/**
	 * Matches the player with an opponent for up to 20 s. The timer ticks once a second, setting
	 * waitProgressBar (max 20) to the tick count on about half the ticks, and sets timeUp when it
	 * finishes. The worker joins the queue, then every 500 ms pairs if at the top and stops as
	 * soon as the opponent is ready.
	 */
	private void startSearch(final Card c) {
		
		countdownTimer = new CountDownTimer(20000,1000) {
			Random random=new Random();
			int ticks=0;
			@Override
			public void onFinish() {
				timeUp=true;
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				// ticks counts every tick, so a skipped bar update is caught up on the next shown
				// one.
				ticks++;
				if(random.nextBoolean()){
					waitProgressBar.setProgress(ticks);
				}
			}
		};
		countdownTimer.start();
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				// addToPlayingOVO must come first, because getMyPositionOVO reads the position it
				// creates; the result is kept in Card.lastId.
				DatabaseManager.addToPlayingOVO(c);
				Card.lastId=DatabaseManager.getMyPositionOVO(c);
				DatabaseManager.keepAliveOVO(c);
				Boolean hasOp = false;
				// A do-while, so the queue is checked at least once even if the timer has already
				// finished.
				do{
					if(DatabaseManager.isTopPosOVO(c)){
						DatabaseManager.pairWithOppOVO(c);
					}
					if(DatabaseManager.isOppReadyOVO(c)){
						hasOp=true;
						break;
					}
					ThreadUtils.sleep(500);
				}while(!timeUp);
				// Fills the bar and clears the subtitle whether or not an opponent was found.
				waitProgressBar.setProgress(20);
				c.setSubtitle("");
				dialog.dismiss();
				
				// hasOp false means the loop ended on timeUp; the card is then marked "robot" and
				// paired with a robot instead.
				if(!hasOp && timeUp){
					c.setSubtitle("robot");
					DatabaseManager.pairWithRobotOVO(c);
				}
				
				// Either way oneVsOneButt is clicked and one coin is deducted, locally and in the
				// database.
				MenuActivity.oneVsOneButt.performClick();
				coinCount--;
				DatabaseManager.updateNumCoins(c, -1);
			}
		});
		t.start();
		
	}

	/**
	 * Waits while the winners loader is alive and MenuActivity.keepRunning is set. It then sends the
	 * list text (mode==0 against time, otherwise duel) to messageHandler, which runs on the dialog's
	 * looper thread. It returns silently if the dialog is gone or hidden.
	 */
	private void showDelayedMessage(final int mode) {
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(MenuActivity.loadThread.isAlive()&&MenuActivity.keepRunning){
					ThreadUtils.sleep(100);
				}
				// The dialog may have been replaced or closed during the wait, so it is checked
				// only after the loop.
				if(dialog==null){
					return;
				}
				if(!dialog.isShowing()){
					return;
				}
				String msg;
				if(mode==0){
					msg=MenuActivity.categoryOneText;
				}else{
					msg=MenuActivity.categoryTwoText;
				}
				// Sent rather than set here, so listingText changes on the looper thread that owns
				// it.
				Message m=new Message();
				m.obj=msg;
				messageHandler.sendMessage(m);
			}
		});
		t.start();
	}




	/**
	 * Coin refill countdown of millis ms, shown as mm:ss. For example, millis = 754000 shows about 12:34 on
	 * the first tick. Minutes wrap at 60, but callers pass at most 1800 s. At the end, coins below
	 * 3 become 3.
	 */
	private void startCountdown(long millis, final Card c) {
		countdownTimer=new CountDownTimer(millis,1000) {
			
			@Override
			public void onTick(long timeLeft) {
				long millisPerSecond=1000;
				// Whole seconds of timeLeft split into minutes and seconds; 61500 ms gives 61 s,
				// shown as 01:01.
				long sec = timeLeft / millisPerSecond % 60;
				long min = timeLeft / (60 * millisPerSecond) % 60;
				final String counterText = String.format(Locale.US,"%02d:%02d",min,sec);
				countdownText.post(new Runnable() {
					
					@Override
					public void run() {
						countdownText.setText(counterText);
					}
				});
				
			}
			
			@Override
			public void onFinish() {
				// coinCount is checked at the end, so coins raised meanwhile, for example by the
				// BstartWatch handler, skip the refill.
				if(coinCount<3){
					DatabaseManager.updateNumCoins(c, 3);
					coinCounterText.post(new Runnable() {
						
						@Override
						public void run() {
							coinCounterText.setText("x "+String.valueOf(3));
							coinCount=3;
							countdownText.setVisibility(View.INVISIBLE);
						}
					});

				}
			}
		};
		countdownTimer.start();
	}

	/**
	 * Animates the against-time result: the two line images slide in from opposite sides while
	 * title and score blink, and when the upper line's slide ends both slide out and, 600 ms
	 * later, the dialog closes and AgainstTimeActivity.menuButton is clicked. ResultRevealRunnable
	 * swaps the score for numberWin and sets the rank title after 2.5 s.
	 */
	private void showResult(String score, String numberWin,final boolean newRank) {
		Animation leftAnimin = AnimationUtils.loadAnimation(context, R.anim.slow_motion_from_left);
		Animation rightAnimin = AnimationUtils.loadAnimation(context, R.anim.slow_motion_from_right);
		final Animation leftAnimout = AnimationUtils.loadAnimation(context, R.anim.push_left_out_popwindow);
		final Animation rightAnimout = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
		final Animation blinkAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in_and_fade_out);
		final JellyBeanSpanFixTextView titleTV=dialog.findViewById(R.id.TVtitleGE_AT);
		final JellyBeanSpanFixTextView tv=dialog.findViewById(R.id.TVscoreGE_AT);
		tv.setText(score);
		
		leftAnimin.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				dialog.findViewById(R.id.IVlineupEG_AT).startAnimation(rightAnimout);
				dialog.findViewById(R.id.IVlinedown_EG_AT).startAnimation(leftAnimout);
				Thread t=new Thread(new Runnable() {
					
					@Override
					public void run() {
						ThreadUtils.sleep(600);
						dialog.findViewById(R.id.IVlineupEG_AT).post(new Runnable() {
							
							@Override
							public void run() {
								dismissDialog();
								AgainstTimeActivity.menuButton.performClick();
							}
						});
					}
				});
				t.start();
			}
		});
		dialog.findViewById(R.id.IVlinedown_EG_AT).startAnimation(rightAnimin);
		dialog.findViewById(R.id.IVlineupEG_AT).startAnimation(leftAnimin);
		titleTV.startAnimation(blinkAnim);
		// Title and score share one blink Animation instance, so they blink in step.
		tv.startAnimation(blinkAnim);
		Thread t=new Thread(new ResultRevealRunnable(this,tv,numberWin,newRank,titleTV,blinkAnim));
		t.start();
		
	}

	/**
	 * Does nothing when no dialog exists yet; any exception from dismiss is ignored.
	 */
	public void dismissDialog() {
		try {
			if (dialog!=null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
		
	}

	/**
	 * Dismisses the popups of every manager made for this context (ActivityHelper.cleanUp).
	 */
	public static void dismissAll(Context context) {
		for (PopupManager manager : managers.toArray(new PopupManager[0])) {
			// Compared by reference, so only managers built with this exact Context object match.
			if (manager.context==context) manager.dismissDialog();
		}
	}

	/**
	 * Reads only the most recent task and compares its top activity's package name with a fixed
	 * package name; false hides every popup of this class.
	 */
	public boolean isAppInForeground() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		ComponentName topActivity = taskInfo.get(0).topActivity;
		return topActivity.getPackageName().equals("com.evtetia.countrycity"); 
	}
	/**
	 * False before the first show* call as well as after dismissal.
	 */
	public boolean isDialogShowing(){
		if(dialog!=null){
			return dialog.isShowing();
		}else{
			return false;
		}
	}




	public void setWaitText(final String text) {
		// the text view is set from another thread, wait until it exists
		while (waitTextView == null) {
			ThreadUtils.sleep(300);
		}
		// A visible view is updated on the caller's thread; otherwise the change is posted to the
		// view's queue.
		if(waitTextView.isShown()){
			waitTextView.setText(text);
		}else{
			waitTextView.post(new Runnable() {
				
				@Override
				public void run() {
					waitTextView.setText(text);
					
				}
			});
		}
	}
	public void setWaitTextView(JellyBeanSpanFixTextView t){
		waitTextView=t;
	}

	/**
	 * Shows the against-time result, not cancelable; it closes itself through showResult's
	 * slide-out.
	 */
	public void showGameEnded(String score,String numberWin,boolean newRank){
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_game_ended_at);
			dialog.setCancelable(false);
			showResult(score, numberWin,newRank);
			SoundPlayer.playSound(context, 11);
			// Handles this thread's messages, including the posts made above, until the dialog is
			// dismissed; only then does showGameEnded return.
			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	/**
	 * Collects a player name. An empty name only blinks the field; a non-empty one is stored in
	 * MainActivity.generatedName, sets nameEntered and disables the input, while the dialog stays
	 * open and cancelable.
	 */
	public void showAddName() {
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_add_name);
			dialog.setCancelable(true);
			// allow the soft keyboard for the name field
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			final EditText et=dialog.findViewById(R.id.ETnamePAN);
			final ProgressBar PBwait=dialog.findViewById(R.id.PBwaitPAN);
			final Button b=dialog.findViewById(R.id.BgoPAN);
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SoundPlayer.playSound(context, 0);
					if(et.getText().toString().equals("")){
						Animation blick= AnimationUtils.loadAnimation(context, R.anim.blink);
						et.setAnimation(blick);
					}else{
						PBwait.setVisibility(View.VISIBLE);
						b.setEnabled(false);
						et.setEnabled(false);
						MainActivity.generatedName=et.getText().toString();
						nameEntered=true;
					}

				}
			});
			Animation pushLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
			RelativeLayout ll=dialog.findViewById(R.id.LLaddNameM);
			ll.setAnimation(pushLeftIn);

			Looper.loop();
			Looper.myLooper().quit();
		}

	}

	/**
	 * Shows a cancelable ad whose sticker opens a fixed URI through an ACTION_VIEW intent started
	 * from the context.
	 */
	public void showBirdyAd() {
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_birdy_ad);
			dialog.setCancelable(true);
			dialog.findViewById(R.id.IBbirdySticker).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evtetia.MissionBirdy"));
					context.startActivity(goToMarket);
					
				}
			});
			Looper.loop();
			Looper.myLooper().quit();
		}

	}
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showSelectedLetter(String selectetLetter) {
		// Shows the chosen letter spinning on a background sized to the screen class while its
		// layout grows, and registers TVMwaitmass as the wait text view so setWaitText can update
		// it later.
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_selected_letter);
			dialog.setCancelable(false);
			setWaitTextView(dialog.findViewById(R.id.TVMwaitmass));
			letterText=dialog.findViewById(R.id.TVMletter);
			letterText.setText(selectetLetter);
			int size = 0;
			// background size depends on the screen size class
			int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// Decode targets per screen class: xlarge 600, large 400, normal 250, small 187; any
			// other class leaves 0.
			if (screenSize==Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				size=600;
			}else{
				if (screenSize==Configuration.SCREENLAYOUT_SIZE_LARGE) {
					size=400;
				}else{
					if (screenSize==Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						size=250;
					}else{
						if (screenSize==Configuration.SCREENLAYOUT_SIZE_SMALL) {
							size=187;
						}
					}
				}
			}



			// setBackground exists from API 16; older versions use setBackgroundDrawable with the
			// same drawable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				letterText.setBackground(new BitmapDrawable(context.getResources(),ActivityHelper.decodeSampledBitmap(context.getResources(),R.drawable.new_letter_bg, size, size)));
			}else{
				letterText.setBackgroundDrawable( new BitmapDrawable(context.getResources(),ActivityHelper.decodeSampledBitmap(context.getResources(),R.drawable.new_letter_bg, size, size)));
			}

			selectedLetterLayout=dialog.findViewById(R.id.RLselected_letter);
			selectedLetterLayout.post(new Runnable() {

				@Override
				public void run() {
					Animation anim = AnimationUtils.loadAnimation(selectedLetterLayout.getContext(), R.anim.resize);
					selectedLetterLayout.startAnimation(anim);
					Animation spinAnim = AnimationUtils.loadAnimation(selectedLetterLayout.getContext(), R.anim.spin);
					letterText.startAnimation(spinAnim);
				}
			});
			Looper.loop();
			Looper.myLooper().quit();
		}

	}

	/**
	 * Shows the final place as, for example, "4#" for place 4, and fades in the category panel.
	 */
	public void showLose(int place) {
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_lose_);
			dialog.setCancelable(true);
			TextView tv=(JellyBeanSpanFixTextView)dialog.findViewById(R.id.TVplaceNumPL);
			tv.setText(String.valueOf(place)+"#");
			categoryLayout=dialog.findViewById(R.id.RLcate_AW);
			categoryLayout.post(new Runnable() {

				@Override
				public void run() {
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
					categoryLayout.startAnimation(anim);
				}
			});
			Looper.loop();
			Looper.myLooper().quit();
		}

	}

	/**
	 * messageType 1 and 2 both show the duel text, on blue and butt_perpule panels, 3 shows the
	 * against-time text on red; any other value keeps the layout's defaults.
	 */
	public void showMessage(int messageType){
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_window_message);
			dialog.setCancelable(true);
			RelativeLayout RLcategory = dialog.findViewById(R.id.RLcate_AW);
			TextView TVmessage = (JellyBeanSpanFixTextView) dialog.findViewById(R.id.TVmessage);
			if (messageType==1) {
				RLcategory.setBackgroundResource(R.drawable.butt_blue);
				TVmessage.setText(R.string.ovo_massage);
			}else{
				if (messageType==2) {
					RLcategory.setBackgroundResource(R.drawable.butt_perpule);
					TVmessage.setText(R.string.ovo_massage);
				}else{
					if (messageType==3) {
						RLcategory.setBackgroundResource(R.drawable.butt_red);
						TVmessage.setText(R.string.at_message);
					}
				}
			}

			Animation pushLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
			RLcategory.setAnimation(pushLeftIn);
			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	/**
	 * Sets fixed last-week title and content strings plus week number and game type; type 0 picks
	 * the against-time background and text, any other value the duel ones.
	 */
	public void showLastWeekWinner(int num , int type ) {
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_last_week_winner);
			dialog.setCancelable(true);
			TextView TVcontent=dialog.findViewById(R.id.TVcontent);
			TextView TVtitle=dialog.findViewById(R.id.TVwinnerTitle);
			TextView TVgameType = dialog.findViewById(R.id.TVgameType);
			TextView TVnumWeek = dialog.findViewById(R.id.TVweekNum);
			LinearLayout LLwinner = dialog.findViewById(R.id.LLwinner);
			TVtitle.setText(R.string.last_week_result);//weekly winners screen
			TVcontent.setText(R.string.last_week_you_did_not_achieve_top_10);
			// The label and number are joined by a space, so num 12 ends the text with " 12".
			TVnumWeek.setText(context.getText(R.string.week_number_)+" "+String.valueOf(num));
			if (type==0) {
				LLwinner.setBackgroundResource(R.drawable.activity_bg_red);
				TVgameType.setText(""+context.getText(R.string.game_type_)+context.getText(R.string.against_time));
			}else{
				LLwinner.setBackgroundResource(R.drawable.activity_bg_perpule);
				TVgameType.setText(""+context.getText(R.string.game_type_)+context.getText(R.string.duel_1_vs_1));
			}

			Animation pushUpIn = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
			LLwinner.setAnimation(pushUpIn);
			Looper.loop();
			Looper.myLooper().quit();
		}
	}
	/**
	 * Offers join and create; progressBar must be found before bindJoinCreateButtons, whose
	 * handlers show it.
	 */
	public void showMultiplayerScreen() {
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_multiplayer_screen);
			dialog.setCancelable(true);
			progressBar = dialog.findViewById(R.id.PBover);
			bindJoinCreateButtons();
			Animation pushLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
			RelativeLayout RLmultiplayerScreen = dialog.findViewById(R.id.RLmultiplayerScreen);
			RLmultiplayerScreen.setAnimation(pushLeftIn);
			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	/**
	 * Same layout as showLastWeekWinner, but only week and game type are set; title and content
	 * keep what the layout holds.
	 */
	public void showWeekWinnerSummary(int num, int type) {
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_last_week_winner);
			dialog.setCancelable(true);
			TextView TVgameType = dialog.findViewById(R.id.TVgameType);
			TextView TVnumWeek = dialog.findViewById(R.id.TVweekNum);
			LinearLayout LLwinner = dialog.findViewById(R.id.LLwinner);
			TVnumWeek.setText(context.getText(R.string.week_number_)+" "+String.valueOf(num));
			if (type==0) {
				LLwinner.setBackgroundResource(R.drawable.activity_bg_red);
				TVgameType.setText(""+context.getText(R.string.game_type_)+context.getText(R.string.against_time));
			}else{
				LLwinner.setBackgroundResource(R.drawable.activity_bg_perpule);
				TVgameType.setText(""+context.getText(R.string.game_type_)+context.getText(R.string.duel_1_vs_1));
			}

			Animation pushUpIn = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
			LLwinner.setAnimation(pushUpIn);
			Looper.loop();
			Looper.myLooper().quit();}
	}

	/**
	 * Start screen shared by both modes: mode 1 restyles it as the duel screen, any other value
	 * keeps the against-time look. It loads coins, starts or skips the refill countdown, fetches
	 * the winners text in the background and wires the help and start buttons.
	 */
	@SuppressLint("HandlerLeak")
	public void showAgainstTimeStart(final Card c,final int mode){
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			// Created on this thread after Looper.prepare(), so showDelayedMessage's messages are
			// handled here. It must exist before showDelayedMessage runs below. An empty text
			// shows on_progress. Html.fromHtml strips markup and decodes entities, so "&amp;"
			// becomes "&". Any exception is swallowed.
			messageHandler=new Handler(){
				@SuppressLint("HandlerLeak") @Override
				public void handleMessage(Message msg) {
					try {
						String text = (String) msg.obj;
						if (text.isEmpty()) {
							listingText.setText(R.string.on_progress);
						}else{
							String utf8Text = "";
							try {
								utf8Text=new String(text.getBytes("UTF-8"), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							text=Html.fromHtml(utf8Text).toString();
							listingText.setText(text);
							listingText.refreshDrawableState();
						}

					} catch (Exception e) {
					}
				}
			};
			dialog.setContentView(R.layout.popup_ageinst_time_start_screen);
			dialog.setCancelable(true);
			progressBar = dialog.findViewById(R.id.PBover);
			countdownText=dialog.findViewById(R.id.TVcoinsTimer);
			coinCounterText=dialog.findViewById(R.id.TVCoinCounter);
			listingText=dialog.findViewById(R.id.TVlistOfPlayers);
			listingText.setText(R.string.looking_for_winners_);
			listingText.setSelected(true);
			showDelayedMessage(mode);
			RelativeLayout RLageinstTimeStartScreen = dialog.findViewById(R.id.RLageinstTimeStartScreen);
			if(mode==1){
				TextView TVtitle=(JellyBeanSpanFixTextView)dialog.findViewById(R.id.TVtitleSGpopup);
				ImageView IVsymbol=dialog.findViewById(R.id.IVsymbol_SG);
				RLageinstTimeStartScreen.setBackgroundResource(R.drawable.butt_perpule);
				IVsymbol.setImageResource(R.drawable.crossed_swords);
				TVtitle.setText(R.string.duel_1_vs_1);
			}
			coinCount= DatabaseManager.getCurrentCoins(c);
			if(coinCount<3){
				// The refill period is 1800 s; with 1200 s reported by getCoinUpdateTimeLeft,
				// timeInSeconds is 600 and a 10:00 countdown starts, while a result outside 0 to
				// 1800 tops coins up to 3 at once.
				long timeInSeconds=1800-DatabaseManager.getCoinUpdateTimeLeft(c);
				if(timeInSeconds > -1 && timeInSeconds <1801){
					startCountdown(timeInSeconds*1000,c);
				}else{
					if(coinCount<3){
						DatabaseManager.updateNumCoins(c, 3);
						coinCount=3;
					}
				}
			}
			// Shows the count after any top-up above, for example "x 3"; 3 or more coins hide the
			// countdown text.
			coinCounterText.post(new Runnable() {

				@Override
				public void run() {
					coinCounterText.setText("x "+String.valueOf(coinCount));
					if(coinCount >=3)
						countdownText.setVisibility(View.INVISIBLE);
				}
			});

			bindStartButtons(c,mode);
			Animation pushLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
			RLageinstTimeStartScreen.setAnimation(pushLeftIn);
			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	/**
	 * Celebrates place num for name: 1, 2 and 3 pick a place image decoded at the full display
	 * size, any other value leaves it empty. The image then fades in and playFireworks starts.
	 */
	public void showWinnerFrame(int num, String name) {
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.winner_frame);
			dialog.setCancelable(true);
			fireworkAa = dialog.findViewById(R.id.IVfireworks_aa);
			fireworkAb = dialog.findViewById(R.id.IVfireworks_ab);
			fireworkBa = dialog.findViewById(R.id.IVfireworks_ba);
			fireworkBb = dialog.findViewById(R.id.IVfireworks_bb);
			fireworkCa = dialog.findViewById(R.id.IVfireworks_ca);
			fireworkCb = dialog.findViewById(R.id.IVfireworks_cb);
			placeImage = dialog.findViewById(R.id.IVplaceWF);
			winnerNameText = dialog.findViewById(R.id.TVwiner_name);
			winnerNameText.setText(name);
			
			WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display d = w.getDefaultDisplay();
			Point size=new Point();
			d.getSize(size);
			if (num==1) {
				placeImage.setImageBitmap(ActivityHelper.decodeSampledBitmap(context.getResources(), R.drawable.first_place,size.x,size.y));
			}else{
				if (num==2) {
					placeImage.setImageBitmap(ActivityHelper.decodeSampledBitmap(context.getResources(), R.drawable.second_place,size.x,size.y));
				}else{
					if (num==3) {
						placeImage.setImageBitmap(ActivityHelper.decodeSampledBitmap(context.getResources(), R.drawable.therd_place,size.x,size.y));
					}
				}
			}
			// Like the other posts made before Looper.loop, this runs only once the loop below
			// starts.
			fireworkAa.post(new Runnable() {
				
				@Override
				public void run() {
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
					placeImage.startAnimation(anim);
					playFireworks();
				}
			});
			
			
			
			Looper.loop();
			Looper.myLooper().quit();
		}

	}

	/**
	 * Shows two or three player names, so list needs at least two entries, starts each line with
	 * fadeOutAnimation, then OvoAnimationRunner reveals them in turn while the panel fades in. The
	 * dialog is not cancelable.
	 */
	public void showStartGameOvo(List<String> list) {
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_start_game_ovo);
			dialog.setCancelable(false);
			final JellyBeanSpanFixTextView player1=dialog.findViewById(R.id.TV1OVO);
			final JellyBeanSpanFixTextView player2=dialog.findViewById(R.id.TV2OVO);
			final JellyBeanSpanFixTextView player3=dialog.findViewById(R.id.TV3OVO);
			player1.setText(list.get(0));
			player2.setText(list.get(1));
			if(list.size()==3){
				player3.setText(list.get(2));
			}
			fadeInAnimation =  AnimationUtils.loadAnimation(dialog.getContext(), R.anim.new_fade_in_and_fade_out);
			fadeOutAnimation =  AnimationUtils.loadAnimation(dialog.getContext(), R.anim.fadeout_in_zero_time);
			player1.startAnimation(fadeOutAnimation);
			player2.startAnimation(fadeOutAnimation);
			player3.startAnimation(fadeOutAnimation);
			Thread t=new Thread(new OvoAnimationRunner(this,player1,player2,list,player3));
			t.start();
			timerText=dialog.findViewById(R.id.TVtimerPSGT);
			RelativeLayout RLstartGameOvo = dialog.findViewById(R.id.RLstart_game_OVO);
			RLstartGameOvo.startAnimation(fadeInAnimation);
			Looper.loop();
			Looper.myLooper().quit();
		}

	}

	/**
	 * Pause menu with sound and music toggles and a home row that hands control back through flag.
	 * loopFlag is set first, and soundButton, musicButton and progressBar must be found before
	 * bindOptionButtons runs.
	 */
	public void showBackFrame(Flag flag) {
		Looper.prepare();
		loopFlag=flag;
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_back_frame);
			dialog.setCancelable(true);
			progressBar = dialog.findViewById(R.id.PBover);
			soundButton=dialog.findViewById(R.id.LLsounda);
			musicButton=dialog.findViewById(R.id.LLmusic);
			JellyBeanSpanFixTextView backToMenuView=dialog.findViewById(R.id.TVhome);
			backToMenuView.setText(backToMenuText);
			// Runs before the listeners are bound, so the rows start from the stored state.
			refreshSoundMusicButtons();
			bindOptionButtons();
			optionsLayout=dialog.findViewById(R.id.RLoptions);
			optionsLayout.post(new Runnable() {

				@Override
				public void run() {
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.bounce);
					optionsLayout.startAnimation(anim);
				}
			});
			Looper.loop();
			Looper.myLooper().quit();
		}


	}

	/**
	 * Search screen for a duel opponent: a 20-step progress bar, the searching text and
	 * startSearch, which dismisses the dialog itself when it ends.
	 */
	public void showWaitingFrame(final Card c) {	
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_window_fram);
			dialog.setCancelable(false);
			waitProgressBar=dialog.findViewById(R.id.PBloadingPSF);
			waitProgressBar.setIndeterminate(false);
			waitProgressBar.setMax(20);
			setWaitTextView(dialog.findViewById(R.id.TVwait_pop));
			// The word countdown view is hidden here; only showWaitingWithWords shows it.
			dialog.findViewById(R.id.TVcountDownGame).setVisibility(View.GONE);
			setWaitText(context.getString(R.string.searching_for_opponent));
			startSearch(c);
			Animation pushLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
			LinearLayout LLwindowFrameWaiting = dialog.findViewById(R.id.LLwindowFrameWaiting);
			LLwindowFrameWaiting.setAnimation(pushLeftIn);
			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	/**
	 * Start countdown: the fields are loaded as resize and fullout, and bindAnimationListeners
	 * must run before the first start so every end is chained. The dialog is dismissed by the last
	 * fade-in end.
	 */
	public void showStartGameTimer() {	
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.popup_start_game_timer);
			dialog.setCancelable(false);
			fadeInAnimation =  AnimationUtils.loadAnimation(dialog.getContext(), R.anim.resize);
			fadeOutAnimation =  AnimationUtils.loadAnimation(dialog.getContext(), R.anim.fullout);
			timerText=dialog.findViewById(R.id.TVtimerPSGT);
			RelativeLayout RLstartGameTimer = dialog.findViewById(R.id.RLstartGameTimer);
			bindAnimationListeners();
			RLstartGameTimer.startAnimation(fadeInAnimation);
			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	/**
	 * Fills five counters from ps and titles the frame with c.getTitle(); the loading spinner is
	 * hidden because the data is passed in ready.
	 */
	public void showPlayerStatistics(PlayerStats ps,final Card c) {
		Looper.prepare();
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		if (isAppInForeground()) {
			dialog.show();
			dialog.setContentView(R.layout.player_statistics_frame);
			dialog.setCancelable(true);
			final RelativeLayout RLplayerStatistica = dialog.findViewById(R.id.RLplayerStatistica);
			TextView TVplayed_num = dialog.findViewById(R.id.TVplayed_num);
			TextView TVtoppostion_num = dialog.findViewById(R.id.TVtoppostion_num);
			TextView TVhighScoreVsPlayers_num = dialog.findViewById(R.id.TVhighScoreVsPlayers_num);
			TextView TVhighScoreAT_num = dialog.findViewById(R.id.TVhighScoreAT_num);
			TextView TVdualNumWins_num = dialog.findViewById(R.id.TVdualNumWins_num);
			TextView TVtitlePSF = dialog.findViewById(R.id.TVtitle_PSF);
			TVplayed_num.setText(String.valueOf(ps.gamesPlayed));
			TVtoppostion_num.setText(String.valueOf(ps.topPosition));
			TVhighScoreVsPlayers_num.setText(String.valueOf(ps.highScoreVsPlayers));
			TVhighScoreAT_num.setText(String.valueOf(ps.highScoreAgainstTime));
			TVdualNumWins_num.setText(String.valueOf(ps.duelWins));
			TVtitlePSF.setText(context.getString(R.string._statistics)+"\n"+c.getTitle());
			dialog.findViewById(R.id.PBloadingPSF).setVisibility(View.GONE);
			RLplayerStatistica.post(new Runnable() {
				
				@Override
				public void run() {
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
					RLplayerStatistica.startAnimation(anim);
				}
			});
			Looper.loop();
			Looper.myLooper().quit();
		}
	}

	/**
	 * Loading screen that can also show a word countdown. Unlike the other show* methods, it also
	 * returns when show throws BadTokenException, which the platform raises when the window token
	 * is no longer valid.
	 */
	public void showWaitingWithWords(AddWordsActivity.TimerHolder holder) {
		Looper.prepare();
		// Set before the dialog, so ProgressTextUpdater and WordTextRunnable can read it from
		// their first pass.
		wordSource=holder;
		dialog=new ProgressDialog(context);
		dialog.setOnDismissListener(QUIT_LOOP_ON_DISMISS);
		try {
			if (!isAppInForeground()){
				return;
			}
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}		
		dialog.setContentView(R.layout.popup_window_fram);
		dialog.setCancelable(false);
		JellyBeanSpanFixTextView countDownView=dialog.findViewById(R.id.TVcountDownGame);
		// A null holder hides the countdown; otherwise ProgressTextUpdater refreshes it about once
		// a second.
		if(wordSource!=null){
			countDownView.setVisibility(View.VISIBLE);
			Thread t=new Thread(new ProgressTextUpdater(this, countDownView));
			t.start();
		}else{
			countDownView.setVisibility(View.INVISIBLE);
		}
		setWaitTextView(dialog.findViewById(R.id.TVwait_pop));
		// loadingText was read once in the constructor.
		setWaitText(loadingText);
		Animation pushLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
		LinearLayout LLwindowFrameWaiting = dialog.findViewById(R.id.LLwindowFrameWaiting);
		LLwindowFrameWaiting.setAnimation(pushLeftIn);
		Looper.loop();
		Looper.myLooper().quit();
	}

}
