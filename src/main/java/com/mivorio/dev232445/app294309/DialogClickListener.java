/*
 * Clears showingTrackInfo when any button of the dialog is clicked; the which index is ignored.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    final Podcast6533 podcast;

    DialogClickListener(Podcast6533 component) {
        podcast = component;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }

}
