/*
 * Runs on the UI thread for one view posted by ButtonAnimLoop: it makes the three mode images
 * clickable and starts that view's push-in animation.
 */
package com.evtetia.countrycity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class ButtonAnimStarter implements Runnable{
	final ButtonAnimLoop loop;
    final View v;
    // The loop's index when this was posted; the loop moves on before the UI thread runs it.
    final int i;

    ButtonAnimStarter(ButtonAnimLoop loop, View v) {
        this.loop = loop;
        this.v = v;
        this.i = loop.i;
    }
	@Override
	public void run()
	{
		Animation a;
		loop.starter.activity.againstTimeImage.setClickable(true);
		loop.starter.activity.multiplayerImage.setClickable(true);
		loop.starter.activity.oneVsOneImage.setClickable(true);
		// With leaderDragButt present the list has five views and playerStatButt sits at index 1;
		// without it there are four views and it sits at index 0, so only playerStatButt pushes in
		// from the right.
		if(i==0&&loop.starter.activity.animatedViews.size()==4||i==1&&loop.starter.activity.animatedViews.size()==5)
		{
			a = AnimationUtils.loadAnimation(loop.starter.activity.getApplicationContext(), R.anim.push_right_in);
		}
		else
		{
			a = AnimationUtils.loadAnimation(loop.starter.activity.getApplicationContext(), R.anim.push_left_in);
		}
		v.startAnimation(a);
	}}
