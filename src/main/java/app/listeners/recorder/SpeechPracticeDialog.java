/*
 * Shows a dialog for one item or a range of items from page.records. It either plays their audio
 * at once, optionally looping through the range, or, in record mode, lets the user play the
 * source, record, and replay. loadItem reads the row at index, picks and prepares the audio file,
 * and sets duration; show then starts playback or waits for clicks. The int state gates the play,
 * record and replay handlers so that only one starts from idle, and the stop button ends whichever
 * is active. PlaybackCountdown and RecordCountdown cut each play or recording off at the computed
 * length and update the countdown text.
 */
package app.listeners.recorder;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.helper.AudioRecordTask;
import app.helper.AudioRecorder;
import app.helper.AudioScoreTask.ScoreListener;
import app.strings.StringUtils;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Takephoto.dianduPage.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SpeechPracticeDialog {
    public final MainActivity activity;
    public final PhotoItem page;
    public final int minIndex;
    public final int maxIndex;
    public final boolean looping;
    public final boolean withRecord;
    public final boolean hideScore;
    public final boolean originalSound; // plays the source segment even where a per-item wav exists
    public final ResultCallback resultCallback;

    /**
     * State codes held in state. Only IDLE lets play, record or replay begin, and the stop handler
     * branches on the others.
     */
    static final int STATE_IDLE = 0;   // 空闲
    static final int STATE_RECORDING = 1; // 录音中
    static final int STATE_PLAY_RECORD = 3; // 录音播放中
    static final int STATE_PRIMARY_PLAY = 4; // 原音播放中

    public final ImageView stopButton;
    public final TextView contentText;   // 题目内容
    public final TextView recordText;   // 录音提示，可点击开始录音
    public final String audioDir;
    public int state;

    public final Dialog dialog;
    public final View dialogView;
    public int index;
    public int duration; // 播放时长（毫秒），录音模式下为录音秒数
    public MediaPlayer player;
    public MediaPlayer recordPlayer;
    /**
     * Path last given to player by loadItem. It starts empty so the first loadItem always prepares
     * the player, and an unchanged path skips preparing it again.
     */
    public String loadedPath;
    /**
     * Segment bounds in seconds within loadedPath; both near zero means the whole file plays.
     */
    public double start, end;
    public String label;
    public PlaybackCountdown playbackTimer;
    public RecordCountdown recordTimer;

    public final TextView scoreText;
    public final ImageView playButton, recordButton;
    public final ImageView playRecordButton;
    public final ProgressBar scoreProgress;
    /**
     * Taken from AudioRecorder.RecorderHolder when recording starts and set back to null when a
     * recording is stopped, so the stop handler and RecordCountdown test it for a recording in
     * progress.
     */
    public AudioRecorder recorder;

    /**
     * Cuts at the last dot, so "a.b.mp3" gives "a.b" and ".mp3" gives an empty string; null, empty
     * and dotless names come back unchanged.
     */
    public static String stripExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            int dot = fileName.lastIndexOf('.');
            if (dot > -1 && dot < fileName.length()) {
                return fileName.substring(0, dot);
            }
        }
        return fileName;
    }

    /**
     * Loads the row at index into the dialog and prepares player, returning false when the chosen
     * file is missing or empty or fails to prepare. Row slots used: 4 is the source audio file
     * name, 5 the heading, 6 the label, 7 the content, and 8 and 9 the segment start and end in
     * seconds.
     */
    public final boolean loadItem() {

        Object[] rows = page.records.get(index);
        String path, heading = "";

        String content = rows[7] != null ? (String) rows[7] : "";
        if (rows[5] != null) {
            heading = (String) rows[5];
        }

        label = rows[6] != null ? (String) rows[6] : "";

        // Record and original-sound modes always play the segment of the source file. Otherwise
        // the per-item wav from buildPath(3) is preferred and played whole, with a fall back to
        // the segment when that wav is absent or empty.
        if (withRecord || originalSound) {
            start = (Double) rows[8];
            end = (Double) rows[9];
            rows = page.records.get(index);
            path = audioDir + (String) rows[4];
        } else {
            path = buildPath(3);
            File file = new File(path);

            if (file.exists() && file.isFile() && file.length() > 0) {
                start = end = 0;
            } else {
                start = (Double) rows[8];
                end = (Double) rows[9];
                rows = page.records.get(index);
                path = audioDir + (String) rows[4];
            }
        }

        contentText.setText(Html.fromHtml("<strong>" + heading + "</strong><br>" + content));
        // The player is reset and prepared again only when the path changes, so moving between
        // items of the same source file only moves start and end.
        if (!path.equals(loadedPath)) {
            loadedPath = path;
            File file = new File(path);
            if (!file.exists() || !file.isFile() || !(file.length() > 0)) return false;
            try {
                player.reset(); //恢复到未初始化状态
                player.setDataSource(path); // 设置播放管理器的音频播放路径
                player.prepare(); // 准备开始播放 (调用此方法,MediaPlayer就会进入到prepared状态)
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // An end of zero means the end of the file, e.g. a 12.4 s file gives end 12.4.
            if (end < 0.001) end = player.getDuration() / 1000.0;
        }

        // Example: start 2.5 and end 6.0 give 3500 ms. In record mode that becomes 3500 / 1000 + 1
        // = 4 seconds, and anything over 59 is capped at 59.
        duration = (end < 0.001 && start < 0.001) ?
                player.getDuration() : (int) ((end - start) * 1000);  // 单位：毫秒
        if (withRecord) {
            duration = duration / 1000 + 1;
            if (duration > 59) {
                duration = 59;
            }
            String temp = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", duration);
            recordText.setText(temp);
        }

        stopButton.setImageResource(R.drawable.ic_stop);
        return true;
    }

    /**
     * Accepts first and second in either order and stores the smaller as minIndex. The dialog is
     * only built here; show displays it and begins playback.
     */
    public SpeechPracticeDialog(Context context, PhotoItem page, int first, int second,
                                boolean looping, boolean withRecord, boolean hideScore,
                                boolean originalSound, ResultCallback resultCallback) {
        activity = (MainActivity) context;
        this.page = page;
        if (second >= first) {
            minIndex = first;
            maxIndex = second;
        } else {
            minIndex = second;
            maxIndex = first;
        }
        this.looping = looping;
        this.withRecord = withRecord;
        this.hideScore = hideScore;
        this.originalSound = originalSound;
        this.resultCallback = resultCallback;
        dialogView = View.inflate(context, R.layout.dialog_clicktext, null);
        dialog = new Dialog(context, R.style.DialogTools);
        contentText = dialogView.findViewById(R.id.tvText);
        playButton = dialogView.findViewById(R.id.ivPlay);
        playRecordButton = dialogView.findViewById(R.id.ivPlayrecord);
        scoreText = dialogView.findViewById(R.id.tvScore);
        recordText = dialogView.findViewById(R.id.tvRecordText);
        recordButton = dialogView.findViewById(R.id.ivRecord);
        scoreProgress = dialogView.findViewById(R.id.pbGetscore);
        stopButton = dialogView.findViewById(R.id.ivStop);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        LinearLayout layout = dialogView.findViewById(R.id.llRecord);
        // Per-book audio directory; buildPath prepends it for the full-path types, and recordings
        // are written under it.
        audioDir = MainApp.filesDirPath + "/book" + MainApp.appConfig.bookId + "/audio/";
        File file = new File(audioDir);
        if (!file.exists()) {
            if (!file.mkdirs()) return;
        }

        loadedPath = "";
        index = minIndex;
        state = STATE_IDLE;
        scoreProgress.setVisibility(View.GONE);
        stopButton.setImageResource(R.drawable.ic_stop_u);
        stopButton.setOnClickListener(new StopClickListener());
        // The primary player exists in every mode. recordPlayer and the play, record and replay
        // listeners exist only in record mode, so outside it the stop button is the only listener
        // and it ignores clicks there.
        player = new MediaPlayer();
        //设置音频文件播放完成后要执行的事件的监听器
        player.setOnCompletionListener(new PrimaryPlaybackCompletionListener(this));
        player.setOnErrorListener(new PrimaryPlaybackErrorListener(this));
        if (withRecord) {
            layout.setVisibility(View.VISIBLE);
            RecordClickListener recordClickListener = new RecordClickListener();
            recordText.setOnClickListener(recordClickListener);
            recordButton.setOnClickListener(recordClickListener);
            PlayClickListener playClickListener = new PlayClickListener();
            contentText.setOnClickListener(playClickListener);
            playButton.setOnClickListener(playClickListener);
            PlayRecordClickListener playRecordClickListener = new PlayRecordClickListener();
            playRecordButton.setOnClickListener(playRecordClickListener);
            recordPlayer = new MediaPlayer();
            recordPlayer.setOnCompletionListener(new ReplayCompletionListener(this));//音频播放完一次的监听器
            recordPlayer.setOnErrorListener(new ReplayErrorListener(this));//音频播放失败的监听器
        } else {
            layout.setVisibility(View.GONE);
        }
    }


    /**
     * Sizes the window to 88% of the screen width before showing. In record mode it only loads the
     * first item, ignoring the result, and waits for clicks. Otherwise it plays the first item
     * from start, with a PlaybackCountdown of duration milliseconds that advances or closes the
     * dialog when it ends.
     */
    public void show() {
        if (dialog == null || dialog.getWindow() == null) return;
        Window window = dialog.getWindow();
        window.setContentView(dialogView);
        window.setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setDimAmount(0.6f);

        dialog.setCancelable(true);//弹出框显示后点击返回键可以退出弹出框
        dialog.setCanceledOnTouchOutside(true);//点击弹出框之外的区域弹出框消失
        dialog.show();
        dialog.setOnDismissListener(new RecorderDismissListener(this));
        if (withRecord) {
            loadItem();

            // The no-score notice is written only when hideScore is true.
            if (!hideScore) return;
            scoreText.setText("本句不打分。");
        } else {
            if (!loadItem()) return;
            if (player == null) return;
            if (player.isPlaying()) return;
            player.seekTo((int) (start * 1000.0)); //传入的position参数的单位是毫秒类型
            player.start();
            AnimationDrawable animationDrawable = (AnimationDrawable) playButton.getDrawable();
            animationDrawable.start();// 开始动画
            playbackTimer = new PlaybackCountdown(duration, 1000);
            playbackTimer.start();
            scoreText.setBackgroundResource(R.drawable.shape_oval_gray);
            // Shows the starting whole seconds, e.g. 3500 ms shows 3, after which onTick counts
            // down once a second.
            scoreText.setText(String.valueOf(duration / 1000));
        }
    }

    /**
     * @param type 0：文件名（不含目录和扩展名），录音时使用。
     *             1：文件名加扩展名.wav，不含目录。
     *             2：完整路径，不加扩展名。
     *             3：完整路径，加扩展名.wav。
     */
    public String buildPath(int type) {
        // A type outside 0 to 3 falls through the switch and returns this empty string.
        String path = "";
        // Every type is built from stripExtension of row slot 4 plus the index, so each item gets
        // its own name: "unit1.mp3" at index 3 gives "unit13", and type 3 gives audioDir +
        // "unit13.wav".
        Object[] rows = page.records.get(index);
        StringBuilder builder;
        switch (type) {
            case 0:
                builder = new StringBuilder();
                builder.append(stripExtension((String) rows[4]));
                builder.append(index);
                path = builder.toString();
                break;
            case 1:
                builder = new StringBuilder();
                builder.append(stripExtension((String) rows[4]));
                builder.append(index);
                builder.append(".wav");
                path = builder.toString();
                break;
            case 2:
                builder = new StringBuilder();
                builder.append(audioDir);
                builder.append(stripExtension((String) rows[4]));
                builder.append(index);
                path = builder.toString();
                break;
            case 3:
                builder = new StringBuilder();
                builder.append(audioDir);
                builder.append(stripExtension((String) rows[4]));
                builder.append(index);
                builder.append(".wav");
                path = builder.toString();
                break;
        }
        return path;
    }


    /**
     * Bounds one play of the current item to its computed length; the player started at start
     * would otherwise run past end.
     */
    public class PlaybackCountdown extends CountDownTimer {
        public PlaybackCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override  // 计时结束
        public void onFinish() {
            // Callbacks can arrive after the activity has begun finishing, and then they do
            // nothing.
            if (activity.isFinishing()) return;
            if (player == null) return;
            // In record mode it pauses only if primary play is still running, so a play that was
            // already stopped is left alone.
            if (withRecord) {
                if (state == STATE_PRIMARY_PLAY) {
                    player.pause();
                    state = STATE_IDLE;
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                }
            } else {
                player.pause();
                if (looping) {
                    // Wraps around the range: with minIndex 2 and maxIndex 4 the order is 2, 3, 4,
                    // 2, and so on.
                    index = index >= maxIndex ? minIndex : index + 1;
                    // If the next item fails to load, the player stays paused and no new timer
                    // starts.
                    if (loadItem()) {
                        player.seekTo((int) (start * 1000.0)); // start 单位：秒
                        player.start();
                        AnimationDrawable animationDrawable = (AnimationDrawable) playButton.getDrawable();
                        animationDrawable.start();// 开始动画
                        playbackTimer = new PlaybackCountdown(duration, 1000); //单位：毫秒
                        playbackTimer.start();
                        scoreText.setText(String.valueOf(duration / 1000));
                    }
                } else {
                    // Without looping, one item plays and then the dialog closes.
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing()) return;
            // In record mode this timer writes text only while state is recording; outside record
            // mode the countdown goes to scoreText.
            if (withRecord) {

                if (state == STATE_RECORDING) {
                    long sec = millisUntilFinished / 1000;
                    String temp = String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", sec);
                    recordText.setText(temp);
                }
            } else {
                scoreText.setText(String.valueOf((int) (millisUntilFinished / 1000))); //秒
            }

        }
    }

    /**
     * Hides the progress bar and writes the received score and message into scoreText as HTML.
     */
    public class ScoreCallback implements ScoreListener {
        public ScoreCallback() {
        }

        @Override
        public void onScore(int status, String score, int code, String message) {
            scoreProgress.setVisibility(View.GONE);
            scoreText.setText(Html.fromHtml("得分：<font color=\"blue\"><b>" + score + "</b></font>——" + message));
        }
    }


    /**
     * 停止按钮点击监听器
     */
    public class StopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Acts only in record mode and branches on state; in any other mode clicks are
            // ignored.
            if (activity.isFinishing()) {
                return;
            }

            if (withRecord) {
                if (state == STATE_PRIMARY_PLAY && player != null) {
                    // The timer is cancelled first so its onFinish does not act on the stopped
                    // player; after stop the player needs preparing again, which PlayClickListener
                    // does before each play.
                    playbackTimer.cancel();
                    player.stop();
                    AnimationDrawable anim = (AnimationDrawable) playButton.getDrawable();
                    if (null != anim) {
                        anim.stop();
                        // Rewinds the animation to its first frame.
                        anim.selectDrawable(0);
                    }
                    state = STATE_IDLE;
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                } else if (state == STATE_PLAY_RECORD && player != null) {
                    state = STATE_IDLE;
                    recordPlayer.stop();
                    // reset lets PlayRecordClickListener set a data source on the next replay.
                    recordPlayer.reset();
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                    AnimationDrawable anim = (AnimationDrawable) playRecordButton.getDrawable();
                    if (null != anim) {
                        anim.stop();
                        anim.selectDrawable(0);
                    }
                    // Restores the idle prompt from duration, which holds seconds in record mode.
                    String temp = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", duration);
                    recordText.setText(temp);
                } else if (state == STATE_RECORDING && recorder != null) {
                    // Cancelling the timer keeps its onFinish from stopping a later recording.
                    recordTimer.cancel();
                    recorder.stopRecord();
                    // Clearing the reference makes the next record click fetch the holder instance
                    // again.
                    recorder = null;
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                }
            }
        }
    }

    /**
     * 播放事件监听器(点击图片播放音频)
     */
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Reached only in record mode, where these listeners are set, and only from idle.
            if (state != STATE_IDLE) return;
            if (withRecord) {
                stopButton.setImageResource(R.drawable.ic_stop);
                state = STATE_PRIMARY_PLAY; // 原音播放状态
                player.pause();
                try {
                    // The player may be stopped from an earlier play, so each click resets it and
                    // prepares it again from loadedPath rather than just restarting it.
                    player.reset(); //恢复到未初始化状态
                    player.setDataSource(loadedPath); // 设置播放管理器的音频播放路径
                    player.prepare(); // 准备开始播放 (调用此方法,MediaPlayer就会进入到prepared状态)
                    player.seekTo((int) (start * 1000.0)); //传入的position参数的单位是毫秒类型
                    player.start(); // 开始播放
                    AnimationDrawable animationDrawable = (AnimationDrawable) playButton.getDrawable();
                    animationDrawable.start();// 开始动画
                    // The length is worked out again in milliseconds because duration holds
                    // seconds in record mode; e.g. start 2.5 and end 6.0 give 3500.
                    int mil = (end < 0.001 && start < 0.001) ? player.getDuration() : (int) ((end - start) * 1000);
                    playbackTimer = new PlaybackCountdown(mil, 1000);
                    playbackTimer.start(); //单位：毫秒
                } catch (IOException e) {
                    e.printStackTrace();
                    state = STATE_IDLE;
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                }
            }
        }
    }


    /**
     * 播放录音按钮点击监听器
     */
    public class PlayRecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!withRecord || state != STATE_IDLE) return;
            // Plays the wav that buildPath(3) gives for the current index; if no such file exists
            // the click is ignored.
            String path = buildPath(3);
            File file = new File(path);
            if (!file.exists()) return;
            stopButton.setImageResource(R.drawable.ic_stop);
            try {
                state = STATE_PLAY_RECORD; // 录音播放状态
                recordPlayer.reset(); //恢复到未初始化状态
                recordPlayer.setDataSource(path); // 设置播放管理器的音频播放路径
                recordPlayer.prepare(); // 准备开始播放 (调用此方法,MediaPlayer就会进入到prepared状态)
                recordPlayer.start(); // 开始播放
                AnimationDrawable animationDrawable = (AnimationDrawable) playRecordButton.getDrawable();
                animationDrawable.start(); // 开始动画
            } catch (IOException e) {
                e.printStackTrace();
                state = STATE_IDLE;
                stopButton.setImageResource(R.drawable.ic_stop_u);
            }
        }
    }

    /**
     * 录音按钮及录音提示点击监听器
     */
    public class RecordClickListener implements View.OnClickListener {
        public final SpeechPracticeDialog dialog = SpeechPracticeDialog.this;

        @Override
        public void onClick(View view) {
            if (state != STATE_IDLE) return;
            stopButton.setImageResource(R.drawable.ic_stop);
            state = STATE_RECORDING;
            // The recorder gets audioDir plus buildPath(0), the item name without extension, as
            // its file prefix.
            String fileName = buildPath(0);
            String filePath = StringUtils.appendTwoTexts(new StringBuilder(), audioDir, fileName);
            if (recorder == null) {
                // The recorder is a shared instance from the holder, set up again here for every
                // recording.
                recorder = AudioRecorder.RecorderHolder.recorder;
            }
            // 准备录音：16kHz 单声道 16 位 PCM
            AudioRecorder prepared = recorder;
            prepared.listener = new RecordCallback(this, filePath, fileName);
            prepared.filePrefix = filePath;
            // 16 kHz, mono, 16-bit PCM, with the platform's minimum buffer size for that format.
            prepared.bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            prepared.audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, prepared.bufferSize);
            prepared.status = AudioRecorder.Status.STATUS_READY;
            AnimationDrawable anim = (AnimationDrawable) recordButton.getDrawable();
            if (anim != null) {
                anim.start();// 开始动画
            }
            // duration is in seconds in record mode, capped at 59 by loadItem, so e.g. 4 gives a
            // 4000 ms limit.
            recordTimer = new RecordCountdown(duration * 1000, 1000); //单位：毫秒
            recordTimer.start();//开始计时

            // 开始录音
            AudioRecorder started = recorder;
            // Either check throws IllegalStateException out of the click handler.
            if (started.status == AudioRecorder.Status.STATUS_NO_READY || TextUtils.isEmpty(started.filePrefix)) {
                throw new IllegalStateException("录音尚未初始化,请检查是否禁止了录音权限~");
            }
            if (started.status == AudioRecorder.Status.STATUS_START) {
                throw new IllegalStateException("正在录音");
            }
            Log.d("uyuAudioRecorder", "===startRecord===" + started.audioRecord.getState());
            started.startTime = System.currentTimeMillis();
            started.audioRecord.startRecording();
            // AudioRecordTask runs on its own thread, so the click handler returns at once.
            new Thread(new AudioRecordTask(started)).start();
        }
    }

    /**
     * Limits a recording to duration seconds and shows the seconds left while recording.
     */
    public class RecordCountdown extends CountDownTimer {
        public final int secs;

        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The limit in whole seconds, e.g. 4000 ms gives 4; onTick ignores values outside 0 to
            // secs.
            secs = (int) (millisInFuture / 1000);
        }

        @Override  // 计时结束
        public void onFinish() {
            if (activity.isFinishing()) return;
            if (recorder != null) {
                // Stops the recording when time runs out, unless the stop button has already
                // stopped it and cleared recorder.
                recorder.stopRecord();
            }
            recorder = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing()) return;
            if (recorder == null) return;
            if (state == STATE_RECORDING) {
                int sec = (int) (millisUntilFinished / 1000);
                if (sec < 0 || sec > secs) return;
                String temp = String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", sec);
                recordText.setText(temp);
            }
        }
    }
}
