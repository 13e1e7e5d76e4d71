/*
 * Media prepared handler that sets the playing button, when there is one, to image level 0 once
 * the player is ready; the completion listener later moves it to level 1.
 */
package app.ui.wordlist.listener;

import android.media.MediaPlayer;

import com.cysaren.pzdd.columns.Word.wordList;

public final class WordListPreparedListener implements MediaPlayer.OnPreparedListener {
    private final wordList list;

    public WordListPreparedListener(wordList list) {
        this.list = list;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if(list.playingButton != null) {
            list.playingButton.setImageLevel(0);// 准备完成
        }
    }
}
