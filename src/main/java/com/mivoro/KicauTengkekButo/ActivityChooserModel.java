package com.mivoro.KicauTengkekButo;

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

/**
 * Data model for choosing a component for handling a given {@link Intent}.
 * The activities that can handle the intent are ordered based on the
 * historical records of previous choices.
 */
class ActivityChooserModel extends DataSetObservable {
	/**
	 * The simple name of this class.
	 */
	static final String LOG_TAG = ActivityChooserModel.class
		.getSimpleName();
	
	/**
	 * Lock to guard the model registry.
	 */
	private static final Object INSTANCE_LOCK = new Object();
	
	/**
	 * A registry of models which have one instance per history file name.
	 */
	private static final Map modelsByFile = new HashMap();
	
	/**
	 * Lock guarding the state of this instance.
	 */
	final Object activitiesLock = new Object();
	
	/**
	 * List of activities that can handle the current intent.
	 */
	private final List activities = new ArrayList();
	
	/**
	 * List with historical choice records.
	 */
	final List historicalRecords = new ArrayList();
	
	/**
	 * Context for accessing resources.
	 */
	final Context context;
	
	/**
	 * The name of the history file.
	 */
	final String historyFileName;
	
	/**
	 * Intent for initializing the activities of this model.
	 */
	private Intent historyIntent;
	
	/**
	 * Policy for sorting the activities.
	 */
	private HistoryPersistence persistence = new HistoryPersistence(this, (byte) 0);
	
	/**
	 * Listener for choosing an activity.
	 */
	private OnChooseListener chooseListener;
	
	/**
	 * Executor for reading and writing the model persistence store.
	 */
	private static final Executor executor = Executors
		.newSingleThreadExecutor();
	
	/**
	 * Maximal size of the historical data.
	 */
	private int historySize = 50;
	
	/**
	 * Flag whether the choice history can be read.
	 */
	private boolean readPending = true;
	
	/**
	 * Flag whether reading the choice history was requested.
	 */
	private boolean historyLoaded = false;
	
	/**
	 * Flag whether the choice history has changed and is waiting to be persisted.
	 */
	boolean pendingWrite = true;
	
	final Handler handler = new Handler();
	
	/**
	 * Returns an instance of this class for the given <code>historyFileName</code>. If the instance does not exist it is created.
	 * <p>
	 * <strong>Note:</strong> The model will asynchronously read the historical data at creation time.
	 * </p>
	 * 
	 * @param context Context for loading resources.
	 * @param historyFileName File name with historical data. Pass <code>null</code>
	 *        or an empty string for no file.
	 */
	public static ActivityChooserModel getInstance(Context context,
		String historyFileName) {
		
		// One model exists per history file name; the registry lock makes lookup and insertion
		// atomic.
		synchronized (INSTANCE_LOCK) {
			ActivityChooserModel instance = (ActivityChooserModel) modelsByFile
				.get(historyFileName);
				
			if (instance == null) {
				
				instance = new ActivityChooserModel(context,
					historyFileName);
					
				modelsByFile.put(historyFileName, instance);
			}
			
			synchronized (instance.activitiesLock) {
				// The history load is queued once per instance; the flags are switched before the
				// load is scheduled, so later calls skip it.
				if (instance.readPending && instance.pendingWrite) {
					instance.readPending = false;
					instance.historyLoaded = true;
					
					// A null or empty file name means no file, so nothing is read.
					if (!TextUtils.isEmpty(instance.historyFileName)) {
						executor
							.execute(new LoadHistoryTask(instance, (byte) 0));
					}
				}
			}
			
			return instance;
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context The context to use.
	 * @param historyFileName The history XML file.
	 */
	private ActivityChooserModel(Context context, String historyFileName) {
		// The application context is kept so that the shared model does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
		// A name without ".xml" gets it appended; for example "share" becomes "share.xml".
		if (!TextUtils.isEmpty(historyFileName)
			&& !historyFileName.endsWith(".xml")) {
			this.historyFileName = historyFileName + ".xml";
		} else {
			this.historyFileName = historyFileName;
		}
	}
	
	/**
	 * Adds a historical record.
	 * 
	 * @param record The record to add.
	 * @return True if the record was added.
	 */
	private boolean addHistoricalRecord(HistoricalRecord record) {
		synchronized (activitiesLock) {
			final boolean added = historicalRecords.add(record);
			
			if (added) {
				pendingWrite = true;
				
				// Trimming before persisting keeps at most historySize records in what is written.
				trimHistory();
				synchronized (activitiesLock) {
					// Adding a record before getInstance has requested the load is rejected.
					if (!historyLoaded) {
						throw new IllegalStateException(
							"No preceding call to #readHistoricalData");
					}
					
					// A write is queued only if changes are pending; the flag is cleared first so
					// one write covers them all.
					if (pendingWrite) {
						
						pendingWrite = false;
						readPending = true;
						if (!TextUtils.isEmpty(historyFileName)) {
							executor
								.execute(new PersistHistoryTask(
									this, (byte) 0));
						}
					}
				}
				// Sorting runs after the record is added, so the new choice counts in the order.
				sortAndNotify();
			}
			return added;
		}
	}
	
	/**
	 * Returns the number of activities that can handle the intent.
	 * 
	 * @return The activity count.
	 */
	public final int getActivityCount() {
		synchronized (activitiesLock) {
			return activities.size();
		}
	}
	
	/**
	 * Returns the activity at the given index as a {@link ResolveInfo}.
	 * 
	 * @param index The index to return.
	 * @return The {@link ResolveInfo} at the index.
	 * @see ResolveInfo
	 */
	public final ResolveInfo getActivity(int index) {
		synchronized (activitiesLock) {
			return ((WeightedResolveInfo) activities.get(index)).resolveInfo;
		}
	}
	
	/**
	 * Returns the index of a provided activity.
	 * 
	 * @param activity activity from the list returned by getActivity method (ResolveInfo).
	 * @return Index of the provided activity or -1 if not found.
	 */
	public final int getActivityIndex(ResolveInfo activity) {
		// This lookup runs without the lock and compares by identity, so only objects returned by
		// getActivity are found.
		List activities = this.activities;
		final int activityCount = activities.size();
		for (int i = 0; i < activityCount; i++) {
			ResolveInfo currentActivity = ((WeightedResolveInfo) activities
				.get(i)).resolveInfo;
			if (currentActivity == activity) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Chooses an activity to handle the current {@link Intent} and records the choice.
	 * 
	 * @param index The index of the activity to choose.
	 * @return An {@link Intent} for launching the activity or null if the listener has consumed the choice.
	 */
	public final Intent chooseActivity(int index) {
		WeightedResolveInfo weChoose = (WeightedResolveInfo) activities
			.get(index);
			
		ComponentName weChooseName = new ComponentName(
			weChoose.resolveInfo.activityInfo.packageName,
			weChoose.resolveInfo.activityInfo.name);
			
		// A copy is used so the stored intent is left unchanged.
		Intent choiceIntent = new Intent(historyIntent);
		choiceIntent.setComponent(weChooseName);
		
		if (chooseListener != null) {
			
			// A true return from the listener consumes the choice, and no history record is added.
			final boolean handled = chooseListener.onChoose();
			
			if (handled) {
				return null;
			}
		}
		
		// Each ordinary choice adds a record of weight 1.0.
		HistoricalRecord historicalRecord = new HistoricalRecord(
			weChooseName, System.currentTimeMillis(),
			1.0F);
			
		addHistoricalRecord(historicalRecord);
		
		return choiceIntent;
	}
	
	/**
	 * Sets the listener for choosing an activity.
	 *
	 * @param listener The listener to be notified.
	 */
	public final void setOnChooseActivityListener(OnChooseListener listener) {
		chooseListener = listener;
	}
	
	/**
	 * Returns the current default activity.
	 * 
	 * @return The default activity or null if not activity is set.
	 */
	public final ResolveInfo getDefaultActivity() {
		synchronized (activitiesLock) {
			if (!activities.isEmpty()) {
				return ((WeightedResolveInfo) activities.get(0)).resolveInfo;
			}
		}
		return null;
	}
	
	/**
	 * Sets the default activity by adding a historical record whose weight
	 * puts the activity at the given index ahead of the current default.
	 * <p>
	 * <strong>Note:</strong> Default activity is the first activity in the model.
	 * </p>
	 * 
	 * @param index The index of the activity to make default.
	 */
	public final void setDefaultActivity(int index) {
		WeightedResolveInfo newDefaultActivity = (WeightedResolveInfo) activities
			.get(index);
		WeightedResolveInfo oldDefaultActivity = (WeightedResolveInfo) activities
			.get(0);
			
		// The weight lifts the new default 5 above the old one; for example old 10 and new 3 give
		// 12.
		final float weightDifference = (oldDefaultActivity != null) ? oldDefaultActivity.weight
			- newDefaultActivity.weight
			+ 5.0F
			: 1.0F;
			
		ComponentName defaultName = new ComponentName(
			newDefaultActivity.resolveInfo.activityInfo.packageName,
			newDefaultActivity.resolveInfo.activityInfo.name);
			
		HistoricalRecord historicalRecord = new HistoricalRecord(
			defaultName, System.currentTimeMillis(), weightDifference);
			
		addHistoricalRecord(historicalRecord);
	}
	
	/**
	 * Sets the activities for a given {@link Intent}.
	 * 
	 * @param intent The intent for which to choose a activity.
	 */
	public final void setIntent(Intent intent) {
		synchronized (activitiesLock) {
			// Passing the same intent again skips re-querying and sorting.
			if (historyIntent == intent) {
				return;
			}
			
			historyIntent = intent;
			// The old activities are cleared first, so a null intent leaves the list empty.
			activities.clear();
			if (historyIntent != null) {
				List resolveInfoList = context
					.getPackageManager()
					.queryIntentActivities(historyIntent, 0);
					
				final int size = resolveInfoList.size();
				for (int i = 0; i < size; i++) {
					ResolveInfo resolveInfo = (ResolveInfo) resolveInfoList
						.get(i);
						
					activities.add(new WeightedResolveInfo(this,
						resolveInfo));
				}
				
				sortAndNotify();
			} else {
				// Nothing to sort. Just notify data set change.
				notifyChanged();
			}
		}
	}
	
	/**
	 * Sorts the activities by the historical records and notifies observers.
	 */
	void sortAndNotify() {
		synchronized (activitiesLock) {
			// Sorting is skipped with no persistence or no activities, and then observers are not
			// notified.
			if (persistence != null && !activities.isEmpty()) {
				persistence.onHistoryChanged(activities,
					Collections.unmodifiableList(historicalRecords));
				notifyChanged();
			}
		}
	}
	
	/**
	 * Removes the oldest historical records beyond the maximal history size.
	 */
	void trimHistory() {
		List historicalRecordsLocal = historicalRecords;
		final int recordCount = historicalRecordsLocal.size();
		
		final int overBound = recordCount - historySize;
		
		// The oldest records sit at the front; for example 53 records with a limit of 50 remove
		// three from index 0.
		if (overBound > 0) {
			pendingWrite = true;
			
			final int expectNewerStart = 0;
			
			for (int i = 0; i < overBound; i++) {
				historicalRecordsLocal.remove(expectNewerStart);
			}
		}
	}
	
	static boolean markPendingWrite(ActivityChooserModel model) {
		// Marks the history as changed; it always returns true.
		model.pendingWrite = true;
		return true;
	}
}
