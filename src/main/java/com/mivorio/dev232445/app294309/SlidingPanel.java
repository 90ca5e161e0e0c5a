package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * 300 is used when the layout omits the duration attribute.
	 */
	private int animationDuration = 300;
	private Animation animation = null;
	private boolean isOpen = false; 
	
	public SlidingPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	    final TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.SlidingPanel, 0, 0);
        // first SlidingPanel attribute: animation duration
        animationDuration = typedArray.getInt(0, 300);
        // The TypedArray is recycled right after the one read and must not be touched afterwards.
        typedArray.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        final String logMessage = "SlidingPanel construct isOpen: " + isOpen;
	}
	
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);

}
