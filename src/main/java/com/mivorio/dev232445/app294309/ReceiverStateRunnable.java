/*
 * Refreshes the episode screen's status display. The audio service's playing or paused state takes
 * precedence; otherwise, the cache service's stored state for the current URL is shown, and the
 * menu items are updated in every case.
 */
package com.mivorio.dev232445.app294309;

final class ReceiverStateRunnable implements Runnable {
    final Podcast6521_Episode.AudioCacheServiceReceiver receiver;

    ReceiverStateRunnable(final Podcast6521_Episode.AudioCacheServiceReceiver value) {
        this.receiver = value;
    }

    public final void run() {
        if (this.receiver.activity.audioService != null) {
            if (this.receiver.activity.audioService.isPlaying()) {
                this.receiver.activity.showStatus(
                    CacheState.PLAYING);
            } else if (this.receiver.activity.audioService.isPaused()) {
                this.receiver.activity.showStatus(
                    CacheState.PAUSED);
            } else if (this.receiver.activity.cacheService != null) {
                CacheState state = this.receiver.activity.cacheService
                    .getState(this.receiver.activity.getCurrentUrl());
                this.receiver.activity.showStatus(state);
            }
        } else if (this.receiver.activity.cacheService != null) {
            CacheState state = this.receiver.activity.cacheService
                .getState(this.receiver.activity.getCurrentUrl());
            this.receiver.activity.showStatus(state);
        }
        this.receiver.activity.updateMenuItems();
    }
}
