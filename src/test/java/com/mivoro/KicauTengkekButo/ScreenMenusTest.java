/*
 * Runs the same checks once for each screen name from Phone.screens(), with a fresh Phone and
 * activity in every test. Rows are picked by filling a bare ContextMenuBuilder through the
 * activity's own onCreateContextMenu and then calling onContextItemSelected; the options menu is
 * built the same way through onCreatePanelMenu and onPreparePanel. Results that arrive later are
 * awaited by polling: waitForDialogWith idles the main looper until a matching dialog shows, and
 * the share test polls its history file. Each test calls open() first, because every helper reads
 * the phone, controller and activity fields it sets.
 */
package com.mivoro.KicauTengkekButo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * On each playlist screen: track info, set as a sound, share, the options menu, and what survives
 * a restart, run from the screen's start through its context and options menus.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenusTest
{
	/**
	 * The {0} pattern puts the screen name into each test name, so a failure shows which screen
	 * broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Phone.screens();
	}

	private final String screen;
	private Phone phone;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	/**
	 * Receives the single element of one Object[] row from screens(); the runner builds one
	 * instance per row.
	 */
	public ScreenMenusTest(String screen)
	{
		this.screen = screen;
	}

	/**
	 * Sets phone, controller and activity, which every helper reads, so each test must call it
	 * before anything else.
	 */
	private void open() throws Exception
	{
		phone = new Phone();
		controller = phone.open(screen);
		activity = controller.get();
		phone.settle();
	}

	private String title(int position)
	{
		// getChildAt counts visible child views, so the index matches the list position only while
		// the list sits at the top.
		return ((TextView)((ListView)activity.findViewById(android.R.id.list)).getChildAt(position).findViewById(R.id.title_text)).getText().toString();
	}

	// The context menu that a long press on the row opens.
	private ContextMenu contextMenu(int position)
	{
		ListView list = activity.findViewById(android.R.id.list);
		// The AdapterContextMenuInfo uses the position as both position and id, so the screen
		// receives the same number either way.
		ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
		return menu;
	}

	// Long-presses the row and picks the context menu item with the given title.
	private void contextMenu(int position, int titleId)
	{
		ContextMenu menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++)
		{
			// Matches on the displayed title rather than an item id, and the first matching item
			// wins.
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId)))
			{
				// The screen must report the item as handled; settle then runs what it queued
				// before the test checks the result.
				assertTrue(activity.onContextItemSelected(menu.getItem(i)));
				phone.settle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + activity.getString(titleId));
	}

	private android.view.Menu optionsMenu()
	{
		android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		// Create and then prepare, in the order Android uses, so items the screen hides or checks
		// while preparing are already in that state; no panel view exists, hence the null.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	// Runs the main looper until the background task has shown a dialog with the given view.
	private Dialog waitForDialogWith(int viewId) throws InterruptedException
	{
		// Up to 500 rounds with 10 ms sleeps, about five seconds; each round idles the main looper
		// so posted results are delivered, and requiring viewId skips a progress dialog that shows
		// first.
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(viewId) != null))
			{
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoShowsTheTrackAfterAProgressDialog() throws Exception
	{
		open();
		contextMenu(1, R.string.audio_context_menu_track_info);
		Dialog info = waitForDialogWith(R.id.title_text);
		// The progress dialog must be the first dialog shown, ahead of the info dialog.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof android.app.ProgressDialog);
		assertEquals(title(1), text(info, R.id.title_text));
		// For row 1 the info dialog shows the description and hides the artist and shoutcast
		// lines.
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsATrackAsNotificationSoundOrSaysWhyNot() throws Exception
	{
		open();
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

		// Without telephony there is no ringtone item.
		assertEquals(activity.getString(R.string.audio_context_menu_ringtone), contextMenu(0).getItem(1).getTitle().toString());
		// Reporting no phone type drops the ringtone item, so item 1 becomes the notification
		// sound entry.
		shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class)).setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(activity.getString(R.string.audio_context_menu_notification_sound), contextMenu(0).getItem(1).getTitle().toString());

		// With external storage removed, the alarm item must fail with a toast naming the alarm
		// sound and store no alarm default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesATrackFromTheContextMenuAndTheActionBar() throws Exception
	{
		// Empties the static modelsByFile map through reflection, so this test starts without a
		// model cached by an earlier test.
		Field models = ActivityChooserModel.class.getDeclaredField("modelsByFile");
		models.setAccessible(true);
		((Map<?, ?>)models.get(null)).clear();
		open();
		contextMenu(1, R.string.audio_context_menu_share);
		// The context menu share starts ACTION_SEND with the listening_to text filled with row 1's
		// title.
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(activity.getString(R.string.listening_to, title(1)), shared.getStringExtra(Intent.EXTRA_TEXT));

		// Registers one app for text/plain ACTION_SEND, so the share action provider has exactly
		// one target to list.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.chat";
		app.activityInfo.name = "com.example.chat.Share";
		app.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		app.activityInfo.applicationInfo.packageName = "com.example.chat";
		app.activityInfo.nonLocalizedLabel = "Chat";
		Intent sendText = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(sendText, app);
		MenuItem share = optionsMenu().findItem(R.id.share);
		// The provider fills a submenu the test creates, and item 0 is the one registered app.
		SubMenu apps = new com.android.internal.view.menu.MenuBuilder(activity).addSubMenu("apps");
		share.getActionProvider().onPrepareSubMenu(apps);
		assertEquals("Chat", apps.getItem(0).getTitle().toString());
		assertTrue(((com.android.internal.view.menu.MenuItemImpl)apps.getItem(0)).invoke());
		Intent chosen = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.chat.Share", chosen.getComponent().getClassName());
		// Only listening_to formatted with an empty title is compared, as a prefix of the sent
		// text.
		assertTrue(chosen.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, "")));
		File history = activity.getFileStreamPath("share_history.xml");
		// Waits up to 200 rounds of 10 ms, about two seconds, for the history file to exist and
		// hold its closing tag, so the check reads a complete file.
		for (int i = 0; (i < 200) && !(history.exists() && new String(Files.readAllBytes(history.toPath())).contains("</historical-records>")); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(new String(Files.readAllBytes(history.toPath())).contains("com.example.chat/com.example.chat.Share"));
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrackAndShowsTheAboutDialog() throws Exception
	{
		open();
		android.view.Menu menu = optionsMenu();
		// These screens offer no refresh item.
		assertNull(menu.findItem(R.id.refresh));
		// With nothing playing, going to the current track only shows the no_current_track toast.
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.goto_current_track)));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// A new options menu is built for the about item, and settle lets the dialog show before
		// it is read.
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(R.id.about)));
		phone.settle();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertTrue(text(about, R.id.app_version).contains(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName));
	}

	@Test
	public void modesAndAnOpenTrackInfoDialogSurviveARestart() throws Exception
	{
		open();
		// Turns shuffle on by clicking its indicator, so the restart has a mode to keep.
		activity.findViewById(R.id.indicator_shuffle_box).performClick();
		contextMenu(1, R.string.audio_context_menu_track_info);
		waitForDialogWith(R.id.title_text);
		// recreate rebuilds the activity, so activity must be read again from the controller
		// before any helper uses it.
		controller.recreate();
		activity = controller.get();
		phone.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(title(1), text(info, R.id.title_text));
		// The first menu built after the restart is discarded, and the checked state is read from
		// a second one.
		optionsMenu();
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void aTrackInfoDialogRestoredWhileThePlaylistManagerIsBusyShowsTheTrack() throws Exception
	{
		// The track info task waits, so its progress dialog is still up at the restart.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new org.robolectric.android.util.concurrent.PausedExecutorService());
		open();
		String title = title(1);
		contextMenu(1, R.string.audio_context_menu_track_info);
		// A busy playlist manager leaves the restarted screen without its playlist until it reports.
		activity.getSharedPreferences("com.mivoro.KicauTengkekButo." + screen + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
		// The restart happens while the paused executor still holds the track info task and this
		// screen's manager STATUS reads EXPANDING; the preference name includes the screen, so
		// each run sets its own manager.
		controller.recreate();
		activity = controller.get();
		// The phone prepares the restored progress dialog (id 3) again, which Robolectric's
		// recreate leaves out.
		java.lang.reflect.Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
		prepare.setAccessible(true);
		// A new ProgressDialog is passed because the test needs only the screen's prepare step for
		// that id.
		prepare.invoke(activity, 3, new android.app.ProgressDialog(activity));
		// The restored info dialog must show the row title read before the restart.
		assertEquals(title, text(waitForDialogWith(R.id.title_text), R.id.title_text));
	}
}
