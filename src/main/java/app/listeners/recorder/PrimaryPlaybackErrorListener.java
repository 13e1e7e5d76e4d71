/*
 * Restores the primary-audio button of the speech practice dialog when its player reports an
 * error. The button's drawable must be an AnimationDrawable; it is reset and stopped.
 */
package app.listeners.recorder;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

// 原音播放出错时复位原音图标动画
public final class PrimaryPlaybackErrorListener
        implements MediaPlayer.OnErrorListener {
    public final SpeechPracticeDialog practiceDialog; // 录音窗口

    public PrimaryPlaybackErrorListener(SpeechPracticeDialog practiceDialog) {
        this.practiceDialog = practiceDialog;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Resets playButton to its first frame and stops it.
        AnimationDrawable anim = (AnimationDrawable) practiceDialog
                .playButton.getDrawable();
        if (anim != null) {
            // Frame 0 is chosen before stop so the button rests on its first frame.
            anim.selectDrawable(0);
            anim.stop();
        }
        // Returning false tells MediaPlayer the error is unhandled, so the player's completion
        // listener is also called.
        return false;
    }
}
