package app.helper;

import android.text.TextUtils;

import app.listeners.recorder.SpeechPracticeDialog;
import app.video.TaskFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Uploads a recording for scoring and maps the reply to onScore codes: 101 cancelled, -1 empty
 * reply, -2 not JSON, -3 server error, -4 no result, -5 rejected score, 0 success.
 */
public class AudioScoreTask implements HttpTask.TaskCallback {
    public final ScoreListener listener;
    public final String requestId;

    public AudioScoreTask(String refText, String scoreText, String filePath, int unitId, String mode, ScoreListener listener) {
        this.listener = listener;
        HashMap<String, String> params = new HashMap<>();
        params.put("unitid", String.valueOf(unitId));
        params.put("format", mode);
        // Request code 21; the nonce is kept so the reply can be matched to this request.
        HttpTask task = new HttpTask("https://app.example/Ufiles/audioscore", 21, params, this);
        this.requestId = task.nonce;
        task.part = new HttpTask.FormPart("AudioScore", scoreText, refText, filePath);
        // The upload starts as soon as the object is constructed.
        task.executeOnExecutor(TaskFragment.executor, new String[0]);
    }

    @Override
    public void onStart(String nonce) {

    }

    @Override
    public void onProgress(String nonce, int bytesSent, int totalBytes) {
    }

    @Override
    public void onCancel(String nonce) {
        // The listener must be a SpeechPracticeDialog.ScoreCallback, because of the cast.
        if (this.listener != null) {
            ((SpeechPracticeDialog.ScoreCallback) this.listener).onScore(101, "", 0, "101：网络连接中断。");
        }
    }

    @Override
    public void onFinish(HttpTask task, TaskResult result) {
        if (TextUtils.isEmpty(result.text)) {
            if (this.listener != null) {
                ((SpeechPracticeDialog.ScoreCallback) this.listener).onScore(-1, "", 0, "-1：打分出现错误。");
            }
            return;
        }
        JSONArray array;
        try {
            array = new JSONArray(result.text);
        } catch (JSONException e) {
            if (this.listener != null) {
                ((SpeechPracticeDialog.ScoreCallback) this.listener).onScore(-2, "", 0, "-2：打分出现错误。");
            }
            return;
        }

        // Expected reply: [errorCode, message, requestCode, nonce, [score, message, mode]].
        int errorCode = array.optInt(0, -1);
        String msg = array.optString(1, "");
        if (errorCode != 0) {
            if (this.listener != null) {
                ((SpeechPracticeDialog.ScoreCallback) this.listener).onScore(-3, "", 0, "-3：打分出现错误。");
            }
            return;
        }
        int id = array.optInt(2, 0);
        String name = array.optString(3, "");
        // The server message is copied into result.error only when no error text is already set.
        if (result.error.equals("")) {
            result.error = msg;
        }
        // only the answer to this task's own request is handled
        if (id != 21) {
            // A reply for another request returns without any callback, so the listener is not
            // notified.
            return;
        } else if (!name.equals(this.requestId)) {
            return;
        }

        JSONArray obj = array.optJSONArray(4);
        if (obj == null) {
            if (this.listener != null) {
                ((SpeechPracticeDialog.ScoreCallback) this.listener).onScore(-4, "", 0, "-4：打分出现错误。");
            }
            return;
        }
        // Missing fields fall back to score "0", the default encouragement text and mode 0.
        String score = obj.optString(0, "0");
        String msg2 = obj.optString(1, "加油哦～");
        int mode = obj.optInt(2, 0);
        // The score is compared as text, so only exactly "-1.0" is rejected; "-1" would be
        // reported as a score.
        if (score.equals("-1.0")) {
            if (this.listener != null) {
                ((SpeechPracticeDialog.ScoreCallback) this.listener).onScore(-5, "", 0, "-5：打分失败，请重试。");
            }
            return;
        }
        if (this.listener != null) {
            ((SpeechPracticeDialog.ScoreCallback) this.listener).onScore(0, score, mode, msg2);
        }
    }

    /**
     * Hears the score; callers cast it to SpeechPracticeDialog.ScoreCallback.
     */
    public interface ScoreListener {
        void onScore(int status, String score, int code, String message);
    }
}
