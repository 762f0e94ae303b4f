package com.mivoro.KicauTengkekButo;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Loads a live stream's statistics page in the background and hands the parsed statistics to the
 * callback on the main thread. Despite its name it caches nothing: each run fetches the page anew.
 * The page is Shoutcast v1's "/7.html" on the stream's host and port, whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * On failure the callback gets onError(uri, code) and then empty statistics, so the screen still
 * shows its info dialog; a cancelled task reports nothing.
 */
final class CachedTrackLoader extends AsyncTask<String, Void, StreamMetadata>
	implements LoadTask
{

	/** The statistics page could not be parsed. */
	static final int ERROR_BAD_PAGE = -1;
	/** The statistics page could not be fetched. */
	static final int ERROR_CONNECTION = -3;

	/**
	 * Applies to the connect and to each read separately: 10 000 ms, so 10 s each.
	 */
	private static final int TIMEOUT_MS = 10000;

	private final AudioCallback cb;
	/**
	 * Set in doInBackground and read in onPostExecute. AsyncTask makes the write visible there.
	 */
	private String uri;
	private int errorCode;

	CachedTrackLoader(AudioCallback audiocallback)
	{
		cb = audiocallback;
	}

	@Override
	protected final StreamMetadata doInBackground(String... uris)
	{
		// Only the first URI is used, and there must be at least one.
		uri = uris[0];
		String page;
		try
		{
			page = fetch(new URL(new URL(uri), "/7.html"));
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
			errorCode = ERROR_CONNECTION;
			return null;
		}
		StreamMetadata streammetadata = parse(page);
		if (streammetadata == null)
		{
			errorCode = ERROR_BAD_PAGE;
		}
		return streammetadata;
	}

	@Override
	protected final void onPostExecute(StreamMetadata streammetadata)
	{
		// AsyncTask calls onCancelled instead of this once the task is cancelled.
		if (streammetadata == null)
		{
			cb.onError(uri, errorCode);
			streammetadata = StreamMetadata.empty();
		}
		cb.onMetadata(streammetadata);
	}

	private static String fetch(URL url) throws IOException
	{
		URLConnection urlconnection = url.openConnection();
		// HTTPS connections pass this check too, because they are HttpURLConnection subclasses.
		if (!(urlconnection instanceof HttpURLConnection))
		{
			throw new IOException("Not an HTTP stream: " + url);
		}
		HttpURLConnection connection = (HttpURLConnection)urlconnection;
		try
		{
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast answers a client that is not a browser with the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buffer[] = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			in.close();
			// The body is decoded as UTF-8 whatever the response says.
			return out.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Returns the statistics in the page's body, or null when the body is not the seven
	 * comma-separated fields. The song title is the rest of the body, commas included.
	 */
	static StreamMetadata parse(String page)
	{
		// Lowercased only to find the tags. The fields are cut from the original page.
		String lower = page.toLowerCase(Locale.ROOT);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// Also rejects a closing tag that comes before the opening one.
		if ((start == -1) || (end < start))
		{
			return null;
		}
		// The limit of 7 leaves later commas in the title. For example, "5,1,10,100,4,128,A, B"
		// gives the title "A, B".
		String fields[] = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length != 7)
		{
			return null;
		}
		try
		{
			// Passed in this order: STATUS, CURRENTLISTENERS, UNIQUELISTENERS, PEAKLISTENERS,
			// MAXLISTENERS, BITRATE, SONGTITLE.
			return new StreamMetadata(number(fields[1]), number(fields[0]), number(fields[4]), number(fields[2]), number(fields[3]), number(fields[5]), fields[6].trim());
		}
		catch (NumberFormatException numberformatexception)
		{
			return null;
		}
	}

	private static int number(String field)
	{
		// Surrounding spaces are allowed. Anything else that is not an int makes parse return
		// null.
		return Integer.parseInt(field.trim());
	}
}
