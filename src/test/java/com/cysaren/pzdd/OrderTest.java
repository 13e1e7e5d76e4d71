/*
 * Tests the order history reached from the Mine tab. makeOrders creates one Alipay trade left
 * unpaid and one WeChat trade marked paid on the test server. openOrders navigates to HisOrder and
 * returns its table, and statusButton reads the last cell of a row. The later, paid order is row 0
 * and the unpaid one is row 1. The tests resume the unpaid order through the Alipay result screen
 * and switch to the paid order's book.
 */
package com.cysaren.pzdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.cysaren.pzdd.aliapi.AlipayresultFragment;
import com.cysaren.pzdd.columns.HisOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest {

    /** A new user with book 102 makes an Alipay order (left unpaid) and a WeChat order (paid). */
    static MainActivity makeOrders(MainActivity main) throws Exception {
        main.findViewById(R.id.btAliBuy).performClick();
        // Waits for the Alipay attempt to end unpaid before the next buy.
        AppLauncher.runLooper(5000);
        // The shared config holds only the latest trade number, so the Alipay one is saved before
        // the WeChat buy overwrites it.
        String aliTrade = MainApp.appConfig.tradeNo;
        main.findViewById(R.id.btWXBuy).performClick();
        AppLauncher.runLooper(1000);
        assertFalse(aliTrade.equals(MainApp.appConfig.tradeNo));
        // Only the WeChat trade is marked paid, which gives one paid and one unpaid order.
        BuyTest.serverCall("/test/paid?tradeno=" + MainApp.appConfig.tradeNo);
        return main;
    }

    static TableLayout openOrders(MainActivity main) {
        main.navController.navigate(R.id.navigation_mine);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.llHistory).performClick();
        AppLauncher.runLooper(1500);
        assertTrue(main.currentFragment instanceof HisOrder);
        // The table is read only after the history fragment is current, so its rows belong to this
        // user.
        return main.findViewById(R.id.tbOrderList);
    }

    static Button statusButton(TableLayout table, int row) {
        TableRow tableRow = (TableRow) table.getChildAt(row);
        // The status button is the last child of each row, however many cells come before it.
        return (Button) tableRow.getChildAt(tableRow.getChildCount() - 1);
    }

    @Test
    public void ordersListWithTheirStatusAndBackGoesToMine() throws Exception {
        MainActivity main = BuyTest.openBuyScreen(102);
        TableLayout table = openOrders(main);
        // Before any order the table is empty and the title says there are no orders.
        assertEquals(0, table.getChildCount());
        assertEquals("您还没有任何订单记录。", BuyTest.text(main, R.id.tvOrderlistTitle));

        BuyTest.reopen(main);
        makeOrders(main);
        table = openOrders(main);
        assertEquals("订单记录", BuyTest.text(main, R.id.tvOrderlistTitle));
        // The WeChat order, made second and paid, is row 0; the unpaid Alipay order is row 1 with
        // its pay-now button.
        assertEquals(2, table.getChildCount());
        assertEquals("已支付", statusButton(table, 0).getText().toString());
        assertEquals("去支付", statusButton(table, 1).getText().toString());

        AppLauncher.back(main);
        assertEquals(R.id.navigation_mine, main.navController.getCurrentDestination().getId());
    }

    @Test
    public void resumingAnUnpaidAlipayOrderRunsToTheUnpaidResultAndBack() throws Exception {
        MainActivity main = makeOrders(BuyTest.openBuyScreen(102));
        TableLayout table = openOrders(main);
        // Resuming the unpaid order sets the shared trade number back to its ALI trade.
        statusButton(table, 1).performClick();
        AppLauncher.runLooper(1500);
        assertTrue(main.currentFragment instanceof AlipayresultFragment);
        assertTrue(MainApp.appConfig.tradeNo.startsWith("ALI"));
        assertEquals("支付失败，正在返回。如未能返回请点击。", BuyTest.text(main, R.id.btStatus));
        // With payment failed, the result screen goes back to the history on its own after
        // waiting.
        AppLauncher.runLooper(3500);
        assertTrue(main.currentFragment instanceof HisOrder);
    }

    @Test
    public void aPaidOrderSwitchesToItsBook() throws Exception {
        MainActivity main = makeOrders(BuyTest.openBuyScreen(102));
        // Book 101 is chosen first, so the switch back to 102 from the order can be seen.
        MainApp.appConfig.selectBook(main, 101, "人教PEP", "三年级", "上册");
        TableLayout table = openOrders(main);
        // Tapping a paid row asks for confirmation; OK selects the order's book and opens the unit
        // list.
        table.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
        AppLauncher.runLooper(1500);
        assertEquals(R.id.navigation_pzunit, main.navController.getCurrentDestination().getId());
        assertEquals(102, MainApp.appConfig.bookId);
        // The semester comes from the order's book 102, not from book 101 chosen before.
        assertEquals("下册", MainApp.appConfig.semesterName);
        assertTrue(MainApp.appConfig.hasSelectedBook());
    }
}
