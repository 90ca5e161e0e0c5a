/*
 * Clears showingTrackInfo on the owning screen when the dialog it listens to is cancelled, for
 * example by the back key.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogCancelListener5 implements DialogInterface.OnCancelListener {
    final Podcast6539 podcast6539;

    DialogCancelListener5(final Podcast6539 podcast6539) {
        this.podcast6539 = podcast6539;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        this.podcast6539.showingTrackInfo = false;
    }
}
