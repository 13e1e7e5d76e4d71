/*
 * Click handler that plays the click sound and goes to the word destination, but does nothing at
 * all while the word list's loading popup is open.
 */
package app.ui.wordlist.listener;

import android.view.View;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Word.wordList;

public final class WordNavigateClickListener implements View.OnClickListener {
    private final wordList list;

    public WordNavigateClickListener(wordList list) {
        this.list = list;
    }

    @Override
    public void onClick(View v) {
        if (list.popupWindow == null) {
            list.activity.playClickSound();
            list.activity.navController.navigate(R.id.navigation_word);
        }
    }
}
