/*
 * Turns a stream info result into the activity's track info fields and shows dialog 2 after
 * removing dialog 3. A null or empty result keeps only the item title and a blank stream text.
 * Otherwise a non-empty song title is appended to the item title after a blank line, and a text
 * block lists status, listener counts and bitrate, one per line. Artist, album and year are
 * blanked on every call.
 */
package com.mivorio.dev232445.app294309;

final class StreamStatsCallback implements StreamInfoCallback {
	final Podcast6534 activity;
	final AudioItem item;
	
	StreamStatsCallback(final Podcast6534 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo info) {
		activity.removeDialog(3);
		
		activity.trackInfoTask = null;
		
		String trackInfo;
		// The comparison with StreamInfo.empty() is by reference, so only that exact instance
		// counts as empty.
		if(info == null || info == StreamInfo.empty()) {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		} else {
			final String newline = System.getProperty("line.separator");
			if(info.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			
			// Any non-zero status reads as online.
			trackInfo = info.getStatus() != 0 ? "Status: online" : "Status: offline";
			trackInfo = trackInfo + newline + "Current Listeners: " + info.getCurrentListeners() + " (" + info.getUniqueListeners() + " unique)";
			trackInfo = trackInfo + newline + "Peak Listeners: " + info.getPeakListeners();
			trackInfo = trackInfo + newline + "Max Listeners: " + info.getMaxListeners();
			trackInfo = trackInfo + newline + "Bitrate: " + info.getBitrate();
			
			activity.trackInfoShoutcast = trackInfo;
		}
	
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		
		activity.trackInfoScrollY = 0;		
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
