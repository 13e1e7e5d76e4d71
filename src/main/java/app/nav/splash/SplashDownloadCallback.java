/*
 * Reacts to the user's answer on the splash update prompt. On agreement it deletes any earlier
 * file with the same name from the app's external Downloads folder. It then signs a request with
 * the app id, user id, file name and a six-character nonce, and starts the download through
 * AndroidDownloadManager. Finally it polls progress on the splash's handler while the progress bar
 * and row are shown.
 */
package app.nav.splash;

import android.os.Environment;
import android.os.Handler;
import android.view.View;

import app.helper.NetUtils;
import app.strings.StringUtils;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.before.SplashActivity;
import com.cysaren.pzdd.utilitis.AndroidDownloadManager;

import java.io.File;
import java.util.HashMap;

public final class SplashDownloadCallback implements SplashActivity.SplashCallback {
    public final SplashActivity activity;

    @Override
    public final void onDownloadDecision(boolean agreed) {
        if(agreed) {
            // The old file is deleted first, so no file with this name is left there when the new
            // download starts.
            File downloadFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), activity.fileName);
            boolean downloadFileExists = downloadFile.exists();
            if(downloadFileExists) {
                downloadFile.delete();
            }

            String nonce = NetUtils.randomString(6);
            HashMap<String, String> params = new HashMap<>();
            params.put("appid", MainApp.packageName);
            params.put("userid", String.valueOf(MainApp.appConfig.userId));
            params.put("filename", activity.fileName);
            params.put("nonce", nonce);

            String signature;
            try {
                // If signing throws, the signature stays empty and the URL is just the bare
                // download path.
                signature = NetUtils.buildSignature(params, 1);
            }
            catch(Exception e) {
                e.printStackTrace();
                signature = "";
            }

            String downloadUrl = StringUtils.concatTwo("https://app.service.example/Ufiles/download", signature);
            AndroidDownloadManager manager = new AndroidDownloadManager(activity, downloadUrl, activity.fileName);
            activity.downloadManager = manager;
            manager.listener = activity.new UpdateInstallListener(null);
            long downloadId = manager.startDownload();
            // The id is stored in a static field of SplashActivity, so every instance shares it.
            SplashActivity.downloadId = downloadId;

            // A new Handler bound to the current thread's looper runs progressRunnable after 200
            // ms.
            activity.handler = new Handler();
            activity.handler.postDelayed(activity.progressRunnable, 200L);
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.progressRow.setVisibility(View.VISIBLE);
        }
        else {
            // Declining with updateMode 2 closes the splash. Any other mode continues with
            // openMain(pendingPath).
            if(activity.updateMode == 2) {
                activity.finish();
            }
            else {
                activity.openMain(activity.pendingPath);
            }
        }
    }

    public SplashDownloadCallback(SplashActivity activity) {
        super();
        this.activity = activity;
    }
}
