/*
 * Click handler for the start button of the start screen. With at least one coin it closes the
 * popup and either starts against time (mode 0), spending a coin, or reopens the search frame on a
 * new thread; with no coins it blinks BstartWatch instead.
 */
package app.popup;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evtetia.countrycity.MenuActivity;
import com.evtetia.countrycity.R;
import com.evtetia.objects.Card;
import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.SoundPlayer;

class StartWatchClickListener implements View.OnClickListener {
	final PopupManager manager;
	int mode;
	Card c;

	
	StartWatchClickListener(PopupManager manager,int mode,Card c) {
		this.manager=manager;
		this.mode = mode;
		this.c = c;
	}
	
	@Override
	public void onClick(View v) {
		SoundPlayer.playSound(manager.context,0);
		if(manager.coinCount>0){
			manager.progressBar.setVisibility(View.VISIBLE);
			if(mode==0){
				manager.dismissDialog();
				MenuActivity.againstTimeButt.performClick();
				manager.coinCount--;
				DatabaseManager.updateNumCoins(c, -1);
			}else{
				manager.dismissDialog();
				// The duel's coin is spent later by startSearch, not here.
				Thread t=new Thread(new RetryWaitRunnable(this));
				t.start();
			}
		}else{
			Animation blink = AnimationUtils.loadAnimation(manager.context, R.anim.blink);
			manager.dialog.findViewById(R.id.BstartWatch).startAnimation(blink);
		}
		
	}

}
