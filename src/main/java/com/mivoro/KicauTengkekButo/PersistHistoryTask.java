/*
 * Serializes a snapshot of the model's history records to XML in memory, then writes it to the
 * private history file, replacing its contents. The tag and attribute names are shared with
 * LoadHistoryTask, which parses this same format back.
 */
package com.mivoro.KicauTengkekButo;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the choice history of an {@link ActivityChooserModel} to its history file as
 * <code>&lt;historical-records&gt;</code> of <code>&lt;historical-record activity time weight/&gt;</code>.
 */
final class PersistHistoryTask implements Runnable {
	static final String TAG_RECORDS = "historical-records";
	static final String TAG_RECORD = "historical-record";
	static final String ATTRIBUTE_ACTIVITY = "activity";
	static final String ATTRIBUTE_TIME = "time";
	static final String ATTRIBUTE_WEIGHT = "weight";
	
	private final ActivityChooserModel model;
	
	PersistHistoryTask(ActivityChooserModel model, byte unused) {
		this.model = model;
	}
	
	public void run() {
		List records;
		// Copying under the lock lets serialization run without holding it while other threads
		// change the list.
		synchronized (model.activitiesLock) {
			records = new ArrayList(model.historicalRecords);
		}
		try {
			StringWriter writer = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", Boolean.TRUE);
			serializer.startTag(null, TAG_RECORDS);
			final int recordCount = records.size();
			for (int i = 0; i < recordCount; i++) {
				HistoricalRecord record = (HistoricalRecord) records.get(i);
				serializer.startTag(null, TAG_RECORD);
				// A record with a null activity throws here; the catch logs it before the file has
				// been opened, so the old file stays as it was.
				serializer.attribute(null, ATTRIBUTE_ACTIVITY,
					record.activity.flattenToString());
				serializer.attribute(null, ATTRIBUTE_TIME,
					String.valueOf(record.time));
				// Float.toString gives text that Float.parseFloat in LoadHistoryTask reads back to
				// the same value.
				serializer.attribute(null, ATTRIBUTE_WEIGHT,
					String.valueOf(record.weight));
				serializer.endTag(null, TAG_RECORD);
			}
			serializer.endTag(null, TAG_RECORDS);
			serializer.endDocument();
			
			// The document is built first and then written with a single write call.
			FileOutputStream out = model.context.openFileOutput(
				model.historyFileName, Context.MODE_PRIVATE);
			// MODE_PRIVATE truncates an existing file on opening, which is why nothing is opened
			// until the whole document is ready.
			try {
				out.write(writer.toString().getBytes("UTF-8"));
			} finally {
				// Closed even when the write fails; that failure still reaches the outer catch and
				// is logged.
				out.close();
			}
		} catch (Exception e) {
			Log.e(ActivityChooserModel.LOG_TAG, "Error writing historical record file: "
				+ model.historyFileName, e);
		}
	}
}
