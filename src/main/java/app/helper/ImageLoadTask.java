/*
 * Downloads an image on an AsyncTask background thread and decodes it to a Bitmap. It saves a copy
 * to a local path and hands the Bitmap to an ImageCallback on the UI thread.
 */
package app.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    public interface ImageCallback {
        void onLoaded(Bitmap bitmap);
    }
    public ImageLoadTask.ImageCallback listener;

    public ImageLoadTask(ImageCallback listener) {
        this.listener = listener;
    }

    @Override
    public Bitmap doInBackground(String... strings) {
        // Expects exactly two arguments, the image URL and then the save path; these are read
        // outside the try.
        String url= strings[0];
        String path = strings[1];
        Bitmap bitmap = null;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for undecodable data. getByteCount then throws, the catch
            // logs it, and null reaches onLoaded.
            if (bitmap.getByteCount() > 0) {
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                // A .png path is saved as PNG, and any other path as JPEG, at quality 100.
                if (path.endsWith(".png")) {
                    format = Bitmap.CompressFormat.PNG;
                }
                File saveFile = new File(path);
                try (FileOutputStream out = new FileOutputStream(saveFile)) {
                    bitmap.compress(format, 100, out);
                    out.flush();
                }
            }
        }catch(Exception  e){
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        listener.onLoaded(bitmap);
    }
}
