/*
 * Runs one Alipay payment for the purchase fragment and passes the outcome to that fragment's
 * result handler. PayTask.payV2 blocks until the payment flow returns, so run() belongs on a
 * worker thread, and the result map reaches the handler's thread inside a Message.
 */
package app.findpay.listeners;

import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.cysaren.pzdd.columns.goBuyFragment;

import java.util.Map;

// 调用支付宝支付，并把支付结果发给handler
public final class PayCallbackRunnable implements Runnable {
    public final goBuyFragment fragment;
    public final String payInfo;
    public final goBuyFragment.AlipayResultHandler handler;

    public PayCallbackRunnable(goBuyFragment fragment, final String payInfo,
                        final goBuyFragment.AlipayResultHandler handler) {
        this.fragment = fragment;
        this.payInfo = payInfo;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // 支付宝的支付调用
        Map<String, String> result = new PayTask(fragment.activity)
                .payV2(payInfo, true);
        Message msg = new Message();
        // what is set to 1 for every payment result, so the handler can tell it apart from other
        // messages.
        msg.what = 1;
        msg.obj = result;
        handler.sendMessage(msg);
    }
}
