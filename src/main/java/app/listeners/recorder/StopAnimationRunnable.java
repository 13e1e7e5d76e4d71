/*
 * Ends the recording animation on the practice dialog's record button and returns it to its
 * resting look.
 */
package app.listeners.recorder;

import android.graphics.drawable.AnimationDrawable;

// 结束录音动画
public final class StopAnimationRunnable implements Runnable {
    public final SpeechPracticeDialog.RecordClickListener callback;

    public StopAnimationRunnable(SpeechPracticeDialog.RecordClickListener callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // 停止动画
        AnimationDrawable anim = (AnimationDrawable) callback.dialog
                .recordButton.getDrawable();
        if (anim != null) {
            // stop comes before selectDrawable(0), so the button rests on its first frame; a null
            // drawable is skipped.
            anim.stop();
            anim.selectDrawable(0);
        }
    }
}
