/*
 * Copies the model's history under historyLock, then writes the copy outside the lock as UTF-8 XML
 * into a private file named by model.historyFileName. Because the slow write runs after the lock
 * is released, other threads can change the history in the meantime. Each run replaces the whole
 * file with that one copy. Write and close errors are only logged under the model's tag and never
 * reach the caller.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the model's share history to its file in the app's files folder:
 * a historical-records element holding one historical-record (activity, time, weight) per choice.
 * ReadHistoryTask reads it back.
 */
final class PersistHistoryTask implements Runnable {

    /**
     * These names are the stored format, so any change must be matched by whatever parses the
     * file.
     */
    static final String TAG_HISTORICAL_RECORDS = "historical-records";
    static final String TAG_HISTORICAL_RECORD = "historical-record";
    static final String ATTRIBUTE_ACTIVITY = "activity";
    static final String ATTRIBUTE_TIME = "time";
    static final String ATTRIBUTE_WEIGHT = "weight";

    final IntentChooserModel model;

    private PersistHistoryTask(final IntentChooserModel model) {
        this.model = model;
    }

    PersistHistoryTask(final IntentChooserModel model, final byte ignored) {
        this(model);
    }

    @Override
    public void run() {
        // A raw List that is cast per element below, so every entry of historyRecords must be an
        // ActivityWeightRecord or the loop throws ClassCastException.
        final List records;
        synchronized (model.historyLock) {
            // Copied under the lock so that changes made while writing cannot disturb the loop;
            // the file shows the list as it was at this point.
            records = new ArrayList(model.historyRecords);
        }
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE truncates the file and rewrites it from scratch on every run.
            out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
            final XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_HISTORICAL_RECORDS);
            for (int i = 0; i < records.size(); i++) {
                final ActivityWeightRecord record = (ActivityWeightRecord) records.get(i);
                serializer.startTag(null, TAG_HISTORICAL_RECORD);
                serializer.attribute(null, ATTRIBUTE_ACTIVITY, record.activity.flattenToString());
                serializer.attribute(null, ATTRIBUTE_TIME, String.valueOf(record.time));
                serializer.attribute(null, ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
                serializer.endTag(null, TAG_HISTORICAL_RECORD);
            }
            serializer.endTag(null, TAG_HISTORICAL_RECORDS);
            // endDocument closes any open tags and flushes buffered output, which must happen
            // before out is closed.
            serializer.endDocument();
        } catch (final IOException e) {
            Log.e(IntentChooserModel.LOG_TAG, "Error writing the share history " + model.historyFileName, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    Log.e(IntentChooserModel.LOG_TAG, "Error closing the share history", e);
                }
            }
        }
    }
}
