/*
 * Restores a drawable to a square of R.dimen.App_size_dp72 pixels when the enlarged-image popup
 * closes.
 */
package app.findpay.listeners;

import android.graphics.drawable.Drawable;
import android.widget.PopupWindow;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.AppMarket;

public final class ResetImageBoundsOnDismiss implements PopupWindow.OnDismissListener {
    public final AppMarket.AppListAdapter adapter;
    public final Drawable drawable;

    public ResetImageBoundsOnDismiss(AppMarket.AppListAdapter adapter, Drawable drawable) {
        this.adapter = adapter;
        this.drawable = drawable;
    }

    @Override
    public final void onDismiss() {
        // The popup's ImageView was given this same drawable object and sets its bounds to fit the
        // popup. Resetting them here lets it draw at the 72dp size again. getDimensionPixelSize
        // converts the dimension to whole pixels for the device density.
        drawable.setBounds(0, 0, adapter.appMarket.getResources().getDimensionPixelSize(R.dimen.App_size_dp72), adapter.appMarket.getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
    }
}
