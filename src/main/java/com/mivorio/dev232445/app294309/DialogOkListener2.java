/*
 * Dialog click listener that clears showingTrackInfo for any button, since the which argument is
 * ignored.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogOkListener2 implements DialogInterface.OnClickListener {
    final Podcast6526 activity;

    DialogOkListener2(Podcast6526 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
