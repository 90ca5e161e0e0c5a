/*
 * Both checks read the external storage state from Environment and compare it with the mount
 * constants: writing files needs the read-write state, while reading accepts the read-only one
 * too.
 */
package com.mivorio.dev232445.app294309;

import android.os.Environment;

/**
 * State of the external storage, where the audio cache keeps its files.
 */
public final class StorageUtils {

	private StorageUtils() {
	}

	/**
	 * Whether the external storage is mounted for reading and writing
	 */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether the external storage can be read (mounted, perhaps read-only)
	 */
	public static boolean isStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
