/*
 * Handles a dialog button for the install-permission callback. It opens the system settings entry
 * for this package, built from a "package:" URI with the app's own package name, then dismisses
 * the splash's permission dialog. The result comes back to the splash activity with request code
 * 3, so its onActivityResult must match that code.
 */
package app.nav.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.strings.StringUtils;

import com.cysaren.pzdd.before.SplashActivity;

// 对话框按钮点击：引导用户前往系统设置授权安装未知来源
public final class UnknownSourcesClickListener implements DialogInterface.OnClickListener {
    public final SplashActivity.InstallPermissionCallback callback;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent settingsIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse(StringUtils.newBuilderOf("package:").append(callback.splashActivity.getPackageName()).toString()))
                : null;

        callback.splashActivity.startActivityForResult(settingsIntent, 3);
        callback.splashActivity.permissionDialog.dismiss();
    }

    public UnknownSourcesClickListener(SplashActivity.InstallPermissionCallback callback) {
        super();
        this.callback = callback;
    }
}
