/*
 * Click handler on the product fragment that navigates straight to the about destination through
 * the activity's navigation controller; unlike the personal-page handlers, it plays no click
 * sound.
 */
package app.ui.product.listener;

import android.view.View;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Product.ProductFragment;

public final class ProductAboutClickListener implements View.OnClickListener {
    private final ProductFragment fragment;

    public ProductAboutClickListener(ProductFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.activity.navController.navigate(R.id.navigation_about);
    }
}
