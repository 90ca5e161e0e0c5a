/*
 * Clears showingTrackInfo on the owning screen when a button of the dialog it is attached to is
 * clicked; which is not read.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogDismissListener2 implements DialogInterface.OnClickListener {
    final Podcast6539 podcast6539;

    DialogDismissListener2(final Podcast6539 podcast6539) {
        this.podcast6539 = podcast6539;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.podcast6539.showingTrackInfo = false;
    }
}
