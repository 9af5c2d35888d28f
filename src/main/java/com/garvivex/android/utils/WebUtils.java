/*
 * HTTP GET helpers that either save a response body to a file or read it into a String. Each comes
 * in a blocking form and in a form that runs the blocking one on a new thread. Results reach the
 * caller through Listener: onDownloadComplete receives the file path for downloads and the body
 * text for fetches. In the asynchronous forms, the listener runs on the background thread that did
 * the work, not on the caller's thread.
 */
package com.garvivex.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUtils {

    public interface Listener {
        public void onDownloadComplete(String result);

        public void onDownloadError();
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private WebUtils() {

    }

    public static void asyncDownload(final String url, final String path, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncDownload(url, path, listener);
            }
        }).start();
    }

    public static void asyncDownload(final String url, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncDownload(url, path);
            }
        }).start();
    }

    public static void asyncFetch(final String url, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncFetch(url, listener);
            }
        }).start();
    }

    /**
     * Calls ThreadUtils.wait with initial_wait on the new thread before downloading, so the caller
     * itself is not delayed.
     */
    public static void asyncDownload(final String url, final String path, final int initial_wait) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.wait(initial_wait);
                syncDownload(url, path);
            }
        }).start();
    }

    /**
     * Same as the three-argument form with no listener, so only the return value reports the
     * outcome.
     */
    public static boolean syncDownload(final String url, final String path) {
        return syncDownload(url, path, null);
    }

    /**
     * Parent folders are created first. If path already names a directory, nothing is fetched and
     * the call still counts as success, so the listener gets onDownloadComplete. The body is
     * copied in blocks of up to 1024 bytes. Any exception, such as a malformed URL or an I/O
     * error, makes the download fail.
     */
    public static boolean syncDownload(final String url, final String path, final Listener listener) {
        boolean success = true;
        FileOutputStream fos = null;

        try {
            String folder = FileUtils.getFolderPath(path);
            String filename = FileUtils.getFileName(path);

            File dfolder = new File(folder);
            dfolder.mkdirs();

            File f = new File(dfolder, filename);

            if (!f.isDirectory()) {
                fos = new FileOutputStream(f);

                URL dlurl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) dlurl.openConnection();
                urlConnection.setRequestMethod("GET");

                urlConnection.connect();

                // HttpURLConnection gives a null error stream when the server reported no error,
                // so only then is the body read; otherwise the download fails unread.
                if (urlConnection.getErrorStream() == null) {
                    InputStream is = urlConnection.getInputStream();
                    try {
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        is.close();
                    }

                    fos.close();
                } else {
                    success = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Any failure removes whatever was written, so a failed download leaves no partial file
        // at path.
        if (!success) {
            FileUtils.deleteFile(path);
        }

        // The callback runs only after the file is complete or deleted, on whichever thread called
        // this method.
        if (listener != null) {
            if (success) {
                listener.onDownloadComplete(path);
            } else {
                listener.onDownloadError();
            }
        }

        return success;
    }

    /**
     * Reads the whole response into a String and passes it to onDownloadComplete; an empty body
     * gives "". Each chunk of up to 1024 characters is trimmed separately, so whitespace at chunk boundaries is
     * dropped too.
     */
    public static boolean syncFetch(final String url, final Listener listener) {
        boolean success = true;

        String response = "";
        InputStream is = null;
        HttpURLConnection urlConnection = null;

        try {
            URL dlurl = new URL(url);
            urlConnection = (HttpURLConnection) dlurl.openConnection();
            urlConnection.setRequestMethod("GET");

            urlConnection.connect();

            is = urlConnection.getInputStream();
            InputStreamReader reader = new InputStreamReader(is);

            char[] buffer = new char[1024];
            int len = 0;
            while ((len = reader.read(buffer)) != -1) {
                String chunk = new String(buffer, 0, len);
                response += chunk.trim();
            }
        } catch (Exception ex) {
            // HttpURLConnection throws from getInputStream for error statuses, so such responses
            // end up here and report onDownloadError.
            ex.printStackTrace();
            success = false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Disconnecting in finally releases the connection whether or not the read succeeded.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // On failure, whatever part of the response was read is dropped, and only onDownloadError
        // is called.
        if (listener != null) {
            if (success) {
                listener.onDownloadComplete(response);
            } else {
                listener.onDownloadError();
            }
        }

        return success;
    }


}
