/*
 * Walks the activity's animatedViews on a background thread, posting one ButtonAnimStarter per
 * view to the UI thread and playing sound 1, 250 ms apart.
 */
package com.evtetia.countrycity;

import android.view.View;

import com.evtetia.objects.SoundPlayer;

class ButtonAnimLoop implements Runnable{
	/**
	 * Current index; each ButtonAnimStarter reads it as it is built.
	 */
	int i;
    final ThreadStarter starter;

    ButtonAnimLoop(ThreadStarter starter) {
        this.starter = starter;
    }
	@Override
	public void run()
	{
		i=0;
		while(i<starter.activity.animatedViews.size())
		{
			final View v = starter.activity.animatedViews.get(i);
			starter.activity.runOnUiThread(new ButtonAnimStarter(this,v));
			SoundPlayer.playSound(starter.activity, 1);
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			i++;
		}
	}
}
