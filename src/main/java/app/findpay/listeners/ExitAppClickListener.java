/*
 * Ends the whole app from any exit button: a click delegates to MainApp.exitApp, which finishes
 * every registered activity and then kills the process.
 */
package app.findpay.listeners;

import android.view.View;

import com.cysaren.pzdd.MainApp;

// "退出应用"的点击事件
public final class ExitAppClickListener implements View.OnClickListener {
    /**
     * Holds no state, so one shared instance serves every exit button.
     */
    public final static ExitAppClickListener INSTANCE = new ExitAppClickListener();

    @Override
    public final void onClick(View v) {
        // 退出应用
        MainApp.exitApp();
    }
}
