package com.evtetia.countrycity;

import android.view.View;

/**
 * The runnable that shows a waiting progress spinner in the place of the status icon to indicate decision is being
 * made.<br />
 * The spinner is only enabled at the status icon of the given input number.
 */
class ShowProgressRunnable implements Runnable {
    /** The checker that posted this runnable. */
    final CheckWordRunnable checker;
    /** The position of the relevant word in the page. */
    final int position;

    /** Creates a ShowProgressRunnable and stores the fields that control which progress we should alter.*/
    ShowProgressRunnable(CheckWordRunnable checker, int inputNumber) {
        this.checker = checker;
        this.position = inputNumber;
    }

    @Override
    public void run() {
        // image view of the proper one is shown with progress.
        checker.watcher.fragment.getStatusIcon(position).setVisibility(View.INVISIBLE);
        checker.watcher.fragment.getProgressBar(position).setVisibility(View.VISIBLE);
    }

}
