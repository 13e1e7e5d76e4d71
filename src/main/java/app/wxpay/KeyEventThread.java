/*
 * Injects one back key press through Instrumentation on its own thread, which it needs because
 * this call may not run on the main thread; exceptions are printed and otherwise ignored.
 */
package app.wxpay;

import android.app.Instrumentation;
import android.view.KeyEvent;

import com.cysaren.pzdd.wxapi.WXPayEntryActivity;

public class KeyEventThread extends Thread {
	public KeyEventThread(WXPayEntryActivity activity) {}

	@Override
	public void run() {
		try {
			new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
