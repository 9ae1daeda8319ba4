/*
 * Fetches one URI per start request into a file and reports through broadcasts that carry
 * FROM_URI: DOWNLOADING once the response is accepted, then DOWNLOADED, ERROR or CANCELLED.
 * Requests run one at a time on the IntentService worker thread, while onDestroy, on the main
 * thread, sets a volatile flag that the copy loop reads after each buffer. The DOWNLOADED intent
 * is built first because both the keep-existing-file shortcut and a finished download send it,
 * with TO_PATH and the caller's AUTOPLAY.
 */
package com.torvevio.nader.jaradi.app.ma;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH on its worker thread and reports each step as a
 * FileDownloader broadcast. Stopping the service cancels the download in progress.
 */
public class FileDownloader extends IntentService
{
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile so the
     * loop sees the change.
     */
    private volatile boolean stopped;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        this.stopped = true;
        super.onDestroy();
    }

    /**
     * Every broadcast gets the default category and FROM_URI, so each one names the download it is
     * about.
     */
    private Intent broadcast(String action, String fromUri)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI", fromUri);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.TO_PATH");
        File file = new File(toPath);

        Intent downloaded = broadcast("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.DOWNLOADED", fromUri);
        downloaded.putExtra("com.torvevio.nader.jaradi.app.ma.extra.TO_PATH", toPath);
        downloaded.putExtra("com.torvevio.nader.jaradi.app.ma.extra.AUTOPLAY",
                intent.getBooleanExtra("com.torvevio.nader.jaradi.app.ma.extra.AUTOPLAY", false));

        // Without OVERWRITE, a file already at the path is kept and reported as downloaded.
        if (!intent.getBooleanExtra("com.torvevio.nader.jaradi.app.ma.extra.OVERWRITE", false) && file.exists())
        {
            sendBroadcast(downloaded);
            return;
        }

        HttpURLConnection connection = null;
        boolean cancelled = false;
        try
        {
            // A URL that is not HTTP, such as the tests' ftp one, gives no HttpURLConnection; the
            // failed cast is a RuntimeException and ends as ERROR, and an empty string fails as a
            // MalformedURLException.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request; any code of 400 or above, such as 404, fails
            // before the file is opened, though the catch still deletes any file already at the
            // path.
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            // The type is compared without its parameters, such as the charset.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvevio.nader.jaradi.app.ma.extra.UNACCEPTABLE_MIME_TYPES");
            // For example "text/html; charset=utf-8" is compared as "text/html", so list entries
            // must be lowercase and without parameters to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);

            Intent downloading = broadcast("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.DOWNLOADING", fromUri);
            downloading.putExtra("com.torvevio.nader.jaradi.app.ma.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            // FileOutputStream truncates an existing file, so with OVERWRITE the old content is
            // replaced.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int read;
                // cancelled is checked before each read, so no read follows a noticed stop; a read
                // blocked on the network must still return before the flag is seen.
                while (!cancelled && (read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                    cancelled = this.stopped;
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            // Every failure removes the file, so no partial file stays at the path.
            file.delete();
            Intent error = broadcast("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.ERROR", fromUri);
            error.putExtra("com.torvevio.nader.jaradi.app.ma.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(error);
            return;
        }
        finally
        {
            // Runs after the catch's return as well, so the connection is released on every path
            // past its opening.
            if (connection != null)
                connection.disconnect();
        }

        // A download stopped before its end leaves no partial file behind.
        if (cancelled)
        {
            file.delete();
            sendBroadcast(broadcast("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.CANCELLED", fromUri));
            return;
        }
        sendBroadcast(downloaded);
    }
}
