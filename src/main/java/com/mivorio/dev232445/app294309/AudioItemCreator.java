/*
 * Parcelable creator that restores an AudioItem through its marker-argument Parcel constructor and
 * sizes typed arrays for the framework.
 */
package com.mivorio.dev232445.app294309;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioItemCreator implements Parcelable.Creator {
    @Override
    public AudioItem createFromParcel(final Parcel parcel) {
        return new AudioItem(parcel, (byte) 0);
    }

    @Override
    public AudioItem[] newArray(final int size) {
        return new AudioItem[size];
    }
}
