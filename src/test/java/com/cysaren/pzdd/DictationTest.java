/*
 * Tests the dictation tab for user 1001 with book 101. dictationTab sets the book and switches
 * tabs, and chooseUnit picks a spinner position and waits for the words and recordings to
 * download. play presses the action button, samples the shadowed MediaPlayer every 50 ms and notes
 * each new data source and the wall time it started. Because AppLauncher makes every recording
 * last one second, playback, interval and repeat can be timed in real time. The tests also cover
 * locked units in the spinner, switching units mid-load, the loop and shuffle switches, and touch
 * scrolling in DictationView.
 */
package com.cysaren.pzdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.cysaren.pzdd.columns.Dictation.Dictation;
import com.cysaren.pzdd.columns.Dictation.DictationView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {

    /** Starts user 1001 with book 101 and opens the dictation tab. */
    private static MainActivity dictationTab() {
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit()
                .putInt("CurBook", 101).commit();
        MainActivity main = AppLauncher.start(1001);
        main.bottomNavView.setSelectedItemId(R.id.navigation_dictation);
        AppLauncher.runLooper(1500);
        return main;
    }

    /** Chooses this unit in the spinner and waits for its words. */
    private static Dictation chooseUnit(MainActivity main, int position) {
        // setSelection fires the spinner's listener, which loads the unit; the cast holds only
        // while the dictation tab is current.
        main.<Spinner>findViewById(R.id.spUnit).setSelection(position);
        AppLauncher.runLooper(2000);
        return (Dictation) main.currentFragment;
    }

    /** Presses play and notes each recording the player starts, until it stops or ms pass. */
    private static List<DataSource> play(Dictation dictation, long ms, List<Long> startTimes) {
        List<DataSource> played = new ArrayList<>();
        dictation.actionButton.performClick();
        DataSource last = null;
        // Sampling ends once the button no longer shows the pause label, so playback that stops by
        // itself ends the loop early. A source is noted only while the player plays and only when
        // it differs from the last one, so each recording counts once however many samples see it.
        for (long waited = 0; waited < ms && dictation.actionButton.getText().equals("暂停"); waited += 50) {
            AppLauncher.runLooper(50);
            DataSource source = shadowOf(dictation.wordView.player).getDataSource();
            if (dictation.wordView.player.isPlaying() && source != last) {
                played.add(source);
                startTimes.add(System.currentTimeMillis());
                last = source;
            }
        }
        return played;
    }

    private static List<DataSource> audio(String... names) {
        List<DataSource> list = new ArrayList<>();
        for (String name : names) {
            // The expected sources use the same path the app downloads to, and the list equality
            // rests on DataSource equality.
            list.add(DataSource.toDataSource(MainApp.filesDirPath + "/book101/audio/" + name));
        }
        return list;
    }

    @Test
    public void dictationListsTheBooksUnitsAndLockedOnesSnapBack() {
        MainActivity main = dictationTab();
        Spinner units = main.findViewById(R.id.spUnit);
        assertEquals(4, units.getAdapter().getCount());
        // The first unit sits at index 1, and the unit at index 3 has available 0, so it is
        // locked.
        assertEquals("Unit 1 Hello!", main.dictationUnits.get(1).text);
        assertEquals(0, main.dictationUnits.get(3).available);
        assertNull(main.currentFragment.popupWindow);
        assertNotNull(main.<ImageView>findViewById(R.id.ivLogo).getDrawable());

        units.setSelection(3);
        AppLauncher.runLooper(300);
        // Selecting the unit with available 0 is undone: after a short run the spinner is back at
        // position 0.
        assertEquals(0, units.getSelectedItemPosition());

        // a row first made for the locked unit is reused for an open one
        TextView row = (TextView) units.getAdapter().getDropDownView(3, null, units);
        assertFalse(row.isEnabled());
        assertTrue(((TextView) units.getAdapter().getDropDownView(1, row, units)).isEnabled());
    }

    @Test
    public void choosingAUnitLoadsItsWordsAndRecordings() {
        Dictation dictation = chooseUnit(dictationTab(), 1);
        assertNull(dictation.popupWindow);
        assertEquals(3, dictation.wordView.items.size());
        assertEquals("你好 hello /həˈləʊ/", dictation.wordView.items.get(0).text);
        assertTrue(new File(MainApp.filesDirPath, "book101/audio/dict_hello.mp3").length() > 0);
        assertEquals(MainApp.filesDirPath + "/book101/audio/word_hello.mp3", dictation.wordView.items.get(0).phonetic);
        assertEquals(101, dictation.activity.dictationBookId);
    }

    @Test
    public void anotherUnitStartsAtItsFirstWordAndClosesAnEarlierLoading() throws Exception {
        MainActivity main = dictationTab();
        Dictation dictation = chooseUnit(main, 1);
        DictationView view = dictation.wordView;
        // Set by hand past the end of the next unit's two words, so the switch must reset it.
        view.currentIndex = 2;                    // paused on the last of three words
        Spinner units = main.findViewById(R.id.spUnit);
        units.setSelection(2);
        // Polls in 5 ms steps, up to about 2 s, only until the new unit's two words arrive, so the
        // checks run while its recordings still download.
        for (int i = 0; i < 400 && view.items.size() != 2; i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // the two new words are shown while their recordings still download
        assertEquals(2, view.items.size());
        // Drawing once with the two-word list runs the view's render path before currentIndex is
        // checked.
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(0, view.currentIndex);
        AppLauncher.runLooper(2000);
        assertNull(dictation.popupWindow);

        units.setSelection(1);
        // Only the shadow clock moves here, with no sleep, so the loop waits for the loading popup
        // to appear, not for downloads.
        for (int i = 0; i < 100 && dictation.popupWindow == null; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        PopupWindow first = dictation.popupWindow;
        // Choosing another unit while the popup shows must dismiss it and replace it, so the first
        // popup ends up hidden and none remains once downloads finish.
        units.setSelection(2);
        for (int i = 0; i < 100 && dictation.popupWindow == first; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertFalse(first.isShowing());
        AppLauncher.runLooper(2000);
        assertNull(dictation.popupWindow);
    }

    @Test
    public void playbackGoesWordByWordWithTheIntervalAndRepeatsThenStops() {
        Dictation dictation = chooseUnit(dictationTab(), 2);
        List<Long> times = new ArrayList<>();
        List<DataSource> played = play(dictation, 15000, times);
        // Unit 2 has two words, and each plays its dict recording and then its word recording;
        // with loop off, playback ends after the last word.
        assertEquals(audio("dict_red.mp3", "word_red.mp3", "dict_green.mp3", "word_green.mp3"), played);
        // each recording lasts 1 s, then the 1 s interval (in real time: the ticks are)
        for (int i = 1; i < times.size(); i++) {
            // 1800 rather than 2000 ms leaves room for the 50 ms sampling steps and looper rounds.
            assertTrue(times.get(i) - times.get(i - 1) >= 1800);
        }
        // loop off: after the last word it stops, back on the first
        assertEquals("播放", dictation.actionButton.getText().toString());
        assertEquals(0, dictation.wordView.currentIndex);
    }

    @Test
    public void loopStartsOverAndShuffleReordersOnlyTheView() {
        MainActivity main = dictationTab();
        Dictation dictation = chooseUnit(main, 2);
        // With interval and repeat at 0 the expected order has no word recordings, and loop on
        // starts again at the first word: red, green, red.
        main.<SeekBar>findViewById(R.id.sbInterval).setProgress(0);
        main.<SeekBar>findViewById(R.id.sbRepeat).setProgress(0);
        main.<Switch>findViewById(R.id.swLoop).setChecked(true);
        List<DataSource> played = play(dictation, 4000, new ArrayList<>());
        assertEquals(audio("dict_red.mp3", "dict_green.mp3", "dict_red.mp3"), played.subList(0, 3));
        assertEquals("暂停", dictation.actionButton.getText().toString());
        // A second press pauses, so the player is stopped before another unit is chosen.
        dictation.actionButton.performClick();

        dictation = chooseUnit(main, 1);
        Switch order = main.findViewById(R.id.swOrder);
        // A shuffle can come out in the original order by chance, so the switch is toggled up to
        // 20 times until the view's order differs. The set check proves it is a reordering of the
        // same words, and unchecking brings back dictation.words, which keeps its order
        // throughout.
        for (int i = 0; i < 20 && dictation.wordView.items.equals(dictation.words); i++) {
            order.setChecked(false);
            order.setChecked(true);
        }
        assertFalse(dictation.wordView.items.equals(dictation.words));
        assertEquals(new HashSet<>(dictation.words), new HashSet<>(dictation.wordView.items));
        order.setChecked(false);
        assertEquals(dictation.words, dictation.wordView.items);
    }

    @Test
    public void tappingARowMakesItCurrentAndDraggingScrolls() {
        DictationView view = chooseUnit(dictationTab(), 1).wordView;
        // top is the scroll offset before the gesture, y the view's vertical centre, and up a
        // point two row heights higher.
        float top = view.offsetY, y = view.centerY, up = y - 2 * view.itemHeight;
        long now = SystemClock.uptimeMillis();
        // Down, move and up carry the same time stamp and move two rows, so the view treats them
        // as a drag: offsetY shifts by exactly two rows and the current word stays.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, up, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, up, 0));
        assertEquals(top - 2 * view.itemHeight, view.offsetY, 0.01);
        assertEquals(0, view.currentIndex);

        // row 1 now stands at the middle
        y -= view.baselineOffset;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(1, view.currentIndex);
    }
}
