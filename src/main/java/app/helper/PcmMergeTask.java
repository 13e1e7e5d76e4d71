/*
 * Joins the recorded PCM segments into one file named from the recorder's prefix, deletes the
 * segments, then wraps the merged data in a 44-byte WAV header. If the merge fails, the task logs
 * and throws IllegalStateException and converts nothing. After a merge it clears the recorder's
 * prefix and, when a listener is set, marks the practice dialog state 2, stops its animation on
 * the UI thread and writes the WAV beside the callback's path. If a WAV file then exists, it
 * starts scoring, unless the dialog hides scores, and playback.
 */
package app.helper;

import android.util.Log;

import app.listeners.recorder.SpeechPracticeDialog;
import app.listeners.recorder.PlayRecordingRunnable;
import app.listeners.recorder.RecordCallback;
import app.listeners.recorder.StopAnimationRunnable;
import app.strings.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 合并pcm文件
 *
 */
public final class PcmMergeTask implements Runnable {
  public final AudioRecorder recorder;
  /**
   * Raw list of segment path strings; its order is the order the segments are joined.
   */
  public final List pcmFiles;

  public PcmMergeTask(AudioRecorder recorder, List pcmFiles) {
    this.recorder = recorder;
    this.pcmFiles = pcmFiles;
  }

  @Override
  public final void run() {
    // For example a prefix of rec gives rec_out.pcm.
    String pathName = StringUtils.appendTwoTexts(new StringBuilder(), recorder.filePrefix, "_out.pcm");

    // List<String> pcmFiles为合成前的所有pcm文件
    File[] segmentFiles = new File[pcmFiles.size()];
    int fileCount = pcmFiles.size();

    for (int i = 0; i < fileCount; i++) {
      segmentFiles[i] = new File((String) pcmFiles.get(i));
    }

    // 合成后的文件
    File targetFile = new File(pathName);
    boolean success = true;

    String message;
    // A target that exists but can't be deleted turns the merge into a failure.
    if (targetFile.exists() && !targetFile.delete()) {
      success = false;
    }

    if (success) {
      try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(pathName))) {
        byte[] buffer = new byte[4096];

        int i;
        for(i = 0; i < fileCount; ++i) {
          // Any IOException, including a missing segment, aborts the whole merge through the outer
          // catch.
          try (InputStream inputStream = new BufferedInputStream(new FileInputStream(segmentFiles[i]))) {
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
              outputStream.write(buffer, 0, count);
            }
          }
        }
      } catch (IOException e) {
        success = false;
        message = e.getMessage();
        if (message != null) {
          Log.e("PcmToWav", message);
        } else {
          Log.e("PcmToWav", "NULL MESSAGE");
        }
      }
    }

    // Segments are deleted only after a full merge, so a failed merge leaves them on disk.
    if (success) {
      // 循环删除pcm分段文件
      int i = 0;
      for(int j = pcmFiles.size(); i < j; ++i) {
        String segmentPath = (String) pcmFiles.get(i);
        File segment = new File(segmentPath);
        if (segment.exists()) {
          segment.delete();
        }

      }

      Log.i("PcmToWav", StringUtils.newBuilderOf("mergePCMFiles success!").append((new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault())).format(new Date())).toString());
    }

    if (!success) {
      Log.e("uyuAudioRecorder", "mergePCMFiles fail");
      throw new IllegalStateException("mergePCMFiles fail");
    } else {
      recorder.filePrefix = null;
      AudioRecorder.RecorderListener listener = recorder.listener;
      if (listener != null) {
        // The listener must be a RecordCallback; any other type throws ClassCastException here.
        RecordCallback recordCallback = (RecordCallback) listener;
        SpeechPracticeDialog.RecordClickListener callback = recordCallback.callback;
        String path = recordCallback.path;
        String fileName = recordCallback.name;
        SpeechPracticeDialog dialog = callback.dialog;
        dialog.state = 2;
        dialog.activity.runOnUiThread(new StopAnimationRunnable(callback));
        // From here the merged file is found through the callback's path, not the recorder's
        // prefix, which was cleared above.
        pathName = path + "_out.pcm";
        String wavPath = StringUtils.concatTwo(path, ".wav");
        File mergedPcmFile = new File(pathName);

        success = mergedPcmFile.exists();


        File wavFile;

        int dataLength;

        byte[] audioData;

        if (success) {
          // 16 kHz, mono, 16-bit PCM; the WAV header is 44 bytes long
          dataLength = (int) mergedPcmFile.length();
          WavHeader header = new WavHeader();
          // The RIFF size is data plus 36, the header's 44 bytes minus the 8 of the RIFF id and
          // size field; one second of data, 32000 bytes, gives 32036.
          header.chunkSize = dataLength + 36;
          header.numChannels = 1;
          header.sampleRate = 16000;
          header.bitsPerSample = 16;
          // 16000 × 1 × 16 / 8 gives 32000 bytes per second, and blockAlign is 2 bytes per sample
          // frame.
          header.byteRate = 16000 * header.numChannels * header.bitsPerSample / 8;
          header.blockAlign = (short) (header.numChannels * header.bitsPerSample / 8);
          header.audioFormat = 1;
          header.fmtChunkSize = 16;
          header.dataSize = dataLength;

          try {
            audioData = header.toBytes();
          } catch (IOException e) {
            message = e.getMessage();
            if (message != null) {
              success = false;
              Log.e("PcmToWav", message);
            } else {
              success = false;
              Log.e("PcmToWav", "NULL MESSAGE");
            }
            audioData = null;
          }

          // Anything but a 44-byte header skips writing the WAV.
          if (audioData == null || audioData.length != 44) {
            success = false;
          } else {
            wavFile = new File(wavPath);
            if (wavFile.exists()) {
              // An old WAV that can't be deleted skips the write.
              success = wavFile.delete();
            }

            if (success) {

              // 获取文件输入流，将文件内容写入数据; both streams are closed on every path
              try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(wavPath));
                   InputStream inputStream = new BufferedInputStream(new FileInputStream(mergedPcmFile))) {
                byte[] buffer = new byte[4096];

                // 头，音频数据的大小和格式
                outputStream.write(audioData, 0, audioData.length);
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                  outputStream.write(buffer, 0, count);
                }
              } catch (IOException e) {
                message = e.getMessage();
                if (message != null) {
                  success = false;
                  Log.e("PcmToWav", message);
                } else {
                  success = false;
                  Log.e("PcmToWav", "NULL MESSAGE");
                }
              }

              if (success) {
                // The merged PCM is removed only once the WAV has been fully written.
                success = mergedPcmFile.delete();
              }

              if (success) {
                Log.i("PcmToWav", StringUtils.newBuilderOf("makePCMFileToWAVFile  success!").append((new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault())).format(new Date())).toString());
              }
            }
          }
        }
        // Scoring and playback depend only on a WAV file existing here, not on the success flag.
        wavFile = new File(wavPath);
        if (wavFile.exists()) {
          if (!dialog.hideScore) {
            // The scoring task starts its upload in its own constructor, so the object need not be
            // kept.
            new AudioScoreTask(dialog.label, fileName, wavPath, 0, "pcm", dialog.new ScoreCallback());
          }
          dialog.activity.runOnUiThread(new PlayRecordingRunnable(callback, wavPath));
        }
      }
    }
  }
}
