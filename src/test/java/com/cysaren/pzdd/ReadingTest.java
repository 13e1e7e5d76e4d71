/*
 * Drives the page-reading screen under Robolectric. openFirstPage reaches the first page of a unit
 * through the photo screens, tapBox turns a reading box into a touch on the shown page, and
 * playing reports which file and half-second segment the dialog's player is at. The tests cover
 * page titles, the arrows, menu and back navigation, one tapped sentence, a looped range of boxes
 * and a looped whole page. All of them share the fixed 3000 ms audio length set in openFirstPage.
 */
package com.cysaren.pzdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cysaren.pzdd.columns.Takephoto.Takebookphoto;
import com.cysaren.pzdd.columns.Takephoto.dianduPage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {

    /** User 1003 takes the other users' pages of unit 1011 and opens the first. */
    static dianduPage openFirstPage() {
        Takebookphoto photos = PhotoTest.openUnit(1003, 0);
        // Every media source reports a 3000 ms length from here on, before any player is made,
        // which makes the segment positions (0 and 1500) and loop timings below predictable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        PhotoTest.click(photos, 0);
        PhotoTest.press(R.id.btOK);
        AppLauncher.runLooper(2500);
        PhotoTest.click(photos, 1);
        AppLauncher.runLooper(2500);
        return (dianduPage) photos.activity.currentFragment;
    }

    /** Taps the page shown at the middle of this reading box (page-bitmap pixels). */
    static void tapBox(dianduPage page, int entry) {
        ImageView view = page.pageViews.get(page.pager.getCurrentItem());
        // listEntries runs one ahead of the pager: pager item 0 is entry 1, which holds the first
        // page's three boxes. In each record, box[0] and box[1] are the left and right x, and
        // box[2] and box[3] the top and bottom y, in bitmap pixels.
        Object[] box = page.activity.listEntries.get(page.pager.getCurrentItem() + 1).records.get(entry);
        int bitmapWidth = view.getDrawable().getIntrinsicWidth(), bitmapHeight = view.getDrawable().getIntrinsicHeight();
        // The box centre is scaled from bitmap pixels to view pixels. For example, a box from x
        // 100 to 300 on a 1000-pixel bitmap shown 500 pixels wide is tapped at (100+300)/2 ×
        // 500/1000 = 100.
        float x = ((int) box[0] + (int) box[1]) / 2f * view.getWidth() / bitmapWidth;
        float y = ((int) box[2] + (int) box[3]) / 2f * view.getHeight() / bitmapHeight;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppLauncher.runLooper(400);     // two taps, not a double tap
    }

    static String playing(dianduPage page) {
        // the file the dialog gave the player, and the segment (whole half-seconds) it plays
        return new File(page.currentPopup.loadedPath).getName() + "@" + page.currentPopup.player.getCurrentPosition() / 500 * 500;
    }

    @Test
    public void pagesShowTheirBoxesAndTheMenuAndBackButtonNavigate() {
        dianduPage page = openFirstPage();
        assertEquals("第1页", page.titleView.getText().toString());
        // The previous-page arrow is hidden on the first page and shown from the second.
        assertEquals(View.GONE, page.rootView.findViewById(R.id.ivPre).getVisibility());
        assertEquals(3, page.activity.listEntries.get(1).records.size());
        assertTrue(new File(page.audioDir, "page1011_1.wav").length() > 0);

        page.pager.setCurrentItem(1);
        AppLauncher.runLooper(1500);
        assertEquals("第2页", page.titleView.getText().toString());
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.ivPre).getVisibility());
        page.pager.setCurrentItem(0);
        AppLauncher.runLooper(1500);
        assertEquals(3, page.activity.listEntries.get(1).records.size());    // not doubled

        page.rootView.findViewById(R.id.ivMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the third item, which leads to the third page.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        AppLauncher.runLooper(1500);
        // page is read again from currentFragment, so the title checked is that of the page shown
        // after the menu choice.
        page = (dianduPage) page.activity.currentFragment;
        assertEquals("第3页", page.titleView.getText().toString());

        page.rootView.findViewById(R.id.ivBack).performClick();
        AppLauncher.runLooper(1500);
        assertEquals(R.id.navigation_takebookphoto, page.activity.navController.getCurrentDestination().getId());
    }

    @Test
    public void aTappedSentencePlaysItsSegmentOnce() {
        dianduPage page = openFirstPage();
        tapBox(page, 1);
        assertTrue(page.currentPopup.dialog.isShowing());
        // Entry 1's segment starts 1500 ms into the first page's file.
        assertEquals("page1011_1.wav@1500", playing(page));
        assertEquals("Hi, I'm Amy.\n嗨，我是艾米。", page.currentPopup.contentText.getText().toString());
        // By 2200 ms the segment has ended; the dialog has closed by itself and mode is back at 0
        // rather than looping.
        AppLauncher.runLooper(2200);
        assertFalse(page.currentPopup.dialog.isShowing());
        assertEquals(0, page.mode);
    }

    @Test
    public void aRangeAndTheWholePagePlayInALoop() {
        dianduPage page = openFirstPage();
        page.repeatButton.performClick();
        // With repeat on, tapping entry 1 and then entry 0 makes a range, and playback starts at
        // entry 0's 0 ms.
        tapBox(page, 1);
        tapBox(page, 0);
        assertEquals("page1011_1.wav@0", playing(page));
        // At 1300 ms the range has reached entry 1 at 1500. After 1600 ms more it has passed the
        // 3000 ms end and started again at 0.
        AppLauncher.runLooper(1300);
        assertEquals("page1011_1.wav@1500", playing(page));
        AppLauncher.runLooper(1600);
        assertEquals("page1011_1.wav@0", playing(page));
        page.currentPopup.dialog.dismiss();

        page.pager.setCurrentItem(1);
        AppLauncher.runLooper(1500);
        // Successive play loops the whole second page in the same way.
        page.successiveButton.performClick();
        assertEquals("page1011_2.wav@0", playing(page));
        AppLauncher.runLooper(1700);
        assertEquals("page1011_2.wav@1500", playing(page));
        AppLauncher.runLooper(1600);
        assertEquals("page1011_2.wav@0", playing(page));
    }
}
