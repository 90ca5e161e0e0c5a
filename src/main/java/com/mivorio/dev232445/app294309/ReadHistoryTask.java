/*
 * Parses the saved share history and hands the result back to the model. It opens
 * model.historyFileName and collects one ActivityWeightRecord per historical-record start tag from
 * its activity, time and weight attributes. It then prepends them under historyLock and posts
 * updateActivityList. Any XML, IO or number error is logged and drops the whole read, leaving
 * historyRecords unchanged.
 */
package com.mivorio.dev232445.app294309;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the share history that PersistHistoryTask wrote and puts its records before those
 * chosen since, on the model's IO thread and so before any later write; then the model reranks
 * its activities on the thread it was made on. Without a file there is no history yet.
 */
final class ReadHistoryTask implements Runnable {

    final IntentChooserModel model;

    private ReadHistoryTask(final IntentChooserModel model) {
        this.model = model;
    }

    /**
     * The byte argument is never read; this constructor only forwards to the private one.
     */
    ReadHistoryTask(final IntentChooserModel model, final byte ignored) {
        this(model);
    }

    @Override
    public void run() {
        final FileInputStream in;
        try {
            in = model.context.openFileInput(model.historyFileName);
        } catch (final FileNotFoundException e) {
            return;
        }
        // Records are gathered in a local list first, so a failure partway through leaves the
        // model's history untouched.
        final List records = new ArrayList();
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // Only historical-record start tags become records; every other parser event is
            // skipped.
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG
                        && PersistHistoryTask.TAG_HISTORICAL_RECORD.equals(parser.getName())) {
                    records.add(new ActivityWeightRecord(
                            parser.getAttributeValue(null, PersistHistoryTask.ATTRIBUTE_ACTIVITY),
                            Long.parseLong(parser.getAttributeValue(null, PersistHistoryTask.ATTRIBUTE_TIME)),
                            Float.parseFloat(parser.getAttributeValue(null, PersistHistoryTask.ATTRIBUTE_WEIGHT))));
                }
            }
        } catch (final XmlPullParserException | IOException | NumberFormatException e) {
            Log.e(IntentChooserModel.LOG_TAG, "Error reading the share history " + model.historyFileName, e);
            return;
        } finally {
            try {
                in.close();
            } catch (final IOException e) {
                Log.e(IntentChooserModel.LOG_TAG, "Error closing the share history", e);
            }
        }
        synchronized (model.historyLock) {
            // Inserting at index 0 keeps the file's records ahead of any added since. For example,
            // two file records and one new record end up ordered file, file, new.
            model.historyRecords.addAll(0, records);
        }
        // The rerank is posted to model.handler rather than run here, so updateActivityList runs
        // on the handler's thread.
        model.handler.post(new Runnable() {
            @Override
            public void run() {
                model.updateActivityList();
            }
        });
    }
}
