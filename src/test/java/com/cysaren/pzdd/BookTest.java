/*
 * Tests book selection and the unit list on the running app, which AppLauncher.start brings up as
 * a given user, with real-time looper runs so server replies can arrive. Helpers reach into the
 * series rows, the select-book fragment and the unit list rows. The tests check the series tabs,
 * covers and book grid, and that a confirmed book is saved and read back on the next start. They
 * check that a book-list reply with a stale nonce is dropped, and which units show as free or
 * locked for two users. They also check that banners rotate and open an advert only once the page
 * count is high enough.
 */
package com.cysaren.pzdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysaren.pzdd.columns.SelectbookFragment;
import com.cysaren.pzdd.columns.Takephoto.pzUnit;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookTest {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The series cell at (row, column) of the current tab. */
    private static TextView series(MainActivity main, int row, int column) {
        LinearLayout base = main.findViewById(R.id.llBase);
        // llBase holds one horizontal LinearLayout per row of series, each child a TextView cell;
        // the casts throw if that layout changes.
        return (TextView) ((LinearLayout) base.getChildAt(row)).getChildAt(column);
    }

    /** From the start's book prompt to the book list of the first tab's first series. */
    private static SelectbookFragment openSelectBook(MainActivity main) {
        // This relies on the book prompt shown after start being the latest dialog; its btSelect
        // button leads to the select-book screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btSelect).performClick();
        AppLauncher.runLooper(3000);
        assertEquals(R.id.navigation_selectbook, main.navController.getCurrentDestination().getId());
        // The cast holds only because the destination was just asserted to be the select-book
        // screen.
        return (SelectbookFragment) main.currentFragment;
    }

    @Test
    public void choosingATextbookSavesItAndOpensItsUnits() {
        MainActivity main = AppLauncher.start(1001);
        openSelectBook(main);
        TabLayout tabs = main.findViewById(R.id.tlTitle);
        assertEquals(2, tabs.getTabCount());
        assertEquals("小学", tabs.getTabAt(0).getText().toString());
        assertEquals("人教PEP", series(main, 0, 0).getText().toString());
        assertEquals("外研社", series(main, 0, 1).getText().toString());
        GridView grid = main.findViewById(R.id.gvBooks);
        assertEquals(3, grid.getCount());
        assertEquals("三年级上册", ((TextView) grid.getChildAt(0).findViewById(R.id.tvBook)).getText().toString());
        // Covers are cached under MainApp.filesDirPath by book id, so a non-empty cover101 file
        // means the first book's cover was downloaded.
        assertTrue(new File(MainApp.filesDirPath, "app/cover101.png").length() > 0);

        // The click goes through the grid's item listener at position 0, which opens the confirm
        // dialog naming the series and the book.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("您选择的是：人教PEP，三年级上册", text(confirm, R.id.tvDetail));
        confirm.findViewById(R.id.btOK).performClick();
        AppLauncher.runLooper(1500);
        assertEquals(R.id.navigation_pzunit, main.navController.getCurrentDestination().getId());
        // After OK the choice is held in three places: the activity's unit list book id, its four
        // record items and the CurBook preference.
        assertEquals(101, main.unitListBookId);
        assertEquals(4, main.recordItems.size());
        assertTrue(new File(MainApp.filesDirPath, "101/curbooface.png").length() > 0);
        assertEquals(101, RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).getInt("CurBook", 0));

        // A fresh start with the same user shows that the choice outlived the activity: appConfig,
        // grade name included, is filled from the saved book.
        AppLauncher.start(1001);
        assertEquals(101, MainApp.appConfig.bookId);
        assertEquals("三年级", MainApp.appConfig.gradeName);
    }

    @Test
    public void aBookListReplyForAnEarlierTapIsDropped() throws Exception {
        MainActivity main = AppLauncher.start(1001);
        SelectbookFragment fragment = openSelectBook(main);
        ((TabLayout) main.findViewById(R.id.tlTitle)).getTabAt(1).select();
        AppLauncher.runLooper(1500);
        assertEquals("牛津译林", series(main, 0, 1).getText().toString());
        // Two quick taps send two book-list requests, and bookListNonce is read between them, so
        // earlier holds the first request's nonce.
        series(main, 0, 1).performClick();
        String earlier = fragment.bookListNonce;
        series(main, 0, 0).performClick();
        AppLauncher.runLooper(1500);
        assertEquals(2, fragment.books.size());
        assertEquals(201, fragment.books.get(0).bookId);

        // The same reply is fed by hand twice, and only the nonce differs. With the first
        // request's nonce the two books stay, while with the current nonce the list is replaced,
        // so the nonce alone decides.
        fragment.onDataReceived(16, earlier, new JSONArray("[[\"牛津译林\", 211, \"七年级\", \"上册\", \"\", \"\", \"\"]]"), "", null);
        assertEquals(2, fragment.books.size());
        fragment.onDataReceived(16, fragment.bookListNonce, new JSONArray("[[\"牛津译林\", 211, \"七年级\", \"上册\", \"\", \"\", \"\"]]"), "", null);
        assertEquals(211, fragment.books.get(0).bookId);
    }

    /** Row i of the unit list: whether it shows the lock and the "free" mark. */
    private static boolean locked(ListView list, int i) {
        // A locked row is marked by a foreground drawable on the FrameLayout that wraps the unit's
        // cover image; no foreground means open.
        return ((FrameLayout) list.getChildAt(i).findViewById(R.id.imgUnitface).getParent()).getForeground() != null;
    }

    private static boolean free(ListView list, int i) {
        return list.getChildAt(i).findViewById(R.id.tvFree).getVisibility() == View.VISIBLE;
    }

    @Test
    public void unitsAreOpenFreeOrLockedByWhatTheUserOwns() {
        // CurBook is set before start, so the app opens straight on book 101's unit list, with the
        // select-book prompt gone.
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit()
                .putInt("CurBook", 101).commit();
        MainActivity main = AppLauncher.start(1001);
        ListView list = main.findViewById(R.id.lvUnitlist);
        assertEquals(4, list.getCount());
        assertEquals("Unit 1 Hello!", ((TextView) list.getChildAt(0).findViewById(R.id.tven)).getText().toString());
        // For user 1001 the first unit is open and marked free, while the third is locked and has
        // no free mark.
        assertTrue(free(list, 0) && !locked(list, 0));
        assertTrue(locked(list, 2) && !free(list, 2));
        assertTrue(new File(MainApp.filesDirPath, "book101/unit/unit1011.png").length() > 0);
        assertEquals(View.GONE, main.findViewById(R.id.tvSelectBook).getVisibility());

        Dialog atStart = ShadowDialog.getLatestDialog();
        // Tapping a locked row must open a new dialog, the purchase prompt for the current book,
        // rather than leave the start dialog latest.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotSame(atStart, prompt);
        assertEquals("购买", text(prompt, R.id.btSelect));
        assertEquals("当前课本\r\n人教PEP 三年级上册", text(prompt, R.id.tvTitle));
    }

    @Test
    public void aBookTheUserOwnsOpensAllItsUnits() {
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit()
                .putInt("CurBook", 101).commit();
        ListView list = AppLauncher.start(1003).findViewById(R.id.lvUnitlist);
        assertEquals(4, list.getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            // For user 1003 no row may be locked or carry the free mark.
            assertFalse(locked(list, i) || free(list, i));
        }
    }

    private static View banner(pzUnit unit, String name) {
        for (ImageView view : unit.bannerViews) {
            // Banners are matched by bitmap identity: the view whose drawable holds the very
            // bitmap cached under that name. It returns null if none matches, and the callers'
            // performClick would then throw.
            if (((BitmapDrawable) view.getDrawable()).getBitmap() == MainApp.appConfig.bitmapCache.get(name)) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void bannersTurnEveryFiveSecondsAndATapOpensTheAdvertOnceLogTimesAllows() {
        MainActivity main = AppLauncher.start();
        // The start prompt is dismissed so that the unit list is the current fragment with its
        // banners.
        ShadowDialog.getLatestDialog().dismiss();
        pzUnit unit = (pzUnit) main.currentFragment;
        assertEquals(2, unit.bannerViews.size());
        assertEquals(2, unit.bannerIndicator.dotCount);
        int first = unit.bannerPager.getCurrentItem();
        // Five real seconds is one rotation period, so the pager must have left the page it
        // started on.
        AppLauncher.runLooper(5000);
        assertNotEquals(first, unit.bannerPager.getCurrentItem());

        // a new user (pageCount 1) is below LogTimes 10: no request
        banner(unit, "Banner1").performClick();
        AppLauncher.runLooper(1000);
        assertNull(shadowOf(main).getNextStartedActivity());

        // With pageCount raised to 10 the same tap passes the threshold and starts an ACTION_VIEW
        // intent for the advert's link.
        MainApp.appConfig.pageCount = 10;
        banner(unit, "Banner1").performClick();
        AppLauncher.runLooper(1000);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/reading-club", browser.getDataString());

        // an app's banner opens the app market on that app
        banner(unit, "Banner2").performClick();
        AppLauncher.runLooper(1500);
        assertEquals(R.id.navigation_appmarket, main.navController.getCurrentDestination().getId());
        assertEquals("com.example.wordgame", main.currentFragment.getArguments().getString("packagename"));
        // the pages left behind with the unit list turn no more
        int at = unit.bannerPager.getCurrentItem();
        // Only the shadow clock moves five seconds here, with no sleep, so any pager timer still
        // running after leaving the unit list would change the page.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(at, unit.bannerPager.getCurrentItem());
    }
}
