/*
 * Click handler on the license fragment that navigates straight to the pzunit destination through
 * the activity's navigation controller; unlike the personal-page handlers, it plays no click
 * sound.
 */
package app.ui.product.listener;

import android.view.View;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Product.LicenseFragment;

public final class LicensePzUnitClickListener implements View.OnClickListener {
    private final LicenseFragment fragment;

    public LicensePzUnitClickListener(LicenseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.activity.navController.navigate(R.id.navigation_pzunit);
    }
}
