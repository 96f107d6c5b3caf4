/*
 * A ViewPager whose swiping stays off until setPagerEnabled(true) is called. Enabling it in the
 * middle of a gesture sends a synthetic ACTION_DOWN at the current point, so paging tracks from
 * there. Every ACTION_UP or ACTION_CANCEL turns it off again, so each gesture needs a new enable.
 */
package com.taltaren.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager {
	
	private static final String TAG = "GalleryViewPager";
	
	private boolean m_bEnabled = false;
	
	public GalleryViewPager(Context context) {
		this(context, null);
	}
	
	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			m_bEnabled = false;
		
		// When enabled, the superclass still sees the event so its drag state updates, but the
		// flag alone decides whether to intercept.
		if(m_bEnabled)
			super.onInterceptTouchEvent(event);
		return m_bEnabled;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			m_bEnabled = false;
		
		return super.onTouchEvent(event);
	}
	
	public void setPagerEnabled(boolean bEnabled, MotionEvent event){
		boolean bPrev = m_bEnabled;
		m_bEnabled = bEnabled;
		if(event != null && bEnabled && !bPrev) {
            // The synthetic down is sent only on the off-to-on change, so repeated enables in one
            // gesture do not restart tracking.
            MotionEvent down = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);
            dispatchTouchEvent(down);
            down.recycle();
		}
	}
}
