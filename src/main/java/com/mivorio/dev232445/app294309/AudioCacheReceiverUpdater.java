/*
 * Runnable that refreshes an episode screen's cache-state indicator and menu from whichever
 * services that screen currently holds, reached through the receiver it wraps. Live playback state
 * wins over the cache: playing first, then paused, then the cache service's stored state for the
 * current file.
 */
package com.mivorio.dev232445.app294309;

final class AudioCacheReceiverUpdater implements Runnable{

    final Podcast6522_Episode.AudioCacheServiceReceiver receiver;

    AudioCacheReceiverUpdater(Podcast6522_Episode.AudioCacheServiceReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public final void run()
    {
        if(receiver.episode.audioService != null)
        {
            if(receiver.episode.audioService.isPlaying())
                Podcast6522_Episode.showCacheState(receiver.episode, CacheState.PLAYING);
            else
            if(receiver.episode.audioService.isPaused())
                Podcast6522_Episode.showCacheState(receiver.episode, CacheState.PAUSED);
            else
            if(receiver.episode.audioCache != null)
                Podcast6522_Episode.showCacheState(receiver.episode, receiver.episode.audioCache.getState(receiver.episode.getCurrentFile()));
        } else
        if(receiver.episode.audioCache != null)
            Podcast6522_Episode.showCacheState(receiver.episode, receiver.episode.audioCache.getState(receiver.episode.getCurrentFile()));
       // Menu items are refreshed on every run, even when neither service is bound and no state
       // was shown.
       receiver.episode.updateMenuItems();
    }
}
