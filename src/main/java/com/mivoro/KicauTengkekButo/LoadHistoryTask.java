/*
 * Reads the saved history file, merges it with the model's in-memory records under the model's
 * lock, and posts trimming and sorting to the model's handler. Records from the file come first,
 * then the in-memory ones; equal records appear once.
 */
package com.mivoro.KicauTengkekButo;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the choice history file of an {@link ActivityChooserModel} (written by
 * {@link PersistHistoryTask}), puts its records before the ones chosen meanwhile, and has the
 * model trim and re-sort on its handler.
 */
final class LoadHistoryTask implements Runnable {
	private final ActivityChooserModel model;
	
	LoadHistoryTask(ActivityChooserModel model, byte unused) {
		this.model = model;
	}
	
	public void run() {
		FileInputStream in;
		try {
			in = model.context.openFileInput(model.historyFileName);
		} catch (FileNotFoundException e) {
			// No history yet.
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			List readRecords = new ArrayList();
			// A missing or malformed time or weight attribute throws here; the catch then logs it,
			// and nothing read from the file is merged.
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser
				.next()) {
				if (type == XmlPullParser.START_TAG
					&& PersistHistoryTask.TAG_RECORD.equals(parser.getName())) {
					readRecords.add(new HistoricalRecord(parser
						.getAttributeValue(null,
							PersistHistoryTask.ATTRIBUTE_ACTIVITY), Long
						.parseLong(parser.getAttributeValue(null,
							PersistHistoryTask.ATTRIBUTE_TIME)), Float
						.parseFloat(parser.getAttributeValue(null,
							PersistHistoryTask.ATTRIBUTE_WEIGHT))));
				}
			}
			
			synchronized (model.activitiesLock) {
				// HistoricalRecord equality covers activity, time and weight, so a record both
				// saved and still in memory appears once, at its place in the file.
				Set records = new LinkedHashSet(readRecords);
				records.addAll(model.historicalRecords);
				// The same count as memory already holds means the file added nothing, so the
				// model is left untouched and nothing is posted.
				if (records.size() == model.historicalRecords.size()) {
					return;
				}
				model.historicalRecords.clear();
				model.historicalRecords.addAll(records);
				ActivityChooserModel.markPendingWrite(model);
				// Trimming and sorting run later on the model's handler, after this lock has been
				// released.
				model.handler.post(new Runnable() {
					public void run() {
						model.trimHistory();
						model.sortAndNotify();
					}
				});
			}
		} catch (Exception e) {
			Log.e(ActivityChooserModel.LOG_TAG, "Error reading historical record file: "
				+ model.historyFileName, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// Ignored.
			}
		}
	}
}
