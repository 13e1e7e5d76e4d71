/*
 * Tests the word tab. wordTab starts a user on book 101 and opens the unit list, and tap clicks a
 * row on screen. The tests cover free and locked units, the word list's words, pictures and audio,
 * playing a word, the menu and back icon, a unit the user does not own, and a failed download.
 * Which units open depends on the user id passed to wordTab.
 */
package com.cysaren.pzdd;

import static com.cysaren.pzdd.AppLauncher.destination;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.helper.AppUtils;
import com.cysaren.pzdd.columns.Word.wordList;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WordTest {

    /** Starts as this user with book 101 and opens the word tab. */
    private static MainActivity wordTab(int userId) {
        // CurBook is saved before start so the app comes up on book 101.
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit()
                .putInt("CurBook", 101).commit();
        MainActivity main = AppLauncher.start(userId);
        main.bottomNavView.setSelectedItemId(R.id.navigation_word);
        AppLauncher.runLooper(1500);
        return main;
    }

    /** Taps this row of the list on screen. */
    private static void tap(MainActivity main, int listId, int row) {
        ListView list = main.findViewById(listId);
        // Uses the row's view as shown, so the row must be on screen; position and id are both the
        // row number.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void wordUnitsShowTheBooksUnitsFreeOrLocked() {
        MainActivity main = wordTab(1001);
        ListView units = main.findViewById(R.id.lvUnitlist);
        assertEquals(3, units.getChildCount());
        View free = units.getChildAt(0), locked = units.getChildAt(2);
        assertEquals("Unit 1 Hello!", ((TextView) free.findViewById(R.id.tven)).getText().toString());
        assertEquals(View.VISIBLE, free.findViewById(R.id.tvFree).getVisibility());
        // A free unit has no foreground over its text, and a locked one does.
        assertNull(((FrameLayout) free.findViewById(R.id.flTextUnit)).getForeground());
        assertNotNull(((FrameLayout) locked.findViewById(R.id.flTextUnit)).getForeground());
        assertNotNull(((ImageView) free.findViewById(R.id.ivUnitface)).getDrawable());
        // The unit picture has been downloaded into the book's unit folder.
        assertTrue(new File(MainApp.filesDirPath, "book101/unit/unit1011.png").isFile());

        // The locked third unit raises the book prompt and leaves the tab where it was. The free
        // first unit opens the word list with pendingWordIndex set to 1011.
        tap(main, R.id.lvUnitlist, 2);
        AppLauncher.runLooper(300);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btSelect));
        assertEquals(R.id.navigation_word, destination(main));
        tap(main, R.id.lvUnitlist, 0);
        AppLauncher.runLooper(300);
        assertEquals(R.id.navigation_wordlist, destination(main));
        assertEquals(1011, main.pendingWordIndex);
    }

    @Test
    public void wordListLoadsTheUnitsWordsPicturesAndAudio() {
        MainActivity main = wordTab(1003);
        tap(main, R.id.lvUnitlist, 0);
        AppLauncher.runLooper(2000);
        // popupWindow is null once the loading popup has closed after the downloads.
        assertNull(main.currentFragment.popupWindow);
        assertEquals("Unit 1 Hello!", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(3, main.wordLists.size());
        // Meanings keep their \r\n line breaks as received.
        assertEquals("n.\r\n铅笔\r\npencil box铅笔盒", main.wordLists.get(2).chinese);
        assertNotNull(main.wordLists.get(0).image);
        assertTrue(new File(MainApp.filesDirPath, "book101/audio/word_hello.mp3").length() > 0);
        ListView words = main.findViewById(R.id.lvWords);
        // Rows are redrawn when a picture arrives, not when a recording does; redraw them as a
        // scroll would, so the play level does not depend on which download ended last.
        ((wordList) main.currentFragment).wordAdapter.notifyDataSetChanged();
        AppLauncher.runLooper(100);
        assertEquals("hello", ((TextView) words.getChildAt(0).findViewById(R.id.tvWord)).getText().toString());
        // Level 1 is the play icon's level on a row drawn with its recording downloaded.
        assertEquals(1, ((ImageView) words.getChildAt(0).findViewById(R.id.ivclickplay)).getDrawable().getLevel());
        assertEquals(1011, main.wordListUnitId);
    }

    @Test
    public void tappingAWordPlaysItsAudio() {
        MainActivity main = wordTab(1003);
        tap(main, R.id.lvUnitlist, 0);
        AppLauncher.runLooper(2000);
        tap(main, R.id.lvWords, 1);
        AppLauncher.runLooper(100);
        wordList list = (wordList) main.currentFragment;
        // Row 1 plays word_ruler.mp3. Its icon is at level 0 while playing and back at 1 after
        // 1200 ms.
        assertTrue(list.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(MainApp.filesDirPath + "/book101/audio/word_ruler.mp3"),
                shadowOf(list.mediaPlayer).getDataSource());
        ImageView button = main.<ListView>findViewById(R.id.lvWords).getChildAt(1).findViewById(R.id.ivclickplay);
        assertEquals(0, button.getDrawable().getLevel());
        AppLauncher.runLooper(1200);
        assertEquals(1, button.getDrawable().getLevel());

        // a recording the device's player can't read is not started
        ShadowMediaPlayer.addException(DataSource.toDataSource(MainApp.filesDirPath + "/book101/audio/word_pencil.mp3"),
                new IOException("unreadable"));
        // ASSERT fails the test on any player call made in a state that does not allow it, so the
        // unreadable pencil recording must be skipped without such a call.
        shadowOf(list.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        tap(main, R.id.lvWords, 2);
        assertFalse(list.mediaPlayer.isPlaying());
    }

    @Test
    public void theMenuSwitchesToAnotherOpenUnit() {
        MainActivity main = wordTab(1001);
        tap(main, R.id.lvUnitlist, 0);
        AppLauncher.runLooper(2000);
        main.findViewById(R.id.ivMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // For user 1001, the menu item with id 3 is disabled, while id 2 opens Unit 2, whose id is
        // 1012.
        assertFalse(menu.getMenu().findItem(3).isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        AppLauncher.runLooper(2000);
        assertEquals("Unit 2 Colours", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("green", main.wordLists.get(1).english);
        assertEquals(1012, main.wordListUnitId);
    }

    @Test
    public void theBackIconReturnsToTheUnits() {
        MainActivity main = wordTab(1003);
        tap(main, R.id.lvUnitlist, 1);
        AppLauncher.runLooper(2000);
        main.findViewById(R.id.ivBack).performClick();
        AppLauncher.runLooper(300);
        assertEquals(R.id.navigation_word, destination(main));
    }

    @Test
    public void aUnitNotOwnedSendsBackToTheBook() {
        MainActivity main = wordTab(1001);
        // Setting pendingWordIndex and navigating directly skips the unit list's lock check, so
        // the word list itself must turn unit 1013 away with a toast, a return to pzUnit and a
        // wordListUnitId of -1.
        main.pendingWordIndex = 1013;
        main.navController.navigate(R.id.navigation_wordlist);
        AppLauncher.runLooper(2000);
        assertEquals("无法读取单元信息，请检查您是否已购买本书。", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.navigation_pzunit, destination(main));
        assertEquals(-1, main.wordListUnitId);
    }

    @Test
    public void aFailedDownloadStillClosesTheLoadingPopup() {
        MainActivity main = wordTab(1003);
        tap(main, R.id.lvUnitlist, 1);
        FragmentManager host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager();
        // Running the pending transaction makes the word list exist and show its loading popup
        // before any reply is handled.
        host.executePendingTransactions();
        assertTrue(main.currentFragment.popupWindow.isShowing());
        // the folder goes before the reply comes: no download can be saved
        AppUtils.deleteDir(MainApp.filesDirPath + "/book101/audio");
        // Even though no download can be saved, the popup closes, the unit's two words still load
        // and no audio file is written.
        AppLauncher.runLooper(2000);
        assertNull(main.currentFragment.popupWindow);
        assertEquals(2, main.wordLists.size());
        assertFalse(new File(MainApp.filesDirPath, "book101/audio/word_red.mp3").exists());
    }
}
