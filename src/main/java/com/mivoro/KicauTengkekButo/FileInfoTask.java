package com.mivoro.KicauTengkekButo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a track on the device, given by its path, in the background and hands them
 * to the callback on the main thread; the counterpart of MetadataTask for bundled tracks. A file
 * whose tags cannot be read gives empty metadata; a cancelled task reports nothing.
 */
final class FileInfoTask extends AsyncTask<String, Void, MediaMetadata>
	implements LoadTask
{

	private final InfoCallback cb;

	FileInfoTask(InfoCallback infocallback)
	{
		cb = infocallback;
	}

	@Override
	protected final MediaMetadata doInBackground(String... paths)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Precondition: paths[0] is the track's path.
			retriever.setDataSource(paths[0]);
			// Artist falls back to the album artist, as in MetadataTask.
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			if (artist == null)
			{
				artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			}
			// The builder turns tags the file lacks, which come back as null, into empty strings.
			return (new MediaMetadataBuilder())
				.title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.artist(artist)
				.album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
				.genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
				.build();
		}
		catch (RuntimeException runtimeexception)
		{
			// A missing or unreadable file: setDataSource throws IllegalArgumentException.
			runtimeexception.printStackTrace();
			return MediaMetadata.empty();
		}
		finally
		{
			// Runs on every path, including the failed one, so the native retriever is always
			// freed.
			try
			{
				retriever.release();
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
	}

	@Override
	protected final void onPostExecute(MediaMetadata mediametadata)
	{
		// AsyncTask calls onCancelled instead of this once the task is cancelled.
		cb.onInfoLoaded(mediametadata);
	}
}
