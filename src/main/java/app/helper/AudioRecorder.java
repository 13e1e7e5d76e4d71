/*
 * Keeps the state of a single recording session, shared through RecorderHolder.recorder, which is
 * created when the holder class is first used. stopRecord is valid only while recording or paused.
 * It marks the session stopped, stops the AudioRecord, and hands a snapshot of the segment paths
 * to PcmMergeTask on a new thread. It also clears the list so that the next session starts empty.
 */
package app.helper;

import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The microphone recorder shared by the practice dialog (RecorderHolder.recorder): AudioRecordTask
 * writes the samples to filePrefix + ".pcm" segments, stopRecord() merges them into a WAV.
 */
public class AudioRecorder {
    public enum Status { STATUS_NO_READY, STATUS_READY, STATUS_START, STATUS_PAUSE, STATUS_STOP }

    /** Told about a finished recording; PcmMergeTask reads the RecordCallback behind it. */
    public interface RecorderListener {
    }

    public interface ProgressCallback {
        void update(long millis);
    }

    public static class RecorderHolder {
        public static final AudioRecorder recorder = new AudioRecorder();
    }

    public AudioRecord audioRecord;
    public int bufferSize;
    public long startTime;
    /**
     * volatile, so that a status set on one thread is seen by the other threads that read it
     * without locking.
     */
    public volatile Status status = Status.STATUS_NO_READY;
    public String filePrefix;
    public List<String> recordedFiles = new ArrayList<>();
    public RecorderListener listener;

    /** Ends the recording; the segments recorded so far are merged off the main thread. */
    public void stopRecord() {
        if (status != Status.STATUS_START && status != Status.STATUS_PAUSE) {
            throw new IllegalStateException("录音尚未开始");
        }
        status = Status.STATUS_STOP;
        audioRecord.stop();
        // The copy is taken before clearing, so the merge thread owns its own list while new
        // segments can start filling recordedFiles.
        List<String> files = new ArrayList<>(recordedFiles);
        recordedFiles.clear();
        new Thread(new PcmMergeTask(this, files)).start();
    }
}
