/*
 * Gallery subclass whose onFling reports every fling as handled without calling the superclass, so
 * Gallery's fling scrolling never runs. Its constructors forward unchanged, so the view can be
 * built in code or inflated from layout XML.
 */
package com.lanvenix.ilightr.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class UberGallery extends Gallery {

	public UberGallery(Context context) {
		super(context);
	}

	public UberGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UberGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Swallow the fling so the selection doesn't get flung.
		return true;
	}

}
