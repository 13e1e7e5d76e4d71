/*
 * Wraps one goBuyFragment so that running it sets that fragment's aliPayButton to VISIBLE through
 * AppUtils.setViewVisibility; since it touches a view, it must run on the main thread.
 */
package app.findpay.listeners;

import android.view.View;

import app.helper.AppUtils;
import com.cysaren.pzdd.columns.goBuyFragment;

// 显示支付宝支付按钮
public final class ShowAliPayButtonRunnable implements Runnable {
    public final goBuyFragment fragment;

    public ShowAliPayButtonRunnable(goBuyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Only makes aliPayButton visible; nothing here hides it again.
        AppUtils.setViewVisibility(fragment.aliPayButton, View.VISIBLE);
    }
}
