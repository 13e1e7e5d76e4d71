/*
 * Handles the first choice, between radioButtonA and radioButtonB, and resets the whole flow below
 * it. radioButtonA reveals payTypeGroup so the user can go on with radioButton1, radioButton2 or
 * radioButton1_1. radioButtonB leaves this screen by navigating to navigation_selectbook. Both
 * paths first clear payTypeGroup and hide the later groups, hints, code box, query button and
 * pay-code views.
 */
package app.findpay.listeners;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.FindPayFragment;

public final class PayTypeCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final FindPayFragment fragment;
    public final RadioGroup payTypeGroup;
    public final RadioGroup deviceGroup;
    public final RadioGroup channelGroup;
    public final TextView contactText;
    public final RadioGroup proofGroup;
    public final TextView methodHint;
    public final LinearLayout codeBox;
    public final Button queryButton;
    public final TextView codeLabel;
    public final TextView payCodeHint;
    public final TextView queryHint;

    public PayTypeCheckListener(FindPayFragment fragment, RadioGroup payTypeGroup, RadioGroup deviceGroup, RadioGroup channelGroup, TextView contactText, RadioGroup proofGroup, TextView methodHint, LinearLayout codeBox, Button queryButton, TextView codeLabel, TextView payCodeHint, TextView queryHint) {
        this.fragment = fragment;
        this.payTypeGroup = payTypeGroup;
        this.deviceGroup = deviceGroup;
        this.channelGroup = channelGroup;
        this.contactText = contactText;
        this.proofGroup = proofGroup;
        this.methodHint = methodHint;
        this.codeBox = codeBox;
        this.queryButton = queryButton;
        this.codeLabel = codeLabel;
        this.payCodeHint = payCodeHint;
        this.queryHint = queryHint;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // The -1 from clearCheck, and any callback while neither radioButtonA nor radioButtonB is
        // checked, is ignored.
        if (checkedId != -1 && (fragment.radioButtonA.isChecked() || fragment.radioButtonB.isChecked())) {
            // payTypeGroup is cleared and its three buttons unchecked, so the next step starts
            // with nothing chosen.
            payTypeGroup.clearCheck();
            fragment.radioButton1.setChecked(false);
            fragment.radioButton2.setChecked(false);
            fragment.radioButton1_1.setChecked(false);
            deviceGroup.setVisibility(View.GONE);
            channelGroup.setVisibility(View.GONE);
            contactText.setVisibility(View.GONE);
            proofGroup.setVisibility(View.GONE);
            methodHint.setVisibility(View.GONE);
            codeBox.setVisibility(View.GONE);
            queryButton.setVisibility(View.GONE);
            codeLabel.setVisibility(View.GONE);
            payCodeHint.setVisibility(View.GONE);
            fragment.wxPayCodeView.setVisibility(View.GONE);
            fragment.aliPayCodeView.setVisibility(View.GONE);
            queryHint.setVisibility(View.GONE);
            if (checkedId == R.id.radioButtonA) {
                payTypeGroup.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.radioButtonB) {
                fragment.activity.navController.navigate(R.id.navigation_selectbook);
            }
        }
    }
}
