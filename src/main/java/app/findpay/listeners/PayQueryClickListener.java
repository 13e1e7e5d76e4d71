/*
 * Runs when the query button is tapped and turns the current selections into one of several
 * recovery requests or navigations. payTypeGroup picks between radioButton1 and radioButton2.
 * channelGroup picks radioButton5, radioButton6 or radioButton7, and userGroup or codeInput supply
 * the rest. Each request is an HttpTask started on TaskFragment.executor with fragment.activity;
 * nothing here waits for or reads its result. If payTypeGroup or channelGroup has no matching
 * selection, no request or navigation follows.
 */
package app.findpay.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.FindPayFragment;
import com.cysaren.pzdd.wxapi.WXEntryActivity;

import app.strings.StringUtils;
import app.helper.AppUtils;
import app.helper.HttpTask;
import app.video.TaskFragment;

import java.util.HashMap;

public final class PayQueryClickListener implements View.OnClickListener {
    public final FindPayFragment fragment;
    public final RadioGroup payTypeGroup;
    public final RadioGroup channelGroup;
    public final RadioGroup userGroup;
    public final EditText codeInput;

    public PayQueryClickListener(FindPayFragment fragment, RadioGroup payTypeGroup, RadioGroup channelGroup, RadioGroup userGroup, EditText codeInput) {
        this.fragment = fragment;
        this.payTypeGroup = payTypeGroup;
        this.channelGroup = channelGroup;
        this.userGroup = userGroup;
        this.codeInput = codeInput;
    }

    @Override
    public final void onClick(View v) {
        FindPayFragment fragment = PayQueryClickListener.this.fragment;
        RadioGroup payTypeGroup = PayQueryClickListener.this.payTypeGroup;
        RadioGroup channelGroup = PayQueryClickListener.this.channelGroup;
        RadioGroup userGroup = PayQueryClickListener.this.userGroup;
        EditText codeInput = PayQueryClickListener.this.codeInput;
        // The shared config flag is cleared on every tap, before any branch is chosen, even when
        // no request follows.
        MainApp.appConfig.queryInProgress = false;
        if (payTypeGroup.getCheckedRadioButtonId() == R.id.radioButton1) {
            if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton5) {
                // usertype combines channel and user choice. radioButton5 gives 0 for radioButton8
                // and 2 otherwise, radioButton6 gives 1 and 3, and radioButton7 always sends 101.
                // Any userGroup state other than radioButton8, including no selection, takes the
                // otherwise value. Example: radioButton6 with radioButton9 checked sends usertype
                // "3" plus the current bookid to the ALIpay endpoint.
                int usertype;
                if (userGroup.getCheckedRadioButtonId() == R.id.radioButton8) {
                    usertype = 0;
                } else {
                    usertype = 2;
                }
                HashMap<String, String> parmss = new HashMap<>();
                parmss.put("usertype", String.valueOf(usertype));
                parmss.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                new HttpTask("https://service.example/WXpay/finduserbook", 75, parmss, fragment.activity).executeOnExecutor(TaskFragment.executor);
            } else if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton6) {
                int usertype;
                if (userGroup.getCheckedRadioButtonId() == R.id.radioButton8) {
                    usertype = 1;
                } else {
                    usertype = 3;
                }
                HashMap<String, String> parmss = new HashMap<>();
                parmss.put("usertype", String.valueOf(usertype));
                parmss.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                new HttpTask("https://service.example/ALIpay/finduserbook", 76, parmss, fragment.activity).executeOnExecutor(TaskFragment.executor);
            } else if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton7) {
                // radioButton7 has no userGroup step, so usertype is fixed.
                int usertype = 101;
                // The map starts with usertype from StringUtils.singletonMap, and bookid is added
                // to it.
                HashMap<String, String> parmss = StringUtils.singletonMap("usertype", String.valueOf(usertype));
                parmss.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                new HttpTask("https://service.example/Qcodepay/finduserbook", 77, parmss, fragment.activity).executeOnExecutor(TaskFragment.executor);
            }
        } else if (payTypeGroup.getCheckedRadioButtonId() == R.id.radioButton2) {
            if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton5) {
                // radioButton8 hands off to WXEntryActivity instead of sending a request from
                // here.
                if (userGroup.getCheckedRadioButtonId() == R.id.radioButton8) {
                    fragment.startActivity(new Intent(fragment.activity, WXEntryActivity.class));
                } else if (userGroup.getCheckedRadioButtonId() == R.id.radioButton9) {
                    // radioButton9 sends the fragment's tradeNo together with this device's id.
                    String server = "https://service.example/Ufiles2/querycodeuser";
                    String deviceid = AppUtils.deviceId();
                    HashMap<String, String> parmss = new HashMap<>();
                    parmss.put("tradeno", fragment.tradeNo);
                    parmss.put("deviceid", deviceid);
                    new HttpTask(server, 64, parmss, fragment.activity).executeOnExecutor(TaskFragment.executor);
                }
            } else if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton6) {
                if (userGroup.getCheckedRadioButtonId() == R.id.radioButton8) {
                    // For this channel, radioButton8 navigates to navigation_alifind instead of
                    // starting an activity.
                    fragment.activity.navController.navigate(R.id.navigation_alifind);
                } else if (userGroup.getCheckedRadioButtonId() == R.id.radioButton9) {
                    // Same endpoint, numeric argument and parameters as the radioButton5 case
                    // above.
                    String server = "https://service.example/Ufiles2/querycodeuser";
                    String deviceid = AppUtils.deviceId();
                    HashMap<String, String> parmss = new HashMap<>();
                    parmss.put("tradeno", fragment.tradeNo);
                    parmss.put("deviceid", deviceid);
                    new HttpTask(server, 64, parmss, fragment.activity).executeOnExecutor(TaskFragment.executor);
                }
            } else if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton7) {
                String code = codeInput.getText().toString();
                // The code must be exactly 16 characters by String.length, with no trimming. A
                // 16-character code typed with a trailing space has length 17 and gets the toast
                // instead of a request.
                if (code.length() == 16) {
                    String server = "https://service.example/Qcodepay/findolduser";
                    String deviceid = AppUtils.deviceId();
                    HashMap<String, String> parmss = new HashMap<>();
                    parmss.put("qcode", code);
                    parmss.put("deviceid", deviceid);
                    new HttpTask(server, 78, parmss, fragment.activity).executeOnExecutor(TaskFragment.executor);
                } else {
                    Toast.makeText(fragment.activity, "验证码长度不正确，请检查。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
