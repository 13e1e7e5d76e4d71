/*
 * Tests the four ways to buy a book, each against a server that confirms a payment only after the
 * test itself has reported it through serverCall. openBuyScreen sets the current book, starts as a
 * new user, dismisses any start dialog and calls reopen. reopen reaches Mine and taps the active
 * row to open the buy screen. The WeChat and Alipay answers are played by calling onResp and by
 * posting to the fragment's result handler. Ownership is read from appConfig.bookIds after each
 * step, so the tests can see a success on the client that the server has not confirmed.
 */
package com.cysaren.pzdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cysaren.pzdd.aliapi.AlipayresultFragment;
import com.cysaren.pzdd.columns.Takephoto.pzUnit;
import com.cysaren.pzdd.columns.goBuyFragment;
import com.cysaren.pzdd.qcode.HasQcodeFragment;
import com.cysaren.pzdd.qcode.QcodepayFragment;
import com.cysaren.pzdd.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {

    /** Starts as a new user with this book chosen and opens the buy screen from Mine. */
    static MainActivity openBuyScreen(int bookId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit()
                .putInt("CurBook", bookId).commit();
        MainActivity main = AppLauncher.start();
        // A start prompt left showing would stay the latest dialog and cover the screen, so it is
        // dismissed before navigating.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        reopen(main);
        return main;
    }

    static void reopen(MainActivity main) {
        // From another fragment, such as a payment result, Back is pressed; from the unit list the
        // bottom navigation selects Mine. Either way, the llActive row then opens the buy screen.
        if (!(main.currentFragment instanceof pzUnit)) {
            AppLauncher.back(main);
        } else {
            main.bottomNavView.setSelectedItemId(R.id.navigation_mine);
            ShadowLooper.idleMainLooper();
        }
        main.findViewById(R.id.llActive).performClick();
        AppLauncher.runLooper(1500);
    }

    /** A test's own call to the server: the payment provider's notice, a registered code. */
    static String serverCall(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("https://app.service.example" + pathAndQuery).openStream()) {
            // Reads the whole body as UTF-8; an HTTP error surfaces as an exception and fails the
            // test.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static boolean owns(int bookId) {
        // Ownership as the app holds it in memory, not as the server records it.
        return MainApp.appConfig.bookIds.contains(bookId);
    }

    @Test
    public void buyScreenShowsPricesAndDetails() {
        MainActivity main = openBuyScreen(102);
        assertTrue(main.currentFragment instanceof goBuyFragment);
        assertEquals("人教PEP", text(main, R.id.tvBuybook));
        assertEquals("￥19.90", text(main, R.id.tvNewprice));
        assertEquals("原价：30.00", text(main, R.id.tvOldprice));
        assertEquals(3, ((TableLayout) main.findViewById(R.id.tbContentlist)).getChildCount());
    }

    /** WeChat is absent: the test plays it by answering the PayReq through onResp. */
    @Test
    public void wechatPayIsOnlyPaidWhenTheServerSaysSo() throws Exception {
        MainActivity main = openBuyScreen(102);
        main.findViewById(R.id.btWXBuy).performClick();
        AppLauncher.runLooper(1000);
        // WeChat is not installed, so only a toast shows, but a trade number starting with WX has
        // already been made, and the later server calls refer to it.
        assertEquals("您尚未安装微信，请安装微信后再试。", ShadowToast.getTextOfLatestToast());
        String tradeNo = MainApp.appConfig.tradeNo;
        assertTrue(tradeNo.startsWith("WX"));

        // The pay entry activity is built by hand, and onResp is called on it as WeChat would call
        // it after a payment.
        WXPayEntryActivity wechat = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = -2;
        // An errCode of -2 leads straight to the cancel text, with no wait for the server.
        wechat.onResp(resp);
        assertEquals("支付取消，正在返回。如未能返回请点击。", wechat.backButton.getText().toString());

        resp.errCode = 0;
        wechat.onResp(resp);
        assertEquals("正在支付，请稍候......", wechat.backButton.getText().toString());
        // errCode 0 first shows the waiting text. The server has no payment for this trade yet, so
        // the button turns to the problem text and the book stays unowned.
        AppLauncher.runLooper(2500);
        assertEquals("支付出现问题，请稍后再试，点击返回。", wechat.backButton.getText().toString());
        assertFalse(owns(102));

        // Once the trade is marked paid on the server, the same errCode 0 answer brings the
        // success text and ownership.
        serverCall("/test/paid?tradeno=" + tradeNo);
        wechat.onResp(resp);
        AppLauncher.runLooper(2500);
        assertEquals("支付成功，正在返回。如未能返回请点击。", wechat.backButton.getText().toString());
        assertTrue(owns(102));

        // Reopening rebuilds the buy screen, which now shows the bought state and the amount paid
        // in its first detail row.
        reopen(main);
        assertEquals("本书您已购买", text(main, R.id.tvOldprice));
        TableLayout details = main.findViewById(R.id.tbContentlist);
        assertEquals("支付金额：￥19.90", ((TextView) ((TableRow) details.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    /** The real Alipay SDK answers without Alipay (not paid); "9000" is asked of the server. */
    @Test
    public void alipayRunsThroughTheSdkAndTheServerDecides() throws Exception {
        MainActivity main = openBuyScreen(102);
        main.findViewById(R.id.btAliBuy).performClick();
        // Without the Alipay app the SDK returns a non-success result, so the result fragment
        // shows failure and then returns to the buy screen.
        AppLauncher.runLooper(1500);
        assertTrue(main.currentFragment instanceof AlipayresultFragment);
        assertEquals("支付失败，正在返回。如未能返回请点击。", text(main, R.id.btStatus));
        AppLauncher.runLooper(3500);
        assertTrue(main.currentFragment instanceof goBuyFragment);
        assertFalse(owns(102));

        // the test plays the Alipay app answering 9000: the server has no payment yet
        goBuyFragment buy = (goBuyFragment) main.currentFragment;
        alipayAnswers(buy);
        // Even a 9000 status from the client is checked with the server, which has no payment yet,
        // so the failure text shows again.
        assertEquals("支付失败，正在返回。如未能返回请点击。", text(main, R.id.btStatus));
        assertFalse(owns(102));

        serverCall("/test/paid?tradeno=" + MainApp.appConfig.tradeNo);
        AppLauncher.runLooper(3500);
        // After the trade is marked paid and the result screen has gone back, the same 9000 answer
        // makes the book owned.
        alipayAnswers((goBuyFragment) main.currentFragment);
        assertTrue(owns(102));
        assertTrue(main.currentFragment instanceof goBuyFragment);
        assertEquals("本书您已购买", text(main, R.id.tvOldprice));
    }

    static void alipayAnswers(goBuyFragment buy) {
        HashMap<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        // AlipayResultHandler is an inner class, so it is created on the fragment instance. The
        // map with resultStatus goes as message what 1, and the looper run lets the server check
        // finish.
        buy.new AlipayResultHandler().sendMessage(msg);
        AppLauncher.runLooper(1000);
    }

    @Test
    public void scanToPayShowsTwoCodesAndConfirmsWithTheServer() throws Exception {
        MainActivity main = openBuyScreen(102);
        main.findViewById(R.id.btCodePay).performClick();
        AppLauncher.runLooper(1500);
        assertTrue(main.currentFragment instanceof QcodepayFragment);
        assertNotNull(((ImageView) main.findViewById(R.id.ivWXCode)).getDrawable());
        assertNotNull(((ImageView) main.findViewById(R.id.ivALICode)).getDrawable());
        assertEquals("支付宝扫码付款", text(main, R.id.tvALICode));
        main.findViewById(R.id.btWXComplete).performClick();
        AppLauncher.runLooper(1000);
        // Completing the WeChat code before any payment shows the failure text, and a second tap
        // on the same button returns to the buy screen.
        assertEquals("支付未成功，请稍后再试，点击返回。", text(main, R.id.btWXComplete));
        main.findViewById(R.id.btWXComplete).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.currentFragment instanceof goBuyFragment);

        // the same codes again within 90 minutes; the Alipay one was paid
        String aliTrade = main.imageName;
        serverCall("/test/paid?tradeno=" + aliTrade);
        main.findViewById(R.id.btCodePay).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(aliTrade, main.imageName);
        main.findViewById(R.id.btAliComplete).performClick();
        AppLauncher.runLooper(1500);
        assertTrue(owns(102));
        assertTrue(main.currentFragment instanceof goBuyFragment);
    }

    @Test
    public void verificationCodeBuysOnlyWhenTheServerKnowsIt() throws Exception {
        MainActivity main = openBuyScreen(102);
        main.findViewById(R.id.btUseCode).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.currentFragment instanceof HasQcodeFragment);
        EditText input = main.findViewById(R.id.etQcode);
        input.setText("SHORT");
        main.findViewById(R.id.btQcodeSubmit).performClick();
        // A code of the wrong length is refused with a toast right after the click, before any
        // request; the next input has 16 characters.
        assertEquals("验证码长度不正确，请检查。", ShadowToast.getTextOfLatestToast());

        input.setText("ABCD1234EFGH5678");
        main.findViewById(R.id.btQcodeSubmit).performClick();
        AppLauncher.runLooper(1000);
        assertEquals("验证码无效，请检查后再试。", ShadowToast.getTextOfLatestToast());
        assertFalse(owns(102));

        // Registers the code for book 102 on the server; only then does the same submit make the
        // book owned and return to the buy screen.
        serverCall("/test/code?qcode=ABCD1234EFGH5678&bookid=102");
        main.findViewById(R.id.btQcodeSubmit).performClick();
        AppLauncher.runLooper(1500);
        assertTrue(owns(102));
        assertTrue(main.currentFragment instanceof goBuyFragment);
        main.findViewById(R.id.btUseCode).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btQcodeSubmit).performClick();
        // With the book already owned, a new submit is refused with a toast at once, with no
        // looper run for a request.
        assertEquals("本用户已经购买此书，请勿在本机再使用验证码。", ShadowToast.getTextOfLatestToast());
    }
}
