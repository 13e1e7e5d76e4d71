package app.ui.wordlist.listener;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Word.wordList;
import com.cysaren.pzdd.columns.Word.wordUnit;

/**
 * Switches to the chosen unit's word list from the unit popup menu.
 */
public final class WordMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    private final wordList.MenuClickListener menu;

    public WordMenuItemClickListener(wordList.MenuClickListener menu) {
        this.menu = menu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // While loading, returning false leaves the click unhandled and the unit unchanged.
        if (menu.list.popupWindow != null) return false;
        menu.list.activity.playClickSound();
        // Item ids are 1-based indexes into wordUnits, so id 1 maps to entry 0.
        int wordIdx = item.getItemId() - 1;
        wordUnit.UnitEntry chapter = menu.list.activity.wordUnits.get(wordIdx);
        MainActivity activity = menu.list.activity;
        // Unit fields are set before navigating so the new page reads them.
        activity.pendingWordIndex = chapter.unitId;
        activity.pendingTitle = chapter.title;
        activity.navController.navigate(R.id.navigation_wordlist);
        return true;
    }
}
