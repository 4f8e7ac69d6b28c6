package com.evtetia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import com.evtetia.countrycity.R;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.summary;
import com.evtetia.objects.user;

import java.util.List;

/**
 * Rows show score, category and word; recycled views get all three texts set on every bind.
 */
public class PlayerSummaryAdapter  extends ArrayAdapter<summary> {

	private Context context;
	private LayoutInflater mInflater;
	private List<summary> PlayerSummaryList;
	public static boolean firstTime = true;
	private long startOffset = 150;
	
	
	public PlayerSummaryAdapter(Context context, List<summary> PlayerSummaryList, user User) {
		super(context, R.layout.list_of_player_summary, PlayerSummaryList);
		this.context = context;
		this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.PlayerSummaryList = PlayerSummaryList;
		// firstTime is static and shared by every instance, so building an adapter re-enables the
		// stagger for all of them.
		firstTime = true; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		summary User = PlayerSummaryList.get(position);
		Holder holder;
		
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.list_of_player_summary, null);
			holder = new Holder();
			
			holder.score = (JellyBeanSpanFixTextView) convertView.findViewById(R.id.TVscorePS);
			holder.cateName = (JellyBeanSpanFixTextView) convertView.findViewById(R.id.TVcatePS);
			holder.word = (JellyBeanSpanFixTextView) convertView.findViewById(R.id.TVwordPS);
		
			convertView.setTag(holder);
		}
		else
			holder = (Holder) convertView.getTag();
		
		holder.score.setText(String.valueOf(User.score));
		holder.cateName.setText(User.cateName);
		holder.word.setText(User.word);

		Animation ani = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
	    // While firstTime holds, row n waits 150 ms times n, e.g. row 4 waits 600 ms; row 0 starts
	    // at once.
	    if(firstTime)
	    	ani.setStartOffset(startOffset * position);
	    
	    convertView.startAnimation(ani);

		return convertView;
	}
	
	private class Holder
	{
		public JellyBeanSpanFixTextView score;
		public JellyBeanSpanFixTextView cateName;
		public JellyBeanSpanFixTextView word;
	}
}
