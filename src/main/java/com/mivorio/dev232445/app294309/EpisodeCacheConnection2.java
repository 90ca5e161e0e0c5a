/*
 * Connects an episode screen to the audio cache service. On connect it loads the cache file, then
 * refreshes the cache state of the item at trackIndex and updates the download menus. It also
 * reloads that item's saved progress unless the player is on the same track. On disconnect both
 * the bound flag and the service field are cleared.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection2
        implements ServiceConnection {
    final Podcast6527_Episode episode;

    EpisodeCacheConnection2(Podcast6527_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.episode.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
        this.episode.audioCacheBound = true;
        // The bound flag is already set even when the binder yields no service; in that case
        // nothing is loaded.
        if (this.episode.audioCacheService == null) {
            return;
        }
        this.episode.audioCacheService.playItem("Podcast6527_cache.dat");
        if (this.episode.playlist != null) {
            AudioItem item = this.episode.playlist.getItem(this.episode.trackIndex);
            if (item != null) {
                this.episode.refreshCacheState(item.getUri());
                if (this.episode.audioService != null) {
                    // When the player is on this very track its live position drives the progress,
                    // so the saved position is read only otherwise.
                    boolean flag = this.episode.playlist.matches(this.episode.audioService.getPlaylist())
                            && (this.episode.audioService.getTrackIndex() == this.episode.trackIndex);
                    if (!flag) {
                        this.episode.refreshProgress(item.getUri());
                    }
                } else {
                    this.episode.refreshProgress(item.getUri());
                }
            }
            this.episode.updateDownloadMenus();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.episode.audioCacheBound = false;
        this.episode.audioCacheService = null;
    }
}
