/*
 * Clears showingTrackInfo when the dialog is cancelled, for example with the back key, just as a
 * button click does in DialogClickListener.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnCancelListener {

    final Podcast6533 podcast;

    DismissListener(Podcast6533 component) {
        podcast = component;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }

}
