/*
 * Passing (byte) 0 selects SavedState's parcel-reading constructor; newArray returns a SavedState
 * array of the given size, with every slot null.
 */
package com.mivorio.dev232445.app294309;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds a SlidingPanel.SavedState from a Parcel and sizes arrays.
 */
final class SavedStateCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(final Parcel source) {
        return new SlidingPanel.SavedState(source, (byte) 0);
    }

    @Override
    public Object[] newArray(final int size) {
        return new SlidingPanel.SavedState[size];
    }
}
