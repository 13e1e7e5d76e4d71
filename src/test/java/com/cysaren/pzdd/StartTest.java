/*
 * Checks the main activity's start and navigation through AppLauncher. The app lands on pzUnit
 * with the book prompt. Back leaves a child tab and, pressed twice on pzUnit, offers to exit. The
 * bottom tabs move only once a book is chosen.
 */
package com.cysaren.pzdd;

import static com.cysaren.pzdd.AppLauncher.back;
import static com.cysaren.pzdd.AppLauncher.destination;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cysaren.pzdd.columns.Personal.Mine;
import com.cysaren.pzdd.columns.Takephoto.pzUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToPzUnitWithTheBookPrompt() {
        MainActivity main = AppLauncher.start();
        assertEquals(R.id.navigation_pzunit, destination(main));
        assertTrue(main.currentFragment instanceof pzUnit);
        assertTrue(main.splashShown);
        // runningActivities holds the started activity under its class name.
        assertSame(main, MainApp.runningActivities.get(MainActivity.class.getName()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvSelectBook).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确认", ((TextView) dialog.findViewById(R.id.btSelect)).getText().toString());
    }

    @Test
    public void backLeavesAChildScreenAndTwiceOnPzUnitAsksToExit() {
        MainActivity main = AppLauncher.start();
        // A book id is set so the tab change below is allowed.
        MainApp.appConfig.bookId = 12;
        main.bottomNavView.setSelectedItemId(R.id.navigation_mine);
        ShadowLooper.idleMainLooper();
        assertTrue(main.currentFragment instanceof Mine);

        back(main);
        assertEquals(R.id.navigation_pzunit, destination(main));

        Dialog before = ShadowDialog.getLatestDialog();
        // The first back on pzUnit only shows a toast and raises no dialog; the exit dialog comes
        // with the second.
        back(main);
        assertEquals("再按一次返回键将退出程序。", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        back(main);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertNotSame(before, exit);
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btOK).performClick();
        // Confirming the exit finishes the activity and empties runningActivities.
        assertTrue(main.isFinishing());
        assertTrue(MainApp.runningActivities.isEmpty());
    }

    @Test
    public void tabsNavigateOnlyWithABookChosen() {
        MainActivity main = AppLauncher.start();
        // The opening prompt is dismissed so that the one the tab raises is the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        main.bottomNavView.setSelectedItemId(R.id.navigation_mine);
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.navigation_pzunit, destination(main));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("请选择年级和课本", ((TextView) prompt.findViewById(R.id.tvTitle)).getText().toString());
        // Without a book, the bottom bar's selection also stays on pzUnit.
        assertEquals(R.id.navigation_pzunit, main.bottomNavView.getSelectedItemId());

        MainApp.appConfig.bookId = 12;
        main.bottomNavView.setSelectedItemId(R.id.navigation_pzunit);
        main.bottomNavView.setSelectedItemId(R.id.navigation_mine);
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.navigation_mine, destination(main));
        // tvUserID being found shows the Mine layout is on screen.
        assertFalse(main.findViewById(R.id.tvUserID) == null);
    }
}
