/*
 * Handles the login button. If WeChat is installed, it sends an auth request whose random state is
 * stored in the app config. Otherwise it re-enables the button and shows a toast.
 */
package app.wxpay;

import android.view.View;
import android.widget.Toast;

import app.helper.NetUtils;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WxLoginClickListener implements View.OnClickListener {
    public final WXEntryActivity activity;

    public WxLoginClickListener(WXEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The button is disabled before the check so a second tap cannot send another request
        // while one is pending.
        activity.loginButton.setEnabled(false);
        if (WXEntryActivity.api.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // random state, kept so the auth response can be matched
            MainApp.appConfig.authState = NetUtils.randomString(8);
            req.state = MainApp.appConfig.authState;
            WXEntryActivity.api.sendReq(req);
        } else {
            // nothing was sent, so the user may try again
            activity.loginButton.setEnabled(true);
            Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
        }
    }
}
