/*
 * Click handler on the policy fragment that navigates straight to the pzunit destination through
 * the activity's navigation controller; unlike the personal-page handlers, it plays no click
 * sound.
 */
package app.ui.product.listener;

import android.view.View;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Product.PolicyFragment;

public final class PolicyPzUnitClickListener implements View.OnClickListener {
    private final PolicyFragment fragment;

    public PolicyPzUnitClickListener(PolicyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.activity.navController.navigate(R.id.navigation_pzunit);
    }
}
