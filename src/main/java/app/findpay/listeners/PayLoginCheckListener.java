/*
 * Handles the choice among radioButton5, radioButton6 and radioButton7 by resetting the confirm
 * step and showing what comes next. radioButton5 and radioButton6 lead to groupA, where the user
 * then picks radioButton8 or radioButton9. radioButton7 skips groupA and goes straight to
 * actionButton. On radioButton7, textD and layoutBox also appear only when groupB is on
 * radioButton2. Every accepted change ends by posting a scroll to the bottom.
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

public final class PayLoginCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final FindPayFragment fragment;
    public final RadioGroup groupA;
    public final TextView textA;
    public final TextView textB;
    public final TextView textC;
    public final TextView textD;
    public final LinearLayout layoutBox;
    public final Button actionButton;
    public final RadioGroup groupB;
    public final ScrollView scrollView;

    public PayLoginCheckListener(FindPayFragment fragment, RadioGroup groupA, TextView textA, TextView textB, TextView textC, TextView textD, LinearLayout layoutBox, Button actionButton, RadioGroup groupB, ScrollView scrollView) {
        this.fragment = fragment;
        this.groupA = groupA;
        this.textA = textA;
        this.textB = textB;
        this.textC = textC;
        this.textD = textD;
        this.layoutBox = layoutBox;
        this.actionButton = actionButton;
        this.groupB = groupB;
        this.scrollView = scrollView;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        FindPayFragment fragment = PayLoginCheckListener.this.fragment;
        RadioGroup groupA = PayLoginCheckListener.this.groupA;
        TextView textA = PayLoginCheckListener.this.textA;
        TextView textB = PayLoginCheckListener.this.textB;
        TextView textC = PayLoginCheckListener.this.textC;
        TextView textD = PayLoginCheckListener.this.textD;
        LinearLayout layoutBox = PayLoginCheckListener.this.layoutBox;
        Button actionButton = PayLoginCheckListener.this.actionButton;
        RadioGroup groupB = PayLoginCheckListener.this.groupB;
        ScrollView scrollView = PayLoginCheckListener.this.scrollView;
        // Ignores the -1 that clearCheck produces and any callback while none of radioButton5,
        // radioButton6 or radioButton7 is on.
        if (checkedId != -1 && (fragment.radioButton5.isChecked() || fragment.radioButton6.isChecked() || fragment.radioButton7.isChecked())) {
            // Clearing groupA and unchecking radioButton8 and radioButton9 means a later pick in
            // groupA always starts from no selection. Hiding both code views and textA to textC
            // removes anything the confirm step had shown.
            groupA.clearCheck();
            fragment.radioButton8.setChecked(false);
            fragment.radioButton9.setChecked(false);
            fragment.wxPayCodeView.setVisibility(View.GONE);
            fragment.aliPayCodeView.setVisibility(View.GONE);
            textA.setVisibility(View.GONE);
            textB.setVisibility(View.GONE);
            textC.setVisibility(View.GONE);
            // For the two channel choices the button stays hidden until the user picks in groupA,
            // so this path goes on through the confirm step.
            if (checkedId == R.id.radioButton5 || checkedId == R.id.radioButton6) {
                groupA.setVisibility(View.VISIBLE);
                textD.setVisibility(View.GONE);
                layoutBox.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            } else if (checkedId == R.id.radioButton7) {
                // Example: groupB on radioButton2 shows textD and layoutBox along with the button,
                // while radioButton1 shows only the button. With neither checked in groupB,
                // nothing below changes and actionButton keeps its previous visibility.
                if (groupB.getCheckedRadioButtonId() == R.id.radioButton1) {
                    groupA.setVisibility(View.GONE);
                    textD.setVisibility(View.GONE);
                    layoutBox.setVisibility(View.GONE);
                    actionButton.setBackgroundResource(R.drawable.selector_button_app);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText("查询记录并恢复用户");
                } else if (groupB.getCheckedRadioButtonId() == R.id.radioButton2) {
                    groupA.setVisibility(View.GONE);
                    textD.setVisibility(View.VISIBLE);
                    layoutBox.setVisibility(View.VISIBLE);
                    actionButton.setBackgroundResource(R.drawable.selector_button_app);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText("查询记录并恢复用户");
                }
            }
            new Handler().post(new ScrollToBottomOnLogin(scrollView));
        }
    }
}
