/*
 * Static background-music controller. playMusic picks one random track, reusing it until
 * needsRandom is set again, unless value 3 is requested; it plays only while the "music"
 * preference is on. playTrack keeps one looping MediaPlayer per MusicTrack in players, resuming a
 * cached player or creating one, and tracks currentMusic and previousMusic. pauseAll and
 * releaseAll set currentMusic to -1 so that a later non-forced playTrack can start music again.
 */
package com.evtetia.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.evtetia.countrycity.R;

import java.util.HashMap;
import java.util.Random;

public class MusicPlayer {
    public static final MusicTrack PREVIOUS = new MusicTrack(-1);
    public static final MusicTrack CHERRY = new MusicTrack(0);
    public static final MusicTrack LOOP = new MusicTrack(1);
    public static final MusicTrack PASSING = new MusicTrack(2);
    public static final MusicTrack PLAYING_TO_WIN = new MusicTrack(3);
    /**
     * Records the track last handed to playTrack by playMusic.
     */
    public static MusicTrack currentTrack = new MusicTrack(0);


    /**
     * MusicTrack has no equals or hashCode, so keys match by object identity. Callers should pass
     * the shared constants to reuse a cached player.
     */
    private static HashMap<MusicTrack, MediaPlayer> players = new HashMap<MusicTrack, MediaPlayer>();
    /**
     * A value of -1 means nothing is playing. Non-forced playTrack calls start music only in that
     * state.
     */
    private static int currentMusic = -1;
    private static int previousMusic = -1;
    public static boolean paused = false;
    public static boolean stopped = false;
    /**
     * While this stays false, every playMusic call reuses the same randomTrack.
     */
    public static boolean needsRandom = true;
    public static MusicTrack randomTrack = new MusicTrack(0);
    /**
     * Returns 0.2 whatever the context.
     */
    public static float getVolume(Context context) {
        return Float.valueOf("0.2");
    }

    /**
     * Pauses players but keeps them cached. playTrack can resume one later, and passing PREVIOUS
     * returns to the track remembered here.
     */
    public static void pauseAll() {
            for (MediaPlayer player : players.values()) {
                if (player.isPlaying()) {
                    player.pause();
                }
            }
            if (currentMusic != -1) {
                previousMusic = currentMusic;
                String message = "Previous music was [" + previousMusic + "]";
            }
            currentMusic = -1;
            String message = "Current music is now [" + currentMusic + "]";

    }

    /**
     * Each player is stopped and released inside its own try, so one failing player does not skip
     * the rest. Clearing the map makes later calls create fresh players.
     */
    public static void releaseAll() {
        for (MediaPlayer player : players.values()) {
            try {
                if (player == null) continue;
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            } catch (Exception ex) {

                if (ex.getMessage() != null) {
                    ex.getMessage();
                }
            }
        }
        players.clear();
        if (currentMusic != -1) {

            previousMusic = currentMusic;
            String message = "Previous music was [" + previousMusic + "]";

        }
        currentMusic = -1;
        String message = "Current music is now [" + currentMusic + "]";
    }




    public static void playMusic(Context context, MusicTrack musicTrack) {
        if (needsRandom) {
            Random r = new Random();
            int rand = 0; // 0..2

            rand = r.nextInt(3);
            if (rand == 0) randomTrack = CHERRY;
            else if (rand == 1) randomTrack = LOOP;
            else if (rand == 2) randomTrack = PASSING;
            needsRandom = false;
        }
        SharedPreferences settings = context.getSharedPreferences("file", Context.MODE_PRIVATE);
        // Music is on when the preference is missing.
        if (settings.getBoolean("music", true)) {
            // Only value 3 plays the requested track. Any other value, including PREVIOUS, plays
            // randomTrack.
            if (musicTrack.value == 3) {
                playTrack(context, musicTrack, false);
                currentTrack = musicTrack;
            }
                else {
                playTrack(context, randomTrack, false);
                currentTrack = randomTrack;
            }
        }
    }


    public static void playTrack(Context context, MusicTrack musicTrack, boolean force) {
        if (!force) {
            // Without force, a call made while something is playing does nothing. Switching tracks
            // therefore needs force or a pause first.
            if (currentMusic > -1) return;
        }


        if (musicTrack.value == PREVIOUS.value) {
            String message = "Using previous music [" + previousMusic + "]";
            // PREVIOUS is resolved to the cached track of value previousMusic, or a new one.
            musicTrack = new MusicTrack(previousMusic);
            // Example: if previousMusic is 1 and LOOP is cached, musicTrack becomes that LOOP
            // instance, so the identity-keyed lookup below finds and resumes its player.
            for (MusicTrack track : players.keySet()) if (track.value == previousMusic) musicTrack = track;
        }

        // Asking for the track that is already current leaves it playing without a restart.
        if (currentMusic == musicTrack.value) return;

        if (currentMusic != -1) {

            previousMusic = currentMusic;
            String message = "Previous music was [" + previousMusic + "]";

            // Pauses the old track so only one plays at a time.
            pauseAll();
        }
        currentMusic = musicTrack.value;
        String message = "Current music is now [" + currentMusic + "]";

        MediaPlayer player = players.get(musicTrack);
        // A cached player is resumed only if it is paused, at the fixed volume.
        if (player != null) {
           if (!player.isPlaying()) {
                float volume = MusicPlayer.getVolume(context);
                player.setVolume(volume, volume);
                player.start();
            }
            return;
        }
        if (musicTrack.value == MusicPlayer.CHERRY.value) {
            player = MediaPlayer.create(context, R.raw.cherry);
        } else if (musicTrack.value == MusicPlayer.LOOP.value) {
            player = MediaPlayer.create(context, R.raw.loop);
        } else if (musicTrack.value == MusicPlayer.PASSING.value) {
            player = MediaPlayer.create(context, R.raw.passing);
        }  else if (musicTrack.value == MusicPlayer.PLAYING_TO_WIN.value) {
            player = MediaPlayer.create(context, R.raw.playing_to_win);
        }
        else {
            String error = "unsupported music number - " + musicTrack;
            return;
        }
        // MediaPlayer.create returns null when the resource cannot be prepared. Nothing is cached
        // then.
        if (player == null) return;
        players.put(musicTrack, player);

        float volume = MusicPlayer.getVolume(context);
        String volumeMessage = "Setting music volume to " + volume;
        player.setVolume(volume, volume);


        try {
            if (player != null) {
                // Music loops until it is paused or released.
                player.setLooping(true);
                player.start();
            }

        } catch (Exception ex) {
            ex.getMessage();
        }
    }

}
