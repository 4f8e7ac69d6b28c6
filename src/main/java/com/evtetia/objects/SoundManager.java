/*
 * Plays short sound effects from the app's raw resources through MediaPlayer, switched by one
 * static on/off flag. LoadSoundManager reads that flag from the "file" shared preferences and must
 * run before any playback: until it does, isSoundOn is false and both play methods return null
 * without making a sound. Each play method maps an effect code to a resource and a volume, then
 * creates a new player. It passes that player to StartSound, which starts it and releases it when
 * playback completes.
 */
package com.evtetia.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.evtetia.countrycity.R;

public class SoundManager {
	
    /**
     * Effect codes accepted by both play methods; each one selects a single raw resource in their
     * switch statements.
     */
    final static public int BUTTON_CLICK = 0;
    final static public int BUTTON_ANIM = 1;
    final static public int WINNER_CHEER = 2;
    final static public int  FIREWORKS = 3;
    final static public int START_RUN_LATTERS = 4;
    final static public int END_RUN_LATTERS = 5;
    final static public int NEW_PLAYER_AT_ROOM = 6;
    final static public int TIMER = 7;
    final static public int SLIDER = 8;
    final static public int SGT_TIK = 9;
    final static public int SGT_BEGIN = 10;
    final static public int AT_END_GAME = 11;
    final static public int ROULLETTER = 12;
	
	/**
	 * Read by every play call. It stays false until LoadSoundManager runs, so sound is muted by
	 * default.
	 */
	static public boolean isSoundOn = false;
	
	public static void LoadSoundManager(Context context)
	{		
		SharedPreferences settings = context.getSharedPreferences("file", Context.MODE_PRIVATE);
        // A missing "sound" key counts as on, so sound plays after this call if no setting has
        // been stored yet.
        isSoundOn = settings.getBoolean("sound", true);
	}

	/**
	 * Returns the started player, or null when sound is off, when the code matches no case, or
	 * when MediaPlayer.create fails.
	 */
	public static MediaPlayer PlaySound(Context context, int selectedEffect)	
	{
		MediaPlayer mp = null;
		if(!isSoundOn)
			return null;
		
		// Each case is one of the effect constants above.
		switch (selectedEffect) {
			case BUTTON_CLICK:
				mp = MediaPlayer.create(context, R.raw.button1);
				StartSound(mp, 1.0f);				
				break;
			case BUTTON_ANIM:
				mp = MediaPlayer.create(context, R.raw.swift4);
				StartSound(mp, 1.0f);				
				break;
			case WINNER_CHEER:
				mp = MediaPlayer.create(context, R.raw.cheering);
				StartSound(mp, 1.0f);				
				break;
			case FIREWORKS:
				mp = MediaPlayer.create(context, R.raw.fireworks);
				StartSound(mp, 1.0f);			
				break;
			case START_RUN_LATTERS:
				mp = MediaPlayer.create(context, R.raw.slot_start1);
				StartSound(mp, 1.0f);						
				break;
			case END_RUN_LATTERS:
				mp = MediaPlayer.create(context, R.raw.roulette_end);
				StartSound(mp, 1.0f);					
				break;
			case NEW_PLAYER_AT_ROOM:
				mp = MediaPlayer.create(context, R.raw.new_player);
				StartSound(mp, 1.0f);					
				break;
			case TIMER:
				mp = MediaPlayer.create(context, R.raw.timer);
				StartSound(mp, 1.0f);					
				break;
			case SLIDER:
				mp = MediaPlayer.create(context, R.raw.slide);
				StartSound(mp, 1.0f);	
				break;
			case SGT_TIK:
				mp = MediaPlayer.create(context, R.raw.tik);
				StartSound(mp, 1.0f);					
				break;
			case SGT_BEGIN:
				mp = MediaPlayer.create(context, R.raw.begin);
				StartSound(mp, 1.0f);					
				break;
			case AT_END_GAME:
				mp = MediaPlayer.create(context, R.raw.ag_summry);
				// AT_END_GAME and ROULLETTER play at 0.2 on both channels; every other effect
				// plays at 1.0.
				StartSound(mp, 0.2f);				
				break;
			case ROULLETTER:
				mp = MediaPlayer.create(context, R.raw.roulette);
				StartSound(mp, 0.2f);				
				break;
		}
		
		return mp;
	}
	
	
	/**
	 * Uses the same mapping as PlaySound, except that ROULLETTER (12) has no case here, so passing
	 * it returns null and plays nothing.
	 */
	public static MediaPlayer PlaySoundWithStopOption(Context context, int selectedEffect)	
	{
		MediaPlayer mp = null;
		if(!isSoundOn)
			return null;
		
		switch (selectedEffect) {
			case BUTTON_CLICK:
				mp = MediaPlayer.create(context, R.raw.button1);
				StartSound(mp, 1.0f);				
				break;
			case BUTTON_ANIM:
				mp = MediaPlayer.create(context, R.raw.swift4);
				StartSound(mp, 1.0f);				
				break;
			case WINNER_CHEER:
				mp = MediaPlayer.create(context, R.raw.cheering);
				StartSound(mp, 1.0f);				
				break;
			case FIREWORKS:
				mp = MediaPlayer.create(context, R.raw.fireworks);
				StartSound(mp, 1.0f);			
				break;
			case START_RUN_LATTERS:
				mp = MediaPlayer.create(context, R.raw.slot_start1);
				StartSound(mp, 1.0f);						
				break;
			case END_RUN_LATTERS:
				mp = MediaPlayer.create(context, R.raw.roulette_end);
				StartSound(mp, 1.0f);					
				break;
			case NEW_PLAYER_AT_ROOM:
				mp = MediaPlayer.create(context, R.raw.new_player);
				StartSound(mp, 1.0f);					
				break;
			case TIMER:
				mp = MediaPlayer.create(context, R.raw.timer);
				StartSound(mp, 1.0f);					
				break;
			case SLIDER:
				mp = MediaPlayer.create(context, R.raw.slide);
				StartSound(mp, 1.0f);	
				break;
			case SGT_TIK:
				mp = MediaPlayer.create(context, R.raw.tik);
				StartSound(mp, 1.0f);					
				break;
			case SGT_BEGIN:
				mp = MediaPlayer.create(context, R.raw.begin);
				StartSound(mp, 1.0f);					
				break;
			case AT_END_GAME:
				mp = MediaPlayer.create(context, R.raw.ag_summry);
				StartSound(mp, 0.2f);				
				break;
		}
		
		return mp;
	}

	private static void StartSound(MediaPlayer mp, float volume)
	{
		// MediaPlayer.create returns null when it cannot prepare the resource, so this check skips
		// setting the volume and starting in that case.
		if (mp!=null)
		{
			// Sets the left and right channels to the same value, on MediaPlayer's 0.0 to 1.0
			// scale.
			mp.setVolume(volume, volume);
			mp.start();
			// Free the player once playback has finished
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {					
					// Once it is released, the instance returned to the caller can no longer be
					// played or queried.
					mp.reset();
					mp.release();									
			  }});
		}
	}
}
