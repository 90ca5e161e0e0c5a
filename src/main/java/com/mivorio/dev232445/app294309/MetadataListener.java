/*
 * Receives the TrackInfo produced once a MetadataLoadTask finishes.
 */
package com.mivorio.dev232445.app294309;

public interface MetadataListener {

	public void onMetadataLoaded(TrackInfo trackInfo);
	
}
