/*
 * Image callback for one word-list row. It stores the bitmap on its item, refreshes the adapter,
 * and counts this load toward closing the loading popup.
 */
package app.ui.wordlist.listener;

import app.helper.ImageLoadTask;

import android.graphics.Bitmap;
import android.widget.PopupWindow;

import com.cysaren.pzdd.columns.Word.wordList;

public final class WordListImageCallback implements ImageLoadTask.ImageCallback {
    private final wordList list;
    private final wordList.WordItem item;

    public WordListImageCallback(wordList list, wordList.WordItem item) {
        this.list = list;
        this.item = item;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        item.image = bitmap;
        list.wordAdapter.notifyDataSetChanged();
        // Close the loading popup once all images and audio are done
        if (++list.loadedImages >= list.requestedImages && list.loadedAudio >= list.requestedAudio) {
            // The prefix increment counts this image before the comparison. Setting the popup to
            // null afterwards stops the audio callback from dismissing it a second time. Example:
            // with 3 images and 2 audio files requested, the third image closes it only if both
            // audio files are already done.
            PopupWindow popupWindow = list.popupWindow;
            if (popupWindow != null) {
                popupWindow.dismiss();
                list.popupWindow = null;
            }
        }
    }
}
