/*
 * Shows a tapped image enlarged in a centered, square popup over the whole window. When the popup
 * closes, ResetImageBoundsOnDismiss puts the drawable's bounds back.
 */
package app.findpay.listeners;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.AppMarket;

public final class ShowBigImageClickListener implements View.OnClickListener {
    public final AppMarket.AppListAdapter adapter;
    public final Drawable drawable;

    public ShowBigImageClickListener(AppMarket.AppListAdapter adapter, Drawable drawable) {
        this.adapter = adapter;
        this.drawable = drawable;
    }

    @Override
    public final void onClick(View v) {
        adapter.appMarket.activity.dismissPopups();
        PopupWindow popWindow = new PopupWindow();
        // Side is 70% of the shorter screen dimension, truncated to int. On a 1080 by 2340 screen
        // it is (int)(1080*0.7) = 756 pixels, so the popup is square and fits in either
        // orientation.
        int side = (int)(Math.min(MainApp.screenWidth, MainApp.screenHeight)*0.7);
        popWindow.setHeight(side);
        popWindow.setWidth(side);
        popWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Focusable lets the popup receive key events such as back while it is open.
        popWindow.setFocusable(true);
        View view = View.inflate(adapter.appMarket.activity, R.layout.popwindow_bigimg, null);
        ((ImageView)view.findViewById(R.id.ivBigimg)).setImageDrawable(drawable);
        popWindow.setContentView(view);
        // Anchored to the decor view with Gravity.CENTER and zero offsets, so the popup sits in
        // the middle of the screen.
        popWindow.showAtLocation(adapter.appMarket.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The dismiss listener gets the same drawable object that is shown in the popup, so its
        // bounds can be restored on close.
        popWindow.setOnDismissListener(new ResetImageBoundsOnDismiss(adapter, drawable));
    }
}
