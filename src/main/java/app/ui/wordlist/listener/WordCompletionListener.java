/*
 * Media completion handler that sets the word list's playing button to image level 1 when playback
 * ends, but only when that button exists and is enabled.
 */
package app.ui.wordlist.listener;

import android.media.MediaPlayer;

import com.cysaren.pzdd.columns.Word.wordList;

public final class WordCompletionListener implements MediaPlayer.OnCompletionListener {
    private final wordList list;

    public WordCompletionListener(wordList list) {
        this.list = list;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(list.playingButton != null && list.playingButton.isEnabled()) {
            list.playingButton.setImageLevel(1);
        }
    }
}
