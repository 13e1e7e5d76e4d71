/*
 * Navigates the payment fragment's activity to the go-buy destination through its navigation
 * controller when run.
 */
package app.qcode;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.qcode.QcodepayFragment;

public final class QcodepayGoBuyTask implements Runnable {
    public final QcodepayFragment fragment;

    public QcodepayGoBuyTask(QcodepayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.activity.navController.navigate(R.id.navigation_gobuy);
    }
}
