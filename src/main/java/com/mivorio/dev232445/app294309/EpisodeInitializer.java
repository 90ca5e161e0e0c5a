/*
 * Runnable that asks the held episode for its seek position and then calls its pausePlayback.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeInitializer implements Runnable {
    final EpisodeHolder holder;

    EpisodeInitializer(EpisodeHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        holder.episode.getSeekPosition();
        holder.episode.pausePlayback();
    }
}
