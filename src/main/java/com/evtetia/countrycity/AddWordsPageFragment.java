/*
 * One pager page where the player types up to five words for one category. create stores the
 * category list and room in static fields shared by all pages, appends
 * numberOfcategoriesSelected*5 empty words to AddWordsActivity.Words on each call, and passes a
 * zero-based page index. Each edit to a box records the text and starts a thread that waits 310
 * ms; if the text is unchanged it grades the word, updates that box's icon and writes or clears
 * slot page*5 + box-1 in Words. Icon and progress bar states live in status lists created in
 * onCreate, so a re-created view gets them back.
 */
package com.evtetia.countrycity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evtetia.objects.ClearGrabage;
import com.evtetia.objects.DBmaneger;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.SoundManager;
import com.evtetia.objects.ThreadSleepOnly;
import com.evtetia.objects.categories;
import com.evtetia.objects.room;
import com.evtetia.objects.word;

import java.util.ArrayList;
import java.util.List;

public class AddWordsPageFragment extends Fragment {
	
	/**
	 * Bundle key for the zero-based page index.
	 */
	public static final String ARG_PAGE = "ARG_PAGE";
	
	/**
	 * Zero-based index into cate, clamped in onCreate; it also picks this page's five-slot block
	 * in Words.
	 */
	private int mPage;
	
	public static View view;
	/** This page's own view, which onDestroy unbinds. */
	private View pageView;
	
	/**
	 * Set by create and shared by every page: the room gives the language, the current letter and
	 * the number of selected categories.
	 */
	private static room Room;
	private static List<categories> cate;
	
	/**
	 * One entry per word box, at index box-1; they outlive the views, so onCreateView can restore
	 * what the last check showed.
	 */
	private List<ImageViewStatus>    listImageViewsStatus;
	private List<ProgressBarsStatus> listProgressBarsStatus;

	EditText ET1;
	private ImageView IVword1;
	EditText ET2;
	private ImageView IVword2;
	EditText ET3;
	private ImageView IVword3;
	EditText ET4;
	private ImageView IVword4;
	EditText ET5;
	private ImageView IVword5;
	
	private ProgressBar PBword1;
	private ProgressBar PBword2;
	private ProgressBar PBword3;
	private ProgressBar PBword4;
	private ProgressBar PBword5;
	
	/**
	 * page is one-based and stored as page-1, e.g. page 1 becomes index 0. Each call appends five
	 * empty words per selected category, e.g. 3 categories add 15.
	 */
	public static AddWordsPageFragment create(int page, List<categories> categories, room _Room) {
	    cate = categories;
	    Room = _Room;
	    
	    for(int i=0; i<_Room.numberOfcategoriesSelected*5; i++)
	    	AddWordsActivity.Words.add(new word());
	    
	    
	    Bundle args = new Bundle();
	    args.putInt(ARG_PAGE, page-1);
	    AddWordsPageFragment fragment = new AddWordsPageFragment();
	    fragment.setArguments(args);
	    return fragment;
	    }
	
	categories category;
	Button sendButt;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Requires arguments set by create; without them getArguments returns null and this throws
        // NullPointerException.
        mPage = getArguments().getInt(ARG_PAGE);
        
        // Clamps to 0..cate.size()-1, e.g. index 4 with 3 categories becomes 2; an empty cate
        // leaves -1 and cate.get throws.
        if(mPage < 0)
        	mPage = 0;
        if(mPage >= cate.size())
        	mPage = cate.size()-1;
        
        // Words added on this page carry this copy of the entry's text, selected flag and id.
        category = new categories(cate.get(mPage).CategoryText, cate.get(mPage).Selected, cate.get(mPage).cateid);
        
        // Created here rather than in onCreateView, so the saved states survive the view being
        // destroyed and inflated again while the fragment lives.
        listImageViewsStatus = new ArrayList<ImageViewStatus>();
        listProgressBarsStatus = new ArrayList<ProgressBarsStatus>();
        for(int i=0; i<5; i++)
        {
        	listImageViewsStatus.add(new ImageViewStatus());
        	listProgressBarsStatus.add(new ProgressBarsStatus());
        }
        
        Log.println(Log.ASSERT, "onCreate", "Run onCreate." + mPage);
    } 
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	 {
	  
		Log.println(Log.ASSERT, "onCreateView", "Run onCreateView." + mPage);
	    // view is static, so each page's onCreateView overwrites it; onDestroy works on pageView,
	    // the page's own.
	    view = pageView = inflater.inflate(R.layout.fragment_cate, container, false);
	    AllListners(view);
	    
	    return view;
	 }
	
	/**
	 * Overridden only to log; it returns the base result.
	 */
	@Override
	public View getView() {
		Log.println(Log.ASSERT, "getView", "Run getView()." + mPage);
		return super.getView();
	}
	
	/**
	 * Binds the views of a newly inflated page. The status lists from onCreate must already exist,
	 * since the restore calls read them.
	 */
	private void AllListners(View view){
		ET1 = (EditText) view.findViewById(R.id.editTextEnterWords1);
		ET2 = (EditText) view.findViewById(R.id.editTextEnterWords2);
		ET3 = (EditText) view.findViewById(R.id.editTextEnterWords3);
		ET4 = (EditText) view.findViewById(R.id.editTextEnterWords4);
		ET5 = (EditText) view.findViewById(R.id.editTextEnterWords5);
		
		int numberOfCats = cate.size();
		
		// A single category hides both arrows, page 0 hides the left one, and the page whose index
		// is numberOfcategoriesSelected-1 hides the right one; with 3 categories, page 1 shows
		// both.
		if(numberOfCats==1)
		{
			ImageView IVarrow_left = (ImageView) view.findViewById(R.id.IVarrow_left);
			IVarrow_left.setVisibility(View.INVISIBLE);
			ImageView IVarrow_right = (ImageView) view.findViewById(R.id.IVarrow_right);
			IVarrow_right.setVisibility(View.INVISIBLE);
		}
		else if(mPage==0 && numberOfCats>1)
		{
			ImageView IVarrow_left = (ImageView) view.findViewById(R.id.IVarrow_left);
			IVarrow_left.setVisibility(View.INVISIBLE);
		}
		else if(mPage==Room.numberOfcategoriesSelected-1)
		{
			ImageView IVarrow_right = (ImageView) view.findViewById(R.id.IVarrow_right);
			IVarrow_right.setVisibility(View.INVISIBLE);
		}
		
		 IVword1 = (ImageView) view.findViewById(R.id.IVword1);
		 IVword2 = (ImageView) view.findViewById(R.id.IVword2);
		 IVword3 = (ImageView) view.findViewById(R.id.IVword3);
		 IVword4 = (ImageView) view.findViewById(R.id.IVword4);
		 IVword5 = (ImageView) view.findViewById(R.id.IVword5);
		
		 PBword1 = (ProgressBar) view.findViewById(R.id.PBword1);		
		 PBword2 = (ProgressBar) view.findViewById(R.id.PBword2);		
		 PBword3 = (ProgressBar) view.findViewById(R.id.PBword3);		
		 PBword4 = (ProgressBar) view.findViewById(R.id.PBword4);		
		 PBword5 = (ProgressBar) view.findViewById(R.id.PBword5);		
		
		// Restores icons and bars from the status lists; location is one-based and maps to index
		// location-1.
		ImageViewRest(IVword1, 1);
		ImageViewRest(IVword2, 2);
		ImageViewRest(IVword3, 3);
		ImageViewRest(IVword4, 4);
		ImageViewRest(IVword5, 5);
		
		ProgressBarRest(PBword1, 1);
		ProgressBarRest(PBword2, 2);
		ProgressBarRest(PBword3, 3);
		ProgressBarRest(PBword4, 4);
		ProgressBarRest(PBword5, 5);
		
		JellyBeanSpanFixTextView TVmassageApp = (JellyBeanSpanFixTextView) view.findViewById(R.id.TVmassageApp);
		TVmassageApp.setSelected(true);

		JellyBeanSpanFixTextView TVletter = (JellyBeanSpanFixTextView) view.findViewById(R.id.TVletter2);
		// Language id 1 selects the Heb array and any other id the Eng array; currentLetter
		// indexes it, so it must be within that array's length.
		if(Room.languageID == 1)
			TVletter.setText(getResources().getStringArray(R.array.Heb)[Room.currentLetter]);
		else
			TVletter.setText(getResources().getStringArray(R.array.Eng)[Room.currentLetter]);

		sendButt = (Button) view.findViewById(R.id.AWSendButt);	
		sendButt.setSoundEffectsEnabled(false);
		// Plays sound 0, then forwards the click to the activity's ListnerButt, so every page
		// shares one send handler.
		sendButt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				 SoundManager.PlaySound(v.getContext(), 0);
				Log.println(Log.ASSERT, "performClick", "Run performClick().");
				AddWordsActivity.ListnerButt.performClick();
			}
		});
		
		createOnKeyLister(ET1);
		createOnKeyLister(ET2);
		createOnKeyLister(ET3);
		createOnKeyLister(ET4);
		createOnKeyLister(ET5);
	}
	
	private void ImageViewRest(ImageView IVword, int location) {
		IVword.setImageResource(listImageViewsStatus.get(location-1).imageResID);
		IVword.setVisibility(listImageViewsStatus.get(location-1).visbility);
	}
	
	private void ProgressBarRest(ProgressBar PBword, int location) {
		PBword.setVisibility(listProgressBarsStatus.get(location-1).visbility); 
	}
	
	protected void removeWord(int i) {
		// Slot for page and box, e.g. page index 2, box 3 gives 2*5+3-1 = 12.
		AddWordsActivity.Words.set(mPage*5+i-1, new word());
	}

	protected void addWord(EditText ET, int i){	
		Log.println(Log.ASSERT, category.CategoryText, ET.getText().toString() +" Added. at" + String.valueOf(mPage*5+i-1));
		// Same slot as removeWord, filled with the page's category and the box's current text.
		AddWordsActivity.Words.set(mPage*5+i-1, new word(category, ET.getText().toString()));	
	}
	
	/**
	 * Each change starts its own thread; only the one whose captured text still equals current
	 * after 310 ms goes on, so a burst of typing is checked once, after the last key.
	 */
	public void createOnKeyLister(EditText ET){
		ET.addTextChangedListener(new TextWatcher(){
			EditText ETthis = ET;
	        volatile String current = "";
	 
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {  // start a delayed check on each letter
	        	// current belongs to this box's watcher and is volatile, so the checker thread
	        	// sees the latest text written on the UI thread.
	        	current = s.toString();
	        	textChenged(current, ETthis);
	        }
	        @Override
	        public void afterTextChanged(Editable s) {}
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        
	        protected void textChenged(final String before, final EditText ETthis){
	        	new Thread(new Runnable() {
	                public void run() {

	        	        	// Sleep 
	                		ThreadSleepOnly.Sleep(310);
	                		  
	        	        	// check if end of word (input stopped for 0.3 sec)
	                		if(before.equals(current))
	                		{
	                			// The view's resources, as a page that left its screen has none.
	                			final String ETid = ETthis.getResources().getResourceEntryName(ETthis.getId()); // get resources name, for checking position.
		                		// The box number comes from the last character of the id's entry
		                		// name, e.g. editTextEnterWords3 gives 3, so the ids must end in a
		                		// digit from 1 to 5.
		                		final int editPos = Character.getNumericValue(ETid.charAt(ETid.length()-1)); // get position of edittext.
			        	        
			                	// View changes go through post because this code runs off the UI
			                	// thread; the icon is hidden and the bar shown while the word is
			                	// graded.
			                	ETthis.post(new Runnable() { 
							        public void run() {
										getThisImageView(editPos).setVisibility(View.INVISIBLE); // set visibility of word icon false
										getThisPB(editPos).setVisibility(View.VISIBLE); // set visibility of PB true.
								    }
								});
			                	
			                    // Grading stays on the checker thread, as it may consult
			                    // DBmaneger.
			                    final int wordStatus = getWordStatus(before, editPos); // get word status
			                    
			                    // current is checked again on the UI thread: if typing resumed,
			                    // the icon and its saved state stay as they are, but the progress
			                    // bar is still hidden.
			                    ETthis.post(new Runnable()
			                	{   
								    public void run() {
								    	if(before.equals(current)) // check if end of word (input stopped for 0.3 sec)
								    	{
								    		setEditTextStatus(wordStatus, editPos);
								    	}
							
								    	getThisPB(editPos).setVisibility(View.INVISIBLE);
								    }
			                	});
		                		
			                    // Status 3 or 4 stores the word; status 1 or 2 resets the slot to
			                    // an empty word.
			                    if(before.equals(current))
			                    {
			                    	if(wordStatus > 2) // if word is ok or may be ok, add to list.
				                    	addWord(ETthis, editPos);
				                    else // else remove from list.
				                    	removeWord(editPos);
			                    }
	                	}// against if -> if(before.equals(current))
	                }
	            }).start();
	        }
		});
	}
	
	/**
	 * Returns 1 for empty text; 2 for a wrong first letter, a single character or text repeated in
	 * another box; 3 when DBmaneger does not accept the word; 4 when it does. Text that starts
	 * with the current letter's string but is one character long stops at the length test with 2.
	 */
	protected int getWordStatus(String ETstring, int editPos){
		String[] letters;
    
		// Runs on the checker thread: the resources come from a view, as a page that left its
		// screen has none.
		if(Room.languageID==1) // 1 is Hebrew id.
			letters = ET1.getResources().getStringArray(R.array.Heb);
		else
			letters = ET1.getResources().getStringArray(R.array.Eng);
	
		
		// The tests run in order, and the first to fail decides, so the database is consulted only
		// for text that passed every earlier test.
		return	!ETstring.equals("")?
				! ETstring.startsWith(letters[Room.currentLetter])? // check if wrong letter
					2: // wrong letter
					ETstring.length() <=1?
						2:// too short
						isExistInCate(ETstring, editPos) ?
							2: // wrong, exist on cate.
							! DBmaneger.isWordLegit(new word(category, ETstring),Room.languageID)?
								3: // maybe legit word
								4: // ok, legit word
					1; // wrong, empty edit text.
	 }
	
	/**
	 * Compares only against this page's other four boxes, with exact equals; an editPos outside 1
	 * to 5 gives false.
	 */
	private boolean isExistInCate(String eTstring, int editPos) {
		String text1 = ET1.getText().toString();
		String text2 = ET2.getText().toString();
		String text3 = ET3.getText().toString();
		String text4 = ET4.getText().toString();
		String text5 = ET5.getText().toString();
		
		
		return	(editPos == 1) ? (eTstring.equals(text2) || eTstring.equals(text3) || eTstring.equals(text4) || eTstring.equals(text5)):
						(editPos == 2) ? (eTstring.equals(text1) || eTstring.equals(text3) || eTstring.equals(text4) || eTstring.equals(text5)):
							(editPos == 3) ? (eTstring.equals(text1) || eTstring.equals(text2) || eTstring.equals(text4) || eTstring.equals(text5)):
								(editPos == 4) ? (eTstring.equals(text1) || eTstring.equals(text2) || eTstring.equals(text3) || eTstring.equals(text5)):
									(editPos == 5) ? (eTstring.equals(text1) || eTstring.equals(text2) || eTstring.equals(text3) || eTstring.equals(text4)):
										false;
	}

	/**
	 * Shows the icon for the status and mirrors it into the box's saved state; 1 only hides it,
	 * and values outside 1 to 4 change nothing.
	 */
	protected void setEditTextStatus(int wordStatus, int ETpos) {

		ImageView IV = getThisImageView(ETpos);

		if(wordStatus == 1) // wrong, empty edit text.
		{
			IV.setVisibility(View.INVISIBLE);
			listImageViewsStatus.get(ETpos-1).visbility = View.INVISIBLE;
		}
		else if(wordStatus == 2) // wrong word.
		{
			IV.setImageResource(R.drawable.word_not_ok);
			IV.setVisibility(View.VISIBLE);
			listImageViewsStatus.get(ETpos-1).visbility = View.VISIBLE;
			listImageViewsStatus.get(ETpos-1).imageResID = R.drawable.word_not_ok;
		}
		else if(wordStatus == 3) // may be good word, right letter.
		{
			IV.setImageResource(R.drawable.word_need_check);
			IV.setVisibility(View.VISIBLE);
			
			listImageViewsStatus.get(ETpos-1).visbility = View.VISIBLE;
			listImageViewsStatus.get(ETpos-1).imageResID = R.drawable.word_need_check;		
		}
		else if(wordStatus == 4) // good word, right letter.
		{
			IV.setImageResource(R.drawable.word_ok);
			IV.setVisibility(View.VISIBLE);
			
			listImageViewsStatus.get(ETpos-1).visbility = View.VISIBLE;
			listImageViewsStatus.get(ETpos-1).imageResID = R.drawable.word_ok;	
		}
	}

	/**
	 * Maps box 1 to 5 to its icon; any other value gives null.
	 */
	private ImageView getThisImageView(int ETpos) {
		return 	(ETpos==1)?
					IVword1:
					(ETpos==2)?
							IVword2:
							(ETpos==3)?
									IVword3:
									(ETpos==4)?
											IVword4:
											(ETpos==5)?
													IVword5:null;
	}
	
	private ProgressBar getThisPB(int ETpos) {
		return 	(ETpos==1)?
					PBword1:
					(ETpos==2)?
							PBword2:
							(ETpos==3)?
									PBword3:
									(ETpos==4)?
											PBword4:
											(ETpos==5)?
													PBword5:null;
	}
	
	/**
	 * Saved visibility of one box's progress bar, starting invisible.
	 */
	public class ProgressBarsStatus{
		
		int visbility;
		
		public ProgressBarsStatus(){
			visbility = View.INVISIBLE;
		}
	}
	
	/**
	 * Saved icon of one box: invisible with the word_ok drawable until a check sets it.
	 */
	public class ImageViewStatus{
		
		int visbility;
		int imageResID;
		
		public ImageViewStatus(){
			visbility = View.INVISIBLE;
			imageResID = R.drawable.word_ok;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
 
		// Unbinds this page's own view (the RLcate_AW layout), not the last page inflated.
		ClearGrabage.unbindDrawables(pageView);
		System.gc();
		
	}
	
	
}
