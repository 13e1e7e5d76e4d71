/*
 * Handles the end of replay of the user's recording, but only while the dialog is in
 * STATE_PLAY_RECORD. It resets the player, returns the dialog to STATE_IDLE, rewinds and stops the
 * replay button's animation, and puts back the recording prompt. Because of the state check, a
 * completion that arrives after the dialog has moved on changes nothing.
 */
package app.listeners.recorder;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

import java.util.Locale;

// 录音回放播放完毕
public final class ReplayCompletionListener
        implements MediaPlayer.OnCompletionListener {
    public final SpeechPracticeDialog practiceDialog; // 录音窗口

    public ReplayCompletionListener(SpeechPracticeDialog practiceDialog) {
        this.practiceDialog = practiceDialog;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        /* 如果在回放状态(3)下收到播放结束的消息，回到非播放状态(0) */
        if (practiceDialog.state == SpeechPracticeDialog.STATE_PLAY_RECORD) {
            // Completion in any other state is ignored. reset() readies the player for the next
            // setDataSource.
            practiceDialog.recordPlayer.reset();
            practiceDialog.state = SpeechPracticeDialog.STATE_IDLE;
            AnimationDrawable anim = (AnimationDrawable) practiceDialog
                    .playRecordButton.getDrawable();
            if (anim != null) {
                anim.selectDrawable(0);
                anim.stop();
            }
            // 提醒自动结束
            String text = String.format(Locale.CHINESE,
                    "\u70b9\u51fb\u5f55\u97f3\uff0c%d\u79d2\u540e\u81ea\u52a8\u7ed3\u675f",
                    Integer.valueOf(practiceDialog.duration));
            practiceDialog.recordText.setText(text);
        }
    }
}
