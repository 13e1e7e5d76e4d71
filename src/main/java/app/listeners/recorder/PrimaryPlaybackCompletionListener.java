/*
 * Stops the dialog's original-sound button animation when playback ends. The button's drawable
 * must be an AnimationDrawable, or the cast throws ClassCastException; a null drawable is skipped.
 */
package app.listeners.recorder;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

// 原音播放完毕后复位原音图标动画
public final class PrimaryPlaybackCompletionListener
        implements MediaPlayer.OnCompletionListener {
    public final SpeechPracticeDialog recorder; // 对话框窗口

    public PrimaryPlaybackCompletionListener(SpeechPracticeDialog recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Resets playButton, not playRecordButton. Frame 0 is selected before stop so the first
        // frame stays shown. The player is left as it is.
        AnimationDrawable anim = (AnimationDrawable) recorder
                .playButton.getDrawable();
        if (anim != null) {
            anim.selectDrawable(0);
            anim.stop();
        }
    }
}
