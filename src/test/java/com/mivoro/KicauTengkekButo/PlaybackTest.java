/*
 * Runs each test once for every playlist screen that Phone.screens lists, each time on a fresh
 * Phone with the screen launched and settled. The tests drive the screen through its list rows,
 * buttons, seek bar and options menu, then check the AudioService that Phone holds alongside the
 * screen's views. Expected titles come from the screen's string arrays. Because the shadow media
 * player gives every track TRACK_MILLIS (3000 ms), moving the looper clock by TRACK_MILLIS + 100
 * carries playback past the end of a track.
 */
package com.mivoro.KicauTengkekButo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * On each playlist screen: open it, play a track by tapping its row, the transport controls, and
 * the shuffle and repeat modes, driven through the screen's views and menus with AudioService
 * doing the playing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * "{0}" names each run after the screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Phone.screens();
	}

	private final String screen;
	private Phone phone;
	private Activity activity;
	private AudioService service;

	public PlaybackTest(String screen)
	{
		this.screen = screen;
	}

	/**
	 * Settling after the launch delivers the screen's start and bind intents before any check
	 * runs.
	 */
	private void open() throws Exception
	{
		phone = new Phone();
		activity = phone.open(screen).get();
		phone.settle();
		service = phone.service(AudioService.class);
	}

	/**
	 * Resolves the resource by name; for example, Audio113338 with "titles" becomes the array
	 * Audio113338_track_titles.
	 */
	private String[] array(String suffix)
	{
		Context context = activity;
		return context.getResources().getStringArray(context.getResources().getIdentifier(screen + "_track_" + suffix, "array", context.getPackageName()));
	}

	private ListView list()
	{
		return activity.findViewById(android.R.id.list);
	}

	private void tapRow(int position)
	{
		// Passes the row's view and its position, using the position as the id as well.
		list().performItemClick(list().getChildAt(position), position, position);
		phone.settle();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		phone.settle();
	}

	// The options menu as the window builds it for the action bar, through ActionBarSherlock.
	private android.view.Menu optionsMenu()
	{
		// Builds a new menu each time and runs the window's create and prepare calls, so
		// ActionBarSherlock fills it in and sets the checked states as the screen currently has
		// them.
		android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private void menu(int id)
	{
		// The assertion requires the screen to have handled the item.
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id)));
		phone.settle();
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private void play(long millis)
	{
		// Moving the main looper clock forward runs the work that playback posted within that
		// time, including the end of a track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		phone.settle();
	}

	@Test
	public void opensWithItsPlaylistAndControls() throws Exception
	{
		open();
		assertEquals(activity.getTitle(), ((com.actionbarsherlock.app.SherlockListActivity)activity).getSupportActionBar().getTitle());
		String[] titles = array("titles");
		String[] descriptions = array("descriptions");
		// Expects one list child per title, so every row must be laid out.
		assertEquals(titles.length, list().getChildCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((TextView)list().getChildAt(i).findViewById(R.id.title_text)).getText().toString());
			assertEquals(descriptions[i], ((TextView)list().getChildAt(i).findViewById(R.id.custom_text)).getText().toString());
		}
		assertNotNull(((ImageView)activity.findViewById(R.id.background_image)).getDrawable());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertNotNull(activity.findViewById(R.id.seekbar));
	}

	@Test
	public void tappingARowPlaysThatTrack() throws Exception
	{
		open();
		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals(array("titles")[1], service.getCurrentItem().getTitle());
		assertEquals(array("titles")[1], text(R.id.track_title));
		// 3000 ms shows as "0:03", and the seek bar's range is the track length in milliseconds.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(Phone.TRACK_MILLIS, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playWithNoTrackChosenPlaysTheFirst() throws Exception
	{
		open();
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(array("titles")[0], service.getCurrentItem().getTitle());
		// With no row chosen, play starts at row 0 and marks that row activated.
		assertTrue(list().getChildAt(0).isActivated());
	}

	@Test
	public void transportControlsActOnPlayback() throws Exception
	{
		open();
		String[] titles = array("titles");
		// While the service is on another playlist, next and previous only move this list's
		// current track.
		service.setPlaylist(new PlaylistBuilder(activity).setName("another").build());
		click(R.id.next);
		play(100);
		assertTrue(list().getChildAt(0).isActivated());
		click(R.id.prev);
		play(100);
		// From the first row, prev wraps around to the last row, and nothing has started playing.
		assertTrue(list().getChildAt(titles.length - 1).isActivated());
		assertFalse(service.isPlaying());

		// Tapping a row makes this screen's playlist the one the service plays again.
		tapRow(0);
		click(R.id.next);
		assertEquals(titles[1], service.getCurrentItem().getTitle());
		click(R.id.prev);
		assertEquals(titles[0], service.getCurrentItem().getTitle());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser set to true, as a drag would; 2000 ms shows as
		// "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		phone.settle();
		assertTrue(service.getPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		int before = time.getVisibility();
		play(500);
		// While paused, the current time blinks every 500 ms, so its visibility has changed.
		assertFalse(before == time.getVisibility());

		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(titles[0], service.getCurrentItem().getTitle());
		// Once playing resumes, the blinking stops and the time stays shown.
		assertEquals(View.VISIBLE, time.getVisibility());

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatToggleAndDecideWhatPlaysNext() throws Exception
	{
		open();
		String[] titles = array("titles");
		click(R.id.indicator_shuffle_box);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle_box);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		// Starting with repeat off, the box cycles through one track, all tracks, then off.
		click(R.id.indicator_repeat_box);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		menu(R.id.repeat_mode_single);
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		// The menu choice is saved under REPEAT_MODE as the RepeatMode name.
		assertEquals("ONE_TRACK", activity.getSharedPreferences("com.mivoro.KicauTengkekButo.AudioActivity", 0).getString("REPEAT_MODE", null));

		// Repeating one track plays it again when it ends.
		tapRow(0);
		// 3100 ms takes the 3000 ms track past its end; with ONE_TRACK set, the same title plays
		// again.
		play(Phone.TRACK_MILLIS + 100);
		assertTrue(service.isPlaying());
		assertEquals(titles[0], service.getCurrentItem().getTitle());

		// With repeat off, the track after it plays, and the last one stops at its end.
		menu(R.id.repeat_mode_off);
		play(Phone.TRACK_MILLIS + 100);
		assertEquals(titles[1], service.getCurrentItem().getTitle());
		tapRow(titles.length - 1);
		play(Phone.TRACK_MILLIS + 100);
		// With repeat off, the last track finishes and the service stops.
		assertTrue(service.isStopped());

		// Repeating all tracks goes from the last back to the first.
		menu(R.id.repeat_mode_all);
		tapRow(titles.length - 1);
		play(Phone.TRACK_MILLIS + 100);
		assertEquals(titles[0], service.getCurrentItem().getTitle());
	}
}
