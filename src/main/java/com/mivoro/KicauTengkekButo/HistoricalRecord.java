package com.mivoro.KicauTengkekButo;

import android.content.ComponentName;

/**
 * A record of one choice in the history of an {@link ActivityChooserModel}: the chosen
 * activity, when it was chosen and the weight of the choice.
 */
final class HistoricalRecord {
	/**
	 * The chosen activity.
	 */
	final ComponentName activity;
	
	/**
	 * The time of the choice in milliseconds.
	 */
	final long time;
	
	/**
	 * The weight of the choice.
	 */
	final float weight;
	
	/**
	 * Creates a record from a flattened component name, as read from the history file.
	 */
	HistoricalRecord(String activityName, long time, float weight) {
		// unflattenFromString gives null for a string without '/'. The activity may then be null,
		// which hashCode and equals allow.
		this(ComponentName.unflattenFromString(activityName), time, weight);
	}
	
	HistoricalRecord(ComponentName activity, long time, float weight) {
		this.activity = activity;
		this.time = time;
		this.weight = weight;
	}
	
	public int hashCode() {
		int result = 31 + ((activity == null) ? 0 : activity.hashCode());
		// Folds the two halves of the long time into one int.
		result = 31 * result + (int) (time ^ (time >>> 32));
		return 31 * result + Float.floatToIntBits(weight);
	}
	
	/**
	 * Weights are compared by their bits, like hashCode: NaN equals NaN, and 0.0 and -0.0 differ.
	 * LoadHistoryTask relies on this equality to drop duplicates.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		HistoricalRecord record = (HistoricalRecord) other;
		return (activity == null ? record.activity == null : activity
			.equals(record.activity))
			&& time == record.time
			&& Float.floatToIntBits(weight) == Float
				.floatToIntBits(record.weight);
	}
}
