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
 * hides that group and shows only the instruction text in textE. Either way, later steps are reset
 * first.
 */
public final class PayMethodCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final FindPayFragment fragment;
    public final RadioGroup groupA;
    public final RadioGroup groupB;
    public final TextView textA;
    public final LinearLayout layoutBox;
    public final Button actionButton;
    public final TextView textB;
    public final TextView textC;
    public final TextView textD;
    public final TextView textE;
    public final ScrollView scrollView;

    public PayMethodCheckListener(FindPayFragment fragment, RadioGroup groupA, RadioGroup groupB, TextView textA, LinearLayout layoutBox, Button actionButton, TextView textB, TextView textC, TextView textD, TextView textE, ScrollView scrollView) {
        this.fragment = fragment;
        this.groupA = groupA;
        this.groupB = groupB;
        this.textA = textA;
        this.layoutBox = layoutBox;
        this.actionButton = actionButton;
        this.textB = textB;
        this.textC = textC;
        this.textD = textD;
        this.textE = textE;
        this.scrollView = scrollView;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        FindPayFragment fragment = PayMethodCheckListener.this.fragment;
        RadioGroup groupA = PayMethodCheckListener.this.groupA;
        RadioGroup groupB = PayMethodCheckListener.this.groupB;
        TextView textA = PayMethodCheckListener.this.textA;
        LinearLayout layoutBox = PayMethodCheckListener.this.layoutBox;
        Button actionButton = PayMethodCheckListener.this.actionButton;
        TextView textB = PayMethodCheckListener.this.textB;
        TextView textC = PayMethodCheckListener.this.textC;
        TextView textD = PayMethodCheckListener.this.textD;
        TextView textE = PayMethodCheckListener.this.textE;
        ScrollView scrollView = PayMethodCheckListener.this.scrollView;
        // Ignores the -1 sent when PayChannelCheckListener clears this group, and any call where
        // neither radioButton3 nor radioButton4 is checked.
        if (checkedId != -1 && (fragment.radioButton3.isChecked() || fragment.radioButton4.isChecked())) {
            // Clears the group, then each button, because PayLoginCheckListener reads radioButton5
            // to radioButton7 directly.
            groupA.clearCheck();
            fragment.radioButton5.setChecked(false);
            fragment.radioButton6.setChecked(false);
            fragment.radioButton7.setChecked(false);
            // Hides all later views, including the payment code views, before deciding what to
            // show.
            groupB.setVisibility(View.GONE);
            textA.setVisibility(View.GONE);
            layoutBox.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            textB.setVisibility(View.GONE);
            textC.setVisibility(View.GONE);
            fragment.wxPayCodeView.setVisibility(View.GONE);
            fragment.aliPayCodeView.setVisibility(View.GONE);
            textD.setVisibility(View.GONE);
            if (checkedId == R.id.radioButton3) {
                groupA.setVisibility(View.VISIBLE);
                textE.setVisibility(View.GONE);
            } else if (checkedId == R.id.radioButton4) {
                groupA.setVisibility(View.GONE);
                textE.setVisibility(View.VISIBLE);
                textE.setText("请使用您希望激活App的设备打开本App进行操作。");
            }
            // The scroll is posted rather than done here, so it sees the layout after these
            // visibility changes.
            new Handler().post(new ScrollToBottomOnMethod(scrollView));
        }
    }
}
