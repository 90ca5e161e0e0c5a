/*
 * A LinearLayout that reads its animation duration from a styled attribute and loads a fade
 * animation at construction. It keeps an open flag and an animation listener bound to itself.
 * SavedState parcels one int after the base view state.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;
	private Animation animation = null;
	private boolean isOpen = false; 
	
	public SlidingPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	    final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // first SlidingPanel attribute: animation duration
        animationDuration = typedArray.getInt(0, 300);
        // A TypedArray must be recycled after reading and must not be used after recycling.
        typedArray.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        final String logMessage = "SlidingPanel construct isOpen: " + isOpen;
	}
	
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);

	static class SavedState extends View.BaseSavedState {
	
		int savedValue;

		private SavedState(final Parcel in) {
		
			super(in);
			savedValue = in.readInt();
		}

		/**
		 * The extra byte only tells this constructor apart from the private one, giving code
		 * outside this class a way to build from a Parcel.
		 */
		SavedState(final Parcel in, final byte unused) {
			this(in);
		}

		@Override
		public void writeToParcel(final Parcel destination, final int flags) {

			// The super state is written before the int; the constructor reads them in the same
			// order, so both sides must change together.
			super.writeToParcel(destination, flags);
			destination.writeInt(savedValue);
		}

		/**
		 * The Parcelable contract requires a static CREATOR to rebuild instances from a Parcel.
		 */
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();

	}
}
