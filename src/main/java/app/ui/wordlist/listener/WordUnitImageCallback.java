package app.ui.wordlist.listener;

import app.helper.ImageLoadTask;

import android.graphics.Bitmap;

import com.cysaren.pzdd.columns.Word.wordUnit;

/**
 * Stores a unit's bitmap and redraws its list. Unlike the word list, it has no counters or popup.
 */
public final class WordUnitImageCallback implements ImageLoadTask.ImageCallback {
    private final wordUnit unit;
    private final wordUnit.UnitEntry holder;

    public WordUnitImageCallback(wordUnit unit, wordUnit.UnitEntry holder) {
        this.unit = unit;
        this.holder = holder;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        holder.image = bitmap;
        unit.unitAdapter.notifyDataSetChanged();
    }
}
