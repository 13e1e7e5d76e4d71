/*
 * Asks the server for the state of the current payment, sending the trade number and book id from
 * the shared app config, and runs the HTTP request on a new cached thread pool.
 */
package app.wxpay;

import app.helper.HttpTask;
import app.strings.StringUtils;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.wxapi.WXPayEntryActivity;

import java.util.HashMap;
import java.util.concurrent.Executors;

public final class PayQueryRunnable implements Runnable {
    public final WXPayEntryActivity activity;

    public PayQueryRunnable(WXPayEntryActivity activity) {this.activity = activity;}

    @Override
    public final void run() {
        WXPayEntryActivity activity = this.activity;
        int payStatus = WXPayEntryActivity.payStatus;
        HashMap<String, String> parm = StringUtils.singletonMap("marketid", "");
        // tradeNo and bookId are read from the shared MainApp config when this runs, so both must
        // be set beforehand.
        parm.put("tradeno", MainApp.appConfig.tradeNo);
        parm.put("bookid", String.valueOf(MainApp.appConfig.bookId));
        new HttpTask("https://app.example/WXpay/querypay", 9, parm, activity).executeOnExecutor(Executors.newCachedThreadPool());
    }
}
