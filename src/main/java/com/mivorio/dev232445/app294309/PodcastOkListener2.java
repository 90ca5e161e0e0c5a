/*
 * Any dialog button clears showingTrackInfo on Podcast6532; the which argument is ignored, so
 * every button has the same effect.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastOkListener2
implements DialogInterface.OnClickListener {
    final Podcast6532 podcast;

    PodcastOkListener2(Podcast6532 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.podcast.showingTrackInfo = false;
    }
}
