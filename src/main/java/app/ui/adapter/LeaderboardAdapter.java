package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import com.evtetia.countrycity.R;
import com.evtetia.objects.CircularImageView;
import com.evtetia.objects.JellyBeanSpanFixTextView;
import com.evtetia.objects.ListItem;

import java.util.List;

/**
 * Each row reuses a recycled view through the Holder tag, so every field, colour and background is
 * set again on each bind.
 */
public class LeaderboardAdapter extends ArrayAdapter<ListItem> {

	private Context context;
	private LayoutInflater mInflater;
	public  List<ListItem> leaderBoardList;
	
	public static boolean scrolling = true;
	/** The list the rows are bound into, for ViewCleaner in onDestroy. */
	public View view;
	private long startOffset = 150;
	
	public LeaderboardAdapter(Context context, List<ListItem> leaderBoardList)
	{
		super(context, R.layout.list_of_leaders, leaderBoardList);
		this.context = context;
		this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.leaderBoardList = leaderBoardList;
		// scrolling is static, so every new adapter turns the staggered entry back on for all
		// instances; nothing in this class turns it off.
		scrolling = true;
	}
		
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListItem User = leaderBoardList.get(position);
		Holder holder;
		view = parent;
		
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.list_of_leaders, null);
			holder = new Holder();
			
			holder.score = convertView.findViewById(R.id.TVscoreLB_);
			holder.name = convertView.findViewById(R.id.PlayerName);
			holder.pos = convertView.findViewById(R.id.TVposLB);
			holder.image = convertView.findViewById(R.id.picture_pi);
		
			convertView.setTag(holder);
		}
		else
			holder = (Holder) convertView.getTag();
		
		holder.score.setText(String.valueOf(User.score));
		holder.name.setText(User.description);
		// The leading column shows the rank (count) with ". " appended, e.g. 3 becomes "3. ".
		holder.pos.setText(String.valueOf(User.count)+ ". ");
		
		setImage(User, holder.image);
		
		holder.name.setTextColor(User.textColor);
		holder.score.setTextColor(User.textColor);
		holder.pos.setTextColor(User.textColor);
		convertView.setBackgroundResource(User.background);
			
		Animation ani = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
	    // While scrolling holds, the delay is 150 ms times the rank, e.g. 3 gives 450 ms;
	    // otherwise the animation starts at once.
	    if(scrolling)
	    	ani.setStartOffset(startOffset * User.count);
	    
	    convertView.startAnimation(ani);
		return convertView;
	}
	

	private void setImage(ListItem User, CircularImageView image) {
		// A null bitmap falls back to the default profile icon; both paths set a software layer
		// before adding the shadow.
		if(User.image!=null)
		{
			image.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
			image.setImageBitmap(User.image);
			image.enableShadow(); 
		}
		else
		{
			image.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
			image.setImageResource(R.drawable.com_facebook_profile_default_icon);
			image.enableShadow();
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
