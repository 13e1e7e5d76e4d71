package app.findpay.listeners;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.AppMarket;

/**
 * Shows the given drawable enlarged in a square popup centred on the activity window. The
 * drawable's bounds are restored when the popup closes.
 */
public final class ShowBigImageClickListener implements View.OnClickListener {
    public final AppMarket.AppListAdapter item;
    public final Drawable drawable;

    public ShowBigImageClickListener(AppMarket.AppListAdapter item, Drawable drawable) {
        this.item = item;
        this.drawable = drawable;
    }

    @Override
    public final void onClick(View v) {
        AppMarket.AppListAdapter item = ShowBigImageClickListener.this.item;
        Drawable drawable = ShowBigImageClickListener.this.drawable;
        // Closes any popups the activity already shows, so only one enlarged image is open at a
        // time.
        item.appMarket.activity.dismissPopups();
        PopupWindow popWindow = new PopupWindow();
        // The side is 70% of the shorter screen edge. For example, 1080x1920 gives 756 px.
        int wh = (int)(Math.min(MainApp.screenWidth, MainApp.screenHeight)*0.7);
        popWindow.setHeight(wh);
        popWindow.setWidth(wh);
        // -1 is 0xFFFFFFFF, which is opaque white.
        popWindow.setBackgroundDrawable(new ColorDrawable(-1));
        popWindow.setFocusable(true);
        View view = View.inflate(item.appMarket.activity, R.layout.popwindow_bigimg, null);
        ((ImageView)view.findViewById(R.id.ivBigimg)).setImageDrawable(drawable);
        popWindow.setContentView(view);
        popWindow.showAtLocation(item.appMarket.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popWindow.setOnDismissListener(new ResetImageBoundsOnDismiss(item, drawable));
    }
}
