/*
 * Wraps one goBuyFragment so that running it sets that fragment's wxPayButton to VISIBLE through
 * AppUtils.setViewVisibility; since it touches a view, it must run on the main thread.
 */
package app.findpay.listeners;

import android.view.View;

import app.helper.AppUtils;
import com.cysaren.pzdd.columns.goBuyFragment;

// 显示微信支付按钮
public final class ShowWxPayButtonRunnable implements Runnable {
    public final goBuyFragment fragment;

    public ShowWxPayButtonRunnable(goBuyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Only makes wxPayButton visible; nothing here hides it again.
        AppUtils.setViewVisibility(fragment.wxPayButton, View.VISIBLE);
    }
}
