/*
 * TextView that reports itself as focused at all times and forwards only focus gains, both view
 * focus and window focus, to TextView. Losses are dropped, so the superclass never sees focus
 * leave.
 */
package com.mivorio.dev706653.app1030015;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	
	public ScrollingTextView(Context context) {
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs){
	    super(context,attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle){
	    super(context, attrs, defStyle);
	}

	// Always report focus so that marquee text keeps scrolling
	@Override
	public boolean isFocused() {
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// A loss of focus never reaches TextView, so it keeps the state it set when focus was
		// gained.
		if (focused)
        	super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		// A loss of window focus is dropped in the same way.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
	
	
}
