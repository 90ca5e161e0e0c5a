/*
 * Keeps one shared model per history file name, listing the activities that can handle an intent
 * together with a history of past choices. setIntent resolves the handlers through the package
 * manager and passes them with the history to the persister callback before notifying observers.
 * Choices recorded through createChooseIntent or recordSelection append a timestamped record, trim
 * the history to 50 and queue a write on a background thread, while getInstance queues the read.
 * historyLock guards the lists and flags, and a record may be added only after getInstance has set
 * historyRead.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class IntentChooserModel extends DataSetObservable {

    static final String LOG_TAG = IntentChooserModel.class.getSimpleName();

    /**
     * Guards the registry so callers asking for the same name get one shared model.
     */
    private static final Object REGISTRY_LOCK = new Object();

    /**
     * Keyed by the name as passed in, before any .xml suffix is added.
     */
    private static final Map instances = new HashMap();

    private BooleanCheck listener;

    /**
     * ResolveInfoWeight wrappers for the current intent's handlers; entry 0 is what
     * getDefaultActivity returns.
     */
    private final List activities = new ArrayList();

    private Intent intent;

    public static IntentChooserModel getInstance(Context context, String historyFileName) {
        synchronized (REGISTRY_LOCK) {
            IntentChooserModel dataModel = (IntentChooserModel) instances
                    .get(historyFileName);
            if (dataModel == null) {
                dataModel = new IntentChooserModel(context, historyFileName);
                instances.put(historyFileName, dataModel);
            }
            // Schedules reading the history file once per pending read.
            synchronized (dataModel.historyLock) {
                // Both flags start true, so the first call for a name sets historyRead and, when a
                // file name exists, queues a read.
                if (dataModel.readPending && dataModel.historyChanged) {
                    dataModel.readPending = false;
                    dataModel.historyRead = true;
                    if (!TextUtils.isEmpty(dataModel.historyFileName)) {
                        ioExecutor.execute(new ReadHistoryTask(dataModel, (byte) 0));
                    }
                }
            }
            return dataModel;
        }
    }

    public final void setIntent(Intent intent) {
        synchronized (historyLock) {
            // Identity check: the same Intent object is ignored, while an equal copy still
            // rebuilds the list.
            if (this.intent == intent) {
                return;
            }
            this.intent = intent;
            activities.clear();
            if (this.intent != null) {
                // No query flags are passed, and each match is wrapped so it can carry a weight.
                List resolveInfos = context.getPackageManager().queryIntentActivities(this.intent, 0);
                int resolveInfoCount = resolveInfos.size();
                for (int i = 0; i < resolveInfoCount; i++) {
                    ResolveInfo resolveInfo = (ResolveInfo) resolveInfos.get(i);
                    activities.add(new ResolveInfoWeight(this, resolveInfo));
                }
                updateActivityList();
            } else {
                // A null intent leaves the list empty, and observers are still told about the
                // change.
                notifyChanged();
            }
        }
    }

    public final void setListener(BooleanCheck listener) {
        this.listener = listener;
    }

    public final Intent createChooseIntent(int index) {
        ResolveInfoWeight choice = (ResolveInfoWeight) activities.get(index);
        ComponentName chosenName = new ComponentName(choice.resolveInfo.activityInfo.packageName, choice.resolveInfo.activityInfo.name);
        Intent choiceIntent = new Intent(intent);
        choiceIntent.setComponent(chosenName);
        if (listener != null) {
            new Intent(choiceIntent);
            // When a listener exists and its isReady returns true, null is returned and no history
            // is recorded.
            if (listener.isReady()) {
                return null;
            }
        }
        // An explicit pick adds a record of weight 1.0 stamped with the current time.
        addHistoricalRecord(new ActivityWeightRecord(chosenName, System.currentTimeMillis(),
                1.0f));
        return choiceIntent;
    }

    public final ResolveInfo getDefaultActivity() {
        synchronized (historyLock) {
            if (!activities.isEmpty()) {
                return ((ResolveInfoWeight) activities.get(0)).resolveInfo;
            }
        }
        return null;
    }

    public final int getActivityCount() {
        synchronized (historyLock) {
            return activities.size();
        }
    }

    public final ResolveInfo getActivity(int index) {
        synchronized (historyLock) {
            return ((ResolveInfoWeight) activities.get(index)).resolveInfo;
        }
    }

    /**
     * Matches by reference, not equals, and reads the list without historyLock; returns -1 when
     * absent.
     */
    public final int getActivityIndex(ResolveInfo activity) {
        List activities = this.activities;
        int activityCount = activities.size();
        for (int i = 0; i < activityCount; i++) {
            ResolveInfoWeight activityWeight = (ResolveInfoWeight) activities.get(i);
            if (activityWeight.resolveInfo == activity) {
                return i;
            }
        }
        return -1;
    }

    public final void recordSelection(int index) {
        ResolveInfoWeight chosenInfo = (ResolveInfoWeight) activities.get(index);
        ResolveInfoWeight topInfo = (ResolveInfoWeight) activities.get(0);
        // The weight is the gap to the top entry plus 5: with top weight 3 and chosen weight 1 it
        // is 3 - 1 + 5 = 7, and choosing the top entry itself gives 5.
        float weightStep = topInfo == null ? 1.0f : topInfo.weight - chosenInfo.weight + 5.0f;
        ComponentName chosenName = new ComponentName(chosenInfo.resolveInfo.activityInfo.packageName,
                chosenInfo.resolveInfo.activityInfo.name);
        addHistoricalRecord(new ActivityWeightRecord(chosenName, System.currentTimeMillis(),
                weightStep));
    }

    /**
     * Receives the activities and a read-only view of the history on every list update.
     */
    private ListsCallback persister = new PackageWeightSorter(IntentChooserModel.this, (byte) 0);

    final Object historyLock;

    final String historyFileName;

    final Context context;

    /**
     * Set only by getInstance; addHistoricalRecord throws IllegalStateException while it is false.
     */
    private boolean historyRead;

    private IntentChooserModel(Context context, String historyFileName) {
        this.historyLock = new Object();
        this.historyRecords = new ArrayList();
        // Handler bound to the looper of the thread that constructs the model.
        this.handler = new Handler();
        this.historySize = 50;
        // The application context is kept because the model lives on in the static registry.
        this.context = context.getApplicationContext();
        // A name such as history becomes history.xml; an empty or null name, or one already ending
        // in .xml, is kept as given.
        if (!TextUtils.isEmpty(historyFileName)
                && !historyFileName.endsWith(".xml")) {
            this.historyFileName = historyFileName + ".xml";
        } else {
            this.historyFileName = historyFileName;
        }
    }

    // Drops the oldest records beyond the history size.
    final void trimHistory() {
        List historyRecords = this.historyRecords;
        int recordCount = historyRecords.size();
        int maxRecordCount = historySize;
        // For example, 53 records with a limit of 50 give an overflow of 3, so the three oldest
        // are removed from the front.
        int overflow = recordCount - maxRecordCount;
        if (overflow <= 0) {
            return;
        }
        historyChanged = true;
        for (int i = 0; i < overflow; i++) {
            historyRecords.remove(0);
        }
    }

    /**
     * Lets other classes mark the history dirty; the return value is always true.
     */
    static boolean markHistoryChanged(IntentChooserModel dataModel) {
        dataModel.historyChanged = true;
        return true;
    }

    /**
     * A single thread runs the read and persist tasks in the order they were submitted.
     */
    private static final Executor ioExecutor = Executors.newSingleThreadExecutor();

    private boolean addHistoricalRecord(ActivityWeightRecord historicalRecord) {
        synchronized (historyLock) {
            boolean added = historyRecords.add(historicalRecord);
            // historyRecords is an ArrayList, whose add returns true, so this branch runs for each
            // record.
            if (added) {
                historyChanged = true;
                trimHistory();
                // Java monitors are reentrant, so taking historyLock again here does not block.
                synchronized (historyLock) {
                    if (!historyRead) {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    if (historyChanged) {
                        historyChanged = false;
                        // Queuing a write clears historyChanged and sets readPending, so
                        // getInstance queues another read only once historyChanged is set again.
                        readPending = true;
                        if (!TextUtils.isEmpty(historyFileName)) {
                            ioExecutor.execute(new PersistHistoryTask(this, (byte) 0));
                        }
                    }
                }
                updateActivityList();
            }
            return added;
        }
    }

    final void updateActivityList() {
        synchronized (historyLock) {
            // With no persister or no activities, nothing is passed on and observers are not
            // notified.
            if (persister != null) {
                if (!activities.isEmpty()) {
                    persister.onItemsChanged(activities, Collections.unmodifiableList(historyRecords));
                    notifyChanged();
                }
            }
        }
    }

    private boolean readPending = true;

    boolean historyChanged = true;

    final Handler handler;

    final List historyRecords;

    /**
     * Maximum number of kept records, set to 50 in the constructor.
     */
    private int historySize;

}
