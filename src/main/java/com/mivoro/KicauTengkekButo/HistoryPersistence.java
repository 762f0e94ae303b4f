package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders the activities of an {@link ActivityChooserModel} by its choice history: each
 * record adds its weight to the activity of its package, newer records counting more.
 */
final class HistoryPersistence {
	/**
	 * Factor by which each older record counts less than the one after it.
	 */
	private static final float WEIGHT_DECAY_COEFFICIENT = 0.95F;
	
	/**
	 * Neither argument is kept.
	 */
	HistoryPersistence(ActivityChooserModel model, byte unused) {
	}
	
	/**
	 * Weighs and sorts the activities.
	 * 
	 * @param activities The {@link WeightedResolveInfo}s to sort, highest weight first.
	 * @param historicalRecords The {@link HistoricalRecord}s, oldest first.
	 */
	void onHistoryChanged(List activities, List historicalRecords) {
		Map activitiesByPackage = new HashMap();
		final int activityCount = activities.size();
		for (int i = 0; i < activityCount; i++) {
			WeightedResolveInfo activity = (WeightedResolveInfo) activities
				.get(i);
			activity.weight = 0.0F;
			// Keyed by package. With two activities of one package, the later one in the list
			// keeps the key and gets all of that package's weight.
			activitiesByPackage.put(
				activity.resolveInfo.activityInfo.packageName, activity);
		}
		
		float nextRecordWeight = 1.0F;
		// Walks from the newest record to the oldest. The factor shrinks only when a record
		// matches an activity. Example, oldest first: A 1, B 1, A 1 gives A = 1 + 0.9025 = 1.9025
		// and B = 0.95.
		for (int i = historicalRecords.size() - 1; i >= 0; i--) {
			ComponentName chosen = ((HistoricalRecord) historicalRecords
				.get(i)).activity;
			WeightedResolveInfo activity = (chosen == null) ? null
				: (WeightedResolveInfo) activitiesByPackage.get(chosen
					.getPackageName());
			if (activity != null) {
				activity.weight += ((HistoricalRecord) historicalRecords
					.get(i)).weight * nextRecordWeight;
				nextRecordWeight *= WEIGHT_DECAY_COEFFICIENT;
			}
		}
		
		Collections.sort(activities);
	}
}
