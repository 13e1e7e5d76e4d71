/*
 * Reads and changes only views owned by FindPayFragment or passed in, and keeps no state between
 * callbacks. Each accepted change ends by posting a ScrollToBottomOnMethod for scrollView.
 */
package app.findpay.listeners;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.FindPayFragment;

/**
 * Third step. radioButton3 shows the group holding radioButton5 to radioButton7. radioButton4
 * hides that group and shows only the instruction text in methodHint. Either way, later steps are
 * reset first.
 */
public final class PayMethodCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final FindPayFragment fragment;
    public final RadioGroup channelGroup;
    public final RadioGroup proofGroup;
    public final TextView codeLabel;
    public final LinearLayout codeBox;
    public final Button queryButton;
    public final TextView payCodeHint;
    public final TextView queryHint;
    public final TextView contactText;
    public final TextView methodHint;
    public final ScrollView scrollView;

    public PayMethodCheckListener(FindPayFragment fragment, RadioGroup channelGroup, RadioGroup proofGroup, TextView codeLabel, LinearLayout codeBox, Button queryButton, TextView payCodeHint, TextView queryHint, TextView contactText, TextView methodHint, ScrollView scrollView) {
        this.fragment = fragment;
        this.channelGroup = channelGroup;
        this.proofGroup = proofGroup;
        this.codeLabel = codeLabel;
        this.codeBox = codeBox;
        this.queryButton = queryButton;
        this.payCodeHint = payCodeHint;
        this.queryHint = queryHint;
        this.contactText = contactText;
        this.methodHint = methodHint;
        this.scrollView = scrollView;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // A -1 callback, as sent when an earlier step clears this group, or one with neither
        // radioButton3 nor radioButton4 on, changes nothing.
        if (checkedId != -1 && (fragment.radioButton3.isChecked() || fragment.radioButton4.isChecked())) {
            // The reset covers every view from the channel step onward, including both pay-code
            // views and contactText. Switching between radioButton3 and radioButton4 therefore
            // never leaves a code or contact hint on screen.
            channelGroup.clearCheck();
            fragment.radioButton5.setChecked(false);
            fragment.radioButton6.setChecked(false);
            fragment.radioButton7.setChecked(false);
            proofGroup.setVisibility(View.GONE);
            codeLabel.setVisibility(View.GONE);
            codeBox.setVisibility(View.GONE);
            queryButton.setVisibility(View.GONE);
            payCodeHint.setVisibility(View.GONE);
            queryHint.setVisibility(View.GONE);
            fragment.wxPayCodeView.setVisibility(View.GONE);
            fragment.aliPayCodeView.setVisibility(View.GONE);
            contactText.setVisibility(View.GONE);
            if (checkedId == R.id.radioButton3) {
                channelGroup.setVisibility(View.VISIBLE);
                methodHint.setVisibility(View.GONE);
            } else if (checkedId == R.id.radioButton4) {
                channelGroup.setVisibility(View.GONE);
                methodHint.setVisibility(View.VISIBLE);
                methodHint.setText("请使用您希望激活App的设备打开本App进行操作。");
            }
            // Posted so the scroll runs after this callback returns.
            new Handler().post(new ScrollToBottomOnMethod(scrollView));
        }
    }
}
