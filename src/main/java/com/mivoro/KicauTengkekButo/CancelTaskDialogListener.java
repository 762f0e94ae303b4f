/*
 * On dialog cancel, if a load task exists, cancels it with interruption allowed, clears the task
 * and the pending item, and removes dialog 3; with no task it does nothing.
 */
package com.mivoro.KicauTengkekButo;

import android.content.DialogInterface;

/**
 * Cancel listener that will cancel any outstanding task
 */
final class CancelTaskDialogListener implements DialogInterface.OnCancelListener {
final Audio113345 audio;
	
	CancelTaskDialogListener(Audio113345 audio) {
		this.audio = audio;
	}
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.loadTask != null) {
			audio.loadTask.cancel(true);
			Audio113345.clearLoadTask(audio);
			
			Audio113345.clearPendingItem(audio);
			audio.removeDialog(3);
		}
	}
}
