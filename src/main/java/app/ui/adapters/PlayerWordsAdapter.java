/*
 * Binds a list of Notice entries into rows of the list_of_player_summary layout, each showing the
 * entry's count, category and word, and slides every row in from the left as it is bound. getView
 * reuses a recycled row when the list hands one in, so it reads the cached text views from that
 * row's Holder tag instead of looking them up again.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import com.evtetia.countrycity.R;
import com.evtetia.objects.Card;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.Notice;

import java.util.List;

public class PlayerWordsAdapter  extends ArrayAdapter<Notice> {

	private Context context;
	private LayoutInflater mInflater;
	private List<Notice> PlayerSummaryList;
	public static boolean animateRows = true;
	private long startOffset = 150;
	
	
	/**
	 * The Card argument is neither stored nor read; the same list reference is kept here and also
	 * passed to the ArrayAdapter base, whose count then follows this list's size.
	 */
	public PlayerWordsAdapter(Context context, List<Notice> PlayerSummaryList, Card User) {
		super(context, R.layout.list_of_player_summary, PlayerSummaryList);
		this.context = context;
		this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.PlayerSummaryList = PlayerSummaryList;
		// animateRows is static and shared by every instance, so building an adapter re-enables the
		// stagger for all of them.
		animateRows = true; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// position indexes PlayerSummaryList directly, so it must stay below the size the base
		// adapter reports from the same list.
		Notice entry = PlayerSummaryList.get(position);
		Holder holder;
		
		// A null convertView means no recycled row is available: the layout is inflated and its
		// three text views are cached in a Holder stored as the row's tag.
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.list_of_player_summary, null);
			holder = new Holder();
			
			holder.score = convertView.findViewById(R.id.TVscorePS);
			holder.cateName = convertView.findViewById(R.id.TVcatePS);
			holder.word = convertView.findViewById(R.id.TVwordPS);
		
			convertView.setTag(holder);
		}
		else
			holder = (Holder) convertView.getTag();
		
		// count is an int shown through String.valueOf, e.g. 7 becomes "7".
		holder.score.setText(String.valueOf(entry.count));
		holder.cateName.setText(entry.category);
		holder.word.setText(entry.word);

		// A fresh Animation is loaded on each bind so every row carries its own start offset.
		Animation ani = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
	    // While animateRows holds, row n waits 150 ms times n, e.g. row 4 waits 600 ms; row 0 starts
	    // at once.
	    if(animateRows)
	    	ani.setStartOffset(startOffset * position);
	    
	    convertView.startAnimation(ani);

		return convertView;
	}
	
	/**
	 * Caches the row's text views so rebinding a recycled row skips findViewById.
	 */
	private class Holder
	{
		public JellyBeanSpanFixTextView score;
		public JellyBeanSpanFixTextView cateName;
		public JellyBeanSpanFixTextView word;
	}
}
