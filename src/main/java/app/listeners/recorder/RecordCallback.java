/*
 * Pairs the record-click listener with a path and a name for an AudioRecorder.RecorderListener.
 * The class declares no methods of its own, so it only carries these three values.
 */
package app.listeners.recorder;

import app.helper.AudioRecorder;

// 录音机的监听器
public final class RecordCallback implements AudioRecorder.RecorderListener {
    public final SpeechPracticeDialog.RecordClickListener callback;
    public final String path;
    public final String name;

    public RecordCallback(SpeechPracticeDialog.RecordClickListener callback,
                          String path, String name) {
        this.callback = callback;
        this.path = path;
        this.name = name;
    }
}
