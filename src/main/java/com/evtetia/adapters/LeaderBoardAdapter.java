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
import com.evtetia.objects.score;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;

/**
 * Each row reuses a recycled view through the Holder tag, so every field, colour and background is
 * set again on each bind.
 */
public class LeaderBoardAdapter extends ArrayAdapter<score> {

	private Context context;
	private LayoutInflater mInflater;
	public  List<score> leaderBoardList;
	
	public static boolean firstTime = true;
	private long startOffset = 150;
	
	public LeaderBoardAdapter(Context context, List<score> leaderBoardList)
	{
		super(context, R.layout.list_of_leaders, leaderBoardList);
		this.context = context;
		this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.leaderBoardList = leaderBoardList;
		// firstTime is static, so every new adapter turns the staggered entry back on for all
		// instances; nothing in this class turns it off.
		firstTime = true;
	}
		
	
	@Override
	public View getView(int position, View convertView, ViewGroup list_of_leaders) {
		
		score User = leaderBoardList.get(position);
		Holder holder;
		
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.list_of_leaders, null);
			holder = new Holder();
			
			holder.score = (JellyBeanSpanFixTextView) convertView.findViewById(R.id.TVscoreLB_);
			holder.name = (JellyBeanSpanFixTextView) convertView.findViewById(R.id.PlayerName);
			holder.pos = (JellyBeanSpanFixTextView) convertView.findViewById(R.id.TVposLB);
			holder.image = (CircularImageView) convertView.findViewById(R.id.picture_pi);
		
			convertView.setTag(holder);
		}
		else
			holder = (Holder) convertView.getTag();
		
		holder.score.setText(String.valueOf(User.TotalScore));
		holder.name.setText(User.userName);
		// The leading column shows CurrentRoundScore with ". " appended, e.g. 3 becomes "3. ".
		holder.pos.setText(String.valueOf(User.CurrentRoundScore)+ ". ");
		
		setImage(User, holder.image);
		
		holder.name.setTextColor(User.color);
		holder.score.setTextColor(User.color);
		holder.pos.setTextColor(User.color);
		convertView.setBackgroundResource(User.bgDraw);
			
		Animation ani = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
	    // While firstTime holds, the delay is 150 ms times CurrentRoundScore, e.g. 3 gives 450 ms;
	    // otherwise the animation starts at once.
	    if(firstTime)
	    	ani.setStartOffset(startOffset * User.CurrentRoundScore);
	    
	    convertView.startAnimation(ani);
		return convertView;
	}
	

	private void setImage(score User, CircularImageView image) {
		// A null bitmap falls back to the default profile icon; both paths set a software layer
		// before adding the shadow.
		if(User.map!=null)
		{
			image.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
			image.setImageBitmap(User.map);
			image.addShadow(); 
		}
		else
		{
			image.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
			image.setImageResource(R.drawable.com_facebook_profile_default_icon);
			image.addShadow();
		}
	}


	private class Holder
	{
		public JellyBeanSpanFixTextView score;
		public JellyBeanSpanFixTextView name;
		public JellyBeanSpanFixTextView pos;
		public CircularImageView image;
	}
}
