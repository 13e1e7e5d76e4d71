package app.listeners.recorder;

import android.content.DialogInterface;

import app.helper.AudioRecorder;

// 录音窗口关闭
public final class RecorderDismissListener
        implements DialogInterface.OnDismissListener {
    public final SpeechPracticeDialog recorder; // 录音窗口

    public RecorderDismissListener(SpeechPracticeDialog recorder) {
        this.recorder = recorder;
    }

    /**
     * Releases in order: prompt player, playback player, recorder, record timer. Each step is
     * skipped when its field is already null, so a repeat dismiss only reports 0 again.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        // 释放提示播放器
        if (recorder.player != null) {
            // Each player is stopped only while playing, then nulled after release, because a
            // released MediaPlayer cannot be used again.
            if (recorder.player.isPlaying())
                recorder.player.stop();
            recorder.player.release();
            recorder.player = null;
        }
        // 释放回放播放器
        if (recorder.recordPlayer != null) {
            if (recorder.recordPlayer.isPlaying())
                recorder.recordPlayer.stop();
            recorder.recordPlayer.release();
            recorder.recordPlayer = null;
        }
        // 关闭录音机
        if (recorder.recorder != null) {
            // 消除监听器
            // Listeners are dropped before the device is released, so no callback reaches the
            // closed window.
            recorder.recorder.listener = null;
            // 释放录音设备
            if (recorder.recorder.audioRecord != null) {
                recorder.recorder.audioRecord.release();
                recorder.recorder.audioRecord = null;
            }
            // The recorder is marked not ready, and the dialog drops its reference to it.
            recorder.recorder.status = AudioRecorder.Status.STATUS_NO_READY;
            recorder.recorder = null;
        }
        // 关闭录音时间统计
        if (recorder.recordTimer != null) {
            recorder.recordTimer.cancel();
            recorder.recordTimer = null;
        }
        // 返回关闭结果
        recorder.resultCallback.onResult(0);
        // 取消自动结束计时
        if (recorder.playbackTimer != null) {
            // The auto-stop timer is cancelled last, after the result is reported, and its field
            // stays set.
            recorder.playbackTimer.cancel();
        }
    }
}
