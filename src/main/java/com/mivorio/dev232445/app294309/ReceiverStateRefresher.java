/*
 * Runnable for the Podcast6525_Episode screen that sets the status from the audio service when it
 * is playing or paused. Otherwise it uses the audio cache's state for the current uri, and then it
 * refreshes the menu items.
 */
package com.mivorio.dev232445.app294309;

final class ReceiverStateRefresher implements Runnable {
    final Podcast6525_Episode.AudioCacheServiceReceiver receiver;

    ReceiverStateRefresher(Podcast6525_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if(receiver.episode.audioService != null) {
            if(receiver.episode.audioService.isPlaying()) {
                receiver.episode.setStatus(CacheState.PLAYING);
            } else if(receiver.episode.audioService.isPaused()) {
                receiver.episode.setStatus(CacheState.PAUSED);
            } else if(receiver.episode.audioCache != null) {
                receiver.episode.setStatus(receiver.episode.audioCache.getState(receiver.episode.getCurrentUri()));
            }
        } else if(receiver.episode.audioCache != null) {
            receiver.episode.setStatus(receiver.episode.audioCache.getState(receiver.episode.getCurrentUri()));
        }

        receiver.episode.updateMenuItems();
    }
}
