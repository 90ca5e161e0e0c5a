package com.mivorio.dev232445.app294309;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
	
	int savedValue;

	private SlidingPanel$SavedState(final Parcel in) {
		
		super(in);
		// The read order must mirror writeToParcel: superclass state first, then savedValue.
		savedValue = in.readInt();
	}

	SlidingPanel$SavedState(final Parcel in, final byte unused) {
		this(in);
	}

	@Override
	public void writeToParcel(final Parcel destination, final int flags) {

		super.writeToParcel(destination, flags);
		destination.writeInt(savedValue);
	}

	public static final Parcelable.Creator CREATOR = new SavedStateCreator();

}
