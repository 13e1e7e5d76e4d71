/*
 * Resumes payment of an existing order from the order history. The stored payType chooses both the
 * server endpoint and the request code that HttpTask receives, and the order id is the only
 * request parameter; the request runs on the shared TaskFragment executor.
 */
package app.findpay.listeners;

import android.view.View;

import app.helper.HttpTask;
import app.video.TaskFragment;
import com.cysaren.pzdd.columns.HisOrder;

import java.util.HashMap;

// 继续支付的点击事件
public final class ResumePayClickListener implements View.OnClickListener {
    public final int orderId; // 订单编号
    public final int payType; // 支付类型：0 微信，1 支付宝
    public final HisOrder order; // 所在fragment

    public ResumePayClickListener(HisOrder order, final int orderId, final int payType) {
        this.order = order;
        this.orderId = orderId;
        this.payType = payType;
    }

    @Override
    public final void onClick(View v) {
        HashMap<String, String> map = new HashMap<>();
        // The id is sent as text, so orderId 42 becomes the parameter orderid=42.
        map.put("orderid", String.valueOf(orderId));
        int requestCode;
        String url;
        // payType 0 picks request code 8 with the WeChat resume endpoint, 1 picks code 11 with the
        // Alipay one; any other value, such as 2, leaves url empty and code 0, and nothing is
        // sent.
        if (payType == 0) {
            requestCode = 8;
            url = "https://app.paystore.example/WXpay/wxresumepay";
        } else if (payType == 1) {
            requestCode = 11;
            url = "https://app.paystore.example/ALIpay/aliresumepay";
        } else {
            url = "";
            requestCode = 0;
        }
        // 支付类型未知时不发请求
        if (url.length() > 0) {
            // The empty String array passes no execute arguments; URL, code and parameters all
            // travel through the constructor.
            new HttpTask(url, requestCode, map, order.activity)
                    .executeOnExecutor(TaskFragment.executor, new String[0]);
        }
    }
}
