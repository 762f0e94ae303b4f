/*
 * When the dialog is cancelled while a load task exists, it cancels that task with interruption,
 * clears the task and the pending item, and removes dialog 3; with no task it does nothing.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
	final Audio113346 activity;

	CancelTaskListener2(final Audio113346 value) {
		activity = value;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.loadTask != null) {
			activity.loadTask.cancel(true);
			Audio113346.clearLoadTask(activity);
			Audio113346.clearPendingItem(activity);
			activity.removeDialog(3);
		}
	}
}
