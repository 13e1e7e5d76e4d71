/*
 * Popup menu handler that reopens the word list for another unit: the chosen item's id picks a
 * unit entry, whose id and title are stored on the activity before it navigates to the word list
 * destination.
 */
package app.ui.wordlist.listener;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Word.wordList;
import com.cysaren.pzdd.columns.Word.wordUnit;

public final class WordMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    private final wordList.MenuClickListener menuListener;

    public WordMenuItemClickListener(wordList.MenuClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Menu choices are refused while the loading popup is still showing, and returning false
        // leaves the click unconsumed.
        if (menuListener.list.popupWindow != null) return false;
        menuListener.list.activity.playClickSound();
        // Item ids are one-based, so id 1 selects the first entry of wordUnits and id 3 the third.
        int unitIndex = item.getItemId() - 1;
        wordUnit.UnitEntry unitEntry = menuListener.list.activity.wordUnits.get(unitIndex);
        MainActivity activity = menuListener.list.activity;
        activity.pendingWordIndex = unitEntry.unitId;
        activity.pendingTitle = unitEntry.title;
        activity.navController.navigate(R.id.navigation_wordlist);
        return true;
    }
}
