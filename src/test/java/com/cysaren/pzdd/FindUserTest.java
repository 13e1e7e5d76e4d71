/*
 * Tests getting a user account back on a second device. First a new user buys book 102 and pays
 * under a named WeChat or Alipay account. Then the app starts again as user 1001 on the recovery
 * form and proves it owns that account in one of three ways: a small payment, a WeChat login or an
 * Alipay authorisation. Each route first fails while the server holds no link for that account,
 * and succeeds once the test's server call records one. buyerPaidWith must run before openForm,
 * since openForm starts the app as user 1001 and the buyer's id must be read first. assertFound
 * checks that the id switched to the buyer and that book 102 is owned.
 */
package com.cysaren.pzdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.cysaren.pzdd.aliapi.AlifindFragment;
import com.cysaren.pzdd.columns.FindPayFragment;
import com.cysaren.pzdd.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindUserTest {

    /**
     * A new user buys book 102 through the WeChat or Alipay button; the test's call marks the
     * trade paid by the account named payer. Returns that user's id.
     */
    static int buyerPaidWith(int button, String payer) throws Exception {
        // Opens a fresh user's buy screen for book 102; the click must finish before the trade
        // number is read from the shared app config.
        MainActivity main = BuyTest.openBuyScreen(102);
        main.findViewById(button).performClick();
        AppLauncher.runLooper(1000);
        // The payer parameter ties this trade to an account name; each recovery route must later
        // present the same name to be matched to this user.
        BuyTest.serverCall("/test/paid?tradeno=" + MainApp.appConfig.tradeNo + "&payer=" + payer);
        // Read now, because openForm's start replaces appConfig.userId with 1001.
        return MainApp.appConfig.userId;
    }

    /** The app on another device (user 1001, the same book) with the recovery form open. */
    static MainActivity openForm(int... answers) {
        // Committed before start so the second device begins with the same book the buyer paid
        // for.
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit().putInt("CurBook", 102).commit();
        MainActivity main = AppLauncher.start(1001);
        // Mine → Settings → find back user
        main.bottomNavView.setSelectedItemId(R.id.navigation_mine);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.llSettings).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.llFindBackUser).performClick();
        ShadowLooper.idleMainLooper();
        // The recovery form must be the visible fragment before any answers are chosen.
        assertTrue(main.currentFragment instanceof FindPayFragment);
        // Each id checks one radio answer, and the looper idles after each so the form reacts
        // before the next choice; the set of answers picks the recovery route.
        for (int answer : answers) {
            ((RadioButton) main.findViewById(answer)).setChecked(true);
            ShadowLooper.idleMainLooper();
        }
        return main;
    }

    static void assertFound(int userId) {
        assertEquals(userId, MainApp.appConfig.userId);
        assertTrue(MainApp.appConfig.bookIds.contains(102));
        assertEquals("帐号已找回，建议您退出App，再重新打开以更新系统信息（请勿注销或卸载App）。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recoveryFormFindsTheUserOnlyAfterTheSmallPaymentIsPaid() throws Exception {
        int buyer = buyerPaidWith(R.id.btWXBuy, "wxaccount1");
        // This answer set leads to the payment route: the form shows a WeChat pay code and holds
        // its own trade.
        MainActivity main = openForm(R.id.radioButtonA, R.id.radioButton2, R.id.radioButton3, R.id.radioButton5, R.id.radioButton9);
        AppLauncher.runLooper(1000);
        FindPayFragment form = (FindPayFragment) main.currentFragment;
        assertNotNull(((ImageView) main.findViewById(R.id.ivWXPayCode)).getDrawable());
        // The form's trade, not the buyer's earlier one, is what must be paid for recovery to
        // succeed.
        assertTrue(form.tradeNo.startsWith("WX"));
        main.findViewById(R.id.btFindQuery).performClick();
        AppLauncher.runLooper(1000);
        // Querying before the small trade is paid finds nobody and leaves the device as user 1001.
        assertEquals("未找到对应的用户，请与客服联系。", ShadowToast.getTextOfLatestToast());
        assertEquals(1001, MainApp.appConfig.userId);

        // Paying the form's trade with the buyer's account name lets the same query match the
        // buyer.
        BuyTest.serverCall("/test/paid?tradeno=" + form.tradeNo + "&payer=wxaccount1");
        main.findViewById(R.id.btFindQuery).performClick();
        AppLauncher.runLooper(1000);
        assertFound(buyer);
    }

    /** WeChat is absent; the test plays it, answering the auth request with its state and a code. */
    @Test
    public void wechatLoginFindsTheUserOfThatAccount() throws Exception {
        int buyer = buyerPaidWith(R.id.btWXBuy, "wxaccount2");
        openForm(R.id.radioButtonA, R.id.radioButton2, R.id.radioButton3, R.id.radioButton5, R.id.radioButton8);
        // The entry activity is built directly, standing where WeChat would return its answer.
        WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        login.loginButton.performClick();
        assertTrue(login.loginButton.isEnabled());              // WeChat is absent: nothing sent, try again

        SendAuth.Resp resp = new SendAuth.Resp();
        // This state differs from appConfig.authState, so the response is turned down before its
        // code is used.
        resp.state = "another";
        resp.code = "wxcode2";
        login.onResp(resp);
        assertEquals("微信验证失败。", ShadowToast.getTextOfLatestToast());

        // With the state matching, the code reaches the server, which does not yet know wxcode2
        // and finds nobody.
        MainApp.appConfig.authState = resp.state;
        login.onResp(resp);
        AppLauncher.runLooper(1000);
        assertEquals("未找到对应的用户，请与客服联系。", ShadowToast.getTextOfLatestToast());
        assertEquals(1001, MainApp.appConfig.userId);

        // Links wxcode2 to wxaccount2 on the server; a new entry activity then gets the same
        // response, finds the buyer and closes itself.
        BuyTest.serverCall("/test/authcode?code=wxcode2&payer=wxaccount2");
        login = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        login.onResp(resp);
        AppLauncher.runLooper(1000);
        assertFound(buyer);
        assertTrue(login.isFinishing());
    }

    @Test
    public void alipayAuthorisationFindsTheUserOfThatAccount() throws Exception {
        int buyer = buyerPaidWith(R.id.btAliBuy, "aliaccount3");
        MainActivity main = openForm(R.id.radioButtonA, R.id.radioButton2, R.id.radioButton3, R.id.radioButton6, R.id.radioButton8);
        // With these answers the query button opens the Alipay step rather than querying at once.
        main.findViewById(R.id.btFindQuery).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.currentFragment instanceof AlifindFragment);
        main.findViewById(R.id.btAliAuth).performClick();
        AppLauncher.runLooper(2000);
        // No Alipay app answers the authorisation, so the attempt ends with the failure toast.
        assertEquals("支付宝授权未成功，未能验证您的身份。", ShadowToast.getTextOfLatestToast());

        // the test plays the Alipay app authorising the account
        BuyTest.serverCall("/test/authcode?code=alicode3&payer=aliaccount3");
        // Mimics the Alipay authorisation result, whose auth_code is the code just linked to
        // aliaccount3 on the server.
        HashMap<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("result", "success=true&result_code=200&auth_code=alicode3");
        // Sent through the fragment's own QueryResultHandler, so it is handled on the main looper
        // like a real reply.
        Message msg = new Message();
        msg.what = 2;
        msg.obj = result;
        ((AlifindFragment) main.currentFragment).new QueryResultHandler().sendMessage(msg);
        AppLauncher.runLooper(1000);
        assertFound(buyer);
    }
}
