/*
 * Reacts to a choice among radioButton1, radioButton2 and radioButton1_1 in FindPayFragment. It
 * first resets every later step, then reveals the next one. radioButton1 and radioButton2 show
 * groupA. radioButton1_1 hides groupA and shows a fixed contact instruction in textA instead. The
 * listener keeps no state of its own; each callback only toggles views that the fragment owns or
 * that were passed to the constructor.
 */
package app.findpay.listeners;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.FindPayFragment;

public final class PayChannelCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final FindPayFragment fragment;
    public final RadioGroup groupA;
    public final RadioGroup groupB;
    public final TextView textA;
    public final RadioGroup groupC;
    public final TextView textB;
    public final LinearLayout layoutBox;
    public final Button confirmButton;
    public final TextView textC;
    public final TextView textD;
    public final TextView textE;

    public PayChannelCheckListener(FindPayFragment fragment, RadioGroup groupA, RadioGroup groupB, TextView textA, RadioGroup groupC, TextView textB, LinearLayout layoutBox, Button confirmButton, TextView textC, TextView textD, TextView textE) {
        this.fragment = fragment;
        this.groupA = groupA;
        this.groupB = groupB;
        this.textA = textA;
        this.groupC = groupC;
        this.textB = textB;
        this.layoutBox = layoutBox;
        this.confirmButton = confirmButton;
        this.textC = textC;
        this.textD = textD;
        this.textE = textE;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        FindPayFragment fragment = PayChannelCheckListener.this.fragment;
        RadioGroup groupA = PayChannelCheckListener.this.groupA;
        RadioGroup groupB = PayChannelCheckListener.this.groupB;
        TextView textA = PayChannelCheckListener.this.textA;
        RadioGroup groupC = PayChannelCheckListener.this.groupC;
        TextView textB = PayChannelCheckListener.this.textB;
        LinearLayout layoutBox = PayChannelCheckListener.this.layoutBox;
        Button confirmButton = PayChannelCheckListener.this.confirmButton;
        TextView textC = PayChannelCheckListener.this.textC;
        TextView textD = PayChannelCheckListener.this.textD;
        TextView textE = PayChannelCheckListener.this.textE;
        // RadioGroup reports a checkedId of -1 after clearCheck, as when an earlier step resets
        // this group, so such callbacks do nothing. The isChecked test also requires one of this
        // step's own buttons to be on before anything changes.
        if (checkedId != -1 && (fragment.radioButton1.isChecked() || fragment.radioButton2.isChecked() || fragment.radioButton1_1.isChecked())) {
            // Everything below this step is reset before the new choice is shown. groupA loses its
            // selection, radioButton3 and radioButton4 are unchecked, and the later groups, hints,
            // buttons and both pay-code views are hidden, so no answer from a previous path stays
            // on screen.
            groupA.clearCheck();
            fragment.radioButton3.setChecked(false);
            fragment.radioButton4.setChecked(false);
            groupB.setVisibility(View.GONE);
            textA.setVisibility(View.GONE);
            groupC.setVisibility(View.GONE);
            textB.setVisibility(View.GONE);
            layoutBox.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            textC.setVisibility(View.GONE);
            textD.setVisibility(View.GONE);
            fragment.wxPayCodeView.setVisibility(View.GONE);
            fragment.aliPayCodeView.setVisibility(View.GONE);
            textE.setVisibility(View.GONE);
            if (checkedId == R.id.radioButton1 || checkedId == R.id.radioButton2) {
                groupA.setVisibility(View.VISIBLE);
                textA.setVisibility(View.GONE);
            } else if (checkedId == R.id.radioButton1_1) {
                groupA.setVisibility(View.GONE);
                textA.setVisibility(View.VISIBLE);
                textA.setText("请您搜索并关注微信公众号“示例课堂”，与客服联系，并提供您付款的微信或支付宝订单单号。");
            }
        }
    }
}
