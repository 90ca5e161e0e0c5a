/*
 * On cancel, if a track info task exists, it cancels that task with interruption, clears the
 * pending item and task and removes dialog 3; otherwise it does nothing.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class InfoTaskCancelListener implements DialogInterface.OnCancelListener {
		final Podcast6520 activity;
		InfoTaskCancelListener(Podcast6520 activity) {
			this.activity = activity;
		}
		@Override
		public final void onCancel(DialogInterface dialog) {
			if (this.activity.trackInfoTask != null) {
				this.activity.trackInfoTask.cancel(true);
				this.activity.trackInfoItem = null;
				this.activity.trackInfoTask = null;
				this.activity.removeDialog(3);
			}
		}
	}
