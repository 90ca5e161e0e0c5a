package com.mivorio.dev232445.app294309;

/**
 * A track info lookup running in the background (RemoteTrackInfoTask, MetadataTask,
 * MetadataLoadTask: AsyncTasks). The screens hold the running one so that the progress dialog's
 * cancel listener and onDestroy can stop it; a cancelled task reports nothing.
 */
public interface TrackInfoTask {

    /** As AsyncTask.cancel: false when the task could not be cancelled (it has already ended). */
    boolean cancel(boolean mayInterruptIfRunning);
}
