/*
 * Closes dialog 3 and shows a long toast saying track info could not be loaded. The task and
 * pending track fields are left as they are.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Podcast6539 podcast6539;

    TrackInfoErrorRunnable2(final Podcast6539 podcast6539) {
        this.podcast6539 = podcast6539;
    }

    @Override
    public final void run() {
        this.podcast6539.removeDialog(3);
        Toast.makeText(this.podcast6539, "Unable to get track info for that item.", 1).show();
    }
}
