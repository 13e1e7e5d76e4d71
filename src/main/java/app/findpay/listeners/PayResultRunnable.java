/*
 * Runs one Alipay payment started from the order history and passes the outcome to HisOrder's
 * result handler. payV2 blocks until the payment flow returns, so run() belongs on a worker
 * thread; the result map then travels inside a Message.
 */
package app.findpay.listeners;

import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.cysaren.pzdd.columns.HisOrder;

import java.util.Map;

// 调用支付宝支付，并把支付结果发给handler
public final class PayResultRunnable implements Runnable {
    public final HisOrder order;
    public final String payInfo;
    public final HisOrder.PayResultHandler handler;

    public PayResultRunnable(HisOrder order, final String payInfo,
                      final HisOrder.PayResultHandler handler) {
        this.order = order;
        this.payInfo = payInfo;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // 支付宝的支付调用
        Map<String, String> result = new PayTask(order.activity)
                .payV2(payInfo, true);
        Message msg = new Message();
        msg.what = 1;
        // The handler receives the raw result map as obj and decides what the payment outcome
        // means.
        msg.obj = result;
        handler.sendMessage(msg);
    }
}
