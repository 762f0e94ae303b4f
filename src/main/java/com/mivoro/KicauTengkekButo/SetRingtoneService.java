package com.mivoro.KicauTengkekButo;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a playlist track the phone's ringtone, notification sound or alarm sound: copies the
 * track's bytes (a bundled asset, a url track's download or a file on the device) into the
 * matching public folder of external storage (Ringtones, Notifications, Alarms), adds the copy to
 * the media store as that kind of sound, sets it as the default with RingtoneManager and
 * broadcasts RINGTONE_SET, or ERROR if any step fails. From Android 10 on, the copy is made
 * through the media store (scoped storage forbids writing the public folders directly); before,
 * the file is written and then added with its path.
 */
public class SetRingtoneService extends IntentService
{

	static final String EXTRA_AUDIO_ITEM = "com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.mivoro.KicauTengkekButo.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.mivoro.KicauTengkekButo.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.mivoro.KicauTengkekButo.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stays false unless the default was set, so every other path broadcasts ERROR.
		boolean done = false;
		try
		{
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			// A missing type gives 0, which directoryFor does not map, so ERROR is broadcast.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
			String directory = directoryFor(type);
			if ((item != null) && (directory != null))
			{
				Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), directory, type);
				if (uri != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					done = true;
				}
			}
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		catch (RuntimeException runtimeexception)
		{
			// E.g. a media store that refuses the values, or no permission to write the settings.
			runtimeexception.printStackTrace();
		}
		Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
		// A receiver must list CATEGORY_DEFAULT in its filter to match this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * The public folder for a RingtoneManager type, or null for any other type.
	 */
	private static String directoryFor(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;

		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;

		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;

		default:
			return null;
		}
	}

	/**
	 * Copies the track into the public folder under its own file name and returns the media
	 * store's URI for the copy, or null when the media store refused it.
	 */
	private Uri store(AudioItem item, String folder, String directory, int type) throws IOException
	{
		// The copy is named after the last path segment of the track's URI. Before Android 10, an
		// existing file of that name is overwritten.
		String name = new File(item.getUri()).getName();
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
		// Only the flag for the requested type is true, so the entry is marked as that one kind of
		// sound.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, Boolean.valueOf(type == RingtoneManager.TYPE_RINGTONE));
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Boolean.valueOf(type == RingtoneManager.TYPE_NOTIFICATION));
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, Boolean.valueOf(type == RingtoneManager.TYPE_ALARM));
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, Boolean.FALSE);
		// Q is Android 10, where scoped storage starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// A null URI is returned as is, and the caller then broadcasts ERROR.
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null)
			{
				try
				{
					copy(open(item, folder), resolver.openOutputStream(uri));
				}
				catch (IOException ioexception)
				{
					// No half-written entry is left behind.
					resolver.delete(uri, null, null);
					throw ioexception;
				}
			}
			return uri;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// mkdirs returns false when the folder cannot be made, which is reported as IOException
		// before anything is written.
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Cannot create " + dir);
		}
		File file = new File(dir, name);
		copy(open(item, folder), new FileOutputStream(file));
		String path = file.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);
		// When no table is found for the path, the external audio table is used.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		return resolver.insert(table != null ? table : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * A bundled track is read from the playlist's asset folder, a url track from its address, any
	 * other from its path on the device.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// A downloadable track is read from its address before the asset case is checked.
		if (item.isDownloadable())
		{
			return new URL(item.getUri()).openStream();
		}
		if (item.isAsset())
		{
			// With no folder, or an empty one, the asset is read from the assets root.
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.getUri() : item.getUri());
		}
		return new FileInputStream(item.getLocalCopy());
	}

	/**
	 * Copies all of in to out and closes both; a null out (no stream from the media store) fails.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			if (out == null)
			{
				throw new IOException("No output stream");
			}
			try
			{
				byte buffer[] = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The MIME type for the file's extension; audio/ogg (the bundled tracks' kind) when the
	 * extension is unknown.
	 */
	private static String mimeType(String name)
	{
		int dot = name.lastIndexOf('.');
		// The extension is lowercased with Locale.ROOT, so "Bird.MP3" gives "mp3", hence
		// audio/mpeg, in every locale. A name without a dot gives audio/ogg.
		String mime = (dot == -1) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
		return mime != null ? mime : "audio/ogg";
	}
}
