/*
 * Does the same navigation as NavigateClickListener but skips its time and text checks. It
 * restamps the fragment's startTime, then opens order history when fromSource is 1 and the buy
 * page for any other value.
 */
package app.nav.pay;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.aliapi.AlipayresultFragment;

public final class ResultNavigateRunnable implements Runnable {
    public final AlipayresultFragment fragment;

    @Override
    public final void run() {
        AlipayresultFragment fragment = this.fragment;
        fragment.startTime = System.currentTimeMillis();
        int targetNavId = fragment.fromSource == 1
                ? R.id.navigation_hisorder
                : R.id.navigation_gobuy;
        fragment.activity.navController.navigate(targetNavId);
    }

    public ResultNavigateRunnable(AlipayresultFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
