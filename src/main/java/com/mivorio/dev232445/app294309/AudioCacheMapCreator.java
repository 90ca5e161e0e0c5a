/*
 * Parcelable creator that rebuilds an AudioCacheMap through its Parcel constructor and allocates
 * typed arrays for the framework.
 */
package com.mivorio.dev232445.app294309;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioCacheMapCreator implements Parcelable.Creator {
    @Override
    public AudioCacheMap createFromParcel(final Parcel parcel) {
        return new AudioCacheMap(parcel);
    }

    @Override
    public AudioCacheMap[] newArray(final int size) {
        return new AudioCacheMap[size];
    }
}
