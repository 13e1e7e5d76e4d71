/*
 * Click handler for the buy entry: after the click sound it reads the shared app config.
 */
package app.ui.mine.listener;

import app.nav.splash.BookSelectDialog;

import android.view.View;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Personal.Mine;

public final class MineBuyClickListener implements View.OnClickListener {
    private final Mine mine;

    public MineBuyClickListener(Mine mine) {
        this.mine = mine;
    }

    @Override
    public void onClick(View v) {
        mine.activity.playClickSound();
        // A bookId of 0 means no book is chosen, so a book selection dialog opens instead of the
        // purchase screen.
        if (MainApp.appConfig.bookId == 0) {
            BookSelectDialog dialog = new BookSelectDialog(mine.activity);
            dialog.show();
        } else {
            mine.activity.navController.navigate(R.id.navigation_gobuy);
        }
    }
}
