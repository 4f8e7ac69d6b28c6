package com.evtetia.countrycity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Starts a background check of the word with each change of the text of a word input.
 *
 * @see AddWordsActivity
 * @see WordPageFragment
 */
class WordTextWatcher implements TextWatcher {
    /** The main instance of the fragment so that we can use its context to run some functions. */
    final WordPageFragment fragment;
    /** The textWatcher is set to keep watching the current input view that contains the word it checks. */
    EditText inputView;
    /** The last word in the input to be verified that it remained the same and needs checking. */
    String lastText;

    /**
     * Creates a WordTextWatcher. The process of verifying a word is processed using a new Asynchronous Runnable.
     *
     * @param wordPageFragment
     *            - The fragment we are running at.
     * @param wordInput
     *            - The wordInput view that wraps the word to verify.
     */
    WordTextWatcher(final WordPageFragment wordPageFragment, EditText wordInput) {
        // One watcher per input. lastText is read by its checker threads to tell whether their
        // word is still current.
        fragment = wordPageFragment;
        inputView = wordInput;
        // Starts empty, matching an input with no text yet.
        lastText = "";
    }

    /**
     * Starts the checking actual process through a runnable.
     *
     * @param s
     *            - String - The not yet checked word.
     * @param wordInput
     *            - The wordInput view that wraps the word to verify.
     */
    protected void checkAsync(String s, EditText wordInput) {
        // Starts a new thread for every change. Older threads still run, but they drop their
        // result once the text has changed.
        Thread t = new Thread(new CheckWordRunnable(this, s, wordInput));
        t.start();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // No actions to take here.
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No actions to take here.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String change = s.toString();
        // Updated before the check starts, so checkers of older text see the change and stop.
        lastText = change;
        checkAsync(change, inputView);
    }
}
