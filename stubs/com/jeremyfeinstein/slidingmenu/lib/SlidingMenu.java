// Small replacement of the SlidingMenu library: the content above, the menu views behind it, shown by visibility and translation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout
{
	/** Modes: the menu on the left, on the right, or a menu on the left and a secondary menu on the right. */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	/** Where a swipe on the content may start: its edge, anywhere, nowhere. */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenListener
	{
		void onOpen();
	}

	private final FrameLayout menuFrame, secondaryFrame, contentFrame;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset = 0;
	private boolean slidingEnabled = true;
	private OnOpenListener openListener;
	private FrameLayout shownFrame = null;
	private final int touchSlop;
	private float downX, downY;
	private boolean tracking;

	public SlidingMenu(Context context)
	{
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		menuFrame = new FrameLayout(context);
		secondaryFrame = new FrameLayout(context);
		contentFrame = new FrameLayout(context);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(secondaryFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyState();
	}

	/** Puts the view above the menus. */
	public void setContent(View view)
	{
		contentFrame.removeAllViews();
		contentFrame.addView(view);
	}

	public void setMenu(int layoutResId)
	{
		menuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
	}

	public void setSecondaryMenu(int layoutResId)
	{
		secondaryFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, secondaryFrame, true);
	}

	public void setMode(int mode)
	{
		this.mode = mode;
		applyState();
	}

	public void setTouchModeAbove(int touchMode)
	{
		touchModeAbove = touchMode;
	}

	/** The width of the content that stays in sight while a menu is open. */
	public void setBehindOffset(int offset)
	{
		behindOffset = offset;
		applyState();
	}

	public void setSlidingEnabled(boolean enabled)
	{
		slidingEnabled = enabled;
	}

	public void setOnOpenListener(OnOpenListener listener)
	{
		openListener = listener;
	}

	public void showMenu(boolean animate)
	{
		show(menuFrame);
	}

	public void showContent()
	{
		show(null);
	}

	private void show(FrameLayout frame)
	{
		boolean opening = frame != null && frame != shownFrame;
		shownFrame = frame;
		applyState();
		if (opening && openListener != null)
			openListener.onOpen();
	}

	/** True when the frame lies on the right-hand side. */
	private boolean onRight(FrameLayout frame)
	{
		return frame == secondaryFrame || mode == RIGHT;
	}

	private void applyState()
	{
		menuFrame.setPadding(mode == RIGHT ? behindOffset : 0, 0, mode == RIGHT ? 0 : behindOffset, 0);
		secondaryFrame.setPadding(behindOffset, 0, 0, 0);
		menuFrame.setVisibility(shownFrame == menuFrame ? VISIBLE : INVISIBLE);
		secondaryFrame.setVisibility(shownFrame == secondaryFrame ? VISIBLE : INVISIBLE);
		int shift = shownFrame == null ? 0 : Math.max(0, getWidth() - behindOffset);
		contentFrame.setTranslationX(shownFrame == null ? 0 : onRight(shownFrame) ? -shift : shift);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		applyState();
	}

	/** True when the touch falls on the strip of content left in sight beside an open menu. */
	private boolean onContentStrip(float x)
	{
		return shownFrame != null && (onRight(shownFrame) ? x < behindOffset : x > getWidth() - behindOffset);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!slidingEnabled)
			return false;
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			int margin = getWidth() / 10;
			tracking = shownFrame != null || touchModeAbove == TOUCHMODE_FULLSCREEN
					|| (touchModeAbove == TOUCHMODE_MARGIN && (downX < margin || downX > getWidth() - margin));
			return tracking && onContentStrip(downX);
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			return tracking && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!slidingEnabled || !tracking)
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_UP)
		{
			tracking = false;
			float dx = ev.getX() - downX;
			if (Math.abs(dx) <= touchSlop)
			{
				if (onContentStrip(ev.getX()))
					showContent();
			}
			else if (shownFrame != null)
			{
				// a swipe towards the open menu's side closes it
				if (onRight(shownFrame) == (dx > 0))
					showContent();
			}
			else if (dx > 0)
			{
				if (mode != RIGHT)
					show(menuFrame);
			}
			else if (mode == RIGHT)
				show(menuFrame);
			else if (mode == LEFT_RIGHT)
				show(secondaryFrame);
		}
		else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
			tracking = false;
		return true;
	}
}
