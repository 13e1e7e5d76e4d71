package app.ui.dictation.listener;

import android.widget.CompoundButton;

import com.cysaren.pzdd.columns.Dictation.Dictation;
import com.cysaren.pzdd.columns.Dictation.DictationView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Toggle handler that rebuilds the dictation view's item list from the dictation's word list,
 * shuffles that copy when the box is checked, and then redraws the view.
 */
public final class DictationShuffleListener implements CompoundButton.OnCheckedChangeListener {

    private final Dictation dictation;

    public DictationShuffleListener(Dictation dictation) {
        this.dictation = dictation;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        dictation.activity.playClickSound();

        DictationView wordView = dictation.wordView;
        ArrayList<DictationItem> words = dictation.words;

        // Refilling from words before any shuffle means that unchecking puts the items back in the
        // source order, because only wordView.items is shuffled.
        wordView.items.clear();
        wordView.items.addAll(words);
        if (isChecked) {
            Collections.shuffle(wordView.items);
        }
        // invalidate asks for a redraw, so the new order shows at once.
        dictation.wordView.invalidate();
    }
}
