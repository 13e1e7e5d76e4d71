/*
 * Audio download listener that counts each finished file on the word list and sets the load
 * progress bar to that count. It dismisses the loading popup once the audio and image counts both
 * reach their requested totals.
 */
package app.ui.wordlist.listener;

import app.helper.AudioDownloadTask;

import com.cysaren.pzdd.columns.Word.wordList;

public class WordListProgressCallback implements AudioDownloadTask.PageListener {
    private final wordList list;

    public WordListProgressCallback(wordList list) {
        this.list = list;
    }

    @Override
    public void onComplete(String path) {
        list.loadedAudio++;
        list.loadProgress.setProgress(list.loadedAudio);
        if (list.loadedAudio >= list.requestedAudio && list.loadedImages >= list.requestedImages) {
            if(list.popupWindow != null) {
                list.popupWindow.dismiss();
                list.popupWindow = null;
            }
        }
    }

    /**
     * Intermediate progress is ignored, so only completed downloads move the bar.
     */
    @Override
    public void onProgress(Integer... values) {
    }
}
