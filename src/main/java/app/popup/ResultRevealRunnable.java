/*
 * Runs on a worker: it sleeps 2.5 s, then posts ResultTextRunnable to tv, whose thread swaps the
 * score for the win number and sets the rank title from these fields.
 */
package app.popup;

import android.view.animation.Animation;

import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.ThreadUtils;

class ResultRevealRunnable implements Runnable {
	boolean newRank;
	JellyBeanSpanFixTextView tv;
	String numWin;
	JellyBeanSpanFixTextView title;
	Animation blinkAnim;
	
	ResultRevealRunnable(PopupManager manager,JellyBeanSpanFixTextView tv,
			String numberWin, boolean newRank,
			JellyBeanSpanFixTextView title,Animation blinkAnim) {
		 this.tv = tv;
		 this.numWin = numberWin;
		 this.newRank = newRank;
		 this.title = title;
		 this.blinkAnim = blinkAnim;
	}
	
	@Override
	public void run() {
		ThreadUtils.sleep(2500);
		tv.post(new ResultTextRunnable(this));
		
	}

}
