/*
 * Handles bottom-navigation taps for MainActivity. Repeat taps on the already selected tab are
 * counted in the activity's repeatTapCount. While appConfig.bookId is 0, tapping another tab shows
 * BookSelectDialog instead of switching. Every other tap navigates the activity's NavController to
 * the tapped item's id.
 */
package app.nav;

import app.nav.splash.BookSelectDialog;

import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;

public final class NavigationItemListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        MainActivity mainActivity = this.activity;
        int selectedItemId = mainActivity.bottomNavView.getSelectedItemId();
        int itemId = item.getItemId();
        // 重复点击当前项时，第二次点击才重新导航
        if(selectedItemId == itemId) {
            int tapCount = mainActivity.repeatTapCount + 1;
            mainActivity.repeatTapCount = tapCount;
            // Worked example from 0: the first repeat tap stores 1 and returns false. The next
            // stores 2, resets to 0 and navigates again.
            if(tapCount <= 1) {
                return false;
            }
            mainActivity.repeatTapCount = 0;
        }
        else if(MainApp.appConfig.bookId == 0) {
            // The tab is not marked selected, as nothing was navigated to.
            new BookSelectDialog(mainActivity).show();
            return false;
        }

        mainActivity.navController.navigate(itemId);
        return true;
    }

    public NavigationItemListener(MainActivity activity) {
        super();
        this.activity = activity;
    }
}
