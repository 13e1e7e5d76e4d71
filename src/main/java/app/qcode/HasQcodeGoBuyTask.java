/*
 * Navigates the fragment's activity to the go-buy destination through its navigation controller
 * when run.
 */
package app.qcode;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.qcode.HasQcodeFragment;

public final class HasQcodeGoBuyTask implements Runnable {
    public final HasQcodeFragment fragment;

    public HasQcodeGoBuyTask(HasQcodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.activity.navController.navigate(R.id.navigation_gobuy);
    }
}
