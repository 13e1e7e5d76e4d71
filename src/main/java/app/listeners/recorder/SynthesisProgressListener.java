/*
 * Handles SpeechSynthesisTask.SynthesisListener events: a completion calls updateProgress on the
 * held page, ignoring the path, and progress values are ignored.
 */
package app.listeners.recorder;

import app.helper.SpeechSynthesisTask.SynthesisListener;
import com.cysaren.pzdd.columns.Takephoto.Takebookphoto;

public class SynthesisProgressListener implements SynthesisListener {
    public final Takebookphoto page;

    public SynthesisProgressListener(Takebookphoto page) {
        this.page = page;
    }

    @Override
    public void onComplete(String path) {
        page.updateProgress();
    }

    @Override
    public void onProgress(Integer... progress) {

    }
}
