/*
 * Click handler on the personal page that plays the click sound, then has the activity's
 * navigation controller move to the product destination.
 */
package app.ui.mine.listener;

import android.view.View;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Personal.Mine;

public final class MineProductClickListener implements View.OnClickListener {
    private final Mine mine;

    public MineProductClickListener(Mine mine) {
        this.mine = mine;
    }

    @Override
    public void onClick(View v) {
        mine.activity.playClickSound();
        mine.activity.navController.navigate(R.id.navigation_product);
    }

}
