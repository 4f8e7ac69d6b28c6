/*
 * Runs on the score view's thread: shows the win number, picks the new-rank or plain rank title
 * from newRank, and restarts the shared blink on both views.
 */
package app.popup;

import com.evtetia.countrycity.R;

class ResultTextRunnable implements Runnable {
	private final ResultRevealRunnable reveal;
	
	ResultTextRunnable(ResultRevealRunnable reveal) {
		this.reveal=reveal;
	}
	
	@Override
	public void run() {
		reveal.tv.setText(reveal.numWin);
		if(reveal.newRank){
			reveal.title.setText(R.string.new_rank_);
		}else{
			reveal.title.setText(R.string.your_rank);
		}
		reveal.title.startAnimation(reveal.blinkAnim);
		reveal.tv.startAnimation(reveal.blinkAnim);
		
	}

}
