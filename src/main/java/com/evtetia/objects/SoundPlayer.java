/*
 * Plays one-shot sound effects. loadSettings copies the "sound" preference, which defaults to
 * true, into soundOn. soundOn starts false, so nothing plays until loadSettings has run. Each call
 * creates a new MediaPlayer for a numbered resource, starts it and releases it when playback
 * completes. playSound accepts numbers 0 to 12 and playSoundShort 0 to 11, with the same resources
 * for 0 to 11.
 */
package com.evtetia.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.evtetia.countrycity.R;

public class SoundPlayer {
    public static boolean soundOn = false;

    public static void loadSettings(Context context) {
        SharedPreferences settings = context.getSharedPreferences("file", Context.MODE_PRIVATE);
        soundOn = settings.getBoolean("sound", true);
    }


    /**
     * A null player, which create returns on failure, is skipped.
     */
    private static void playAndRelease(MediaPlayer player, float volume) {
        if (player == null) return;
        player.setVolume(volume, volume);
        player.start();
        // The listener frees the player once it finishes, so each call's player cleans itself up
        // without the caller.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }

        });
    }

    /**
     * Returns the started player, or null if sound is off, the number is unknown or creation
     * failed. The returned player is released after it completes, so it must not be used past that
     * point.
     */
    public static MediaPlayer playSound(Context context, int soundNumber) {
        if (!soundOn) return null;
        MediaPlayer player = null;
        if (soundNumber == 0) {
            player = MediaPlayer.create(context, R.raw.button1);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 1) {
            player = MediaPlayer.create(context, R.raw.swift4);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 2) {
            player = MediaPlayer.create(context, R.raw.cheering);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 3) {
            player = MediaPlayer.create(context, R.raw.fireworks);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 4) {
            player = MediaPlayer.create(context, R.raw.slot_start1);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 5) {
            player = MediaPlayer.create(context, R.raw.roulette_end);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 6) {
            player = MediaPlayer.create(context, R.raw.new_player);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 7) {
            player = MediaPlayer.create(context, R.raw.timer);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 8) {
            player = MediaPlayer.create(context, R.raw.slide);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 9) {
            player = MediaPlayer.create(context, R.raw.tik);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 10) {
            player = MediaPlayer.create(context, R.raw.begin);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 11) {
            player = MediaPlayer.create(context, R.raw.ag_summry);
            // Numbers 11 and 12 play at 0.2 volume, and every other number plays at full volume.
            playAndRelease(player, 0.2f);
        } else if (soundNumber == 12) {
            player = MediaPlayer.create(context, R.raw.roulette);
            playAndRelease(player, 0.2f);
        }
        return player;


    }

    /**
     * Same mapping and volumes as playSound, but number 12 returns null here.
     */
    public static MediaPlayer playSoundShort(Context context, int soundNumber) {
        if (!soundOn) return null;
        MediaPlayer player = null;
        if (soundNumber == 0) {
            player = MediaPlayer.create(context, R.raw.button1);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 1) {
            player = MediaPlayer.create(context, R.raw.swift4);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 2) {
            player = MediaPlayer.create(context, R.raw.cheering);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 3) {
            player = MediaPlayer.create(context, R.raw.fireworks);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 4) {
            player = MediaPlayer.create(context, R.raw.slot_start1);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 5) {
            player = MediaPlayer.create(context, R.raw.roulette_end);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 6) {
            player = MediaPlayer.create(context, R.raw.new_player);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 7) {
            player = MediaPlayer.create(context, R.raw.timer);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 8) {
            player = MediaPlayer.create(context, R.raw.slide);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 9) {
            player = MediaPlayer.create(context, R.raw.tik);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 10) {
            player = MediaPlayer.create(context, R.raw.begin);
            playAndRelease(player, 1.0f);
        } else if (soundNumber == 11) {
            player = MediaPlayer.create(context, R.raw.ag_summry);
            playAndRelease(player, 0.2f);
        }
        return player;


    }

}
