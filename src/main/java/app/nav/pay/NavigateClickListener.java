/*
 * Lets the user leave the payment-result screen by tapping its status button. This only works once
 * more than 3000 ms have passed since the fragment's startTime and while the button shows one
 * fixed prompt text. It then goes to order history when fromSource is 1, and to the buy page
 * otherwise.
 */
package app.nav.pay;

import android.view.View;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.aliapi.AlipayresultFragment;

public final class NavigateClickListener implements View.OnClickListener {
    public final AlipayresultFragment fragment;

    @Override
    public final void onClick(View view) {
        AlipayresultFragment fragment = this.fragment;
        boolean countdownExpired = System.currentTimeMillis() - fragment.startTime > 3000L;
        if(!countdownExpired) return;

        boolean buttonShowsPrompt = fragment.statusButton.getText().toString()
                .equals("\u652f\u4ed8\u5931\u8d25\uff0c\u6b63\u5728\u8fd4\u56de\u3002\u5982\u672a\u80fd\u8fd4\u56de\u8bf7\u70b9\u51fb\u3002");
        if(!buttonShowsPrompt) return;

        // Restamping startTime means a second tap within the next 3000 ms does nothing.
        fragment.startTime = System.currentTimeMillis();
        int targetNavId = fragment.fromSource == 1
                ? R.id.navigation_hisorder
                : R.id.navigation_gobuy;
        fragment.activity.navController.navigate(targetNavId);
    }

    public NavigateClickListener(AlipayresultFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
