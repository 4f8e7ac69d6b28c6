package com.evtetia.countrycity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetia.objects.ActivityHelper;
import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.Flag;
import com.evtetia.objects.MusicPlayer;
import com.evtetia.objects.Room;
import com.evtetia.objects.RoomFileStore;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ThreadUtils;
import com.evtetia.objects.ViewCleaner;

import app.popup.PopupManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * The RunLetterActivity class picks the letter of the next round, shows it with a shake and bounce animation and then
 * moves on to the AddWordsActivity.
 *
 * @see DatabaseManager
 * @see AddWordsActivity
 * @see PopupManager
 * @see WordPageFragment
 */
public class RunLetterActivity extends Activity {

    /** Holds the information about the current player. */
    Card profile;

    /** Holds the current state of the game */
    Room gameState;

    /** Holds the letter to display. */
    TextView letterView;
    /** An invisible button that begins the next game activity after the animation ends. */
    TextView nextButton;
    /** The layout around the letter, used for the animation. */
    RelativeLayout waveLayout;

    /** Holds the letters of the alphabet of the current game. */
    String[] letters;
    /** Counts the shakes done so far; also the index of the letter shown first. */
    int index;

    /** Holds the media player of the shake sound. */
    private MediaPlayer mp;

    /** The animation that runs at the end to show the new letter. */
    Animation bounceAnimation;
    /** The animation that runs for the small loop before the bounce animation. */
    Animation shakeAnimation;

    /** The number of times to run the small loop before bouncing. */
    private int targetCount;

    /** Holds an instance to the active PopupManager. */
    public PopupManager exitDialog;

    /**
     * This represents if the app is running or not Is used to quick-escape from functions and restrict multi action.
     */
    static boolean running = true;

    /**
     * When this flag is set, the exit confirmation dialog is shown.
     */
    Flag stopFlag = new Flag(false);
    /**
     * Whether onPause should pause the background music. It is cleared when moving on to another screen of the app.
     */
    private boolean pauseMusic = true;

    /** The database manager instance. */
    private DatabaseManager gameManager;

    /**
     * Adds a confirmation dialog to prevent the player from accidentally exiting the game without warning. When exiting
     * this screen the player is marked as AFK.
     */
    private void confirmExit() {
        // Polls on a background thread so the UI thread never blocks while waiting. onBackPressed
        // hands stopFlag to the PopupManager, and this watcher shows the dialog once the flag is
        // set.
        Thread confirmExitTrd = new Thread(new Runnable() { // The verification thread
            public void run() {
                // Checks every 300 ms. If running turns false first, the loop ends and no dialog
                // is shown.
                while (running && !stopFlag.value) { // We wait for either the flag or the main app
                    // to quit.
                    ThreadUtils.sleep(300);
                }
                // running is static and is cleared whenever this screen moves on, so a flag set
                // after leaving shows no dialog.
                if (running) { // We continue only if we are still running.
                    // Android dialogs must be built and shown on the UI thread.
                    runOnUiThread(new Runnable() { // UI tasks have to be on the UI-thread.
                        public void run() {
                            DialogInterface.OnClickListener quitDialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // Yes: stop database updates, mark the player AFK, then
                                        // return to the menu.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Stop running services.
                                            DatabaseManager.keepUpdating = false;
                                            // Wait for updates to finish.
                                            while (running && DatabaseManager.refreshThread.isAlive()
                                                    && DatabaseManager.updateThread.isAlive()) {
                                                // The wait ends as soon as either database thread
                                                // stops or running is cleared.
                                                ThreadUtils.sleep(100);
                                            }
                                            DatabaseManager.activePositions = new ArrayList<>();
                                            gameManager.setUserAFK(profile, gameState);
                                            // Cleared so that onPause, which runs as this screen
                                            // is left, keeps the music playing into the menu.
                                            pauseMusic = false;
                                            // running is static and shared with the next button,
                                            // so only one of the two exits can start a new screen.
                                            if (running) { // We check on the main flag not to
                                                // start the same activity again and
                                                // again.
                                                ActivityHelper.cleanUp(RunLetterActivity.this);
                                                // Start the next screen.
                                                Intent intent = new Intent().setClass(RunLetterActivity.this,
                                                        MenuActivity.class);
                                                // The cast selects the Parcelable overload of
                                                // putExtra. The profile always travels under the
                                                // "profile_details" key.
                                                intent.putExtra("profile_details", (Parcelable) profile);
                                                startActivity(intent);
                                                finish();
                                                // Cleared after finish() so the other exit paths and
                                                // the watcher thread treat the screen as gone.
                                                running = false;
                                            }
                                            break;

                                        // No: clear the flag and start a new watcher thread,
                                        // because this thread has already ended.
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Go back and check again
                                            stopFlag.value = false;
                                            confirmExit();
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(RunLetterActivity.this);
                            builder.setMessage(R.string.are_you_sure_you_want_to_exit_)
                                    .setPositiveButton(R.string.yes, quitDialogClickListener)
                                    .setNegativeButton(R.string.no, quitDialogClickListener);
                            // Not cancelable, so the player must answer. Dismissing the dialog
                            // otherwise would leave stopFlag set with no watcher running.
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                }
            }
        });
        confirmExitTrd.start();

    }

    /**
     * This sets up the listeners to handle activations, including animation listeners. Note:<br />
     * The next button with its listener is never shown to the user screen and used to make the screen continue.
     */
    private void setupListeners() {
        // Handle the start of the animation of the letter bounce including the sound.
        // Here we set the final letter and play the sound.
        bounceAnimation.setAnimationListener(new Animation.AnimationListener() {

            // The bounce leaves through the hidden next button, so it shares that button's running
            // guard with the other exits.
            public void onAnimationEnd(Animation animation) {
                // At the end of the animation we activate the next button.
                nextButton.performClick();
            }

            public void onAnimationRepeat(Animation animation) {

            }

            // The real letter, letters[gameState.bonus], replaces the random shake letters just as
            // the bounce begins.
            public void onAnimationStart(Animation animation) {
                // First of all we update the final letter.
                letterView.setText(letters[gameState.bonus]);

                // Now we handle the animation sound to imitate a bounce animation.
                // When the animation begins we start the sound now to match
                // the actual bouncing that wil begin straight away.
                if (mp != null) {
                    // Stops and frees the looping shake sound so it does not play under the bounce
                    // sound.
                    mp.reset(); // We reset and release the shake sound.
                    mp.release();
                    mp = null;
                }
                // We play a sound now to match the actual bouncing.
                SoundPlayer.playSound(RunLetterActivity.this, 5);
            }

        });

        // A click on this button starts the AddWordsActivity.
        nextButton.setOnClickListener(new View.OnClickListener() {

            // Guards against a second start, since the animation end and the exit dialog can both
            // try to leave.
            public void onClick(View v) {
                if (running) {
                    ActivityHelper.cleanUp(RunLetterActivity.this);
                    // Keeps the music playing through the switch to AddWordsActivity.
                    pauseMusic = false;
                    // Load the next screen.
                    Intent intent = new Intent().setClass(RunLetterActivity.this, AddWordsActivity.class);
                    intent.putExtra("profile_details", (Parcelable) profile);
                    startActivity(intent);
                    finish();
                    running = false;
                }
            }

        });

        // The shaking small loop animation listener. This controls how many time we do not bounce so we simulate
        // the selection.
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {

            }

            // Each repeat is one 500 ms shake. index counts up to targetCount and then stays
            // there.
            public void onAnimationRepeat(Animation animation) {
                // Count how many times we shook.
                if (index != targetCount) {
                    index++;
                }
                // When we shook the target amount we bounce.
                if (index == targetCount) {
                    // The bounce replaces the infinite shake on the layout, which ends the shake
                    // repeats.
                    waveLayout.startAnimation(bounceAnimation);
                }
                // We randomly update the letter behind the animation.
                Random randomGen = new Random();
                // The letter shown here is only for show; the bounce start sets the real one.
                letterView.setText(letters[randomGen.nextInt(letters.length)]);
            }

            // Kept in mp so the bounce can stop this sound.
            public void onAnimationStart(Animation animation) {
                // When the shaking animation starts we also play the sound.
                mp = SoundPlayer.playSound(RunLetterActivity.this, 12);
            }

        });
    }

    /**
     * We load the bounce animation and set its duration.
     *
     * @return Animation The bounce animation.
     */
    private Animation loadBounceAnimation() {
        // This duration overrides whatever the bounce resource sets.
        Animation anm = AnimationUtils.loadAnimation(this, R.anim.bounce);
        anm.setDuration(1000);
        return anm;
    }

    /**
     * We set all the objects we will use for the screen and set the initial data. This includes the initial game state,
     * the first letter, the animations and load the alphabet.
     *
     * @return boolean Whether or not it was OK to set up the game.
     */
    private boolean initGame() {
        // Keep screen on.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The launching intent must carry extras with the profile under "profile_details".
        profile = getIntent().getExtras().getParcelable("profile_details"); // Load profile details.
        gameManager = DatabaseManager.getInstance(); // Get our DB manager.
        // Points the shared DatabaseManager at this screen before the letter is fetched through
        // it.
        DatabaseManager.context = this;
        // The room must be loaded before loadNextLetter, which reads it and saves it back.
        gameState = RoomFileStore.loadRoom(this); // Load the game.

        // On failure only the dialog is shown. onCreate then skips the listeners, the exit watcher
        // and the shake.
        if (!loadNextLetter()) { // We load the first letter
            // We show there was a problem with the match and go to the menu.
            DialogInterface.OnClickListener problemClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // The problem dialog has only a positive button, so this is the only case.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Stop running services.
                            DatabaseManager.keepUpdating = false;
                            // Wait for updates to finish.
                            while (running && DatabaseManager.refreshThread.isAlive()
                                    && DatabaseManager.updateThread.isAlive()) {
                                ThreadUtils.sleep(100);
                            }
                            DatabaseManager.activePositions = new ArrayList<>();
                            gameManager.setUserAFK(profile, gameState);
                            pauseMusic = false;
                            if (running) { // we check on the main flag not to
                                // start the
                                // same activity again and again.
                                ActivityHelper.cleanUp(RunLetterActivity.this);
                                // Start the next screen
                                Intent intent = new Intent().setClass(RunLetterActivity.this, MenuActivity.class);
                                intent.putExtra("profile_details", (Parcelable) profile);
                                startActivity(intent);
                                finish();
                                running = false;
                            }
                            break;
                    }
                }
            };

            // We create a dialog for the user with a single OK option.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.there_was_a_problem).setPositiveButton(R.string.ok, problemClickListener);
            // Not cancelable, so the only way out is OK, which leaves for the menu.
            builder.setCancelable(false);
            builder.show();
            return false;
        }

        // Creates an invisible button.
        nextButton = new TextView(getApplicationContext());
        nextButton.setSoundEffectsEnabled(false);

        // Loads all the views for the activity.
        letterView = findViewById(R.id.LetterTV);

        // Create the animations.
        bounceAnimation = loadBounceAnimation();
        shakeAnimation = createShakeAnimation();

        // Load the letters array.
        if (gameState.mode == 1) {
            letters = getResources().getStringArray(R.array.Heb);
        } else if (gameState.mode == 2) {
            letters = getResources().getStringArray(R.array.Eng);
        }
        // index is still 0 here, so the first letter of the alphabet shows before the shake.
        letterView.setText(letters[index]);

        // Get the animated layout for later use.
        waveLayout = findViewById(R.id.RLwave);

        // We choose a random number corresponding to amount we shake.
        Random rand = new Random();
        // nextInt(6) + 5 gives 5 to 10 shakes. At 500 ms each, that is about 2.5 to 5 seconds
        // before the bounce.
        targetCount = rand.nextInt(6) + 5;

        return true;
    }

    /**
     * This is the animation that moves the letter horizontally. It cycles infinitely until we decide it is
     * the correct time to stop (after it shook the number of times we set), to bounce.
     *
     * @return Animation The animation we created as the small loop before bouncing.
     */
    private Animation createShakeAnimation() {
        Animation anm;
        // Slides from one parent width left to one parent width right, with no vertical movement.
        anm = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        anm.setDuration(500);
        // Never ends by itself; only the bounce started from onAnimationRepeat replaces it.
        anm.setRepeatCount(Animation.INFINITE);
        // Each sweep starts slowly and speeds up toward its end.
        anm.setInterpolator(new AccelerateInterpolator());
        return anm;
    }

    /**
     * Gets the letter of the room's current round, adds it to the history of rounds and saves the room.
     *
     * @return boolean Whether we retrieved the letter successfully.
     */
    private boolean loadNextLetter() {
        Room game = gameState;

        // -1 means no letter could be obtained for this round.
        game.bonus = gameManager.getRoomCurrentLetter(game);
        if (game.bonus == -1) {
            return false; // We return false and failure has occured.
        }
        // The letter is recorded and saved before any animation, so it stays stored even if the
        // player exits mid-shake.
        game.history.add(game.bonus);
        RoomFileStore.saveRoom(gameState, this);
        return true;
    }

    /** Hands the stop flag to a new PopupManager on a worker thread. */
    @Override
    public void onBackPressed() {
        // The PopupManager is created off the UI thread. The exit dialog appears only once
        // stopFlag is set and the confirmExit watcher sees it.
        Thread backPopupTrd = new Thread(new Runnable() {
            @Override
            public void run() {
                exitDialog = new PopupManager(RunLetterActivity.this);
                exitDialog.showBackFrame(stopFlag);
            }
        });
        backPopupTrd.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_letter);
        // Clears the static running flags of the other game screens, so their guards and pending
        // threads stop, and marks this one as running.
        AddWordsActivity.running = false;
        CheckUsersWordsActivity.running = false;
        RoomActivity.alive = false;
        running = true;
        SummaryActivity.running = false;

        // Played before initGame, so it sounds even when setup fails.
        SoundPlayer.playSound(RunLetterActivity.this, 4);

        if (!initGame())
            return;
        setupListeners();

        // Started only after a successful setup, so the exit dialog never appears over the problem
        // dialog.
        confirmExit();

        // Starting the shake fires onAnimationStart, which starts the shake sound.
        waveLayout.startAnimation(shakeAnimation);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Left while still shaking: the bounce never freed the shake sound, so it is freed here. A
        // sound that already ended has freed itself, and then reset throws.
        try {
            if (mp != null) {
                mp.reset();
                mp.release();
            }
        } catch (IllegalStateException ignore) {}
        ViewCleaner.clean(findViewById(R.id.RLcate_AW));
        System.gc();
    }

    /** Controls the background sound when the player is not in this screen. */
    @Override
    public void onPause() {
        super.onPause();
        // pauseMusic is false when moving to another screen of the app, so only leaving the app
        // pauses the music. The paused flag prevents pausing twice.
        if (!MusicPlayer.paused && pauseMusic) {
            MusicPlayer.pauseAll();
            MusicPlayer.paused = true;
        }
    }

    /** Controls the background sound when the player may return to this screen. */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the music restarts after any pause.
        MusicPlayer.paused = false;
        MusicPlayer.playMusic(this, MusicPlayer.CHERRY);
    }
}
