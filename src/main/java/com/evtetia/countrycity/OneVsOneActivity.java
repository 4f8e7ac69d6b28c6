package com.evtetia.countrycity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.popup.PopupManager;

import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.CircularImageView;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.PlayerInfo;
import com.evtetia.objects.PlayerSlot;
import com.evtetia.objects.SlotPair;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ViewCleaner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Game screen for a one-against-one match. Both sides of the match sync through DatabaseManager
 * ready states, or a local bot plays the other side. Most waits are polling loops on background
 * threads that end once isRunning turns false.
 */
public class OneVsOneActivity extends Activity {
	/**** Views and Components *****/
	private JellyBeanSpanFixTextView timeText, yourScoreText, opponentScoreText, roundText, letterText, categoryText, wordListText;
	private CountDownTimer gameTimer;
	EditText lettersInput;
	EditText textInput;
	ImageView wordStatusIcon;
	ProgressBar checkProgress;
	private RelativeLayout leftLayout,rightLayout;
	View wordSbmt;
	/*** Game Objects */
    SlotPair match;
	Card profile;
	/**
	 * Cleared just before leaving for the menu, so onPause no longer pauses the music at that
	 * point.
	 */
	private boolean isActive= true;
    DatabaseManager gameManager;
    boolean isRunning= true;
    ArrayList<View> viewsInAnimation;
    private Random random;
    /**
     * Keys are "letterIndex_categoryIndex", for example "3_7", so a letter and category pair is
     * not dealt twice in one match.
     */
    private List<String> usedRooms= new ArrayList<String>();
	String currWord;
    /**
     * -1 means no result yet, 1 means a word was submitted, 2 means no word (time ran out, or the
     * bot failed).
     */
    private int myState= -1, opState= -1;
    /**
     * myTurn is true while the local player answers. wordAccepted is true once the current input passed
     * validation or was submitted. The timer's onFinish reads both.
     */
    boolean myTurn= false;
    boolean wordAccepted= false;
	private String[] missionLetter, categories;
	private int langCode;
	private MediaPlayer timerSound= null;
	boolean opIsBot= false;
	public Boolean submitted;
	boolean timeOver;
	Boolean roundInFinished;
	Boolean roundOutFinished;
	Flag backPressed;
	public PopupManager winnerDialog;
	public PopupManager startGameDialog;
	public PopupManager exDialog;
	public PopupManager timerDialog;

	public OneVsOneActivity() {
		// These are Boolean wrappers. Unboxing a null one in a check such as !submitted would
		// throw, so they start as false here. backPressed starts false, meaning BACK has not been pressed
		// yet.
		this.submitted = false;
		this.timeOver= false;
		this.roundInFinished= false;
		this.roundOutFinished= false;
		this.backPressed= new Flag(false);
	}


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_vs_one);
		// Keeps the screen on during the timed rounds.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        loadGameState();
		//animate views for first load
		setupAnimatedViews();
		setupListeners();
		//wait for BACK button
		confirmExit();
		//start game
		new Thread(new Runnable() {
			@Override
			public void run() {
                //decide who starts the game
				if (match.first.rank < match.second.rank) {
					// Polls every 100 ms until the rival's ready state is no longer 1, or the duel ends.
					while (gameManager.isReadyOVO(match.first)==1 && isRunning) {
						ThreadUtils.sleep(100); //wait 100ms for next try
					}
					if (isRunning)
						playRound(2, false);
				} else {
					// This side creates the room, then deals the first letter and category.
					DatabaseManager.addRoomOVO(match.second);
					if (isRunning)
						playRound(1, false);
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closed without an exit path (e.g. rotation): the timers and polling loops end here.
		cancelTimers();
		isRunning = false;
		View root= this.findViewById(R.id.OVOactivity);
		ViewCleaner.clean(root);
		System.gc();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (!MusicPlayer.paused && isActive) {
			MusicPlayer.pauseAll();
			MusicPlayer.paused= true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MusicPlayer.paused= false;
		// Stops the menu track, which keeps playing into this screen, so the duel track can start.
		MusicPlayer.pauseAll();
		MusicPlayer.playMusic(this, MusicPlayer.PLAYING_TO_WIN);
	}

	@Override
	public void onBackPressed() {
        // Nothing closes here. backPressed is handed to the popup, and the loop in confirmExit waits for
        // its value to turn true.
        new Thread(new Runnable() {
			@Override
			public void run() {
				exDialog =new PopupManager(OneVsOneActivity.this);
				exDialog.showBackFrame(backPressed);
			}
		}).start();
	}

	/**
	 * cancel timers before any termination of current round.
	 */
	final void cancelTimers() {
		if (gameTimer != null)
			gameTimer.cancel();
		// MediaPlayer.stop throws IllegalStateException in some player states. It is ignored so
		// cancelling always completes.
		try {
			if (timerSound != null)
				timerSound.stop();
		} catch (IllegalStateException ignore) {}
	}

	/**
	 * make both inputs blink.
	 */
	final void blink() {
        if (isRunning)
            lettersInput.post(new Runnable() {
                @Override
                public void run() {
                    lettersInput.setBackgroundResource(android.R.drawable.editbox_background);
                    textInput.setBackgroundResource(android.R.drawable.editbox_background);
                    //apply blinking animation
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
                    textInput.setAnimation(anim);
                    lettersInput.setAnimation(anim);
                }
            });
	}

	/**
	 * slide the round views in one after the other, then show the side of the player whose turn it is.
	 * @param whichAni kind of round transition.
	 * @param won whether the side views are animated too.
	 */
	final void animateRoundIn(int whichAni, Boolean won) {
        // The caller blocks below until the sliding thread sets this flag, or until isRunning
        // drops.
        roundInFinished= false;
        if (isRunning)
		new Thread(new Runnable() {
			int x;
			@Override
			public void run() {
				for (x= 0; x < viewsInAnimation.size(); x++) {
					final View t= viewsInAnimation.get(x);
					//pick which views slide in for this round
					if ((whichAni == 1 && x != 4 && won) || (whichAni == 2 && x != 3 && won) || (whichAni == 3 && x != 4 && won) || (whichAni == 4 && x != 3 && won) || 
								(whichAni == 1 && x != 4 && !won && x!=0 && x!=1) || (whichAni == 2 && x != 3 && !won && x!=0 && x!=1) || (whichAni == 3 && x != 4 && !won && x!=0 && x!=1) || 
								(whichAni == 4 && x != 3 && !won &&x!=0 && x!=1)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Animation slide= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.push_left_in);
								//start animations one after the other
								t.startAnimation(slide);
								SoundPlayer.playSound(OneVsOneActivity.this, 1);
							}
						});
						try {
							// Staggers the slides. With won true, four views take about 1 s. With
							// won false, two views take about 0.5 s.
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				roundInFinished= true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// After kind 1 or 3, only the left side stays visible. After kind 2 or 4,
						// only the right side does.
						if (whichAni == 1 || whichAni == 3) {
							viewsInAnimation.get(4).setVisibility(View.GONE);
							viewsInAnimation.get(3).setVisibility(View.VISIBLE);
						} else {
							viewsInAnimation.get(3).setVisibility(View.GONE);
							viewsInAnimation.get(4).setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
		while (!roundInFinished&&isRunning) {
			ThreadUtils.sleep(100);
		}
		// Extra pause so the last slide can finish before the caller moves on.
		ThreadUtils.sleep(250);
	}

	/**
	 * slide the round views out one after the other, then hide both sides.
	 * @param whichAni kind of round transition.
	 * @param won whether the side views are animated too.
	 */
	final void animateRoundOut(int whichAni, Boolean won) {
        roundOutFinished= false;
        if (isRunning)
		new Thread(new Runnable() {
			int x;
			@Override
			public void run() {
				for (x= 0; x < viewsInAnimation.size(); x++) {
					//pick which views slide out for this round
					if ((whichAni == 1 && x != 3 && won) || (whichAni == 2 && x != 4 && won) || (whichAni == 3 && x != 4 && won) || (whichAni == 4 && x != 3 && won) || 
								(whichAni == 1 && x != 3 && !won && x!=0 && x!=1) || (whichAni == 2 && x != 4 && !won && x!=0 && x!=1) || 
								(whichAni == 3 && x != 4 && !won && x!=0 && x!=1) || (whichAni == 4 && x != 3 && !won&& x!=0 && x!=1)) {
						final View t= viewsInAnimation.get(x);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Animation slide= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.push_right_out);
								t.startAnimation(slide);
								SoundPlayer.playSound(OneVsOneActivity.this, 1);
							}
						});
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//animation is done, hide labels
							viewsInAnimation.get(3).setVisibility(View.GONE);
							viewsInAnimation.get(4).setVisibility(View.GONE);
						}
					});	
					roundOutFinished= true;
			}
		}).start();
		
		// Same blocking wait as in animateRoundIn, this time on roundOutFinished.
		while (!roundOutFinished&&isRunning) {
			ThreadUtils.sleep(100);
		}
		ThreadUtils.sleep(250);
	}

	/**
	 * update statistics and go back to the menu.
	 */
	private void exitToMenu() {
        // Here the last stats value is 0, while endGame passes 1.
        if (isRunning)
        gameManager.updateMyStats(profile, 0, 0, 0, 0);
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (isRunning) {
                    ActivityHelper.cleanUp(OneVsOneActivity.this);
                    if (gameTimer != null)
                        gameTimer.cancel();
                    //decide whether the menu shows a full-screen ad
                    Random random0 = new Random();
                    SharedPreferences sp = getSharedPreferences("file", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("fullScreenAd", random0.nextInt(2));
                    editor.commit();
                    isActive = false;
                    //back to the menu
                    Intent i = new Intent().setClass(OneVsOneActivity.this, MenuActivity.class);
                    i.putExtra("profile_details", (Parcelable) profile);
                    startActivity(i);
                    finish();
                    // Cleared last. Every polling loop in this class stops once it reads false.
                    isRunning = false;
                }
			}
		});
	}

	/**
	 * show the winner popup, update statistics and go back to the menu once it is closed.
	 */
	private void endGame() {
        winnerDialog = new PopupManager(this);
        if (isRunning) {
        gameManager.updateMyStats(profile, 0, 0, 0, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                winnerDialog.showWinnerFrame(1, match.second.getTitle());
            }
        }).start();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the popup thread a second to open it before isDialogShowing is polled. An
                // early read could see no popup and leave at once.
                ThreadUtils.sleep(1000);
                while (winnerDialog.isDialogShowing()&& isRunning) //wait while the popup is up
                    ThreadUtils.sleep(100);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isRunning) {
                            ActivityHelper.cleanUp(OneVsOneActivity.this);
                            if (gameTimer != null)
                                gameTimer.cancel();
                            //decide whether the menu shows a full-screen ad
                            Random random0 = new Random();
                            SharedPreferences sp = getSharedPreferences("file", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("fullScreenAd", random0.nextInt(2));
                            editor.commit();
                            isActive = false;
                            //back to the menu
                            Intent i = new Intent().setClass(OneVsOneActivity.this, MenuActivity.class);
                            i.putExtra("profile_details", (Parcelable) profile);
                            startActivity(i);
                            finish();
                            isRunning = false;
                        }
                    }
                });
            }
        }).start();
	}

	/**
	 * wait for the BACK flag and ask the user whether to leave.
	 */
	private void confirmExit() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Checks the BACK flag every 300 ms.
				while (isRunning && !backPressed.value) {
					ThreadUtils.sleep(300);
				}
                if (isRunning) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            //yes
                                            cancelTimers();
                                            if (isRunning) {
                                                ActivityHelper.cleanUp(OneVsOneActivity.this);
                                                isActive = false;
                                                //back to the menu
                                                Intent i = new Intent().setClass(OneVsOneActivity.this, MenuActivity.class);
                                                i.putExtra("profile_details", (Parcelable) profile);
                                                startActivity(i);
                                                finish();
                                                isRunning = false;
                                            }
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //no
                                            backPressed.value= false;
                                            //wait for BACK button again
                                            confirmExit();
                                            break;
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(OneVsOneActivity.this);
                            builder.setMessage(R.string.are_you_sure_you_want_to_exit_).setPositiveButton(R.string.yes, dialogClickListener)
                                    .setNegativeButton(R.string.no, dialogClickListener);
                            // Only the two buttons can close the dialog, so one of the two
                            // branches above always runs.
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                }
			}
		}).start();
	}

	/**
	 * show the opponent's word and let the local player answer within the same round.
	 * @param round kind of round transition.
	 */
	private void startNextRound(int round) {
			new Thread(new Runnable() {
				@Override
				public void run() {
						cancelTimers();
						// The local player answers next, so the timer's onFinish may now trigger
						// handleTimeOut.
						myTurn= true;
						wordAccepted= false;
						if (isRunning)
							gameManager.setReadyOVO(profile, 0);
						// For a bot, match.opponentWord already holds the word chosen in playBot.
						// Otherwise the word is fetched from the service.
						if (opIsBot && isRunning)
							addWord(match.opponentWord);
						else if (isRunning)
							addWord(gameManager.getOppLastWord(match));
						blink();
						ThreadUtils.sleep(1200);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								lettersInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
								textInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
							}
						});
						// Slides the views out, clears both inputs and slides them back in
						// for the local answer. The slides wait on this thread, so the UI thread
						// stays free to run them. The 00:20 text matches the 20000 ms countdown.
						animateRoundOut(round, false);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								lettersInput.setEnabled(true);
								lettersInput.setText("");
								textInput.setText("");
							}
						});
						animateRoundIn(round, false);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								timeText.setText("00:20");
								startCountdown();
							}
						});
				}
			}).start();
	}

	/**
     * show the local word and hand the turn to the opponent.
     * @param round kind of round transition.
     */
    private void restartRound(int round) {
		// The local word is on record, so the turn goes to the opponent. Local input stays
		// disabled, and startTurn waits for the opponent after the countdown starts.
		cancelTimers();
        myTurn= false;
        wordAccepted= false;

        // match.myWord holds the local word, or "no word" after a timeout.
        showLastWord(match.myWord);

        blink();
        ThreadUtils.sleep(1200);
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                lettersInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
                textInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
			}
		});
        // Runs on the caller's worker thread, as the slides wait until they are done.
        animateRoundOut(round, false);
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                //reset text views
                lettersInput.setEnabled(false);
                lettersInput.setText("");
                textInput.setText("");
			}
		});
		animateRoundIn(round, false);
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                //timer text
				timeText.setText("00:20");
				startCountdown();
				new Thread(new Runnable() {
					@Override
					public void run() {
                        if (isRunning)
                            gameManager.setReadyOVO(profile, 0);
						// Runs in a new thread because startTurn may poll the service.
						startTurn();
					}
				}).start();
			}
		});
    }
    
	/**
	 * show the list of words used this round, or "no word".
	 * @param typed last word.
	 */
	private void showLastWord(final String typed) {
		// "no word" and "'new'" both show the no-word text. An empty string changes nothing.
		if (typed.equals("no word") || typed.equals("'new'")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						textInput.setText(R.string.no_word_);
						match.opponentWord= typed;
					}
				});
			}
			else if (!typed.equals("")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String t= "";
						// Joins the used words with ", " and leaves out "no word". An entry equal to
						// the last word gets no separator, so [cat, cow] gives "cat, cow". If the
						// last word is "no word", the text ends with ", ".
						for (String s: match.usedWords) {
							if (!s.equals("no word"))
								if (match.usedWords.get(match.usedWords.size()-1).equals(s))
									t+=s;
								else
									t+=s+", ";
						}
						wordListText.setText(t);
					}
				});

				
			}
	}

	/**
	 * show the opponent's word and add it to the list of used words.
	 */
	final void addWord(final String typed) {
		// typed is only compared with the sentinels. The word shown and stored is match.opponentWord.
		if (typed.equals("no word") || typed.equals("'new'")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textInput.setText(R.string.no_word_);
                    match.opponentWord = typed;
                }
            });
        }
	    else if (!typed.equals("")) {
            // For a human opponent, match.opponentWord is fetched again from the service. For a bot, it
            // was set in playBot.
            if (!opIsBot&&isRunning)
			    match.opponentWord= gameManager.getOppLastWord(match);
			// Each word is added to usedWords only once. validateWord uses usedWords to reject repeats.
			if (!match.usedWords.contains(match.opponentWord) &&isRunning)
				match.usedWords.add(match.opponentWord);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textInput.setText(match.opponentWord);
					String t= "";
					for (String s: match.usedWords) {
						if (!s.equals("no word"))
							if (match.usedWords.get(match.usedWords.size()-1).equals(s))
								t+=s;
							else
								t+=s+", ";
					}
					wordListText.setText(t);
					wordListText.refreshDrawableState();
				}
			});
		}
	}

	/**
	 * show popups with the round summary, then the start timer popup.
	 * @param list lines of the summary.
	 */
	private void showRoundMessages(final List<String> list) {
        startGameDialog = new PopupManager(this);
        if (isRunning)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startGameDialog.showStartGameOvo(list);
                }
            }).start();
        // The list holds three lines only when it includes the first-round line. The first round's
        // summary gets 11 s, later ones 8 s.
        if (list.size() == 3)
		    ThreadUtils.sleep(11000);
        else
            ThreadUtils.sleep(8000);
        // The summary closes on its own unless the opponent has reached 3 points.
        if (match.first.count!=3&&startGameDialog!=null)
            startGameDialog.dismissDialog();
        timerDialog = new PopupManager(this);
        if (isRunning)
            new Thread(new Runnable() {
                @Override
                public void run() {
                // The start timer popup appears only on the first round, while neither side has 3
                // points. The wait below blocks until it closes.
                if (match.first.count != 3 && match.second.count != 3 && list.size() == 3)
                    timerDialog.showStartGameTimer();
                }
            }).start();
        if (list.size()==3)
    		ThreadUtils.sleep(1000);
        if (list.size()==3)
        	while (timerDialog.isDialogShowing()&&isRunning)
        		ThreadUtils.sleep(100);
    }
	
	/**
	 * start visible timer.
	 */
	final void startCountdown() {
        // Cleared for the new turn. checkWordAsync will not submit once this is true.
        timeOver= false;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				timeText.setText("00:20");
				gameTimer= new CountDownTimer(20000, 1000) {
					@Override
					public void onFinish() {
						// on time over
						String t= String.format(Locale.US,"%02d:%02d",0,0);
						timeText.setText(t);
						// With a bot opponent on its own turn (myTurn false), nothing happens here,
						// because playBot ends that turn. Otherwise input is locked, and the 400
						// ms wait matches the delay checkWordAsync uses before it submits.
						if (!opIsBot|| myTurn) {
							lettersInput.setEnabled(false);
							//check again 400ms later whether a word was accepted meanwhile
							new Thread(new Runnable() {
								@Override
								public void run() {
									ThreadUtils.sleep(400);
									// A word already marked ok (wordAccepted true) is left to
									// checkWordAsync's submit path.
									if (myTurn && !wordAccepted) {
										timeOver= true;
										handleTimeOut();
									}
								}
							}).start();
						}
					}

					@Override
					public void onTick(long millisUntilFinished) {
						// on every second...
						long seconds = millisUntilFinished / 1000 % 60;
						long minutes = millisUntilFinished / (1000 * 60) % 60;
						String format = String.format(Locale.US, "%02d:%02d", minutes, seconds);
						timeText.setText(format);
						// The comparison matches only on the tick that shows 00:10, so the warning
						// sound plays once. It is kept in timerSound so cancelTimers can stop it.
						if (timeText.getText().toString().equals("00:10"))
							timerSound= SoundPlayer.playSoundShort(OneVsOneActivity.this,7);
					}

				}.start();
			}
		});
	}
	
	/**
	 * initialize listeners.
	 */
	private void setupListeners() {
		// text listener:
        lettersInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start,int before, final int count) {
                // Any edit clears the ok mark until the new text passes validation.
                wordAccepted= false;
                currWord=s.toString();
                checkWordAsync(currWord);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});

		// wordSbmt is a View built in code and not attached to the layout. It is clicked through
		// performClick in checkWordAsync.
		wordSbmt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelTimers();
                if (isRunning) {
                //submit text to db, update user state and move ahead
                gameManager.setMyWordOVO(match);
				myState= 1;
                gameManager.setReadyOVO(profile, 1);
					// If the opponent already had no word (2), the local word wins the round. If
					// the opponent has not answered (-1) or also submitted (1), the turn passes to
					// the opponent.
					if (opState==2) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								playRound(3, true);
							}
						}).start();
					} else if (opState==-1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								restartRound(2);
							}
						}).start();
					} else if (opState==1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								restartRound(2);
							}
						}).start();
					}
                }
			}
		});
	}

	/**
	 * wait for the opponent's state (or let the bot play) and handle the result.
	 */
	private void startTurn() {
		// A new opponent turn: the local side is not answering, and nothing is submitted yet.
		myTurn= false;
        wordAccepted= false;
		submitted = false;
        if (opIsBot&&isRunning)
            playBot();
		else
			if (isRunning) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// -1 is written before polling. The loop below waits for the opponent to
					// report 1 (word) or 2 (no word).
					gameManager.setReadyOVO(profile, -1);
					int state;
					// Checks every 700 ms.
					while ((state = gameManager.isReadyOVO(match.first)) != 1 && state != 2&& isRunning) {
						ThreadUtils.sleep(700);
					}
                    if (isRunning)
                        gameManager.setReadyOVO(profile, 0); //set back to 0 after reading
                    opState= state;
                    cancelTimers();
                    handleRoundResult(state);
                }
            }).start();
        }
	}

	private void playBot() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // i starts between 0 and 9 and goes up by one each second. The bot acts when i
                // reaches 20, so it answers 11 to 20 s into the 20-second turn. When i is forced
                // to 0, it waits the full 20 s.
                int i = random.nextInt(10); //0-9 included
                int c = random.nextInt(100);
                // c lies in 0..99, so the bot offers a word only when c <= botChance. With botChance at 80
                // the chance is 81 in 100. Each bot answer halves botChance while it is above 5 (80,
                // 40, 20, 10, 5), so later chances drop to 41, 21, 11 and 6 in 100. playRound puts
                // botChance back to 80.
                if (c > match.botChance)
                    i = 0;
                while (true) {
                    i++;
                    ThreadUtils.sleep(1000); //1 second
                    if (i == 20) {
                        cancelTimers();
                        PlayerSlot botWord= null;
                        if (isRunning) {
                            if (c <= match.botChance)
                                botWord = gameManager.getRandomWord(categories[match.categoryIndex], match.letterIndex, langCode);
                        }
                        if (botWord != null)
                            match.opponentWord = botWord.word;
                        // A word that was not found, a word already in usedWords in any letter case,
                        // or a failed roll all count as no word, which is state 2.
                        if ((isUsed(match.opponentWord) && botWord != null) || botWord == null || c > match.botChance) {
                                opState = 2;
                                match.opponentWord = "no word";
                                if (match.botChance > 5)
                                    match.botChance /= 2;
                                handleRoundResult(2);
                                break;
                        } else {
                                opState = 1;
                                if (match.botChance > 5)
                                    match.botChance /= 2;
                                handleRoundResult(1);
                                break;
                        }
                    }
                }
            }
        }).start();
    }

	/**
	 * if time is over and local user didn't submit - update db.
	 */
	private void handleTimeOut() {
        // A timeout is recorded as the local word "no word" with state 2.
        match.myWord = "no word";
        myState = 2;
        if (isRunning) {
            gameManager.setReadyOVO(profile, 2);
            gameManager.setMyWordOVO(match);
            // If the opponent's word is empty or "'new'", the turn goes to the opponent through
            // restartRound, whatever opState is.
            if (!(match.opponentWord.equals("'new'") || match.opponentWord.equals(""))) {
                if (opState == -1) {
                    restartRound(2);
                } else if (opState == 2) {
                    playRound(3, false);
                } else if (opState == 1) {
                    playRound(2, true);
                }
            } else {
                restartRound(2);
            }
        }
	}

	/**
	 * init stuff. all must-be-done loading based on the type of opponent.
	 */
	private void loadGameState() {
		// Expects the intent to carry "profile_details".
		profile = getIntent().getExtras().getParcelable("profile_details");
        DatabaseManager.context= this;
        gameManager = DatabaseManager.getInstance();
        isRunning = true;
		final SharedPreferences sp = getSharedPreferences("file", MODE_PRIVATE);
		// Any stored value other than 1 selects the English arrays. When nothing is stored, 1 is
		// used.
		langCode = sp.getInt("language", 1);
		if (langCode==1) {
			missionLetter = getResources().getStringArray(R.array.Heb);
			categories= getResources().getStringArray(R.array.HebCategoriesApproved);
		} else {
			missionLetter = getResources().getStringArray(R.array.Eng);
			categories= getResources().getStringArray(R.array.EngCategoriesApproved);
		}
        match = new SlotPair();
        match.second = profile;
		match.second.count = 0;
		// The local side's rank is Card.lastId. It is compared with the rival's rank in onCreate
		// to choose who opens.
		match.second.rank = Card.lastId;

		// A profile subtitle of "robot" means the opponent is played locally.
		opIsBot= profile.getSubtitle().equals("robot");
        random = new Random();
		if (opIsBot&&isRunning) {
			String[] names= {"Noam","Uri","Itai","Ariel","Noa","Shira","Tamar","Noah","Liam","Jacob","Sophia","Emma","Olivia","Liam","Olivia","Noah","Emma",
					"Ethan","Sophia","Mason","Ava","Logan","Isabella","Jacob","Mia","Lucas","Charlotte","Jackson","Emily","Aiden","Abigail","Jack","Harper","Elijah",
					"Avery","James","Ella","Luke","Madison","Benjamin","Amelia","William","Lily","Michael","Chloe","Alexander","Sofia","Oliver","Evelyn","Owen","Hannah",
					"Daniel","Addison" };
			String[] hebrewNames= {"\u05e0\u05d5\u05e2\u05dd", "\u05d0\u05d5\u05e8\u05d9", "\u05d0\u05d9\u05ea\u05d9",
					"\u05d0\u05e8\u05d9\u05d0\u05dc", "\u05e0\u05d5\u05e2\u05d4", "\u05e9\u05d9\u05e8\u05d4",
					"\u05ea\u05de\u05e8", "\u05e0\u05d5\u05d9", "\u05dc\u05d9\u05d0\u05dd",
					"\u05d9\u05e2\u05e7\u05d5\u05d1", "\u05e1\u05d5\u05e4\u05d9\u05d4", "\u05d0\u05de\u05d4",
					"\u05d0\u05d5\u05dc\u05d9\u05d1\u05d9\u05d4", "\u05d0\u05dc\u05d9\u05e1",
					"\u05e2\u05e0\u05d1\u05dc", "\u05dc\u05d9\u05d0\u05ea", "\u05de\u05d9\u05db\u05dc",
					"\u05dc\u05d9\u05d8\u05dc", "\u05de\u05d0\u05d9\u05e8", "\u05d0\u05d1\u05d9\u05d0\u05d5\u05e8",
					"\u05d2\u05d9\u05d0\u05d4", "\u05e9\u05de\u05e2\u05d5\u05df", "\u05e0\u05d9\u05e1\u05d9\u05dd",
					"\u05d1\u05e8\u05d5\u05da", "\u05d1\u05df", "\u05d3\u05d5\u05d9\u05d3",
					"\u05d9\u05d5\u05dc\u05d9\u05d4", "\u05de\u05e0\u05d7\u05dd", "\u05d0\u05d9\u05d9\u05dc",
					"\u05d2\u05dc\u05d9\u05ea", "\u05e8\u05d5\u05ea\u05dd", "\u05dc\u05d9\u05de\u05d5\u05e8",
					"\u05e9\u05de\u05d5\u05dc\u05d9\u05e7", "\u05e8\u05d5\u05d1\u05d9\u05df",
					"\u05d2\u05dc\u05e2\u05d3", "\u05d0\u05dc\u05e2\u05d3", "\u05e9\u05d9\u05e8\u05df",
					"\u05e0\u05d9\u05dc\u05d9", "\u05d1\u05e0\u05d9", "\u05d7\u05d1\u05e6\u05dc\u05ea",
					"\u05e8\u05d5\u05e2\u05d9", "\u05d0\u05e0\u05d8\u05d5\u05df", "\u05de\u05d9\u05db\u05d4",
					"\u05e8\u05d5\u05e0\u05d9\u05ea", "\u05e8\u05e7\u05e4\u05ea", "\u05d9\u05d5\u05e0\u05d9\u05ea"};
            //bot name in the chosen language
			if (langCode == 1)
				match.first = new Card(hebrewNames[random.nextInt(hebrewNames.length)],"robot","robot","robot","robot");
			else
				match.first = new Card(names[random.nextInt(names.length)],"robot","robot","robot","robot");
			// This high rank makes the local side open the match against a bot, as worked out in
			// onCreate.
			match.first.rank = Integer.MAX_VALUE-1;
		} else if (isRunning) {
			match.first = gameManager.getOppForOVO(Card.lastId);
			match.first.rank = DatabaseManager.getMyPositionOVO(match.first);
		}

		roundText= findViewById(R.id.TVcurrentRoundOVO);
		opponentScoreText= findViewById(R.id.TVoppScoreOVO);
		yourScoreText= findViewById(R.id.TVyourScoreOVO);
		letterText= findViewById(R.id.TVletterOVO);
		categoryText= findViewById(R.id.TVcateOVO);
		timeText= findViewById(R.id.TVtimeOVO);
		wordListText= findViewById(R.id.TVlistOfWordsOVO);
		leftLayout= findViewById(R.id.RL_left_OVO);
		rightLayout= findViewById(R.id.RL_right_OVO);
		textInput= findViewById(R.id.ETenterWord_rightOVO);
		lettersInput = findViewById(R.id.ETenterWord_leftOVO);
		wordStatusIcon= findViewById(R.id.IVword_leftOVO);
		checkProgress= findViewById(R.id.PBcalculate_leftOVO);
		wordSbmt= new View(OneVsOneActivity.this);
		roundText.setText("1");

		setupAnimatedViews();

        loadProfilePictures();
		showOpText();
	}

	/**
	 * decide what to do next.
	 * @param state opponent's state: 1=submitted a word, 2=no word.
	 */
	private void handleRoundResult(int state) {
        if (isRunning) {
            // State 1 means the opponent had a word. If this side has not timed out, the local
            // player answers. If it timed out, the opponent scores.
            if (state == 1) {
                if (myState != 2) {
                    startNextRound(1);
                } else if (myState == 2) {
                    myState = -1;
                    opState = -1;
                    playRound(4, true);
                }
            } else if (state == 2) {
                if (myState == 1) {
                    myState = -1;
                    opState = -1;
                    playRound(1, true);
                } else if (myState == 2) {
                    myState = -1;
                    opState = -1;
                    playRound(4, false);
                } else if (myState == -1) {
                    startNextRound(1);
                }
            }
        }
    }

	/**
	 * initialize a group of views and set animations.
	 */
	private void setupAnimatedViews() {
		// Other methods rely on this order by index: animateRoundIn and animateRoundOut use 0 to
		// 4, and positions 3 and 4 are the two sides. Reordering this list changes which views
		// slide. The views must be looked up before this runs.
		viewsInAnimation= new ArrayList<View>();
		viewsInAnimation.add(categoryText); //position 0
		viewsInAnimation.add(letterText); //position 1
		viewsInAnimation.add(timeText); //position 2
		viewsInAnimation.add(leftLayout); //position 3
		viewsInAnimation.add(rightLayout); //position 4
		Animation slide= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fullout);
		for (View v: viewsInAnimation)
			v.startAnimation(slide); //run animation
	}

	/**
	 * show opponent's first name.
	 */
	private void showOpText() {
		// Only the first space-separated word of the title is shown. "Guest" is replaced by the
		// localized string.
		String formatName= match.first.getTitle().split(" ")[0].replace(" ","");
		if (formatName.equals("Guest")) {
			((JellyBeanSpanFixTextView) findViewById(R.id.TVoppTitleOVO)).setText(R.string.guest);
		} else
			((JellyBeanSpanFixTextView) findViewById(R.id.TVoppTitleOVO)).setText(formatName);
	}

	/**
	 * load picture to screen if there is one to be loaded.
	 */
	private void loadProfilePictures() {
        final CircularImageView myPicture= findViewById(R.id.picture_left_picOVO);
		final CircularImageView opponentPicture= findViewById(R.id.picture_right_picOVO);
        // Profiles whose extra ends in "CCA" or "CCR" (or "robot" for the opponent) load no remote
        // picture. Otherwise the small picture is fetched on a thread and posted to the view. On
        // IOException the picture stays as it is.
        if (!(profile.extra.endsWith("CCA") ||profile.extra.endsWith("CCR") )) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in= new URL("https://graph.facebook.com/" + profile.extra + "/picture?type=small").openConnection().getInputStream()) {
                        final Bitmap bm= BitmapFactory.decodeStream(in);
                        myPicture.post(new Runnable() {
                            @Override
                            public void run() {
                                myPicture.setImageBitmap(bm);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        if (!(match.first.extra.endsWith("CCA") || match.first.extra.endsWith("CCR") || match.first.extra.endsWith("robot"))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in= new URL("https://graph.facebook.com/" + match.first.extra + "/picture?type=small").openConnection().getInputStream()) {
                        final Bitmap bm= BitmapFactory.decodeStream(in);
                        opponentPicture.post(new Runnable() {
                            @Override
                            public void run() {
                                opponentPicture.setImageBitmap(bm);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
	
	/**
	 * check if word submission is allowed.
	 * @param input entered word.
	 * @return 1=blank, 2=wrong letter, too short or already used, 3=not in the word list, 4=ok.
	 */
	protected int validateWord(String input) {
        if (isRunning) {
            if (input.equals(""))
                return 1; //blank
            else {
                // letterIndex indexes the letters and categoryIndex the categories. Both are
                // set in playRound.
                if (!input.startsWith(missionLetter[match.letterIndex]))
                    return 2; //doesn't start with given letter, no submission
                // A single-letter word is rejected. For example, with letter "b", the input "b"
                // gives 2.
                if (input.length() <= 1)
                    return 2; //too short, no submission
                if (isUsed(input))
                    return 2; //not an original word, no submission
                // The word-list lookup runs last, after the cheap checks have passed.
                if (!DatabaseManager.isWordLegit(new PlayerSlot(new PlayerInfo(categories[match.categoryIndex], true, -1), input), langCode))
                    return 3; //not in the word list
                else
                    return 4; //all ok
            }
        }
        // Once the game has stopped, every word counts as blank.
        return 1;
	}
	
	/** Whether the round's used words hold this word, in any letter case. */
	private boolean isUsed(String word) {
		for (String s: match.usedWords)
			if (s.equalsIgnoreCase(word))
				return true;
		return false;
	}

	/**
	 * update small green tick.
	 * @param state 1=blank, 2 or 3=rejected, 4=ok.
	 */
	protected void updateCheckIcon(int state) {
		if (state == 1) {
			wordStatusIcon.setVisibility(View.INVISIBLE);
			wordAccepted = false;
		} else if (state == 2 || state== 3) { //bad word indication
            wordStatusIcon.setImageResource(R.drawable.word_not_ok);
            wordStatusIcon.setVisibility(View.VISIBLE);
            wordAccepted = false;
		} else if (state == 4) {
            wordStatusIcon.setImageResource(R.drawable.word_ok);
            wordStatusIcon.setVisibility(View.VISIBLE);
            // wordAccepted is set to true only for a fully valid word.
            wordAccepted = true;
		}
	}

    /**
     * check the current word after a short delay and submit it if it is still the same and valid.
     * @param text typed word to check.
     */
    protected void checkWordAsync(final String text) {
        if (!submitted)
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Waits 310 ms, then checks only if the text has not changed since. Faster
                    // typing skips the check for the earlier text.
                    ThreadUtils.sleep(310); // for delay between letters
                    if (text.equals(currWord) && isRunning) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkProgress.setVisibility(View.VISIBLE);
                                wordStatusIcon.setVisibility(View.INVISIBLE);
                            }
                        });
                        // Runs on the background thread, since validateWord may query the word
                        // list.
                        final int result = validateWord(lettersInput.getText().toString());
                        if (isRunning)
                            lettersInput.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!submitted)
                                        updateCheckIcon(result);
                                    checkProgress.setVisibility(View.INVISIBLE);
                                    if (text.equals(currWord) && result == 4 && !submitted&&isRunning) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A valid word must stay unchanged for another 400
                                                // ms before it is submitted, unless time runs out or
                                                // it was already submitted.
                                                ThreadUtils.sleep(400);
                                                if (!timeOver && !submitted)
                                                    if (text.equals(currWord))
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Set first, so later text changes and icon updates
                                                                // no longer act on this turn.
                                                                submitted = true;
                                                                wordAccepted = true;
                                                                lettersInput.setEnabled(false);
                                                                wordStatusIcon.setVisibility(View.INVISIBLE);
                                                                match.myWord = text;
                                                                match.usedWords.add(match.myWord);
                                                                wordSbmt.performClick();
                                                            }
                                                        });
                                            }
                                        }).start();
                                    } else //new word or denied
                                        wordAccepted = false;
                                }
                            });
                    }
                }
            });
    }

	/**
	 * set up the next round, show the summary and start the turn.
	 * @param whichRound 1 or 3 = local player's turn, 2 or 4 = opponent's turn.
	 * @param local whether the round score goes up.
	 */
	protected void playRound(int whichRound, Boolean local) {
		match.botChance= 80;
		// No room has been used yet on the first round, so that round shows no score change, no
		// word and no out-slide.
		Boolean firstRound= usedRooms.size()==0;
		// Rounds 1 and 3 deal the room on this side, and the local player answers first.
		myTurn= whichRound==1 || whichRound==3;
		myState= -1;
		String win= match.myWord;
		String lose= match.opponentWord;
		if (whichRound==1 || (whichRound==3&& isRunning)) {
			//pick an unused letter and category
			do {
                match.letterIndex = random.nextInt(missionLetter.length); //[0,length-1]
                match.categoryIndex = random.nextInt(categories.length); //[0,length-1]
            } while (usedRooms.contains(String.valueOf(match.letterIndex)+"_"+String.valueOf(match.categoryIndex)));
            usedRooms.add(String.valueOf(match.letterIndex)+"_"+String.valueOf(match.categoryIndex));
            match.round++;
			if (isRunning)
                gameManager.setCurrentLetterCateAndRoundOVO(match);
			if (!opIsBot&&isRunning) {
	            // 7 signals that the room is written. The opponent echoes 7 once it has read the
	            // room.
	            gameManager.setReadyOVO(profile, 7);
	            int polls;
	            outer:
	            while (true) {
	                polls = 0;
	                while (gameManager.isReadyOVO(match.first) != 7&& isRunning) { //wait till the opponent reads the letter
	                    ThreadUtils.sleep(100);
	                    polls++;
	                    // After 20 polls (about 2 s) with no echo, this side switches to 1 for 1.5
	                    // s, then back to 7, and restarts the wait.
	                    if (polls == 20) { //signal again if the opponent doesn't answer
	                        gameManager.setReadyOVO(profile, 1);
	                        ThreadUtils.sleep(1500);
	                        gameManager.setReadyOVO(profile, 7);
	                        continue outer;
	                    }
	                }
	                break;
	            }
	            if (isRunning) {
	                gameManager.setMyWordOVO(match);
	                gameManager.setReadyOVO(profile, 0);
	            }
			}
			if (!firstRound && isRunning) {
				// local true gives the point to this player, and the new score is stored.
				if (local && isRunning) {
					match.second.count++;
					gameManager.setMyScoreOVO(match);
				}
				if (whichRound == 3)
					showLastWord(win);
				else
					addWord("no word");
				blink();
				ThreadUtils.sleep(1200);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lettersInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
						textInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
					}
				});
				animateRoundOut(whichRound, true);
			}
			List<String> lines = new ArrayList<String>();
			if (firstRound)
				lines.add(getString(R.string.first_round));
			// The opponent's score comes first. For example, opponent 2 and you 1 gives "2 - 1"
			// followed by the for_opponent line.
			String t = String.valueOf(match.first.count) + " - " + String.valueOf(match.second.count);
			if (!firstRound) {
				if (match.second.count > match.first.count)
					t += "\n" + getString(R.string.for_you);
				else if (match.second.count < match.first.count)
					t += "\n" + getString(R.string.for_opponent);
			}
			lines.add(t);
			// A match ends at 3 points.
			if (match.second.count == 3 || match.first.count == 3)
				lines.add(getString(R.string.you_won_));
			else
				lines.add(getString(R.string.your_turn_));
			showRoundMessages(lines);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lettersInput.setEnabled(true);
					lettersInput.setText("");

					textInput.setText("");

					wordListText.setText("");
					match.usedWords.clear();
					opponentScoreText.setText(String.valueOf(match.first.count));
					yourScoreText.setText(String.valueOf(match.second.count));
					categoryText.setText(categories[match.categoryIndex]);
					letterText.setText(missionLetter[match.letterIndex]);
					roundText.setText(String.valueOf(match.round));
					if (local) {
						Animation spin = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.spin);
						yourScoreText.startAnimation(spin);
					}
				}
			});
			submitted = false;
			match.myWord = "";
			match.opponentWord = "";
			opState = -1;
			// Only a local win ends the game from this branch, through endGame and its winner
			// popup.
			if (match.second.count == 3) { // end game
				if (isRunning)
					endGame();
			} else if (isRunning) {
				animateRoundIn(whichRound, true);
				if (isRunning) {
					startCountdown();
					gameManager.setReadyOVO(profile, 0);
				}
			}
		}
		else if (isRunning) {
			if (!opIsBot && isRunning) {
				// Waits for the opponent to publish the room with 7, then loads it, takes the
				// opponent's word and echoes 7.
				while (gameManager.isReadyOVO(match.first) != 7 && isRunning) { //wait till the opponent writes the letter
					ThreadUtils.sleep(100);
				}
				if (isRunning) {
					gameManager.getCurrentLetterCateAndRoundOVO(match);
					lose = gameManager.getOppLastWord(match);
					gameManager.setReadyOVO(profile, 7);
				}
			} else if (isRunning) {
				//pick an unused letter and category
				do {
	                match.letterIndex = random.nextInt(missionLetter.length); //[0,length-1]
	                match.categoryIndex = random.nextInt(categories.length); //[0,length-1]
	            } while (usedRooms.contains(String.valueOf(match.letterIndex)+"_"+String.valueOf(match.categoryIndex)));
	            usedRooms.add(String.valueOf(match.letterIndex)+"_"+String.valueOf(match.categoryIndex));
				if (isRunning)
					gameManager.setCurrentLetterCateAndRoundOVO(match);
			}
			usedRooms.add(String.valueOf(match.letterIndex)+"_"+String.valueOf(match.categoryIndex));
			match.round++;
			if (!firstRound && isRunning) {
				// In this branch, local true gives the point to the opponent and shows the
				// opponent's word.
				if (local) {
					match.first.count++;
					addWord(lose);
				} else
					addWord("no word");
				blink();
				ThreadUtils.sleep(1200);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lettersInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
						textInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
					}
				});
				animateRoundOut(whichRound, true);
			}
			List<String> lines = new ArrayList<String>();
			if ((firstRound||!isRunning)&&isRunning)
				lines.add(getString(R.string.first_round));
			String t = String.valueOf(match.first.count) + " - " + String.valueOf(match.second.count);
			if (!firstRound) {
				if (match.second.count > match.first.count)
					t += "\n" + getString(R.string.for_you);
				else if (match.second.count < match.first.count)
					t += "\n" + getString(R.string.for_opponent);
			}
			lines.add(t);
			if (match.first.count == 3)
				lines.add(getString(R.string.you_lost_));
			else
				lines.add(getString(R.string.opponent_turn));
			showRoundMessages(lines);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lettersInput.setEnabled(false);
                    lettersInput.setText("");

                    textInput.setText("");

                    match.usedWords.clear();
                    opponentScoreText.setText(String.valueOf(match.first.count));
                    yourScoreText.setText(String.valueOf(match.second.count));
                    categoryText.setText(categories[match.categoryIndex]);
                    letterText.setText(missionLetter[match.letterIndex]);
                    roundText.setText(String.valueOf(match.round));
                    if (local) {
                        Animation spin = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.spin);
                        opponentScoreText.startAnimation(spin);
                    }
                    wordListText.setText("");
                }
            });
            match.myWord = "";
            match.opponentWord = "";
            opState = -1;
            submitted = false;

            // If the opponent reaches 3, the game leaves through exitToMenu with no winner popup.
            if (match.first.count == 3) { // end game
				if (isRunning)
                exitToMenu();
            } else if (isRunning) {
                animateRoundIn(whichRound, true);
                if (isRunning) {
                    startCountdown();
                    gameManager.setReadyOVO(profile, 0);
                    // The opponent answers first in this round, so this side waits for the
                    // opponent's state or lets the bot play.
                    startTurn();
                }
            }
		}
	}
	
}
