package app.helper;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes raw PCM from the recorder's AudioRecord into one segment file until another thread
 * changes the recorder status.
 */
public final class AudioRecordTask implements Runnable {

    public final AudioRecorder recorder;
    public final AudioRecorder.ProgressCallback callback;

    public AudioRecordTask(AudioRecorder recorder) {
        this(recorder, null);
    }

    public AudioRecordTask(AudioRecorder recorder, AudioRecorder.ProgressCallback callback) {
        this.recorder = recorder;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AudioRecorder.Status currentStatus = AudioRecorder.Status.STATUS_START;
        String message;
        byte[] buffer = new byte[recorder.bufferSize];
        String pathName;
        FileOutputStream out = null;

        try {
            // after a pause the segment number is appended, so each segment gets its own file
            pathName = recorder.filePrefix + (recorder.status == AudioRecorder.Status.STATUS_PAUSE ? recorder.recordedFiles.size() : "") + ".pcm";
            recorder.recordedFiles.add(pathName);
            File file = new File(pathName);

            // A leftover file with the same name is replaced.
            if (file.exists()) {
                file.delete();
            }
            out = new FileOutputStream(file);

        } catch (IllegalStateException e) {
            message = e.getMessage();
            if (message != null) {
                Log.e("uyuAudioRecorder", message);
            } else {
                Log.e("uyuAudioRecorder", "NULL MESSAGE");
            }
            // This rethrow ends the task before recording starts, while a missing file is logged,
            // left out of the segments to merge, and recording runs with nothing written.
            throw new IllegalStateException(e.getMessage());
        } catch (FileNotFoundException e) {
            message = e.getMessage();
            if (message != null) {
                Log.e("uyuAudioRecorder", message);
            } else {
                Log.e("uyuAudioRecorder", "NULL MESSAGE");
            }
            recorder.recordedFiles.remove(recorder.recordedFiles.size() - 1);
        }
        // The status is set only after the file name is chosen, because the name depends on the
        // previous status being PAUSE.
        recorder.status = currentStatus;

        // records until the recorder leaves the started state
        while (recorder.status == currentStatus) {

            int readResult= recorder.audioRecord.read(buffer, 0, recorder.bufferSize);
             // Only the bytes read are written; a read that returns no bytes or an error code is
             // skipped, and the loop keeps polling.
             if (readResult > 0 && out != null) {
                 try {
                     out.write(buffer, 0, readResult);

                     if (callback != null) {
                         // Reports elapsed milliseconds since the recorder's startTime after every
                         // buffer written.
                         callback.update(System.currentTimeMillis() - recorder.startTime);
                     }
                 } catch (IOException e) {
                     String message2 = e.getMessage();
                     if (message2 != null) {
                         Log.e("uyuAudioRecorder", message2);
                     } else {
                         Log.e("uyuAudioRecorder", "NULL MESSAGE");
                     }
                 }
              }
        }

        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                String message2 = e.getMessage();
                if (message2 != null) {
                    Log.e("uyuAudioRecorder", message2);
                } else {
                    Log.e("uyuAudioRecorder", "NULL MESSAGE");
                }

            }
        }
    }
}
