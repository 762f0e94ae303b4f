/*
 * Downloads one URI at a time on the IntentService worker thread and reports each step by
 * broadcasts limited to this app's package. A request carries FROM_URI and TO_PATH extras, plus
 * optional ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES and AUTOPLAY; AUTOPLAY is copied onto the
 * DOWNLOADED reply. Cancellation is shared between threads through the cancelled set:
 * onStartCommand adds a URI on the main thread, the download loop checks it between reads, and the
 * queued CANCEL intent removes it when its own turn comes.
 */
package com.mivoro.KicauTengkekButo;

import android.app.IntentService;
import android.content.Intent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * IntentService that fetches FROM_URI into the file TO_PATH, one download at a time, and
 * broadcasts DOWNLOADING (with PROGRESS in percent), DOWNLOADED, CANCELLED or ERROR. The data goes
 * to TO_PATH.part first and replaces TO_PATH only when complete, so OVERWRITE is not read. A
 * reply whose type is in UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action for a URI stops
 * its running or queued downloads.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.mivoro.KicauTengkekButo.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.mivoro.KicauTengkekButo.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivoro.KicauTengkekButo.extra.";

    /**
     * URIs asked to be cancelled. CANCEL is seen in onStartCommand, while a download may be
     * running; the URI stays here until the CANCEL intent itself comes up in the queue, behind
     * every download of that URI requested before it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread for each start, so a CANCEL is recorded before the worker reaches it
     * and a download already running sees it on its next read; the intent is still passed on to be
     * queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // When the CANCEL intent itself reaches the worker, the downloads of that URI queued
        // before it have been handled, so the mark is dropped and later requests for the URI run
        // normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.remove(fromUri);
            }
            return;
        }
        download(intent);
    }

    private void download(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            sendError(fromUri, toPath, "Nothing to download");
            return;
        }
        // A download queued before the CANCEL but not yet started ends here without opening a
        // connection.
        if (cancelled.contains(fromUri)) {
            sendBroadcast(reply("CANCELLED", fromUri, toPath));
            return;
        }
        sendProgress(fromUri, toPath, 0);

        File target = new File(toPath);
        File part = new File(toPath + ".part");
        URLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status outside 2xx, such as 404 or 304, becomes an IOException, so the catch
            // deletes the part file and broadcasts ERROR.
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters after the first semicolon are dropped, so "text/html; charset=utf-8"
                // is compared as "text/html", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }

            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            // This is -1 when the server sends no length; then no progress beyond the first 0 is
            // broadcast.
            long length = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            long done = 0;
            int progress = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // A cancel seen here leaves the buffer just read unwritten.
                if (cancelled.contains(fromUri)) {
                    break;
                }
                out.write(buffer, 0, n);
                done += n;
                // Only a change in whole percent is broadcast: with a length of 20000, reads of
                // 8192, 8192 and 3616 bytes give 40, 81 and 100.
                if (length > 0 && (int) (done * 100 / length) != progress) {
                    progress = (int) (done * 100 / length);
                    sendProgress(fromUri, toPath, progress);
                }
            }
            // Closed and set to null before the rename, so the part file is complete on disk and
            // the finally block does not close it again.
            out.close();
            out = null;

            if (cancelled.contains(fromUri)) {
                part.delete();
                sendBroadcast(reply("CANCELLED", fromUri, toPath));
                return;
            }
            // An existing target that cannot be deleted fails without trying the rename; otherwise
            // the rename itself must succeed. Either failure reaches the catch, which deletes the
            // part file.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("Could not write " + toPath);
            }
            Intent downloaded = reply("DOWNLOADED", fromUri, toPath);
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            part.delete();
            sendError(fromUri, toPath, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            close(out);
            close(in);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Each reply names its event in the action suffix and carries the URI and path, so a receiver
     * can match it to its own request.
     */
    private Intent reply(String name, String fromUri, String toPath) {
        Intent in = new Intent(BROADCAST + name);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.setPackage(getPackageName());
        in.putExtra(EXTRA + "FROM_URI", fromUri);
        in.putExtra(EXTRA + "TO_PATH", toPath);
        return in;
    }

    private void sendProgress(String fromUri, String toPath, int progress) {
        Intent in = reply("DOWNLOADING", fromUri, toPath);
        in.putExtra(EXTRA + "PROGRESS", progress);
        sendBroadcast(in);
    }

    private void sendError(String fromUri, String toPath, String message) {
        Intent in = reply("ERROR", fromUri, toPath);
        in.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(in);
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do with a stream that is done
            }
        }
    }
}
