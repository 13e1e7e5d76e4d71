/*
 * Image callback for one unit entry that stores the loaded bitmap on that entry and tells the unit
 * adapter to refresh, so the new image gets drawn.
 */
package app.ui.wordlist.listener;

import app.helper.ImageLoadTask;

import android.graphics.Bitmap;

import com.cysaren.pzdd.columns.Word.wordUnit;

public final class WordUnitImageCallback implements ImageLoadTask.ImageCallback {
    private final wordUnit unit;
    private final wordUnit.UnitEntry entry;

    public WordUnitImageCallback(wordUnit unit, wordUnit.UnitEntry entry) {
        this.unit = unit;
        this.entry = entry;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        entry.image = bitmap;
        unit.unitAdapter.notifyDataSetChanged();
    }
}
