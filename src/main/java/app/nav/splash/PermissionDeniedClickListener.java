/*
 * Handles a dialog button for the install-permission callback. It shows a short toast with a fixed
 * failure message on the splash activity, then calls MainApp.exitApp, so this choice ends the app.
 */
package app.nav.splash;

import android.content.DialogInterface;
import android.widget.Toast;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.before.SplashActivity;

public final class PermissionDeniedClickListener implements DialogInterface.OnClickListener {
    public final SplashActivity.InstallPermissionCallback callback;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(callback.splashActivity, "\u6388\u6743\u5931\u8d25\uff0c\u65e0\u6cd5\u4f7f\u7528\u5e94\u7528\u3002", Toast.LENGTH_SHORT).show();
        MainApp.exitApp();
    }

    public PermissionDeniedClickListener(SplashActivity.InstallPermissionCallback callback) {
        super();
        this.callback = callback;
    }
}
