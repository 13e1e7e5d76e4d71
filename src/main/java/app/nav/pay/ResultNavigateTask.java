package app.nav.pay;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.aliapi.AlipayresultFragment;

public final class ResultNavigateTask implements Runnable {
    public final AlipayresultFragment fragment;

    @Override
    public final void run() {
        AlipayresultFragment fragment = this.fragment;
        // Resets startTime so the button's 3000 ms tap guard restarts from now.
        fragment.startTime = System.currentTimeMillis();
        // fromSource 1 selects navigation_hisorder, anything else navigation_gobuy.
        int targetNavId = fragment.fromSource == 1
                ? R.id.navigation_hisorder
                : R.id.navigation_gobuy;
        fragment.activity.navController.navigate(targetNavId);
    }

    public ResultNavigateTask(AlipayresultFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
