/*
 * Wraps one goBuyFragment so that running it sets that fragment's codePayButton to VISIBLE through
 * AppUtils.setViewVisibility; since it touches a view, it must run on the main thread.
 */
package app.findpay.listeners;

import android.view.View;

import app.helper.AppUtils;
import com.cysaren.pzdd.columns.goBuyFragment;

// 显示转账支付按钮
public final class ShowCodePayButtonRunnable implements Runnable {
    public final goBuyFragment fragment;

    public ShowCodePayButtonRunnable(goBuyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Only makes codePayButton visible; nothing here hides it again.
        AppUtils.setViewVisibility(fragment.codePayButton, View.VISIBLE);
    }
}
