package app.listeners.recorder;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;

// 播放出错时复位播放图标动画
public final class SecondaryPlaybackErrorListener
        implements MediaPlayer.OnErrorListener {
    public final SpeechPracticeDialog recorder; // 录音窗口

    public SecondaryPlaybackErrorListener(SpeechPracticeDialog recorder) {
        this.recorder = recorder;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Resets playIcon to its first frame and stops it.
        AnimationDrawable anim = (AnimationDrawable) recorder
                .playRecordButton.getDrawable();
        if (anim != null) {
            anim.selectDrawable(0);
            anim.stop();
        }
        // Returning false makes MediaPlayer also call its OnCompletionListener.
        return false;
    }
}
