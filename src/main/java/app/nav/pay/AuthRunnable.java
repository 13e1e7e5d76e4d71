/*
 * Runs AuthTask.authV2 with the given order string for the fragment's activity. The returned
 * result map is then posted to the fragment's QueryResultHandler as a Message.
 */
package app.nav.pay;

import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.AuthTask;
import com.cysaren.pzdd.aliapi.AlifindFragment;

import java.util.Map;

public final class AuthRunnable implements Runnable {
    public final AlifindFragment fragment;
    public final String orderInfo;
    public final AlifindFragment.QueryResultHandler handler;

    @Override
    public final void run() {
        AlifindFragment fragment = this.fragment;
        // Because QueryResultHandler is assigned to a Handler, it is a Handler subclass, and
        // sendMessage hands the message to that handler's looper thread.
        Handler handler = this.handler;
        Map<String, String> result = new AuthTask(fragment.activity).authV2(orderInfo, true);
        Message message = new Message();
        // The receiving handler must check for what == 2 to know that obj holds this result map.
        message.what = 2;
        message.obj = result;
        handler.sendMessage(message);
    }

    public AuthRunnable(AlifindFragment fragment, String orderInfo, AlifindFragment.QueryResultHandler handler) {
        super();
        this.fragment = fragment;
        this.orderInfo = orderInfo;
        this.handler = handler;
    }
}
