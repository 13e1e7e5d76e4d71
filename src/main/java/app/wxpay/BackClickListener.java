/*
 * A click starts a KeyEventThread for the WXPayEntryActivity, throttled through the activity's
 * lastPayFailTime. That time is stamped only when a thread starts, so clicks every 2 s start
 * threads at 0 s, 4 s and 8 s.
 */
package app.wxpay;

import android.view.View;

import com.cysaren.pzdd.wxapi.WXPayEntryActivity;

public final class BackClickListener implements View.OnClickListener {
    public final WXPayEntryActivity activity;

    public BackClickListener(WXPayEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // ignore repeated clicks within three seconds
        if (System.currentTimeMillis() - activity.lastPayFailTime > 3000) {
            new KeyEventThread(activity).start();
            activity.lastPayFailTime = System.currentTimeMillis();
        }
    }
}
