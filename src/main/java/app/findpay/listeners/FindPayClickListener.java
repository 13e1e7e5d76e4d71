/*
 * Opens the pay-lookup screen from the settings fragment, or asks for a book first. A bookId of
 * zero or less counts as no book chosen, so the book selection dialog is shown and nothing
 * navigates; otherwise the quick menu is hidden before the nav controller moves to
 * navigation_findpay.
 */
package app.findpay.listeners;

import android.view.View;

import app.nav.splash.BookSelectDialog;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.SettingsFragment;

// 进入查找支付界面的点击事件
public final class FindPayClickListener implements View.OnClickListener {
    public final SettingsFragment fragment; // 所在fragment

    public FindPayClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (MainApp.appConfig.bookId <= 0) {
            // 尚未选书，弹出选书窗口
            new BookSelectDialog(fragment.activity).show();
        } else {
            fragment.activity.hideQuickMenu();
            // 导航到查找支付界面
            fragment.activity.navController.navigate(
                    R.id.navigation_findpay);
        }
    }
}
