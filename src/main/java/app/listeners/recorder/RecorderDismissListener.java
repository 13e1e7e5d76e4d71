/*
 * Releases everything the speech practice dialog holds once it closes: the prompt player, the
 * replay player, the recorder with its AudioRecord, and the record timer, each only if present.
 * Each field that is released is then set to null, so later code finds it gone. After that the
 * dialog's result callback receives 0, and finally any auto-stop timer is cancelled.
 */
package app.listeners.recorder;

import android.content.DialogInterface;

import app.helper.AudioRecorder;

// 录音窗口关闭
public final class RecorderDismissListener
        implements DialogInterface.OnDismissListener {
    public final SpeechPracticeDialog practiceDialog; // 录音窗口

    public RecorderDismissListener(SpeechPracticeDialog practiceDialog) {
        this.practiceDialog = practiceDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // 释放提示播放器
        if (practiceDialog.player != null) {
            // A player is stopped only while it is playing, then always released before the
            // reference is dropped.
            if (practiceDialog.player.isPlaying())
                practiceDialog.player.stop();
            practiceDialog.player.release();
            practiceDialog.player = null;
        }
        // 释放回放播放器
        if (practiceDialog.recordPlayer != null) {
            // The replay player follows the same stop, release and null order as the prompt player
            // above.
            if (practiceDialog.recordPlayer.isPlaying())
                practiceDialog.recordPlayer.stop();
            practiceDialog.recordPlayer.release();
            practiceDialog.recordPlayer = null;
        }
        // 关闭录音机
        if (practiceDialog.recorder != null) {
            // 消除监听器
            // Listeners are dropped before the device is released, so no callback reaches the
            // closed window.
            practiceDialog.recorder.listener = null;
            // 释放录音设备
            if (practiceDialog.recorder.audioRecord != null) {
                practiceDialog.recorder.audioRecord.release();
                practiceDialog.recorder.audioRecord = null;
            }
            // The recorder is left in STATUS_NO_READY, so any other holder of this recorder finds
            // it unprepared.
            practiceDialog.recorder.status = AudioRecorder.Status.STATUS_NO_READY;
            practiceDialog.recorder = null;
        }
        // 关闭录音时间统计
        if (practiceDialog.recordTimer != null) {
            // Cancelling the record timer stops any further timed callbacks from reaching the
            // dialog.
            practiceDialog.recordTimer.cancel();
            practiceDialog.recordTimer = null;
        }
        // 返回关闭结果
        practiceDialog.resultCallback.onResult(0);
        // 取消自动结束计时
        if (practiceDialog.playbackTimer != null) {
            // The auto-stop timer is cancelled but the field keeps its reference.
            practiceDialog.playbackTimer.cancel();
        }
    }
}
