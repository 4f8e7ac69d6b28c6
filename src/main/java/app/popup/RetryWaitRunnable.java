/*
 * Opens the waiting frame on a fresh thread, since showWaitingFrame blocks in its Looper.
 */
package app.popup;

class RetryWaitRunnable implements Runnable {
	private final StartWatchClickListener listener;
	
	RetryWaitRunnable(StartWatchClickListener listener) {
		this.listener=listener;
	}
	
	@Override
	public void run() {
		listener.manager.showWaitingFrame(listener.c);
		
	}

}
