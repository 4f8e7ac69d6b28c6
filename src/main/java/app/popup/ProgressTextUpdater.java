/*
 * Copies wordSource's time into a view about once a second while the manager's dialog is showing,
 * posting each update through WordTextRunnable because this loop runs on a worker thread.
 */
package app.popup;

import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.ThreadUtils;

class ProgressTextUpdater implements Runnable {
	final PopupManager manager;
	JellyBeanSpanFixTextView view;
	
	ProgressTextUpdater(PopupManager manager,JellyBeanSpanFixTextView view) {
		this.manager=manager;
		this.view = view;
	}
	
	@Override
	public void run() {
		if(manager.dialog==null){
			return;
		}
		// refresh the remaining time once a second while the dialog is visible
		while(manager.dialog.isShowing()){
			if(view!=null){
				view.post(new WordTextRunnable(this));
			}
			if(manager.dialog==null){
				return;
			}
			ThreadUtils.sleep(1000);
		}
		
	}

}
