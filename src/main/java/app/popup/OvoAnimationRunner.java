/*
 * Reveals the start popup's player lines one by one: this worker sleeps between steps and posts
 * each fade to a line's view, so each animation starts on that view's thread.
 */
package app.popup;

import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.ThreadUtils;

import java.util.List;

class OvoAnimationRunner implements Runnable {
	final PopupManager manager;
	List list;
	JellyBeanSpanFixTextView player1;
	JellyBeanSpanFixTextView player2;
	JellyBeanSpanFixTextView player3;
	
	OvoAnimationRunner(PopupManager manager,JellyBeanSpanFixTextView player1 ,JellyBeanSpanFixTextView player2,List list, JellyBeanSpanFixTextView player3) {
		this.manager=manager;
		this.player1 = player1;
		 this.player2 = player2;
		 this.list = list;
		 this.player3 = player3;		
	}
	
	@Override
	public void run() {
		// Line one shows at about 0.5 s, line two at 3.5 s and line three, for three-entry lists
		// only, at 6.5 s.
		ThreadUtils.sleep(500);
		player1.post(new ShowFirstLineRunnable(this));
		ThreadUtils.sleep(3000);
		player2.post(new ShowSecondLineRunnable(this));
		ThreadUtils.sleep(3000);
		if(list.size()==3){
			player3.post(new ShowThirdLineRunnable(this));
		}
		
	}

}
