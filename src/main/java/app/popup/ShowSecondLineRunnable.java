/*
 * Hands over from line one to line two: line one fades out and is hidden, and line two fades in,
 * on the views' thread.
 */
package app.popup;

import android.view.View;

class ShowSecondLineRunnable implements Runnable {
	private final OvoAnimationRunner runner;
	
	ShowSecondLineRunnable(OvoAnimationRunner runner) {
		this.runner=runner;
	}
	
	@Override
	public void run() {
		runner.player1.startAnimation(runner.manager.fadeOutAnimation);
		runner.player1.setVisibility(View.INVISIBLE);
		runner.player2.startAnimation(runner.manager.fadeInAnimation);
		
	}

}
