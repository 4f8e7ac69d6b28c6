/*
 * Runs on the countdown view's thread and shows the holder's current time text; a null wordSource
 * leaves the view unchanged.
 */
package app.popup;

import com.evtetia.countrycity.AddWordsActivity;

class WordTextRunnable implements Runnable {
	private final ProgressTextUpdater updater;
	
	WordTextRunnable(ProgressTextUpdater updater) {
		this.updater=updater;
	}
	
	@Override
	public void run() {
		AddWordsActivity.TimerHolder source=updater.manager.wordSource;
		if(source!=null){
			updater.view.setText(source.time);
		}
		
	}

}
