package com.mivorio.dev232445.app294309;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds a Playlist from a Parcel and allocates typed arrays.
 */
final class PlaylistInfoCreator implements Parcelable.Creator {
		
		@Override
		public final Object createFromParcel (Parcel source) {
			return new Playlist(source, (byte) 0);
		}
		
		@Override
		public final Object[] newArray (int size) {
			return new Playlist[size];
		}
	}
