/*
 * Builds one AlertDialog from fixed string resources; the activity serves only as the context for
 * the builder.
 */
package com.mivorio.dev232445.app294309;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The dialog every screen creates for dialog id 0: a generic error message with an OK button
 * that closes it.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    public static Dialog create(final Activity activity) {
        // A null listener on the positive button still closes the dialog, because AlertDialog
        // dismisses itself when one of its buttons is clicked.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_generic)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
