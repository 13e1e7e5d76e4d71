package app.findpay.listeners;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.FindPayFragment;

/**
 * Top step of the form. Choosing radioButtonA or radioButtonB resets every later step, then either
 * shows payTypeGroup or navigates to the book selection screen.
 */
public final class PayTypeCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final FindPayFragment fragment;
    public final RadioGroup payTypeGroup;
    public final RadioGroup subTypeGroup;
    public final RadioGroup detailGroup;
    public final TextView hintText;
    public final RadioGroup extraGroup;
    public final TextView textB;
    public final LinearLayout layoutBox;
    public final Button confirmButton;
    public final TextView textC;
    public final TextView textD;
    public final TextView textE;

    public PayTypeCheckListener(FindPayFragment fragment, RadioGroup payTypeGroup, RadioGroup subTypeGroup, RadioGroup detailGroup, TextView hintText, RadioGroup extraGroup, TextView textB, LinearLayout layoutBox, Button confirmButton, TextView textC, TextView textD, TextView textE) {
        this.fragment = fragment;
        this.payTypeGroup = payTypeGroup;
        this.subTypeGroup = subTypeGroup;
        this.detailGroup = detailGroup;
        this.hintText = hintText;
        this.extraGroup = extraGroup;
        this.textB = textB;
        this.layoutBox = layoutBox;
        this.confirmButton = confirmButton;
        this.textC = textC;
        this.textD = textD;
        this.textE = textE;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        FindPayFragment fragment = PayTypeCheckListener.this.fragment;
        RadioGroup payTypeGroup = PayTypeCheckListener.this.payTypeGroup;
        RadioGroup subTypeGroup = PayTypeCheckListener.this.subTypeGroup;
        RadioGroup detailGroup = PayTypeCheckListener.this.detailGroup;
        TextView hintText = PayTypeCheckListener.this.hintText;
        RadioGroup extraGroup = PayTypeCheckListener.this.extraGroup;
        TextView textB = PayTypeCheckListener.this.textB;
        LinearLayout layoutBox = PayTypeCheckListener.this.layoutBox;
        Button confirmButton = PayTypeCheckListener.this.confirmButton;
        TextView textC = PayTypeCheckListener.this.textC;
        TextView textD = PayTypeCheckListener.this.textD;
        TextView textE = PayTypeCheckListener.this.textE;
        // Clearing this group reports -1, which is ignored, as is any call with neither own button
        // checked. So a reset happens only on a real choice.
        if (checkedId != -1 && (fragment.radioButtonA.isChecked() || fragment.radioButtonB.isChecked())) {
            // Unchecks the next step through the group and also button by button.
            // PayChannelCheckListener reads these buttons' isChecked states, so none may stay
            // checked.
            payTypeGroup.clearCheck();
            fragment.radioButton1.setChecked(false);
            fragment.radioButton2.setChecked(false);
            fragment.radioButton1_1.setChecked(false);
            // Hides every view below this step, including both payment code views, so a new choice
            // starts from an empty form.
            subTypeGroup.setVisibility(View.GONE);
            detailGroup.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            extraGroup.setVisibility(View.GONE);
            textB.setVisibility(View.GONE);
            layoutBox.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            textC.setVisibility(View.GONE);
            textD.setVisibility(View.GONE);
            fragment.wxPayCodeView.setVisibility(View.GONE);
            fragment.aliPayCodeView.setVisibility(View.GONE);
            textE.setVisibility(View.GONE);
            if (checkedId == R.id.radioButtonA) {
                payTypeGroup.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.radioButtonB) {
                // radioButtonB leaves this screen instead of showing a next step. All later steps
                // stay hidden.
                fragment.activity.navController.navigate(R.id.navigation_selectbook);
            }
        }
    }
}
