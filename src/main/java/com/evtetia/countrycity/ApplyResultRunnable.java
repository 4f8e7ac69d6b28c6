package com.evtetia.countrycity;

import android.view.View;

/**
 * The runnable that shows the checking result in the place of the word status icon.<br />
 * After the process ran this runnable hides the progress bar and shows a relevant icon according to the result,
 * if the word has not changed since. The possible options for correctness are ✔, wrong ✘ or maybe needs to be
 * corrected !.
 */
class ApplyResultRunnable implements Runnable {
    /** The checker that posted this runnable. */
    final CheckWordRunnable checker;
    /** The current state of the word in the process. */
    final int state;
    /** The position of the relevant word in the page. */
    final int position;

    /** Creates an ApplyResultRunnable and stores the relevant fields. */
    ApplyResultRunnable(CheckWordRunnable checker, int state, int inputNumber) {
        this.checker = checker;
        this.state = state;
        this.position = inputNumber;
    }

    @Override
    public void run() {
        // We check whether it is still same before applying the result on the UI.
        if (checker.word.equals(checker.watcher.lastText)) {
            checker.watcher.fragment.updateStatus(state, position);
        }

        // Hides the Progress icon when the internal process has ended.
        checker.watcher.fragment.getProgressBar(position).setVisibility(View.INVISIBLE);
    }

}
