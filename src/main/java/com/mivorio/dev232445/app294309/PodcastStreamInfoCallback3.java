/*
 * Receives stream details for an item and fills the podcast's track-info fields, then shows dialog
 * 2 after removing dialog 3. With non-empty info it builds a title that adds the song title under
 * the item title, plus a multi-line summary of status, listener counts and bitrate. Otherwise it
 * uses the item title and an empty summary. Artist, album and year are cleared in every case.
 */
package com.mivorio.dev232445.app294309;

final class PodcastStreamInfoCallback3 implements StreamInfoCallback {
	final Podcast6538 podcast;
	final AudioItem item;

	PodcastStreamInfoCallback3(Podcast6538 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onStreamInfo(StreamInfo info) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		
		if (info != null && info != StreamInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			final StringBuilder sb = new StringBuilder();
			if (info.getSongTitle().length() > 0) {
				sb.append(item.getTitle());
				sb.append(lineSep);
				sb.append(lineSep);
				sb.append(info.getSongTitle());
				podcast.trackInfoTitle = sb.toString();
			}
			else {
				podcast.trackInfoTitle = item.getTitle();
			}

			// The builder is reused for the summary, so it is emptied once the title string has
			// been taken.
			sb.setLength(0);
			if (info.getStatus() != 0) {
				sb.append("Status: online");
			}
			else {
				sb.append("Status: offline");
			}
			sb.append(lineSep);
			
			sb.append("Current Listeners: ").append(info.getCurrentListeners());
			sb.append(" (").append(info.getUniqueListeners()).append(" unique)");
			sb.append(lineSep);
			
			sb.append("Peak Listeners: ").append(info.getPeakListeners());
			sb.append(lineSep);
			
			sb.append("Max Listeners: ").append(info.getMaxListeners());
			sb.append(lineSep);
			
			sb.append("Bitrate: ").append(info.getBitrate());
			
			podcast.trackInfoShoutcast = sb.toString();
		}
		else {
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoShoutcast = "";
		}
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.updateTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfo();
		podcast.showDialog(2);
	}
}
