/*
 * Uploads a recording for scoring and turns the server's JSON reply into exactly one call on a
 * ScoreListener. The constructor builds the form parameters, starts an HttpTask with function id
 * 21 on the shared executor and keeps that task's nonce. onFinish reports a negative status for
 * empty text, unparsable JSON, a nonzero server error code, missing score data or a failed score,
 * and status 0 with the score otherwise. onCancel reports 101, and replies for another function id
 * or nonce are dropped without calling the listener.
 */
package app.helper;

import android.text.TextUtils;

import app.video.TaskFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioScoreTask implements HttpTask.TaskCallback {
    public final ScoreListener listener;
    /**
     * Copied from the HttpTask so onFinish can match the reply to this upload.
     */
    public final String nonce;

    public AudioScoreTask(String refText, String fileName, String filePath, int unitId, String format, ScoreListener listener) {
        this.listener = listener;
        HashMap<String, String> params = new HashMap<>();
        params.put("unitid", String.valueOf(unitId));
        params.put("format", format);
        HttpTask task = new HttpTask("https://app.example/Ufiles/audioscore", 21, params, this);
        this.nonce = task.nonce;
        // The part carrying the file and reference text is set before the task goes to the
        // executor.
        task.part = new HttpTask.FormPart("AudioScore", fileName, refText, filePath);
        task.executeOnExecutor(TaskFragment.executor);
    }

    @Override
    public void onStart(String url) {

    }

    @Override
    public void onProgress(String url, int progress, int pos) {
    }

    @Override
    public void onCancel(String url) {
        if (this.listener != null) {
            this.listener.onScore(101, "", 0, "101：网络连接中断。");
        }
    }

    @Override
    public void onFinish(HttpTask task, TaskResult result) {
        if (TextUtils.isEmpty(result.text)) {
            if (this.listener != null) {
                this.listener.onScore(-1, "", 0, "-1：打分出现错误。");
            }
            return;
        }
        JSONArray array;
        try {
            // The reply is one JSON array: index 0 error code, 1 message, 2 function id, 3 nonce,
            // 4 score data.
            array = new JSONArray(result.text);
        } catch (JSONException e) {
            if (this.listener != null) {
                this.listener.onScore(-2, "", 0, "-2：打分出现错误。");
            }
            return;
        }

        // A missing error code defaults to -1, so it counts as a server error.
        int errorCode = array.optInt(0, -1);
        String msg = array.optString(1, "");
        if (errorCode != 0) {
            if (this.listener != null) {
                this.listener.onScore(-3, "", 0, "-3：打分出现错误。");
            }
            return;
        }
        int funcId = array.optInt(2, 0);
        String replyNonce = array.optString(3, "");
        // The server message fills result.error only when no error text is already set.
        if (result.error.equals("")) {
            result.error = msg;
        }
        // only the answer to this task's own request is handled
        if (funcId != 21) {
            return;
        } else if (!replyNonce.equals(this.nonce)) {
            return;
        }

        JSONArray scoreData = array.optJSONArray(4);
        if (scoreData == null) {
            if (this.listener != null) {
                this.listener.onScore(-4, "", 0, "-4：打分出现错误。");
            }
            return;
        }
        // Score data is an array of score text, message and mode, defaulting to "0", a cheer-up
        // text and 0.
        String score = scoreData.optString(0, "0");
        String scoreMessage = scoreData.optString(1, "加油哦～");
        int mode = scoreData.optInt(2, 0);
        // A score of exactly the text -1.0 means scoring failed and becomes status -5.
        if (score.equals("-1.0")) {
            if (this.listener != null) {
                this.listener.onScore(-5, "", 0, "-5：打分失败，请重试。");
            }
            return;
        }
        if (this.listener != null) {
            // The mode goes in as the code argument.
            this.listener.onScore(0, score, mode, scoreMessage);
        }
    }

    /**
     * Hears the outcome of one scoring upload.
     */
    public interface ScoreListener {
        void onScore(int status, String score, int code, String message);
    }
}
