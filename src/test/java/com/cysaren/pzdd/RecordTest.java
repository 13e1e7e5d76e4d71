/*
 * Tests follow reading with a fake microphone that feeds the app's recorder a 220 Hz tone or
 * silence. followReading turns follow-reading mode on with the audio permission granted and opens
 * a sentence's dialog, and record drives one recording to its end and returns the score text. The
 * tests check the WAV file written and replayed, scores for speech, silence and a narrator line,
 * recovery from a failed play and a stopped recording, and the release of the players and recorder
 * when the dialog closes.
 */
package com.cysaren.pzdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import app.helper.AudioRecorder;
import app.listeners.recorder.SpeechPracticeDialog;
import com.cysaren.pzdd.columns.Takephoto.dianduPage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest {

    /**
     * The microphone: a 220 Hz tone (or silence), 16 kHz 16-bit mono, as the device's clock runs,
     * 10 ms at a time however large the buffer.
     */
    static void microphone(int amplitude) {
        // Each call installs a new source, so its sample count and start time begin again.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample, start = -1;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The clock starts at the first read, not when the source is installed.
                if (start < 0) start = SystemClock.uptimeMillis();
                // 320 bytes is 160 samples, which is 10 ms at 16 kHz.
                size = Math.min(size, 320);
                // (sample + size/2)/16 is the millisecond at which this read's audio ends. The
                // read sleeps in 5 ms steps until that much device time has passed since the first
                // read: after 16000 samples, the next read waits until 1010 ms. An interrupt
                // returns 0 bytes.
                while ((sample + size / 2) / 16 > SystemClock.uptimeMillis() - start) {
                    try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                }
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short v = (short) (amplitude * Math.sin(2 * Math.PI * 220 * sample / 16000.0));
                    // Samples are written low byte first, as 16-bit little-endian PCM; an
                    // amplitude of 0 gives all-zero samples.
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
    }

    /** Opens page 1 in follow-reading mode (granting RECORD_AUDIO when asked) and taps a sentence. */
    static dianduPage followReading(int entry) {
        dianduPage page = ReadingTest.openFirstPage();
        page.myReadButton.performClick();
        // The read button must ask for RECORD_AUDIO. The test then grants it and hands the result
        // to the activity itself, after which mode is 10.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(10, page.mode);
        ReadingTest.tapBox(page, entry);
        return page;
    }

    /** Records through the dialog until its countdown ends; returns the score text shown. */
    static String record(dianduPage page, int amplitude) {
        microphone(amplitude);
        page.currentPopup.recordButton.performClick();
        // 5000 ms covers the dialog's 2 s countdown and what follows it before the score text is
        // read.
        AppLauncher.runLooper(5000);
        return page.currentPopup.scoreText.getText().toString();
    }

    @Test
    public void aRecordingBecomesAWavAndIsPlayedBack() throws Exception {
        dianduPage page = followReading(1);
        assertEquals("点击录音，2秒后自动结束", page.currentPopup.recordText.getText().toString());
        record(page, 8000);
        // buildPath(3) is the recording. The checks follow the 44-byte WAV header: RIFF size at 4
        // (length minus 8), channels at 22, sample rate at 24, bits per sample at 34, and data
        // size at 40 (length minus 44).
        byte[] wav = Files.readAllBytes(Paths.get(page.currentPopup.buildPath(3)));
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(wav.length - 44, header.getInt(40));
        // 16000 samples × 2 bytes is one second of 16-bit mono.
        assertTrue(wav.length > 16000 * 2);                      // over a second of the 2 recorded
        int zeros = 0;                                           // the tone, with no gaps between reads
        // Counts consecutive zero samples and stops at 20; a run that long would mean a read that
        // delivered no tone.
        for (int i = 44; i + 1 < wav.length && zeros < 20; i += 2) {
            zeros = header.getShort(i) == 0 ? zeros + 1 : 0;
        }
        assertTrue(zeros < 20);
        assertEquals(DataSource.toDataSource(page.currentPopup.buildPath(3)), shadowOf(page.currentPopup.recordPlayer).getDataSource());

        // closing once the replay has ended: the device's player takes no call out of turn
        for (int i = 0; i < 40 && page.currentPopup.state != 0; i++) {
            AppLauncher.runLooper(50);
        }
        // ASSERT makes the shadow player fail the test on any call made in a state that does not
        // allow it, so the dismiss below must release the player in order.
        shadowOf(page.currentPopup.recordPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        page.currentPopup.dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertNull(page.currentPopup.recordPlayer);
    }

    @Test
    public void speechScoresHigherThanSilenceAndNarratorLinesAreNotScored() {
        dianduPage page = followReading(1);
        String speech = record(page, 8000);
        assertTrue(speech, speech.matches("得分：(\\d+)\\.\\d——.*"));
        String silence = record(page, 0);
        assertTrue(silence, silence.startsWith("得分：0.0——"));
        // The number between the score label and the dash is cut out and must be above zero, while
        // silence scored 0.0.
        assertTrue(speech, Double.parseDouble(speech.replaceAll("得分：([\\d.]+)——.*", "$1")) > 0);

        page.currentPopup.dialog.dismiss();
        ReadingTest.tapBox(page, 2);
        // Tapping entry 2 opens a new dialog, and for that line it shows the not-scored text
        // instead of a score.
        assertEquals("本句不打分。", page.currentPopup.scoreText.getText().toString());
    }

    @Test
    public void theDialogStaysUsableAfterAFailedPlayAndAStoppedRecording() throws Exception {
        SpeechPracticeDialog popup = followReading(1).currentPopup;
        // Every later load of loadedPath throws IOException; after the failed play the dialog is
        // back at state 0.
        ShadowMediaPlayer.addException(DataSource.toDataSource(popup.loadedPath), new IOException("unreadable"));
        popup.playButton.performClick();
        assertEquals(0, popup.state);

        // stopped by hand, its replay too, then a new recording outlives the first one's 2 s
        microphone(8000);
        popup.recordButton.performClick();
        AppLauncher.runLooper(300);
        popup.stopButton.performClick();
        // Waits up to 20 × 25 ms for state 3 after the stop; the second stop then ends the replay.
        for (int i = 0; i < 20 && popup.state != 3; i++) {
            AppLauncher.runLooper(25);
        }
        popup.stopButton.performClick();
        popup.recordButton.performClick();
        // 300 + 1850 ms is past the first recording's 2 s, so state 1 here shows the new recording
        // was not ended by the first one's countdown.
        AppLauncher.runLooper(1850);
        assertEquals(1, popup.state);
    }

    @Test
    public void closingTheDialogReleasesItAndReturnsToFollowReading() {
        dianduPage page = followReading(1);
        microphone(0);
        page.currentPopup.recordButton.performClick();
        // Kept before the dismiss so its fields can be checked afterwards.
        AudioRecorder recorder = page.currentPopup.recorder;
        page.currentPopup.dialog.dismiss();
        AppLauncher.runLooper(300);
        assertNull(page.currentPopup.player);
        assertNull(page.currentPopup.recordPlayer);
        assertNull(recorder.audioRecord);
        assertEquals(AudioRecorder.Status.STATUS_NO_READY, recorder.status);
        // Closing leaves the page in follow-reading mode.
        assertEquals(10, page.mode);
    }
}
