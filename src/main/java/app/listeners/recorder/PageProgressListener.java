/*
 * Handles AudioDownloadTask.PageListener events: a completion calls updateProgress on the held
 * page, ignoring the path, and progress values are ignored.
 */
package app.listeners.recorder;

import app.helper.AudioDownloadTask.PageListener;
import com.cysaren.pzdd.columns.Takephoto.Takebookphoto;

public class PageProgressListener implements PageListener {
    public final Takebookphoto page;

    public PageProgressListener(Takebookphoto page) {
        this.page = page;
    }

    @Override
    public void onComplete(String path) {
        page.updateProgress();
    }

    @Override
    public void onProgress(Integer... values) {

    }
}
