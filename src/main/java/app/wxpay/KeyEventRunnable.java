/*
 * Starts a thread that simulates a back key press, then records the current time as the activity's
 * last pay-fail time.
 */
package app.wxpay;

import com.cysaren.pzdd.wxapi.WXPayEntryActivity;

public final class KeyEventRunnable implements Runnable {
    public final WXPayEntryActivity activity;

    public KeyEventRunnable(WXPayEntryActivity activity) {this.activity = activity;}

    @Override
    public final void run() {
        new KeyEventThread(activity).start();
        activity.lastPayFailTime = System.currentTimeMillis();
    }
}
