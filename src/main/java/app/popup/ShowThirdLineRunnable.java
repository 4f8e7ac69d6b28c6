/*
 * Same hand-over one step later: line two fades out and is hidden while line three fades in with
 * the shared fade-in animation.
 */
package app.popup;

import android.view.View;

class ShowThirdLineRunnable implements Runnable {
	private final OvoAnimationRunner runner;
	
	ShowThirdLineRunnable(OvoAnimationRunner runner) {
		this.runner=runner;
	}
	
	@Override
	public void run() {
		runner.player2.startAnimation(runner.manager.fadeOutAnimation);
		runner.player2.setVisibility(View.INVISIBLE);
		runner.player3.startAnimation(runner.manager.fadeInAnimation);
		
	}

}
