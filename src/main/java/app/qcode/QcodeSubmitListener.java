/*
 * Handles the code-submit click. When a book is already selected it only shows a toast; otherwise
 * it sends the 16-character code from the input field, with the book id, as request function 13,
 * and reports a wrong length by toast.
 */
package app.qcode;

import app.helper.HttpTask;
import app.strings.StringUtils;
import app.video.TaskFragment;

import android.view.View;
import android.widget.Toast;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.qcode.HasQcodeFragment;

import java.util.HashMap;

public final class QcodeSubmitListener implements View.OnClickListener {
    public final HasQcodeFragment fragment;

    public QcodeSubmitListener(HasQcodeFragment frag) {
        this.fragment = frag;
    }

    @Override
    public final void onClick(View view) {
        HasQcodeFragment frag = this.fragment;
        MainActivity activity;
        String msg;
        // A selected book counts as already purchased, so no request is sent.
        if (MainApp.appConfig.hasSelectedBook()) {
            activity = frag.activity;
            msg = "本用户已经购买此书，请勿在本机再使用验证码。";
        } else {
            String code = frag.codeInput.getText().toString();
            // a valid code has exactly 16 characters
            if (code.length() == 16) {
                HashMap<String, String> params = StringUtils.singletonMap("marketid", "C");
                params.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                params.put("qcode", code);
                params.put("usertype", "101");
                // The activity is the task's callback, so the reply goes there, not to this
                // listener.
                new HttpTask("https://app.example/Qcodepay/pay", 13, params, frag.activity)
                        .executeOnExecutor(TaskFragment.executor, new String[0]);
                return;
            }
            activity = frag.activity;
            msg = "验证码长度不正确，请检查。";
        }
        // Reached only on the two error paths, since a sent request returns early.
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

}
