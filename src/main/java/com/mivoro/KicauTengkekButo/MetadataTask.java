/*
 * Reads tag metadata from an asset file descriptor on a background thread and hands the result to
 * an InfoCallback on the UI thread, unless the task is cancelled first.
 */
package com.mivoro.KicauTengkekButo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask
	implements LoadTask
{

	private InfoCallback cb;

	public MetadataTask(InfoCallback infocallback)
	{
		cb = infocallback;
	}

	/**
	 * Only the first descriptor is used; a null one, or an exception while reading, yields
	 * MediaMetadata.empty(), and after a read attempt the finally block releases the retriever
	 * whether or not the read succeeded.
	 */
	private static MediaMetadata doInBackground(AssetFileDescriptor descriptors[])
	{
		MediaMetadataRetriever mediametadataretriever = new MediaMetadataRetriever();
		if (descriptors[0] != null)
		{
			try
			{
				AssetFileDescriptor assetfiledescriptor = descriptors[0];
				// Reads only the descriptor's byte range, from its start offset for its length.
				mediametadataretriever.setDataSource(assetfiledescriptor.getFileDescriptor(), assetfiledescriptor.getStartOffset(), assetfiledescriptor.getLength());
				// Artist falls back to a second key when the first key returns null.
				return (new MediaMetadataBuilder()).title(mediametadataretriever.extractMetadata(7)).artist(mediametadataretriever.extractMetadata(2) == null ? mediametadataretriever.extractMetadata(13) : mediametadataretriever.extractMetadata(2)).album(mediametadataretriever.extractMetadata(1)).year(mediametadataretriever.extractMetadata(8)).duration(mediametadataretriever.extractMetadata(9)).genre(mediametadataretriever.extractMetadata(6)).build();
			}
			catch (IllegalArgumentException illegalargumentexception)
			{
				illegalargumentexception.printStackTrace();
			}
			catch (RuntimeException runtimeexception)
			{
				runtimeexception.printStackTrace();
			}
			finally
			{
				try { mediametadataretriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
			}
		}
		return MediaMetadata.empty();
	}

	@Override
	protected final Object doInBackground(Object params[])
	{
		// execute must receive an AssetFileDescriptor[] as its params array, because this cast
		// needs that runtime type.
		return doInBackground((AssetFileDescriptor[])params);
	}

	@Override
	protected final void onCancelled()
	{
		// Dropping the callback also makes onPostExecute's null check skip delivery.
		cb = null;
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		MediaMetadata mediametadata = (MediaMetadata)result;
		if (!isCancelled() && cb != null)
		{
			cb.onInfoLoaded(mediametadata);
		}
	}
}
