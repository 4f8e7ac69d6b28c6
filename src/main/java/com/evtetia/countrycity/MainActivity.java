/*
 * Runs the game's login screen. It restores or opens a Facebook session, loads the user's name and
 * picture, and lets the player continue as that Facebook user or as a guest, then starts
 * MenuActivity with a Card describing the player. Work is split between the UI thread and worker
 * threads. They share fields such as connected, profile, facebookId and the PopupManager loaders,
 * and they wait on flags by polling with ThreadUtils.sleep. onCreate starts the database connect
 * thread, and connectWithMode and onClick poll its isAlive before they read connected. The screen
 * also offers share buttons, an update check, an ad prefetch counted in shared preferences, and a
 * language switch that restarts the activity.
 */
package com.evtetia.countrycity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import app.popup.PopupManager;

import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.CircularImageView;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.MusicTrack;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ViewCleaner;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements OnClickListener {

	public static String generatedName = "";
	/**
	 * Written only by the connect thread from DatabaseManager.connect(). It stays false until that
	 * call returns, which is why readers first wait for connectThread to end.
	 */
	private Boolean connected = false;
	/**
	 * Holds the two panels hidden in setupLayouts. animateLayoutsIn slides them in in list order,
	 * with the Facebook panel first.
	 */
	private List<View> layoutsToAnimate;
	private DatabaseManager gameManager;
	/**
	 * The player card passed to MenuActivity. It is built from the Facebook profile in
	 * refreshLoginState, or from a guest id in the anonymous button handler and connectWithMode.
	 */
	private Card profile;
	private Locale currentLocale;
	private ImageView facebookButton;
	private ImageView anonymousButton;
	private ImageView twitterButton;
	private ImageView facebookShareButton;
	private ImageView googlePlusButton;
	private CircularImageView profilePicture;
	/**
	 * Set to false just before MenuActivity starts, so onPause leaves the music playing across the
	 * switch.
	 */
	private Boolean returnToMain = true;
	private JellyBeanSpanFixTextView facebookLabel;
	private JellyBeanSpanFixTextView welcomeText;
	/**
	 * These fields are filled by the /me request callback and read by the worker in
	 * refreshLoginState after fetchFacebookProfile returns. They keep their previous values (empty
	 * at first) when a response carries no id.
	 */
	String facebookId = "";
	String userName = "";
	String userEmail = "";
	Bitmap profileBitmap = null;
	GraphObject graphUser = null;
	URL pictureUrl = null;
	/**
	 * The handshake flag between the request callback and the polling loop in
	 * fetchFacebookProfile.
	 */
	boolean profileLoaded = false;
	/**
	 * Started once in onCreate. Other threads wait for it by polling isAlive rather than by
	 * joining it.
	 */
	private Thread connectThread;

	/**
	 * A single instance is reused for restoreSession, every open request and
	 * addCallback/removeCallback, so onStop removes the same object that onStart added.
	 */
	private Session.StatusCallback sessionCallback = new LoginStateListener();

	/**
	 * Re-runs refreshLoginState on every session change, including failed opens. The exception
	 * argument is ignored, so the views simply follow the session's isOpened state.
	 */
	private class LoginStateListener implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {

			MainActivity.this.refreshLoginState();
		}
	}

	/**
	 * Blocks its caller until the /me request callback has run. It is called from the worker in
	 * refreshLoginState, and it starts the request through runOnUiThread while the calling thread
	 * waits.
	 */
	private void fetchFacebookProfile() {

		// Reset before the request starts, so the loop below waits for this request's callback and
		// not one from an earlier call.
		profileLoaded = false;

		// Get the current session, it should already be open on this line
		final Session fbSession = Session.getActiveSession();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Create the request to get user's info
				new Request(fbSession, "/me", null, HttpMethod.GET, new Request.Callback() {

					@Override
					public void onCompleted(Response response) {

						graphUser = response.getGraphObject();
						FacebookRequestError error = response.getError();

						// Profile fields are copied only when the response has a graph object with
						// an id. On an error the message is formatted but no field changes.
						if (graphUser != null) {

							if (graphUser.getProperty("id") != null) {

								facebookId = (String) graphUser.getProperty("id");
								userName = (String) graphUser.getProperty("name");
								userEmail = (String) graphUser.getProperty("email");
							}
						} else if (error != null) {

							String toastText = "";
							toastText += String.format("Error: %s", error.getErrorMessage());
						}
						// Set on every path, success or error, so the caller's wait always ends
						// once the callback runs.
						profileLoaded = true;
					}

				// Execute the request asynchronously
				}).executeAsync();
			}
		});

		// Polls every 100 ms and returns only after the callback above has set the flag.
		while (!profileLoaded) {

			ThreadUtils.sleep(100);
		}
	}

	/**
	 * When fbSession.isOpened() is true, the profile and picture load on a worker thread and the views
	 * update through runOnUiThread. Otherwise the welcome views are cleared directly, so this must
	 * be called on the UI thread.
	 */
	private void refreshLoginState() {

		final Session fbSession = Session.getActiveSession();

		if (fbSession.isOpened()) {
			
			// AsyncTask.execute moves the network work off the UI thread. The waiting popup is
			// created on yet another thread, so showing it does not hold up the fetch.
			AsyncTask.execute(new Runnable() {
				
				@Override
				public void run() {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							profileLoader = new PopupManager(MainActivity.this);
							profileLoader.showWaitingWithWords(null);
						}
					}).start();
					
					// Every failure here, including a bad URL, a failed connection or a bad image,
					// is only printed. The UI update below still runs with whatever fields were
					// set.
					try {

						// Fetch facebook info
						MainActivity.this.fetchFacebookProfile();

						// Fetch profile image
						pictureUrl = new URL("https://graph.facebook.com/" + facebookId + "/picture?type=small");

						// Decode the profile picture
						profileBitmap = BitmapFactory.decodeStream(pictureUrl.openConnection().getInputStream());
					} catch (MalformedURLException e) {

						e.printStackTrace();
					} catch (IOException e) {

						e.printStackTrace();
					} catch (Exception e) {

						e.printStackTrace();
					}
					
					// profileLoader is assigned by the popup thread started above, so it can still
					// be null at this point.
					if (profileLoader != null) {

						profileLoader.dismissDialog();
					}
					
					runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
							
							facebookLabel.setText(R.string.login_play);
							
							profilePicture.setVisibility(View.VISIBLE);
							
							welcomeText.setText(getResources().getString(R.string.welcome_back_) + " " + userName);
	
							/*
							 * Set picture only if the bitmap was loaded
							 */
							profilePicture.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	
							if (profileBitmap != null) {
	
								profilePicture.setImageBitmap(profileBitmap);
								profilePicture.setBorderColor(getResources().getColor(R.color.GrayLight));
								profilePicture.invalidate();
							}
	
							// A non-null graph object means /me answered. Without it no Card is
							// made, and a later tap on the login button shows the failure toast in
							// onClick.
							if (graphUser != null) {
	
								profile = new Card(userName, "https://graph.facebook.com/" + facebookId + "/picture?type=normal", userEmail, facebookId, facebookId);
							} else {
	
								Toast.makeText(MainActivity.this, R.string.sorry_but_we_faild_connecting_you_to_the_server_please_try_late_, Toast.LENGTH_LONG).show();
							}
						}
					});
					
					// This runs on both branches, so the hidden panels slide in whether or not isOpened()
					// is true.
					animateLayoutsIn();
				}
			});
		} else {

			welcomeText.setText("");
			profilePicture.setImageBitmap(null);
			profilePicture.setVisibility(View.INVISIBLE);
			facebookLabel.setText(R.string.login_from_facebook);
			
			animateLayoutsIn();
		}
	}

	/**
	 * Downloads text from a fixed URL on a new thread and splits it on a fixed marker. The second
	 * piece is read as an integer and compared with R.string.version with its dots removed. For
	 * example, version "1.2.3" becomes 123, so a remote value of 124 shows the update dialog.
	 */
	public void checkForUpdate() {

		new Thread(new Runnable() {

			public void run() {

				URL url;

				try {

					url = new URL("http://www.youtube.com/oembed?url=http://www.youtube.com/watch?v=rexaa3REhF8&format=xml");
					URLConnection urlConnection = url.openConnection();

					StringBuilder responseStrBuilder = new StringBuilder();

					try (BufferedReader bufferReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {

						String inputStr;

						while ((inputStr = bufferReader.readLine()) != null) {

							responseStrBuilder.append(inputStr);
						}
					}

					// If the marker is missing, split returns one element. Index 1 then throws,
					// and the final catch swallows it, so no dialog appears.
					String[] latestVersion = responseStrBuilder.toString().split("A1b2A");

					int latestVersionNumber = Integer.valueOf(latestVersion[1]);

					// Removing the dots turns the dotted version into one number. The result is
					// only comparable when the remote value is written the same way.
					int currentVersionNumber = Integer.valueOf(getString(R.string.version).replace(".", ""));

					if (latestVersionNumber > currentVersionNumber) {

						// The AlertDialog must be built and shown on the UI thread, while this
						// code runs on the download thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										switch (which) {

										// The positive button opens this app's store page by
										// package name through a market URI. The negative button
										// only closes the dialog.
										case DialogInterface.BUTTON_POSITIVE:

											Uri uri = Uri.parse("market://details?id="+ getApplicationContext().getPackageName());
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(intent);
											break;

										case DialogInterface.BUTTON_NEGATIVE:

											break;
										}
									}
								};

								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setMessage(R.string.new_critical_update_available_this_version_may_not_work_)
										.setPositiveButton(R.string.update_now_, dialogClickListener)
										.setNegativeButton(R.string.not_now, dialogClickListener).show();
							}
						});
					}
				} catch (MalformedURLException e) {

					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				} catch (NumberFormatException e) {

					e.printStackTrace();
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}).start();
	}

	public PopupManager profileLoader;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		// Fetch Facebook session, in case the app came back from a killed
		// instance
		Session fbSession = Session.getActiveSession();

		// An active session survives in memory when only the activity was recreated. Otherwise it
		// is restored from the saved Bundle, or a new one is created, and then made active.
		if (fbSession == null) {

			if (savedInstanceState != null) {

				fbSession = Session.restoreSession(this, null, sessionCallback, savedInstanceState);
			}

			if (fbSession == null) {

				fbSession = new Session(this);
			}

			Session.setActiveSession(fbSession);

			// A token cached from an earlier login was loaded. The session is opened again with
			// the same email permission, and sessionCallback refreshes the views when the state
			// changes.
			if (fbSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {

				Session.OpenRequest fbRequest = new Session.OpenRequest(this);
				fbRequest.setPermissions(Arrays.asList("email"));
				fbRequest.setCallback(sessionCallback);
				fbSession.openForRead(fbRequest);
			}
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Set before getInstance() and startConnectThread(), so both run with this activity as the
		// static context.
		DatabaseManager.context = this;

		gameManager = DatabaseManager.getInstance();
		
		// Starting the connection this early lets it overlap the rest of setup. The login paths
		// wait for it before reading connected.
		startConnectThread();

		MusicPlayer.playMusic(this, new MusicTrack(1));

		SoundPlayer.loadSettings(this);

		// A thread policy built with no detections flags nothing, so StrictMode reports no disk or
		// network use on the main thread after this.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().build());

		facebookButton = findViewById(R.id.login);
		anonymousButton = findViewById(R.id.AnonymousButt);
		facebookLabel = findViewById(R.id.TVfacebook);
		twitterButton = findViewById(R.id.IVtwitter);
		facebookShareButton = findViewById(R.id.IVfacebook);
		googlePlusButton = findViewById(R.id.IVgooglepluse);
		profilePicture = findViewById(R.id.picture_pic);
		// Only the login button routes to this activity's onClick. The other buttons get their own
		// listeners in setupButtonListeners.
		facebookButton.setOnClickListener(this);
		welcomeText = findViewById(R.id.hello);

		// setupLayouts must run before refreshLoginState, because animateLayoutsIn iterates
		// layoutsToAnimate, which is null until setupLayouts fills it.
		setupLayouts();

		setupButtonListeners();
		
		refreshLoginState();

		// Both checks read the stored value, not the pending edit. A stored count of 5 is written
		// as 6 and still sets the two flags, while a stored 6 changes nothing, so the flags are
		// written on the first six launches.
		SharedPreferences prefs = getSharedPreferences("file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		if (prefs.getInt("CountPlay", 0) < 6) {

			editor.putInt("CountPlay", prefs.getInt("CountPlay", 0) + 1);
		}

		if (prefs.getInt("CountPlay", 0) < 6) {

			editor.putBoolean("lastActivityIsMain", true);
			editor.putInt("fullScreenAd", -1);
		}

		checkForUpdate();
		
		// BirdyAd
		if (prefs.getInt("BirdyAd", 1) == 2 || prefs.getInt("BirdyAd", 1) == 6 || prefs.getInt("BirdyAd", 1) == 14 || prefs.getInt("BirdyAd", 1) == 30 || prefs.getInt("BirdyAd", 1) == 62) {

			prefetchAd();
		}

		editor.putInt("BirdyAd", prefs.getInt("BirdyAd", 1) + 1);
		// commit writes every edit above in one synchronous step.
		editor.commit();
	}
	
	public PopupManager adLoader;
	
	/**
	 * View.post queues the work on the UI thread behind the current setup. The ad popup is then
	 * created and shown from a new thread.
	 */
	private void prefetchAd()
	{
		facebookButton.post(new Runnable() {
			
			@Override
			public void run() {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						adLoader = new PopupManager(MainActivity.this);
						adLoader.showBirdyAd();
					}
				}).start();
			}
		});
	}

	/**
	 * Stores the connection result in connected, then dismisses the connecting popup if
	 * connectWithMode showed one while the connection was in progress.
	 */
	private void startConnectThread() {
		connectThread = new Thread() {
			public void run() {

				connected = DatabaseManager.connect();

				if(connectingLoader != null && connectingLoader.isDialogShowing()){
					
					connectingLoader.dismissDialog(); 
				}
			}
		};

		connectThread.start();
	}
	
	public PopupManager connectingLoader;
	public PopupManager guestLoader;
	public PopupManager guestCreateLoader;

	/**
	 * Runs on a worker thread started by the anonymous button. Mode 2 means a guest id was stored
	 * and profile already holds that guest card; mode 1 means no guest exists yet. The method
	 * blocks while connecting and while the name popup is open.
	 */
	private void connectWithMode(final int mode) {

		if (!connected) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {

					connectingLoader = new PopupManager(MainActivity.this);
					
					connectingLoader.loadingText = getString(R.string.connecting_);
					
					connectingLoader.showWaitingWithWords(null);
				}
			}).start();
		}
		
		// Polls every 300 ms until DatabaseManager.connect() has returned, so connected is final
		// before it is read.
		while (connectThread.isAlive())
		{
			ThreadUtils.sleep(300);
		}
		
		if (connected) {
			Card user = null;
			
			if (profile != null) {
				
				user = gameManager.getUser(profile.getGenre());
			}

			// A stored guest still titled "Guest <id>" is asked for a name. If the name is left
			// empty, the title keeps "Guest " and the check below does not open the menu.
			if (mode == 2 && user != null) {
				
				if(user.getTitle().contains("Guest ")){
					
					guestLoader = new PopupManager(MainActivity.this);
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							guestLoader.showAddName();
						}
					}).start();
					
					ThreadUtils.sleep(1000);
					
					while(!guestLoader.nameEntered){
						
						ThreadUtils.sleep(100);
					}
					
					if(!generatedName.equals("")){
						
						profile.setTitle(generatedName);
						
						gameManager.setUserName(profile);
					}
				}else{
					
					profile = user;
				}
			} 
			else {
				
				// Reached in mode 1, or in mode 2 when the database has no record for the stored
				// guest.
				final SharedPreferences prefs = getSharedPreferences("file", Context.MODE_PRIVATE);
				
				guestCreateLoader = new PopupManager(MainActivity.this);
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						guestCreateLoader.showAddName();
					}
				}).start();

				// nextInt(100000) yields 0 to 99999, and a new id is drawn while the database
				// reports it as taken. This search runs while the name popup is open. For example,
				// id 4217 gives the card ids "4217CCA".
				SecureRandom guestIdRandom = new SecureRandom();

				Integer guestId = guestIdRandom.nextInt(100000);

				while (gameManager.isUserExisted(guestId, false)) {
					
					guestId = guestIdRandom.nextInt(100000);
				}
				
				ThreadUtils.sleep(1000);
				
				while(!guestCreateLoader.nameEntered){
					
					ThreadUtils.sleep(100);
				}
				
				if(!generatedName.equals("")){
					
					SharedPreferences.Editor editor = prefs.edit();
					// GuestID is saved only when a name was entered, so the next tap uses mode 2
					// for this guest.
					editor.putString("GuestID", String.valueOf(guestId));
					editor.commit();

					profile = new Card(generatedName, "", "Guest " + guestId, guestId + "CCA", guestId + "CCA");
				}
			}

			// Only a profile with a non-empty title that does not contain "Guest " moves on to the
			// menu. Any other result leaves the player on this screen.
			if (profile != null && !profile.getTitle().equals("") && !profile.getTitle().contains("Guest ")) {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						ActivityHelper.cleanUp(MainActivity.this);
						returnToMain = false;
						Intent i = new Intent().setClass(MainActivity.this, MenuActivity.class);
	
						i.putExtra("profile_details", (Parcelable) profile);
	
						startActivity(i);
						
						finish();
	
						// Stops the wait loop in onClick if a tap is also waiting.
						MainActivity.this.waitingForConnect = false;
					}
				});
			}
		}
		else {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					Toast.makeText(MainActivity.this, R.string.sorry_but_we_faild_connecting_you_to_the_server_please_try_late_, Toast.LENGTH_LONG).show();		
				}
			});
		}
		
		// Runs on every path, connected or not. It keeps the connecting popup up for at least
		// another second before dismissing it.
		ThreadUtils.sleep(1000);
		
		if(connectingLoader != null){
			
			connectingLoader.dismissDialog();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Passes the login activity's result to the session, which lets openForRead or
		// openActiveSession finish and fire sessionCallback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * On a new thread, starts push_left_in on each panel in list order and plays a sound for each.
	 * Panels start 250 ms apart, so the second of two panels begins about 250 ms after the first.
	 */
	private void animateLayoutsIn() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				for (final View layout : layoutsToAnimate) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in);

							layout.startAnimation(anim);
						}
					});

					SoundPlayer.playSound(MainActivity.this, 1);

					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Stays true until a MenuActivity start. Both navigation paths clear it, which ends the wait
	 * in onClick.
	 */
	private boolean waitingForConnect = true;
	
	/**
	 * Refers to the popup of the most recent tap on the login button.
	 */
	private PopupManager tapConnectingLoader;

	/**
	 * Handles taps on the login button only. With an active session it waits for the connect
	 * thread on a worker thread and opens MenuActivity from the UI thread; otherwise it starts a
	 * login.
	 */
	@Override
	public void onClick(View v) {

		if (Session.getActiveSession().isOpened()) {

			SoundPlayer.playSound(this, 0);
			
			new Thread(new Runnable() {

				@Override
				public void run() {

					if (connectThread.isAlive())
					{
						// Made before the dialog's thread starts, so the dismiss below reaches this
						// tap's dialog.
						final PopupManager loader = tapConnectingLoader = new PopupManager(MainActivity.this);
						
						loader.loadingText = getString(R.string.connecting_);
						
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								loader.showWaitingWithWords(null);
							}
						}).start();
						
						// Ends as soon as the connect thread finishes or a navigation has already
						// cleared waitingForConnect.
						while(waitingForConnect && connectThread.isAlive())
						{
							ThreadUtils.sleep(300);
						}

						loader.dismissDialog();
					}
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// profile is still null if refreshLoginState has not finished or /me
							// failed, and the tap then shows the failure toast.
							if (connected && profile != null) {
								
								ActivityHelper.cleanUp(MainActivity.this);
								returnToMain = false;
								Intent intent = new Intent().setClass(MainActivity.this, MenuActivity.class);

								// Fills a missing artist field with the Facebook id before the
								// card is passed on.
								if (profile.getArtist() == null) {
									
									profile.setArtist(MainActivity.this.facebookId);
								}
								
								intent.putExtra("profile_details", (Parcelable) profile);

								startActivity(intent);
								
								finish();

								MainActivity.this.waitingForConnect = false;
							} 
							else {
								
								Toast.makeText(MainActivity.this, R.string.sorry_but_we_faild_connecting_you_to_the_server_please_try_late_, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}).start();
		} 
		else {

			loginWithFacebook();
		}
	}

	/**
	 * A session that is neither opened nor closed, for example one just created, can be opened in
	 * place with the email permission. A closed session cannot be reopened, so openActiveSession
	 * makes a new active one and allows the login UI.
	 */
	private void loginWithFacebook() {

		Session fbSession = Session.getActiveSession();

		if (!fbSession.isOpened() && !fbSession.isClosed()) {
			
			Session.OpenRequest fbRequest = new Session.OpenRequest(this);
			fbRequest.setPermissions(Arrays.asList("email"));
			fbRequest.setCallback(sessionCallback);
			fbSession.openForRead(fbRequest);
		} else {
			
			Session.openActiveSession(this, true, sessionCallback);
		}
	}

	private void setupButtonListeners() {

		twitterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SoundPlayer.playSound(MainActivity.this, 0);

				String tweetUrl = "https://twitter.com/intent/tweet?url=https://play.google.com/store/apps/details?id=com.example.countrycity" + "&text=";

				tweetUrl += getString(R.string.come_play_with_me_for_sharing);

				tweetUrl += "&via=" + "ExampleDev";

				Intent sendIntent = null;
				// getPackageInfo throws when the named package is not installed. Both branches
				// open the same URL, and only the NEW_TASK flag differs.
				try {
					getPackageManager().getPackageInfo("com.twitter.android", 0);
					sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} catch (Exception e) {
					sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
				}

				startActivity(sendIntent);
			}
		});

		facebookShareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SoundPlayer.playSound(MainActivity.this, 0);

				Session fbSession = Session.getActiveSession();

				// Prefers the native share dialog. Without it, an open session falls back to the
				// web feed dialog; otherwise a click on the login button starts a login through
				// onClick.
				if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

					// Publish the post using the Share Dialog
					FacebookDialog.ShareDialogBuilder dialog = new FacebookDialog.ShareDialogBuilder(MainActivity.this);

					dialog.setLink("https://play.google.com/store/apps/details?id=com.example.countrycity");
					dialog.build().present();
				} else if (fbSession.isOpened()) {

					shareOnFacebook();
				} else {

					facebookButton.performClick();
				}
			}
		});

		googlePlusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SoundPlayer.playSound(MainActivity.this, 0);

				Intent shareIntent;

				// A missing package, or any failure in starting the targeted share, falls through
				// to opening the web share URL in a browser.
				try {

					getPackageManager().getPackageInfo("com.google.android.apps.plus", 0);

					ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(MainActivity.this);
					builder.setType("text/plain");
					builder.setText(getString(R.string.come_play_with_me_for_sharing) + "https://play.google.com/store/apps/details?id=com.example.countrycity");
					shareIntent = builder.getIntent().setPackage("com.google.android.apps.plus");
					startActivity(shareIntent);
				} catch (Exception e) {
					
					shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/u/0/b/000000000000000000000/share?url=https://play.google.com/store/apps/details?id=com.example.countrycity"));
					startActivity(shareIntent);
				}
			}
		});

		anonymousButton.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Swaps in the pressed background on down and restores it on up or cancel.
				// Returning false lets the click listener still receive the tap.
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN: {
					
					view.setBackgroundResource(R.drawable.butt_anonymous_onclick);
					view.refreshDrawableState();
					view.invalidate();
				}
					break;

				case MotionEvent.ACTION_UP: {
					
					view.setBackgroundResource(R.drawable.butt_anonymous);
					view.refreshDrawableState();
					view.invalidate();
				}
					break;

				case MotionEvent.ACTION_CANCEL: {
					
					view.setBackgroundResource(R.drawable.butt_anonymous);
					view.refreshDrawableState();
					view.invalidate();
				}
					break;
				}

				return false;
			}
		});

		facebookButton.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Same pressed-look swap for the login button, handling only down and up.
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN: {
					
					view.setBackgroundResource(R.drawable.butt_facebook_onclick);
					view.invalidate();
				}
					break;

				case MotionEvent.ACTION_UP: {
					
					view.setBackgroundResource(R.drawable.butt_facebook);
					view.invalidate();
				}
					break;
				}

				return false;
			}
		});

		anonymousButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SoundPlayer.playSound(MainActivity.this, 0);
				
				SharedPreferences prefs = getSharedPreferences("file", Context.MODE_PRIVATE);
				// "-1~" is the default when no guest has been stored. That case starts mode 1; a
				// stored id rebuilds the guest card and starts mode 2, each on its own thread
				// because connectWithMode blocks.
				String guestId = prefs.getString("GuestID", "-1~");

				if (guestId.equals("-1~")) {
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							connectWithMode(1);						
						}
					}).start();
				}
				else if(!guestId.equals("-1~")){
					
					profile = new Card("Guest " + guestId, "", "Guest " + guestId, guestId + "CCA", guestId + "CCA");
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							connectWithMode(2);						
						}
					}).start();
				}
			}
		});

		// A long press on the player image switches to English and restarts the activity through
		// changeLanguage.
		findViewById(R.id.playerImg).setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				changeLanguage("en");

				return false;
			}
		});
	}

	/**
	 * Hides both panels at startup with the fullout animation. They reappear only when
	 * animateLayoutsIn runs from refreshLoginState.
	 */
	private void setupLayouts() {

		RelativeLayout rlAnonimos = findViewById(R.id.RLanonymous);
		RelativeLayout rlFacebook = findViewById(R.id.RLfacebook);

		layoutsToAnimate = new ArrayList<View>();
		layoutsToAnimate.add(rlFacebook);
		layoutsToAnimate.add(rlAnonimos);

		Animation gone = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fullout);
		rlFacebook.startAnimation(gone);
		rlAnonimos.startAnimation(gone);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * updateConfiguration swaps the locale in this app's Resources. The activity is then finished
	 * and started again, so its layout reloads with strings in the new language.
	 */
	protected void changeLanguage(String lang) {

		ActivityHelper.cleanUp(this);
		currentLocale = new Locale(lang);
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		Configuration config = resources.getConfiguration();
		config.locale = currentLocale;
		resources.updateConfiguration(config, metrics);
		Intent currentActivity = new Intent(MainActivity.this, MainActivity.class);
		finish();
		startActivity(currentActivity);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Passes the checkWords view to ViewCleaner, then asks the runtime to collect garbage.
		ViewCleaner.clean(findViewById(R.id.checkWords));

		System.gc();
	}

	@Override
	public void onPause() {

		super.onPause();

		// Pauses the music only if it is not already paused and the activity is not leaving for
		// MenuActivity.
		if (!MusicPlayer.paused && returnToMain) {
			
			MusicPlayer.pauseAll();
			MusicPlayer.paused = true;
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// onResume follows onCreate, so on the first launch this call runs after the playMusic
		// call with track 1.
		MusicPlayer.paused = false;
		MusicPlayer.playMusic(this, MusicPlayer.CHERRY);
	}

	/*
	 * Track Facebook session state changes while the activity is visible
	 */
	@Override
	protected void onStart() {

		super.onStart();
		Session.getActiveSession().addCallback(sessionCallback);
	}

	/*
	 * See onStart()
	 */
	@Override
	protected void onStop() {

		super.onStop();
		Session.getActiveSession().removeCallback(sessionCallback);
	}

	/*
	 * Save the Facebook session so onCreate can restore it
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		Session.saveSession(Session.getActiveSession(), outState);
	}

	/**
	 * Opens the web feed dialog with fixed name, caption, description, link and picture. The
	 * result shows a toast: a post_id means posted; a missing id or a cancel exception means
	 * cancelled; any other error means posting failed.
	 */
	private void shareOnFacebook() {

		Bundle params = new Bundle();
		params.putString("name", getString(R.string.country_city_for_android));
		params.putString("caption", getString(R.string.amazing_words_puzzle_like_scattergories_));
		params.putString("description", getString(R.string.description));
		params.putString("link", "https://play.google.com/store/apps/details?id=com.example.countrycity");
		params.putString("picture", "http://s17.postimg.org/omltey9a7/512x512.png");

		WebDialog.FeedDialogBuilder feedDialog = new WebDialog.FeedDialogBuilder(MainActivity.this, Session.getActiveSession(), params);
		feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {

				if (error == null) {

					String postId = values.getString("post_id");
					if (postId != null) {
						
						Toast.makeText(MainActivity.this, R.string.posted, Toast.LENGTH_SHORT).show();
					} else {
						
						Toast.makeText(getApplicationContext(), R.string.publish_cancelled, Toast.LENGTH_SHORT).show();
					}
				} else if (error instanceof FacebookOperationCanceledException) {
					
					Toast.makeText(getApplicationContext(), R.string.publish_cancelled, Toast.LENGTH_SHORT).show();
				} else {
					
					Toast.makeText(getApplicationContext(), R.string.error_on_posting, Toast.LENGTH_SHORT).show();
				}
			}
		});

		feedDialog.build().show();
	}
}
