/*
 * Shows the end-of-round scoreboard for a room of players who submit words per category, then
 * sends the user on to the next round or back to the menu. onCreate runs initSummary on a
 * background thread, which loads the saved room, scores each category's words into summaryItems
 * (kept in the same index order as game.tiles), adds them to the stored totals, saves the room and
 * only then sorts the list for display. Tapping a row, including the automatic tap on the first
 * row, lists that player's scored words in a side frame or sliding menu. The continue button or
 * the countdown calls nextRound, which either opens the menu after the last round or marks the
 * user ready and polls the room status. Polling threads stop once the static running flag turns
 * false.
 */
package com.evtetia.countrycity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.ItemValueComparator;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.ListItem;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.Notice;
import com.evtetia.objects.PlayerInfo;
import com.evtetia.objects.Room;
import com.evtetia.objects.RoomFileStore;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ViewCleaner;
import app.ui.adapters.PlayerWordsAdapter;
import app.popup.PopupManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SummaryActivity extends SlidingActivity
{
	/**
	 * Room loaded from RoomFileStore in initSummary; its level and turn decide whether this is the
	 * last round.
	 */
	public Room game;
	private DatabaseManager gameManager;
	private ListView playerList;

	private ArrayAdapter<ListItem> playerAdapter;
	/**
	 * Backing list of the placeholder adapter that playerList holds until setupSummaryList
	 * replaces it.
	 */
	private ArrayList<ListItem> playerRows;
	private PlayerWordsAdapter wordsAdapter;

	/**
	 * One row per tile, built in tile order by computeScores so index i matches game.tiles index i
	 * until sortPlayers reorders it.
	 */
	private ArrayList<ListItem> summaryItems;
	private Button okButton;
	private JellyBeanSpanFixTextView wordsText;
	public PopupManager loadingDialog;
	/**
	 * Keeps the sliding menu closed on the first showPlayerWords call, which comes from the
	 * automatic first-row click rather than the user.
	 */
	private boolean firstOpen = true;
	private SlidingMenu mMenu;
	private ListView wordsList;
	private ProgressBar loadingBar;
	JellyBeanSpanFixTextView titleText;
	private Thread timerThread;
	/**
	 * Set in onCreate and used as the adapter context inside initSummary's UI runnable.
	 */
	private SummaryActivity self;
	public PopupManager adDialog;
	/**
	 * Every word entry that computeScores scored, with its points stored in count.
	 */
	ArrayList<Notice> wordScores;
	public PopupManager waitDialog;
	public PopupManager roundDialog;
	/**
	 * Set by nextRound, so neither the timer nor another press of the button calls it a second time.
	 */
	private boolean continueClicked = false;
	Animation timerAnimation = null;
	/**
	 * Stays true except just before this activity starts another one, so onPause pauses music only
	 * when the app is really left.
	 */
	private boolean navigatingAway = true;
	/** Indicates if this activity is running */
	static boolean running = true;
	private Card profile;
	private SummaryAdapter summaryAdapter;
	private JellyBeanSpanFixTextView timerText;
	/**
	 * Polled by askToExit and handed to the back-press popup; a true value starts the exit flow.
	 */
	Flag exitFlag = new Flag(false);
	public PopupManager exitDialog;
	
	/**
	 * Runs on the UI thread from initSummary, after okButton and playerList have been found.
	 */
	private void setupListeners()
	{
		okButton.setSoundEffectsEnabled(false);
		okButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoundPlayer.playSound(SummaryActivity.this, 0);
				// Guards against a second nextRound, which would raise game.level twice.
				if(!continueClicked)
					nextRound();
			}
		});
		playerList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
			{
				final ListItem item = (ListItem)parent.getItemAtPosition(position);
				// showPlayerWords builds a word list and posts its own UI work, so it is called
				// off the UI thread here.
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The click sound plays only in the sliding-menu layout, where the words
						// open in a separate menu.
						if(findViewById(R.id.leftFrameSummaryI)==null)
							SoundPlayer.playSound(SummaryActivity.this, 8);
						showPlayerWords(item);
					}
				});
				t.start();
			}
		});
	}
	
	/**
	 * Returns the scored entries whose userId matches the row's title (the player id), skipping
	 * any with zero points; the order follows wordScores.
	 */
	private List<Notice> getPlayerWords(ListItem item)
	{
		List<Notice> playerWords = new ArrayList<Notice>();
		for (Notice entry : wordScores)
		{
			if(entry.count>0 && entry.userId.equals(item.title))
				playerWords.add(entry);
		}
		return playerWords;
	}

	/**
	 * Returns the index of the tile whose extra equals the id, or -1; this index is also the
	 * summaryItems index only while that list is still unsorted.
	 */
	private int indexOfPlayer(String ID)
	{
		int i = 0;
		for (Card t : game.tiles)
		{
			if(t.extra.equals(ID))
				return i;
			i++;
		}
		return -1;
	}
	
	/**
	 * Renders a ranked row: position+1 as the rank, count as the points from this round and score
	 * as the new total set by applyScores.
	 */
	private class SummaryAdapter extends ArrayAdapter<ListItem>
	{
		public SummaryAdapter()
		{
			super(SummaryActivity.this, R.layout.list_of_summary, summaryItems);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if(view == null)
				view = getLayoutInflater().inflate(R.layout.list_of_summary,
					parent, false);
			ListItem currentItem = summaryItems.get(position);

			JellyBeanSpanFixTextView textView = view.findViewById(R.id.TVplayerName);
			textView.setText(currentItem.description);

			textView = view.findViewById(R.id.TVpostion);
			textView.setText(String.valueOf(position+1));

			textView = view.findViewById(R.id.TVroundScore);
			textView.setText(String.valueOf(currentItem.count));

			textView = view.findViewById(R.id.TVsummary);
			textView.setText(String.valueOf(currentItem.score));

			
			view.setBackgroundResource(currentItem.background);
			
			ImageView img = view.findViewById(R.id.playerImg);
			img.setImageBitmap(currentItem.image);
			
			SummaryAdapter.this.notifyDataSetChanged();
			return view;
		}
	}

	/**
	 * Runs on a background thread from onCreate. The order matters: computeScores and applyScores
	 * depend on summaryItems matching game.tiles by index, so sortPlayers must come after both.
	 */
	private void initSummary()
	{
		Bundle b = getIntent().getExtras();
		profile = b.getParcelable("profile_details");
		
		DatabaseManager.context = SummaryActivity.this;
		gameManager = DatabaseManager.getInstance();
		game = RoomFileStore.loadRoom(SummaryActivity.this);

		summaryItems = new ArrayList<ListItem>();
		wordScores = new ArrayList<Notice>();
		
		computeScores();
		applyScores();

		// Only the room master also updates the first bot's score, through selectBotPlayer.
		gameManager.updateMyScore(game, profile);
		
		if(gameManager.isOwnRoomMaster(profile.extra, game))
			selectBotPlayer();
		
		// Sorting also gives the first row the gold background, so this runs even when the order
		// would not change.
		sortPlayers();	//always call for color
		
		// Waits until the UI runnable below has found the list, set an adapter and filled it, then
		// clicks row 0 so the top player's words appear without a tap.
		Thread selectFirst = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(running && playerList == null)
					ThreadUtils.sleep(300);
				while(running && playerList.getAdapter() == null)
					ThreadUtils.sleep(300);
				while(running && playerList.getAdapter().isEmpty())
					ThreadUtils.sleep(300);
				if(running)
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							playerList.performItemClick(playerList.getAdapter().getView(0, null, null), 0, playerList.getAdapter().getItemId(0));					
						}
					});
			}
		});
		selectFirst.start();
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Set up the list
				playerList = findViewById(R.id.listofplayersSumm);
				playerRows = new ArrayList<ListItem>();
				playerRows.clear();
				// A placeholder empty adapter; setupSummaryList swaps in SummaryAdapter a few
				// lines later.
				playerAdapter = new ArrayAdapter<ListItem>(self,
					android.R.layout.simple_list_item_1, playerRows);
				playerList.setAdapter(playerAdapter);
				playerAdapter.notifyDataSetChanged();
				playerList.setFocusable(true);
				playerList.setFocusableInTouchMode(true);
				playerList.refreshDrawableState();

				okButton = findViewById(R.id.ButtIdoneSUM);
				wordsText = findViewById(R.id.TVDisWords);
				
				showWordList();
				setupListeners();
				setupSummaryList();
				
				JellyBeanSpanFixTextView round = findViewById(R.id.TVround_numAS); 
				round.setText("("+String.valueOf(game.level)+"/"+String.valueOf(game.turn)+")");
				// Last round when level is at least turn: for example level 3 of turn 3 gives 4 >
				// 3, so the button leads to the menu and the result popup shows instead of the
				// countdown.
				if(game.level + 1 > game.turn)
				{
					okButton.setText(R.string.back_to_menu);
					okButton.setBackgroundResource(R.drawable.butt_white);
					((LinearLayout)findViewById(R.id.LLtimerS)).setVisibility(View.INVISIBLE);
					showRoundResult();
				}
				else
				{
					Animation a = AnimationUtils.loadAnimation(SummaryActivity.this, R.anim.fullout);
					((LinearLayout)findViewById(R.id.LLtimerS)).startAnimation(a);
					startTimer();
				}
				// Started in both cases so a back press can end the game from any round.
				askToExit();
			}
		});
	}

	/**
	 * Called off the UI thread. Without the right-hand frame the words go into the sliding menu,
	 * which opens only after the first call; with the frame, sliding by touch is turned off and
	 * the words show in place.
	 */
	private void showPlayerWords(final ListItem item)
	{
		View rightSide = findViewById(R.id.leftFrameSummaryI);
		List<Notice> playerWords = new ArrayList<Notice>();
		if(rightSide == null)//open as sliding menu
		{
			mMenu = getSlidingMenu();
			wordsList = mMenu.findViewById(R.id.LVplayer_summary);
			titleText = mMenu.findViewById(R.id.TVtitlePS);
			loadingBar = mMenu.findViewById(R.id.PBloadingPSF);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					loadingBar.setVisibility(View.VISIBLE);
					getSlidingMenu().setBehindOffset(100);
					if(!firstOpen)
						mMenu.showMenu(true);
					firstOpen = false;
				}
			});
			playerWords = getPlayerWords(item);
			wordsAdapter = new PlayerWordsAdapter(mMenu.getContext(), playerWords, profile);
		}
		else//open as right frame
		{
			wordsList = rightSide.findViewById(R.id.LVplayer_summary);
			titleText = rightSide.findViewById(R.id.TVtitlePS);
			loadingBar = rightSide.findViewById(R.id.PBloadingPSF);			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					loadingBar.setVisibility(View.VISIBLE);
					getSlidingMenu().setTouchModeAbove(2);// no touch mode
				}
			});
			playerWords = getPlayerWords(item);
			wordsAdapter = new PlayerWordsAdapter(rightSide.getContext(), playerWords, profile);
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				titleText.setText(""+item.description + getString(R.string._summary));
				wordsList.setAdapter(wordsAdapter);
				loadingBar.setVisibility(View.INVISIBLE);
			}
		});
		// Row animation is turned off for good, through the shared static flag, once the user
		// starts scrolling.
		wordsList.setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged (AbsListView view, int scrollState)
			{
				PlayerWordsAdapter.animateRows = false;
			}
			@Override
			public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{}
		});
	}
	
	private void setupSummaryList()
	{
		summaryAdapter = new SummaryAdapter();
		playerList.setAdapter(summaryAdapter);
		summaryAdapter.notifyDataSetChanged();
		playerList.refreshDrawableState();
	}

	/**
	 * Joins the disapproved words with ", ", giving "a, b, c" for three words, and shows the none
	 * string when the list is empty.
	 */
	private void showWordList()
	{
		List<String> wordList = gameManager.getDisapproveWords(game);
		int num = wordList.size();
		int counter = 1;
		String words = "";
		for (String str : wordList)
		{
			if(counter < num)
				words += str + ", ";
			else
				words += str;
			counter++;
		}
		wordsText.setText(words);
		if(words.isEmpty())
			wordsText.setText(R.string.none);
		wordsText.setSelected(true);
	}
	
	/**
	 * Returns the user's 1-based rank in the sorted list, or 10 if the profile id is not found,
	 * which showRoundResult treats as a losing place.
	 */
	private int getPlayerPosition()
	{
		int i = 0;
		while (i<summaryItems.size())
		{
			if(summaryItems.get(i).title.equals(profile.extra))
				return i+1;
			i++;
		}
		return 10;
	}

	private void sortPlayers()
	{
		// Sort the players and mark the first one
		Collections.sort(summaryItems, new ItemValueComparator());
		if(!summaryItems.isEmpty()) summaryItems.get(0).background = R.drawable.listview_gold;
	}
	
	/**
	 * A word counts as unique when no other user has the same word; repeats by the same user do
	 * not count against it.
	 */
	private boolean isUniqueWord(Notice curWord, ArrayList<Notice> allWords )
	{
		for (Notice word : allWords)
			if (curWord.word.equals(word.word) && !curWord.userId.equals(word.userId))
				return false;
		return true;
	}
	/**
	 * Scores only the first tile whose id ends with "CCR".
	 */
	private void selectBotPlayer()
	{
		Card findBot = null;
		for(Card c : game.tiles)
		{
			if(c.extra.endsWith("CCR"))
			{
				findBot = c;
				break;
			}
		}
		if(findBot!=null)
			gameManager.updateMyScore(game, findBot);
	}
	
	/**
	 * Starts a thread that polls exitFlag every 300 ms. After the last round it goes straight to
	 * the menu; otherwise it asks for confirmation, and a "no" clears the flag and starts a fresh
	 * watcher thread.
	 */
	private void askToExit()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(running && exitFlag.value==false)
					ThreadUtils.sleep(300);
				if(running)
					runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									switch(which)
									{
										case DialogInterface.BUTTON_POSITIVE:
											Random r = new Random();
											SharedPreferences prefs = getSharedPreferences("file", Context.MODE_PRIVATE);
											Editor e = prefs.edit();
											// Stores a random 0 or 1 under "fullScreenAd" before
											// leaving for the menu, as nextRound also does.
											e.putInt("fullScreenAd", r.nextInt(2));	//returns 0 or 1
											e.commit();
											Thread t = new Thread(new Runnable()
											{
												@Override
												public void run()
												{
													// goToMenu blocks while it polls, so it runs on its
													// own thread instead of the UI thread.
													goToMenu();
												}
											});
											t.start();
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											exitFlag.value = false;
											askToExit();
											break;
									}
								}
							};
							AlertDialog.Builder builder = new AlertDialog.Builder(SummaryActivity.this);
							builder.setMessage(R.string.are_you_sure_you_want_to_exit_).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener);
							builder.setCancelable(false);
							
							if(game.level>game.turn)//if last round
							{
								Random r = new Random();
								SharedPreferences prefs = getSharedPreferences("file", Context.MODE_PRIVATE);
								Editor e = prefs.edit();
								e.putInt("fullScreenAd", r.nextInt(2));	//returns 0 or 1
								e.commit();
								Thread t = new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										goToMenu();
									}
								});
								t.start();							
							}
							else
								builder.show();
						}
					});
			}
		});
		t.start();
	}
	
	/**
	 * For example, with turn 3 and level 3 the level becomes 4 > 3, so the menu opens; at lower
	 * levels the user is marked ready through waitForOthers.
	 */
	private void nextRound()
	{
		continueClicked = true;
		game.level++;
		if(game.level > game.turn)
		{
			Random r = new Random();
			SharedPreferences prefs = getSharedPreferences("file", Context.MODE_PRIVATE);
			Editor e = prefs.edit();
			e.putInt("fullScreenAd", r.nextInt(2));	//returns 0 or 1
			e.commit();
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					goToMenu();
				}
			});
			t.start();
		}
		else
			waitForOthers();
	}
	
	/**
	 * Fills summaryItems with each tile's id, name and picture, then scores each category. If all
	 * of a category's entries share one user, each entry gets 15. Otherwise a word no other user
	 * gave gets 10 and a shared word gets 5. Example: A "Paris", B "Paris", B "Rome" gives A 5 and
	 * B 5+10=15.
	 */
	public void computeScores()
	{
		for (int i = 0; i < game.tiles.size(); i++)
		{
			summaryItems.add(new ListItem());
			summaryItems.get(i).title = game.tiles.get(i).extra;
			summaryItems.get(i).description = game.tiles.get(i).getTitle();
			summaryItems.get(i).count = 0;
			summaryItems.get(i).score = 0;
			if((!summaryItems.get(i).title.endsWith("CCA")) && (!summaryItems.get(i).title.endsWith("CCR")))
			{
				// Ids without the "CCA" or "CCR" suffix get a small picture downloaded over HTTPS;
				// a failed read leaves the image unset.
				try (InputStream in = new URL("https://graph.facebook.com/" + summaryItems.get(i).title + "/picture?type=small").openConnection().getInputStream())
				{
					summaryItems.get(i).image = BitmapFactory.decodeStream(in);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
				if(summaryItems.get(i).title.endsWith("CCR"))
					summaryItems.get(i).image = BitmapFactory.decodeResource(getResources(), R.drawable.mustachebot_small);
				else
					summaryItems.get(i).image = BitmapFactory.decodeResource(getResources(), R.drawable.com_facebook_profile_default_icon);
		}

		for (PlayerInfo category : game.players)
		{
			ArrayList<Notice> wordsToCategory = gameManager.getWordsInCate(game, category);

			if(wordsToCategory.size() > 0)
			{
				boolean allSame = true;
				String firstUserId = wordsToCategory.get(0).userId;
				
				for (Notice curEntry : wordsToCategory)
					if(!firstUserId.equals(curEntry.userId))	//if the IDs are different
					{
						allSame = false;
						break;
					}
				for (Notice curEntry : wordsToCategory)
				{
					// Entries whose user has no tile are logged and scored for no one.
					int i = indexOfPlayer(curEntry.userId);
					if(i==-1)
					{
						Log.println(Log.ERROR, "calScores()", "i = -1,  userID = " + curEntry.userId);
						continue;
					}
					if(allSame)
					{
						summaryItems.get(i).count += 15;
						curEntry.count = 15;
						wordScores.add(curEntry);
					}
					else
						if(isUniqueWord(curEntry, wordsToCategory))
						{
							summaryItems.get(i).count += 10;
							curEntry.count = 10;
							wordScores.add(curEntry);
						}
						else
						{
							summaryItems.get(i).count += 5;
							curEntry.count = 5;
							wordScores.add(curEntry);
						}
				}
			}
		}
	}
	/**
	 * Called off the UI thread because it sleeps while polling. It waits while both
	 * DatabaseManager threads are alive, so it moves on once either one has ended, then opens the
	 * menu on the UI thread.
	 */
	public void goToMenu()
	{
		DatabaseManager.keepUpdating = false;
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				adDialog = new PopupManager(SummaryActivity.this);
				adDialog.showWaitingWithWords(null);
			}
		});
		t.start();
		
		while(running && DatabaseManager.refreshThread.isAlive() && DatabaseManager.updateThread.isAlive())
			ThreadUtils.sleep(100);
		if(running)
			runOnUiThread(new Runnable()
			{
				public void run() 
				{
					ActivityHelper.cleanUp(SummaryActivity.this);
					DatabaseManager.activePositions = new ArrayList<>();
					gameManager.setUserAFK(profile, game);
					// Clearing navigatingAway before startActivity keeps onPause from pausing the
					// music during this switch.
					navigatingAway = false;
					Intent intent = new Intent().setClass(SummaryActivity.this, MenuActivity.class);
					intent.putExtra("profile_details", (Parcelable) profile);
					startActivity(intent);
					finish();
					// Stops this activity's polling threads, which all check running.
					running = false;
				}
			});
	}
	/**
		Starts the countdown to the next round.
	 */
	public void startTimer()
	{
		((LinearLayout)findViewById(R.id.LLtimerS)).startAnimation(timerAnimation = AnimationUtils.loadAnimation(SummaryActivity.this, R.anim.push_left_in));				
		// The countdown starts from whatever number the label holds; the thread posts 31
		// one-second ticks, because secToWait runs from 30 down to -1, and then stops, or stops
		// earlier when running turns false.
		timerText = findViewById(R.id.TVtimer_secS);
		timerThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int secToWait = 30;
				while(true)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
					runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							int time = 0;
							try
							{
								// Counts down from the number on screen. The tick after 0 calls
								// nextRound unless it already ran.
								// Non-numeric text is ignored.
								time = Integer.valueOf(timerText.getText().toString())-1;
								if(time!=-1)
								{
									timerText.setText(String.valueOf(time));
									timerText.refreshDrawableState();
								}
								else
									if(!continueClicked)
										nextRound();								
							}
							catch (NumberFormatException n)
							{
							}
						}
					});
					secToWait--;
					if(!running)
						return;
					if(secToWait == -1)
						break;
				}
			}
		});
		timerThread.start();
	}

	/**
	 * Ranks 1 to 3 show the winner popup and ranks 4 and up show the lose popup. The stats call
	 * passes 1 instead of 0 as its second argument only for rank 1, along with the user's new
	 * total.
	 */
	protected void showRoundResult()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final int position = getPlayerPosition();
				if(roundDialog!=null)//Prevent double pop up
					roundDialog.dismissDialog();
				roundDialog = new PopupManager(SummaryActivity.this);
				if(position < 4)
				{
					Thread t = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							roundDialog.showWinnerFrame(position, profile.getTitle());	
						}
					});
					t.start();
					if(position == 1)
						gameManager.updateMyStats(profile, 1, profile.count, 0, 0);
					else
						gameManager.updateMyStats(profile, 0, profile.count, 0, 0);
				}
				else
				{
					Thread t = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							roundDialog.showLose(position);						
						}
					});
					t.start();
					gameManager.updateMyStats(profile, 0, profile.count, 0, 0);
				}
			}
		});
		t.start();
	}

	@Override
	public void onBackPressed()
	{
		Thread t = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				if(exitDialog!=null)//Prevent double pop up
					exitDialog.dismissDialog();
				exitDialog = new PopupManager(SummaryActivity.this);
				// The popup gets exitFlag, which the askToExit thread is polling.
				exitDialog.showBackFrame(exitFlag);
			}
		});
		t.start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summary);
		setBehindContentView(R.layout.player_summary_frame);
		// Clears the running flags of the other game screens so their polling threads stop, and
		// marks this one running.
		AddWordsActivity.running = false;
		CheckUsersWordsActivity.running = false;
		RoomActivity.alive = false;
		RunLetterActivity.running = false;
		running = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		self = this;
		
		loadingDialog = new PopupManager(this);
		loadingDialog.loadingText = getString(R.string.loading_);
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				loadingDialog.showWaitingWithWords(null);
			}
		});
		t.start();

		// initSummary does network reads, which Android refuses on the main thread, so it runs
		// here and closes the loading popup when done.
		Thread prepare = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				initSummary();
				if(loadingDialog!=null)
					loadingDialog.dismissDialog();
			}
		});
		prepare.start();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		ViewCleaner.clean(findViewById(R.id.checkWords));
		ViewCleaner.cleanList(summaryItems);
		System.gc();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		if(!MusicPlayer.paused && navigatingAway)
		{
			MusicPlayer.pauseAll();
			MusicPlayer.paused = true;
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		MusicPlayer.paused = false;
		MusicPlayer.playMusic(this, MusicPlayer.CHERRY);
	}
	/**
	 * Adds each row's round points to its tile total. t is the same object as game.tiles.get(i),
	 * so score gets the new total: for example 20 earlier plus 15 now gives 35 for both. The room
	 * is saved, and profile.count takes the user's total, or tile 0's if the id is missing.
	 */
	public void applyScores()
	{
		int i = 0;
		int myPos = 0;
		for (Card t : game.tiles)
		{
			game.tiles.get(i).count = summaryItems.get(i).count + t.count;
			summaryItems.get(i).score = t.count;
			summaryItems.get(i).title = t.extra;
			if(summaryItems.get(i).title.equals(profile.extra))
				myPos = i;
			i++;
		}
		RoomFileStore.saveRoom(game,SummaryActivity.this);
		profile.count = game.tiles.get(myPos).count;
	}
	/**
	 * Called on the UI thread. It shows a waiting popup and starts a thread that saves the room,
	 * marks the user ready once, and polls the room status every second until it reads 7 or 2.
	 * Then it opens RunLetterActivity.
	 */
	protected void waitForOthers()
	{
		if(waitDialog!=null)//Prevent double pop up
			waitDialog.dismissDialog();
		waitDialog = new PopupManager(SummaryActivity.this);

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(waitDialog!=null)//Prevent double pop up
					waitDialog.dismissDialog();
				waitDialog.loadingText = getString(R.string.waitng_for_other_players);
				waitDialog.showWaitingWithWords(null);
			}
		});
		t.start();
		
		Thread goToNextRound = new Thread(new Runnable()
		{
			private boolean setReady = true;
			private boolean readyBots = true;
			@Override
			public void run()
			{
				RoomFileStore.saveRoom(game, SummaryActivity.this);
				int status = gameManager.getRoomStatus(game);
				// Because setReady is part of the condition, the loop keeps going while it is
				// still true, even when running is false.
				while((running && status != 7 && status != 2) || setReady)
				{
					if(setReady && status != 7 && status != 2)
					{
						gameManager.setIfUserReady(profile, game, 1);
						setReady = false;
					}
					// Only the room master readies the bots, once, and moves the room on after
					// every player is ready.
					if(gameManager.isOwnRoomMaster(profile.extra, game))
					{
						if(readyBots)
							gameManager.setBotsReady(game, 1);
						readyBots = false;
						if(gameManager.isAllReady(game))
						{
							if(game.level>game.turn)//if last round
							{
								gameManager.updateGameStatus(7, game);//Time to celebrate :D	
								break;
							}
							else
							{
							    Random r = new Random();
							    // Picks a random index into the Heb array when mode is 1,
							    // otherwise the Eng array, and redraws every 100 ms until the
							    // index is not in game.history.
							    do
							    {
							    	ThreadUtils.sleep(100);
									if (game.mode == 1)
										game.bonus = r.nextInt(getResources().getStringArray(R.array.Heb).length);
									else
										game.bonus = r.nextInt(getResources().getStringArray(R.array.Eng).length);
									if(!running)
										break;
								}while(game.history.contains(game.bonus));
							    gameManager.preparationsToNewRound(game);
								gameManager.updateGameStatus(2, game);	
								gameManager.setAllNotReady(game);
								break;
							}
						}
					}
					if(running)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						status = gameManager.getRoomStatus(game);
					}
				}
				if(running)
					runOnUiThread(new Runnable()
					{
						public void run() 
						{
							ActivityHelper.cleanUp(SummaryActivity.this);
							navigatingAway = false;
							Intent intent = new Intent().setClass(SummaryActivity.this, RunLetterActivity.class);
				    		intent.putExtra("profile_details", (Parcelable) profile);
				    		startActivity(intent);
				    		finish();
				    		running = false;
						}
					});
			}
		});
		goToNextRound.start();		
	}
}
