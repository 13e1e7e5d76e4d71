/*
 * Handles an error in the recording replay by rewinding the replay button's animation only. The
 * player reset and the return to idle are left to the completion listener, which does them when
 * that listener is ReplayCompletionListener and the dialog is still in STATE_PLAY_RECORD.
 */
package app.listeners.recorder;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

// 回放出错时复位回放图标动画
public final class ReplayErrorListener
        implements MediaPlayer.OnErrorListener {
    public final SpeechPracticeDialog practiceDialog; // 录音窗口

    public ReplayErrorListener(SpeechPracticeDialog practiceDialog) {
        this.practiceDialog = practiceDialog;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Resets playRecordButton to its first frame and stops it.
        AnimationDrawable anim = (AnimationDrawable) practiceDialog
                .playRecordButton.getDrawable();
        if (anim != null) {
            anim.selectDrawable(0);
            anim.stop();
        }
        // Returning false makes MediaPlayer also call its OnCompletionListener.
        return false;
    }
}
