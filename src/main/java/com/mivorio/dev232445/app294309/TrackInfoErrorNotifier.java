/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved
 * for the item.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Podcast6526 activity;

    TrackInfoErrorNotifier(Podcast6526 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
