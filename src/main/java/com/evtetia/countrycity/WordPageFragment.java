package com.evtetia.countrycity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.evtetia.objects.DatabaseManager;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.PlayerInfo;
import com.evtetia.objects.PlayerSlot;
import com.evtetia.objects.Room;
import com.evtetia.objects.SoundPlayer;
import com.evtetia.objects.ViewCleaner;

import java.util.ArrayList;
import java.util.List;

/**
 * The UI for a page with 5 words filling. A new instance is created for each page (category).<br />
 * When the pages are swipes this class loads the correct saved data for the page and displays it. The data to be
 * displayed is contains the category, letter and player's answers.
 * All the displayed information is stored in the views below.
 */
public class WordPageFragment extends Fragment {
    /** The root screen of the page inflated last; AddWordsActivity places its popups by it. */
    public static View rootView;
    /** The root screen of this page, which this page cleans when it is destroyed. */
    private View pageView;
    /** The imageViews of the 5 status icons of the words: v v x/! */
    private ImageView wordStatusIcon1;
    private ImageView wordStatusIcon2;
    private ImageView wordStatusIcon3;
    private ImageView wordStatusIcon4;
    private ImageView wordStatusIcon5;
    /** The progressBars of the 5 progress icons of the words: v v x/progress */
    private ProgressBar wordProgress1;
    private ProgressBar wordProgress2;
    private ProgressBar wordProgress3;
    private ProgressBar wordProgress4;
    private ProgressBar wordProgress5;
    /** The editTexts of the 5 words in the page. */
    EditText wordInput1;
    EditText wordInput2;
    EditText wordInput3;
    EditText wordInput4;
    EditText wordInput5;

    /** The send button of the page; its clicks are passed on to the AddWordsActivity. */
    Button sendButton;

    /** All the categories - This is a list of all the category names to display on each page. */
    private static List<PlayerInfo> categories;
    /** The game state of the current room. */
    private static Room gameState;
    /** The index of the current page in the swipe view pager. */
    private int pageIndex;
    /** The current category displayed in the UI screen. */
    PlayerInfo currentCategory;

    /** The visibilities of the 5 status icons of the words: v v x/! <br />
     * The status icons are in order represented by a letter v for accepted word,
     * an exclamation mark for words needed further checking and an x for wrong words. */
    private List<WordState> wordStates;
    /** The visibilities of the 5 progress icons of the words. <br />
     * A spinning progress runs while the word is being checked. */
    private List<ProgressState> progressStates;

    /**
     * Handles the initialization for all the fields in the page screen: <br />
     * Loads the 5 word inputs, the visibility of the icons and the page back and next
     * arrows visibility and loads all the views for the fragment from the ids.
     *
     * @param rootView
     *            The parent view of the fragment.
     */
    private void bindViews(final View rootView) {
        // Get the views by their IDs
        wordInput1 = rootView.findViewById(R.id.editTextEnterWords1);
        // The inputs are positions 1 to 5. CheckWordRunnable reads the position from the last
        // character of the id name, so these ids must end in 1 to 5.
        wordInput2 = rootView.findViewById(R.id.editTextEnterWords2);
        wordInput3 = rootView.findViewById(R.id.editTextEnterWords3);
        wordInput4 = rootView.findViewById(R.id.editTextEnterWords4);
        wordInput5 = rootView.findViewById(R.id.editTextEnterWords5);
        // Set the arrows to visible or not accordingly.
        // For a single category there are no arrows at all.
        if (categories.size() == 1) {
            rootView.<ImageView>findViewById(R.id.IVarrow_left).setVisibility(View.INVISIBLE);
            rootView.<ImageView>findViewById(R.id.IVarrow_right).setVisibility(View.INVISIBLE);
        } else
            // For the first category we do not show an arrow to the left.
            // For the last category we do not show an arrow to the right.
            if ((pageIndex == 0) && (categories.size() > 1)) {
                rootView.<ImageView>findViewById(R.id.IVarrow_left).setVisibility(View.INVISIBLE);
            } else if (pageIndex == (gameState.rank - 1)) {
                rootView.<ImageView>findViewById(R.id.IVarrow_right).setVisibility(View.INVISIBLE);
            }

        wordStatusIcon1 = rootView.findViewById(R.id.IVword1);
        wordStatusIcon2 = rootView.findViewById(R.id.IVword2);
        wordStatusIcon3 = rootView.findViewById(R.id.IVword3);
        wordStatusIcon4 = rootView.findViewById(R.id.IVword4);
        wordStatusIcon5 = rootView.findViewById(R.id.IVword5);
        wordProgress1 = rootView.findViewById(R.id.PBword1);
        wordProgress2 = rootView.findViewById(R.id.PBword2);
        wordProgress3 = rootView.findViewById(R.id.PBword3);
        wordProgress4 = rootView.findViewById(R.id.PBword4);
        wordProgress5 = rootView.findViewById(R.id.PBword5);
        // Restores each icon from wordStates, so a rebuilt page view shows its last results.
        // wordStates must already hold five entries.
        setStatusIcon(wordStatusIcon1, 1);
        setStatusIcon(wordStatusIcon2, 2);
        setStatusIcon(wordStatusIcon3, 3);
        setStatusIcon(wordStatusIcon4, 4);
        setStatusIcon(wordStatusIcon5, 5);
        setProgressVisibility(wordProgress1, 1);
        setProgressVisibility(wordProgress2, 2);
        setProgressVisibility(wordProgress3, 3);
        setProgressVisibility(wordProgress4, 4);
        setProgressVisibility(wordProgress5, 5);

        JellyBeanSpanFixTextView appTV = rootView.findViewById(R.id.TVmassageApp);
        appTV.setSelected(true); // Tells the app title to start the marquee.
        JellyBeanSpanFixTextView letterTV = rootView.findViewById(R.id.TVletter2);
        // Here we differ the mode of the game and set it accordingly to the loaded array.
        if (gameState.mode == 1) {
            // gameState.bonus indexes the same alphabet that RunLetterActivity used. Any mode
            // other than 1 falls back to English here.
            letterTV.setText(getResources().getStringArray(R.array.Heb)[gameState.bonus]);
        } else {
            letterTV.setText(getResources().getStringArray(R.array.Eng)[gameState.bonus]);
        }
        // Creates and sets listener for a transparent sender button.
        sendButton = rootView.findViewById(R.id.AWSendButt);
        sendButton.setSoundEffectsEnabled(false);
        // We define a listener that passes the click on to the AddWordsActivity's start button.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(v.getContext(), 0);
                Log.println(Log.ASSERT, "performClick", "Run performClick().");

                // The click is forwarded to the static start button of AddWordsActivity.
                AddWordsActivity.startButton.performClick();

            }
        });
        // We watch the five inputs using textWatchers:
        watchInput(wordInput1);
        watchInput(wordInput2);
        watchInput(wordInput3);
        watchInput(wordInput4);
        watchInput(wordInput5);
    }

    /** Set a visibility and an image resource of a status icon.
     *
     * @param imageView - imageView - the status icon that will be changed:
     * @param position - the position in the word states array to get the resource from.
     */
    private void setStatusIcon(ImageView imageView, int position) {
        // position is 1-based, so position 1 reads entry 0.
        imageView.setImageResource(wordStates.get(position - 1).imageRes);
        imageView.setVisibility(wordStates.get(position - 1).visibility);
    }

    /** Set the visibility of a progress icon.
     *
     * @param progressBar - the progress icon that will be changed:
     * @param position - the position in the progress states array to get the visibility from. */
    private void setProgressVisibility(ProgressBar progressBar, int position) {
        progressBar.setVisibility(progressStates.get(position - 1).visibility);
    }

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number and adds
     * 5 empty word slots per category of the room to the AddWordsActivity's word list.<br />
     *
     * @param page
     *            - int - The number of the page to create.
     * @param categoryList
     *            - the categories to display at the current game.
     * @param room
     *            - Room - the current room we are playing at
     * @return Fragment A new fragment the relevant page.
     */
    public static WordPageFragment newInstance(int page, List<PlayerInfo> categoryList, Room room) {
        // categories and gameState are static, so every page shares whatever the latest newInstance
        // call passed in.
        categories = categoryList;
        gameState = room;
        // Each call appends rank * 5 empty slots; for example, 3 categories add 15. saveWord and
        // clearWord index into these slots.
        for (int i = 0; i < (gameState.rank * 5); i++) { // cats * 5 words
            AddWordsActivity.wordList.add(new PlayerSlot());
        }

        // Construct a new fragment using a single integer
        // argument, creating a new argument Bundle and then
        // storing the fragment argument in the bundle.
        Bundle args = new Bundle();
        // Stored 0-based: page 1 becomes index 0.
        args.putInt("ARG_PAGE", page - 1);
        WordPageFragment fragment = new WordPageFragment();
        fragment.setArguments(args);

        // Return the new fragment.
        return fragment;
    }

    /** Returns the status icon ImageView of a word.
     * @param number - The position of the word we look for (1 to 5).
     * @return The relevant status icon.*/
    final ImageView getStatusIcon(int number) {
        // Any number outside 1 to 5 returns null.
        if (number == 1) {
            return wordStatusIcon1;
        } else if (number == 2) {
            return wordStatusIcon2;
        } else if (number == 3) {
            return wordStatusIcon3;
        } else if (number == 4) {
            return wordStatusIcon4;
        } else if (number == 5) {
            return wordStatusIcon5;
        }

        return null;
    }

    /** Returns the status progress ProgressBar of a word.
     * @param number - The position of the word we look for (1 to 5).
     * @return The relevant status progress ProgressBar.*/
    final ProgressBar getProgressBar(int number) {
        if (number == 1) {
            return wordProgress1;
        } else if (number == 2) {
            return wordProgress2;
        } else if (number == 3) {
            return wordProgress3;
        } else if (number == 4) {
            return wordProgress4;
        } else if (number == 5) {
            return wordProgress5;
        }

        return null;
    }

    /** Checks if a user's inputted word is a duplicate of any other word of his in the same category.
     * @param word - String - the inputted word.
     * @param position - int - the position of the word.
     * @return boolean - is it a duplicated or not.*/
    private boolean isDuplicate(String word, int position) {
        // Comparison uses exact String.equals, so letter case matters. checkWord calls this only
        // for non-empty words, so empty fields never count as duplicates.
        String sWord1 = wordInput1.getText().toString();
        String sWord2 = wordInput2.getText().toString();
        String sWord3 = wordInput3.getText().toString();
        String sWord4 = wordInput4.getText().toString();
        String sWord5 = wordInput5.getText().toString();
        // We compare the word to all other words in the page.
        if (position == 1) {
            if ((word.equals(sWord2)) || (word.equals(sWord3)) || (word.equals(sWord4)) || (word.equals(sWord5))) {
                return true;
            }
        } else if (position == 2) {
            if ((word.equals(sWord1)) || (word.equals(sWord3)) || (word.equals(sWord4)) || (word.equals(sWord5))) {
                return true;
            }
        } else if (position == 3) {
            if ((word.equals(sWord1)) || (word.equals(sWord2)) || (word.equals(sWord4)) || (word.equals(sWord5))) {
                return true;
            }
        } else if (position == 4) {
            if ((word.equals(sWord1)) || (word.equals(sWord2)) || (word.equals(sWord3)) || (word.equals(sWord5))) {
                return true;
            }
        } else if (position == 5) {
            if ((word.equals(sWord1)) || (word.equals(sWord2)) || (word.equals(sWord3)) || (word.equals(sWord4))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView() {
        Log.println(Log.ASSERT, "getView", "Run getView().".concat(String.valueOf(pageIndex)));
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the bundle to retrieve the index of the current page and setting it.
        pageIndex = getArguments().getInt("ARG_PAGE");
        // If it is outside the normal range we clamp it.
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        if (pageIndex >= categories.size()) {
            pageIndex = categories.size() - 1;
        }
        // The current category is set by a list we have received.
        currentCategory = new PlayerInfo(categories.get(pageIndex).name, categories.get(pageIndex).active,
                categories.get(pageIndex).score);

        // Recreated with five hidden entries, so the icons start hidden.
        wordStates= new ArrayList<>();
        progressStates = new ArrayList<>();
        // Resets all statuses and progress icons.
        for (int i=0 ; i < 5 ; i++) {
            wordStates.add(new WordState());
            progressStates.add(new ProgressState());
        }

        Log.println(Log.ASSERT, "onCreate", "Run onCreate.".concat(String.valueOf(pageIndex)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.println(Log.ASSERT, "onCreateView", "Run onCreateView.".concat(String.valueOf(pageIndex)));

        // Inflate the layout containing a title and body text.
        rootView = pageView = inflater.inflate(R.layout.fragment_cate, container, false);

        // Link views to the XML
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewCleaner.clean(pageView); // the RLcate_AW layout; null if the page was never shown
        System.gc();
    }

    /** Save a valid input in the all-words array, together with its category.
     *
     * @param wordInput - The current input view that contains the word.
     * @param position - The position of the word.
     */
    protected void saveWord(EditText wordInput, int position) {
        // We save the word at the total index according to the category index and its position.
        Log.println(Log.ASSERT, currentCategory.name, wordInput.getText().toString() + " Added. at" + String.valueOf(pageIndex * 5 + position - 1));
        // Slot index is pageIndex * 5 + position - 1; for example, page 2 and position 3 give slot
        // 12.
        AddWordsActivity.wordList.set(pageIndex * 5 + position - 1, new PlayerSlot(currentCategory, wordInput.getText().toString()));
    }

    public void watchInput(EditText wordInput) {
        wordInput.addTextChangedListener(new WordTextWatcher(this, wordInput));
    }

    /**
     * Checks the input word and returns the result of the check.
     *
     * @param word
     *            - String - the word according to the EditText it came from.
     * @param position
     *            - The position of the word.
     * @return int - The result of the checking:<br />
     *         - 4: The word is legit.<br />
     *         - 3: The word could not be confirmed as legit.<br />
     *         - 2: Wrong starting letter, too short or a duplicate.<br />
     *         - 1: No input.
     */
    protected int checkWord(String word, int position) {
        // Gets the starting letter from the alphabet.
        // Here we differ the mode of the game and set it accordingly to the loaded array.
        // Runs on a checker thread, which may outlast the page: the resources come from a view of
        // the page, as a fragment that left its screen has none.
        String[] letters;
        if (gameState.mode == 1) {
            letters = wordInput1.getResources().getStringArray(R.array.Heb);
        } else {
            letters = wordInput1.getResources().getStringArray(R.array.Eng);
        }
        // We check whether we need to check the word or show instant result.
        if (word.equals("")) {
            return 1; // No input.
        } else
        if (!word.startsWith(letters[gameState.bonus])) {
            return 2; // Wrong starting letter.
        } else
        if (word.length() <= 1) {
            return 2; // Wrong length.
        } else
        if (isDuplicate(word, position)) {
            return 2; // Duplicate.
        } else
            return (DatabaseManager.isWordLegit(new PlayerSlot(currentCategory, word), gameState.mode)
                    ? 4
                    : 3); // Legit or not confirmed.

    }

    /** Clears a word from the array according to its position.
     *
     * @param position - The position of the word.
     */
    protected void clearWord(int position) {
        // Empties the same slot that saveWord fills for this position.
        AddWordsActivity.wordList.set(pageIndex * 5 + position - 1, new PlayerSlot());
    }

    /**
     * Updates the relevant status icon in the UI according to the state.
     *
     * @param state
     *            - The status of the input.
     * @param position
     *            - The position of the input.
     */
    protected void updateStatus(int state, int position) {
        // Also records the result in wordStates, so a rebuilt view shows the same icon.
        ImageView iv = getStatusIcon(position);
        // An empty input only hides the icon and leaves imageRes as it was.
        if (state == 1) {
            // Hiding the icon for an empty input.
            iv.setVisibility(View.INVISIBLE);
            wordStates.get(position - 1).visibility = View.INVISIBLE;
        } else if (state == 2) {
            // Showing the X icon for wrong input.
            iv.setImageResource(R.drawable.word_not_ok);
            iv.setVisibility(View.VISIBLE);
            wordStates.get(position - 1).visibility = View.VISIBLE;
            wordStates.get(position - 1).imageRes = R.drawable.word_not_ok;
        } else if (state == 3) {
            // Showing the ! icon for maybe correct input.
            iv.setImageResource(R.drawable.word_need_check);
            iv.setVisibility(View.VISIBLE);
            wordStates.get(position - 1).visibility = View.VISIBLE;
            wordStates.get(position - 1).imageRes = R.drawable.word_need_check;
        } else if (state == 4) {
            // Showing the V icon for correct input.
            iv.setImageResource(R.drawable.word_ok);
            iv.setVisibility(View.VISIBLE);
            wordStates.get(position - 1).visibility = View.VISIBLE;
            wordStates.get(position - 1).imageRes = R.drawable.word_ok;
        }
    }

    /**
     * Is this class a holder for the state when of the progress grafic checking the word.
     */
    public class ProgressState {
        /**
         * Starts hidden; a spinner is shown only while a check runs.
         */
        int visibility = View.INVISIBLE;
    }

    /**
     * Is a public class that holds the state of the word in the screen, including the displayed icon, such that we may
     * update the screen according to current results when the adapter is gone.
     */
    public class WordState {
        int visibility = View.INVISIBLE;
        /**
         * Starts as word_ok but stays hidden until a result is set.
         */
        int imageRes = R.drawable.word_ok;
    }
}
