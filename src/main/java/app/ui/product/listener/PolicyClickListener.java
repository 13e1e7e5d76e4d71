/*
 * Shared, stateless click handler whose only action is to exit the application through
 * MainApp.exitApp.
 */
package app.ui.product.listener;

import android.view.View;

import com.cysaren.pzdd.MainApp;

public final class PolicyClickListener implements View.OnClickListener {

    public static final PolicyClickListener instance = new PolicyClickListener();

    @Override
    public void onClick(View v) {
            MainApp.exitApp();
    }
}
