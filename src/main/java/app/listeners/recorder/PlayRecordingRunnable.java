package app.listeners.recorder;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.cysaren.pzdd.R;

import java.io.IOException;

// 播放录音
public final class PlayRecordingRunnable implements Runnable {
    public final SpeechPracticeDialog.RecordClickListener callback;
    public final String path;

    public PlayRecordingRunnable(SpeechPracticeDialog.RecordClickListener callback,
                                 final String path) {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public final void run() {
        try {
            callback.dialog.stopButton.setImageResource(R.drawable.ic_stop);
            // 添加评分提示
            if (!callback.dialog.hideScore) {
                callback.dialog.scoreProgress.setVisibility(View.VISIBLE);
                callback.dialog.scoreText.setText("\u6b63\u5728\u8bc4\u5206\uff0c\u8bf7\u7a0d\u5019");
            }
            // 显示文字提示
            callback.dialog.recordText.setText("\u6b63\u5728\u64ad\u653e\u60a8\u7684\u5f55\u97f3\u3002");
            // STATE_PLAY_RECORD is replay. ReplayCompletionListener resets the player and the state
            // only in that state.
            callback.dialog.state = SpeechPracticeDialog.STATE_PLAY_RECORD;
            // reset() returns the player to idle, which setDataSource needs while the player still
            // holds an earlier recording.
            callback.dialog.recordPlayer.reset();
            callback.dialog.recordPlayer.setDataSource(path);
            // prepare() is synchronous and blocks this thread until the file is ready.
            callback.dialog.recordPlayer.prepare();
            callback.dialog.recordPlayer.start();
            ((AnimationDrawable) callback.dialog.playRecordButton.getDrawable())
                    .start();
        } catch (IOException e) {
            // A recording that can't be played ends as a finished replay: the dialog is idle again,
            // with its record prompt.
            e.printStackTrace();
            new ReplayCompletionListener(callback.dialog).onCompletion(callback.dialog.recordPlayer);
            callback.dialog.stopButton.setImageResource(R.drawable.ic_stop_u);
        }
    }
}
