/*
 * Fades in the first player line with the manager's current fadeInAnimation, on the view's thread.
 */
package app.popup;

class ShowFirstLineRunnable implements Runnable {
	private final OvoAnimationRunner runner;
	
	ShowFirstLineRunnable(OvoAnimationRunner runner) {
		this.runner=runner;
	}
	
	@Override
	public void run() {
		runner.player1.startAnimation(runner.manager.fadeInAnimation);
		
	}

}
