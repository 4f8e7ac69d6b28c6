package com.evtetia.countrycity;

import android.widget.EditText;

import com.evtetia.objects.ThreadUtils;

/**
 * Provide an asynchronous checking runnable that runs the whole process.<br />
 * The word checking is made of several stages: starts with the waiting period,
 * then goes into the internal checking process and then shows the result in the UI.
 * If the word changes in the meantime, the result is not stored.
 */
class CheckWordRunnable implements Runnable {
    /** The textWatcher of the current input view that contains the word it checks. */
    final WordTextWatcher watcher;
    /** The current word to verify. */
    final String word;
    /** The current input view that contains the word to verify. */
    final EditText view;

    /** Creates a CheckWordRunnable and stores the fields. */
    CheckWordRunnable(final WordTextWatcher watcher, final String word, final EditText wordInput) {
        this.watcher = watcher;
        this.word = word;
        this.view = wordInput;
    }

    @Override
    public void run() {
        // Waits a while and then check again if the two words are the same. if yes we check if legit.
        ThreadUtils.sleep(310);
        // After the delay, we go on only if the text has not changed since.
        if (word.equals(watcher.lastText)) {
            // The position of the input is the last digit of its resource name.
            String idName = view.getResources().getResourceEntryName(view.getId());
            // For example, an id ending in '3' gives position 3.
            int inputNumber = Character.getNumericValue(idName.charAt(idName.length() - 1));

            // Displays the Progress icon and hides the status icon of the current input.
            view.post(new ShowProgressRunnable(this, inputNumber));

            // Checks the word at the user's input field position.
            int result = watcher.fragment.checkWord(word, inputNumber);

            // Shows the result on the UI thread.
            view.post(new ApplyResultRunnable(this, result, inputNumber));

            // Checked again after the slow check, so a word edited in the meantime is not written
            // to wordList.
            if (word.equals(watcher.lastText)) {
                // Results 3 and 4 are saved, so unconfirmed words count too. Results 1 and 2 empty
                // the slot.
                if (result > 2) {
                    watcher.fragment.saveWord(view, inputNumber);
                } else {
                    watcher.fragment.clearWord(inputNumber);
                }
            }
        }

    }

}
