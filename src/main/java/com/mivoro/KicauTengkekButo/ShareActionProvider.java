package com.mivoro.KicauTengkekButo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share item's action provider: its submenu lists the activities that take the share
 * intent, ordered by the choice history ({@link ActivityChooserModel}), and choosing one
 * records the choice and starts it.
 */
public class ShareActionProvider extends ActionProvider implements
	MenuItem.OnMenuItemClickListener {
	/**
	 * The history file used when none is set.
	 */
	private static final String DEFAULT_HISTORY_FILE_NAME = "share_history.xml";
	
	private final Context context;
	
	private String historyFileName = DEFAULT_HISTORY_FILE_NAME;
	
	public ShareActionProvider(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Returns no view, so the action bar shows the item itself and opens its submenu.
	 */
	public View onCreateActionView() {
		return null;
	}
	
	public boolean hasSubMenu() {
		return true;
	}
	
	/**
	 * Lists the activities that take the share intent, most chosen first; the item id is the
	 * activity's index in the model.
	 */
	public void onPrepareSubMenu(SubMenu subMenu) {
		// The submenu is rebuilt on each opening; clearing it first keeps items from piling up.
		subMenu.clear();
		ActivityChooserModel model = ActivityChooserModel.getInstance(context,
			historyFileName);
		PackageManager packageManager = context.getPackageManager();
		final int activityCount = model.getActivityCount();
		for (int i = 0; i < activityCount; i++) {
			ResolveInfo activity = model.getActivity(i);
			// The item id is the model index, which onMenuItemClick passes to chooseActivity, so
			// ids must stay model indexes.
			subMenu.add(0, i, i, activity.loadLabel(packageManager))
				.setIcon(activity.loadIcon(packageManager))
				.setOnMenuItemClickListener(this);
		}
	}
	
	/**
	 * Records the choice of the item's activity and starts it with the share intent.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		// When the model gives no intent, nothing starts, but the click is still consumed.
		Intent intent = ActivityChooserModel.getInstance(context,
			historyFileName).chooseActivity(item.getItemId());
		if (intent != null) {
			context.startActivity(intent);
		}
		return true;
	}
	
	/**
	 * The model is looked up by file name, so set this before setShareIntent. Otherwise the intent
	 * goes to the model of the old name.
	 */
	public void setShareHistoryFileName(String historyFileName) {
		this.historyFileName = historyFileName;
	}
	
	public void setShareIntent(Intent shareIntent) {
		ActivityChooserModel.getInstance(context, historyFileName).setIntent(
			shareIntent);
	}
}
