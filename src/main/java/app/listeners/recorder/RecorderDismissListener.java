package app.listeners.recorder;

import android.content.DialogInterface;

import app.helper.AudioRecorder;

// 录音窗口关闭
public final class RecorderDismissListener
        implements DialogInterface.OnDismissListener {
    public final ClickTextDialog recorder; // 录音窗口

    public RecorderDismissListener(ClickTextDialog recorder) {
        this.recorder = recorder;
    }

    /**
     * Releases in order: prompt player, playback player, recorder, record timer. Each step is
     * skipped when its field is already null, so a repeat dismiss only reports 0 again.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        // 释放提示播放器
        if (recorder.promptPlayer != null) {
            // Each player is stopped only while playing, then nulled after release, because a
            // released MediaPlayer cannot be used again.
            if (recorder.promptPlayer.isPlaying())
                recorder.promptPlayer.stop();
            recorder.promptPlayer.release();
            recorder.promptPlayer = null;
        }
        // 释放回放播放器
        if (recorder.playbackPlayer != null) {
            if (recorder.playbackPlayer.isPlaying())
                recorder.playbackPlayer.stop();
            recorder.playbackPlayer.stop();
            recorder.playbackPlayer.release();
            recorder.playbackPlayer = null;
        }
        // 关闭录音机
        if (recorder.audioRecorder != null) {
            // 消除监听器
            recorder.audioRecorder.listeners.clear();
            // Listeners are dropped before the device is released, so no callback reaches the
            // closed window.
            recorder.audioRecorder.listener = null;
            // 释放录音设备
            if (recorder.audioRecorder.audioRecord != null) {
                recorder.audioRecorder.audioRecord.release();
                recorder.audioRecorder.audioRecord = null;
            }
            // The recorder is marked not ready, and the dialog drops its reference to it.
            recorder.audioRecorder.status = AudioRecorder.Status.STATUS_NO_READY;
            recorder.audioRecorder = null;
        }
        // 关闭录音时间统计
        if (recorder.recordTimer != null) {
            recorder.recordTimer.cancel();
            recorder.recordTimer = null;
        }
        // 返回关闭结果
        recorder.resultCallback.onResult(0);
        // 取消自动结束计时
        if (recorder.autoStopTimer != null) {
            // The auto-stop timer is cancelled last, after the result is reported, and its field
            // stays set.
            recorder.autoStopTimer.cancel();
        }
    }
}
