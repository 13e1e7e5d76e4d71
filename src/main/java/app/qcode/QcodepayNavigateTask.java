package app.qcode;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.qcode.QcodepayFragment;

/**
 * Navigates to the same purchase destination as the go-buy task.
 */
public final class QcodepayNavigateTask implements Runnable {
    public final QcodepayFragment fragment;

    public QcodepayNavigateTask(QcodepayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.activity.navController.navigate(R.id.navigation_gobuy);
    }
}
