/*
 * Downloads a URL into a file on an AsyncTask worker thread and reports back on the main thread.
 * doInBackground copies the stream in 8 KB blocks and publishes whole percentages when the length
 * is known. onProgressUpdate and onPostExecute forward those percentages and the result to the
 * listener. Call execute with the URL first and the destination path second.
 */
package app.helper;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Downloads strings[0] into the file strings[1]. The listener hears the percentage while it runs
 * and the saved path at the end; a failed download completes too, with an empty path.
 */
public class AudioDownloadTask extends AsyncTask<String, Integer, String> {
    public interface PageListener {
        void onComplete(String path);
        void onProgress(Integer... values);
    }

    public PageListener listener;

    public AudioDownloadTask(PageListener listener) {
        this.listener = listener;
    }

    @Override
    public String doInBackground(String... strings) {
        try {
            URLConnection connection = new URL(strings[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // This is -1 when the server sends no length, and then no progress is published at
            // all.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(strings[1])) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // The multiplication runs in long, which keeps large files from
                        // overflowing; for example, 4096 of 16384 bytes gives 25.
                        publishProgress((int) (done * 100 / total));
                    }
                }
            }
            return strings[1];
        } catch (Exception e) {
            e.printStackTrace();
            // Removes any partial file so that a failure leaves nothing truncated at the path; the
            // empty string returned here is what onComplete receives.
            new java.io.File(strings[1]).delete();
            return "";
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        listener.onProgress(values);
    }

    @Override
    public void onPostExecute(String path) {
        listener.onComplete(path);
    }
}
