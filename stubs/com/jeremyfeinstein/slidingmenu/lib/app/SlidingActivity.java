// Small replacement of the SlidingMenu library's activity: its content view is wrapped in a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends Activity
{
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
		super.setContentView(slidingMenu);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		setContentView(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	@Override
	public void setContentView(View view)
	{
		slidingMenu.setContent(view);
	}

	/** The view shown behind the content, the menu. */
	public void setBehindContentView(int layoutResID)
	{
		slidingMenu.setMenu(layoutResID);
	}

	public SlidingMenu getSlidingMenu()
	{
		return slidingMenu;
	}
}
