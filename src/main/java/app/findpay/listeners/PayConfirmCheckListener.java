/*
 * Handles the last choice, between radioButton8 and radioButton9, by setting up the confirm button
 * and, on one path, fetching a payment QR code. The button's background follows channelGroup
 * (radioButton5 or radioButton6) and its label follows typeGroup (radioButton1 or radioButton2).
 * Both groups are read at the moment of the change rather than stored. With radioButton9 and
 * typeGroup on radioButton2, the matching code view is shown and an HttpTask requests the code for
 * the current bookId. Each accepted change ends by posting a scroll to the bottom of scrollView.
 */
package app.findpay.listeners;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.FindPayFragment;

import app.helper.HttpTask;
import app.video.TaskFragment;

import java.util.HashMap;

public final class PayConfirmCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final FindPayFragment fragment;
    public final TextView textView;
    public final RadioGroup channelGroup;
    public final Button button;
    public final RadioGroup typeGroup;
    public final ScrollView scrollView;

    public PayConfirmCheckListener(FindPayFragment fragment, TextView textView, RadioGroup channelGroup, Button button, RadioGroup typeGroup, ScrollView scrollView) {
        this.fragment = fragment;
        this.textView = textView;
        this.channelGroup = channelGroup;
        this.button = button;
        this.typeGroup = typeGroup;
        this.scrollView = scrollView;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        FindPayFragment fragment = PayConfirmCheckListener.this.fragment;
        TextView textView = PayConfirmCheckListener.this.textView;
        RadioGroup channelGroup = PayConfirmCheckListener.this.channelGroup;
        Button button = PayConfirmCheckListener.this.button;
        RadioGroup typeGroup = PayConfirmCheckListener.this.typeGroup;
        ScrollView scrollView = PayConfirmCheckListener.this.scrollView;
        // A -1 from a clearCheck reset, or a callback while neither radioButton8 nor radioButton9
        // is on, leaves every view untouched.
        if (checkedId != -1 && (fragment.radioButton8.isChecked() || fragment.radioButton9.isChecked())) {
            // The radioButton8 path never shows a pay code: both code views and textView are
            // hidden, and only the button's look and label are set.
            if (checkedId == R.id.radioButton8) {
                fragment.wxPayCodeView.setVisibility(View.GONE);
                fragment.aliPayCodeView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                // Example: channelGroup on radioButton6 and typeGroup on radioButton2 give the
                // Alipay selector and the Alipay authorization label. If channelGroup has no
                // selection, neither branch runs, but the button is still made visible below with
                // whatever background and text it had.
                if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton5) {
                    button.setBackgroundResource(R.drawable.selector_button_wx);
                    if (typeGroup.getCheckedRadioButtonId() == R.id.radioButton1) {
                        button.setText("查询记录并恢复用户");
                    } else if (typeGroup.getCheckedRadioButtonId() == R.id.radioButton2) {
                        button.setText("微信授权以验证您的身份");
                    }
                } else if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton6) {
                    button.setBackgroundResource(R.drawable.selector_button_ali);
                    if (typeGroup.getCheckedRadioButtonId() == R.id.radioButton1) {
                        button.setText("查询记录并恢复用户");
                    } else if (typeGroup.getCheckedRadioButtonId() == R.id.radioButton2) {
                        button.setText("支付宝授权以验证您的身份");
                    }
                }
                button.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.radioButton9) {
                // With typeGroup on radioButton1 no code is needed, so both code views and
                // textView are hidden and only the query label is set.
                if (typeGroup.getCheckedRadioButtonId() == R.id.radioButton1) {
                    fragment.wxPayCodeView.setVisibility(View.GONE);
                    fragment.aliPayCodeView.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    button.setText("查询记录并恢复用户");
                } else if (typeGroup.getCheckedRadioButtonId() == R.id.radioButton2) {
                    // Only one code view is visible at a time, the one matching the checked
                    // channel, together with textView.
                    if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton5) {
                        fragment.wxPayCodeView.setVisibility(View.VISIBLE);
                        fragment.aliPayCodeView.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        //加载二维码信息
                        HashMap<String, String> parmss = new HashMap<>();
                        parmss.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                        new HttpTask("https://service.example/WXpay/getpaycode1", 61, parmss, fragment.activity).executeOnExecutor(TaskFragment.executor);
                    } else if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton6) {
                        fragment.wxPayCodeView.setVisibility(View.GONE);
                        fragment.aliPayCodeView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        //加载二维码信息
                        HashMap<String, String> parmss = new HashMap<>();
                        parmss.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                        new HttpTask("https://service.example/ALIpay/getpaycode1", 62, parmss, fragment.activity).executeOnExecutor(TaskFragment.executor);
                    }
                    // This label is set after either channel branch, including when channelGroup
                    // has no selection and no request was sent.
                    button.setText("支付完成后请点击此按钮确认身份");
                }
                // The background is picked after the label, so both radioButton9 sub-cases share
                // one colour rule keyed on the channel.
                if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton5) {
                    button.setBackgroundResource(R.drawable.selector_button_wx);
                } else if (channelGroup.getCheckedRadioButtonId() == R.id.radioButton6) {
                    button.setBackgroundResource(R.drawable.selector_button_ali);
                }
                button.setVisibility(View.VISIBLE);
            }
            // Posting defers the scroll until after this callback returns, instead of scrolling
            // while the visibility changes above are still being made.
            new Handler().post(new ScrollToBottomOnConfirm(scrollView));
        }
    }
}
