/*
 * Loads the saved user, book and version settings into MainApp.appConfig, then asks the start-up
 * service (funcid 1). Its reply, handled in onParsedResponse, fills the config, may record an
 * update offer and may start a second request for the resource package (funcid 35). onFinish waits
 * for the last outstanding request. With no offer it unpacks any package and opens MainActivity;
 * otherwise UpdateDialog's SplashDownloadCallback chooses between downloading and going on. A
 * finished download reaches UpdateInstallListener, which installs at once or first asks for the
 * unknown-sources right, resuming in onActivityResult.
 */
package com.cysaren.pzdd.before;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.helper.AppState;
import app.helper.HttpTask;
import app.helper.TaskResult;
import app.helper.UpdateDialog;
import app.nav.splash.PermissionDeniedClickListener;
import app.nav.splash.SplashDownloadCallback;
import app.nav.splash.UnknownSourcesClickListener;
import app.nav.splash.SplashStartupRunnable;
import app.video.TaskFragment;
import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.controls.BaseActivity;
import com.cysaren.pzdd.utilitis.AndroidDownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher activity: asks the server for the start-up data (funcid 1), fetches the resource
 * package (funcid 35) when the server's is newer than the saved one, then starts MainActivity and
 * runs SplashStartupRunnable as soon as MainActivity has registered itself.
 */
public class SplashActivity extends BaseActivity {
    /** What UpdateDialog reports: true to download the update, false to go on without it. */
    public interface SplashCallback {
        void onDownloadDecision(boolean agreed);
    }

    /**
     * Id of the enqueued update download in the system DownloadManager; the tests look the request
     * up by it.
     */
    public static long downloadId;
    public Handler handler;
    /**
     * Stays null unless the start-up reply asked for a newer package; onFinish compares against it
     * to know which finish to act on.
     */
    public HttpTask resourceTask;
    /** The resource package saved by funcid 35, unpacked when the app goes on. */
    public String pendingPath;
    /** The offered update: its file and mode (2: the app cannot go on without it). */
    public String fileName;
    public int updateMode;
    public String updateNotes;
    public AndroidDownloadManager downloadManager;
    public ProgressBar progressBar;
    public TextView progressText;
    public View progressRow;
    /**
     * Removed from handler as soon as the download succeeds or fails, so progress stops being
     * polled.
     */
    public Runnable progressRunnable = new DownloadProgressTask(this);
    /**
     * Kept so the dialog shown for the install right can be reached later, as the tests do.
     */
    public Dialog permissionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.pbDownload);
        progressText = findViewById(R.id.tvProgress);
        progressRow = findViewById(R.id.llProgress);
        // Bound to the main looper, so the MainActivity polling in openMain and the progress task
        // run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // what AppState.selectBook, saveUser and the settings saved
        AppState config = MainApp.appConfig;
        SharedPreferences saved = getSharedPreferences("HechiPZDDShares", MODE_PRIVATE);
        // On a first launch both versions read as 0, so any server resource version above 0
        // triggers the package download.
        config.userId = saved.getInt("UserID", 0);
        config.bookId = saved.getInt("CurBook", 0);
        config.bookName = saved.getString("BookName", config.bookName);
        config.gradeName = saved.getString("GradeName", config.gradeName);
        config.semesterName = saved.getString("SemName", config.semesterName);
        config.soundEnabled = saved.getBoolean("OpenAudio", true);
        config.dataVersion = saved.getInt("DataVer", 0);
        config.resourceVersion = saved.getInt("ResourceVer", 0);
        HashMap<String, String> params = new HashMap<>();
        params.put("marketid", "C");
        // The reply is handled first by onParsedResponse and then by onFinish.
        new HttpTask("https://app.service.example/bookdata/startup", 1, params, this)
                .executeOnExecutor(TaskFragment.executor);
    }

    @Override
    public void onFinish(HttpTask task, TaskResult result) {
        super.onFinish(task, result);
        // The app goes on after the start-up reply, or after the package it asked for, even when
        // the server could not be reached.
        if (resourceTask == null || task == resourceTask) {
            // fileName is set only when the start-up reply had more than 10 elements.
            if (fileName == null) {
                openMain(pendingPath);
            } else {
                UpdateDialog update = new UpdateDialog(this, updateNotes, updateMode, new SplashDownloadCallback(this));
                update.dialog.getWindow().setContentView(update.view);
                // Not cancelable, so only the dialog's own buttons can move the app on.
                update.dialog.setCancelable(false);
                update.dialog.show();
            }
        }
    }

    @Override
    public void onParsedResponse(int funcId, String nonce, JSONArray data, String urlOrPath, byte[] raw) {
        AppState config = MainApp.appConfig;
        // With null data nothing is recorded, but onFinish still opens the app with the values
        // loaded from preferences.
        if (funcId == 1 && data != null) {
            // [userId, score, pageCount, settings, owned book ids, resourceVersion, dataVersion],
            // then, where a newer version is offered, [versionName, fileName, notes, mode]
            config.saveUser(this, data.optInt(0));
            config.score = data.optInt(1);
            config.pageCount = data.optInt(2);
            JSONObject settings = data.optJSONObject(3);
            if (settings != null) {
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each setting is copied as a string; keys already in nameCache are
                    // overwritten and others are kept.
                    config.nameCache.put(key, settings.optString(key));
                }
            }
            // Cleared first so ids from an earlier user do not survive; a missing array leaves the
            // list empty.
            config.bookIds.clear();
            JSONArray books = data.optJSONArray(4);
            for (int i = 0; books != null && i < books.length(); i++) {
                config.bookIds.add(books.optInt(i));
            }
            config.dataVersion = data.optInt(6);
            // The data version is saved at once, whereas the resource version is saved only after
            // the package has been unpacked.
            getSharedPreferences("HechiPZDDShares", MODE_PRIVATE).edit().putInt("DataVer", config.dataVersion).apply();
            // More than 10 elements means indices 8 to 10 exist; the version name at index 7 is
            // not read here.
            if (data.length() > 10) {
                fileName = data.optString(8);
                updateNotes = data.optString(9);
                updateMode = data.optInt(10);
            }
            // Strictly greater: with server version 4 and saved version 4 no package is fetched.
            if (data.optInt(5) > config.resourceVersion) {
                HashMap<String, String> params = new HashMap<>();
                params.put("marketid", "C");
                resourceTask = new HttpTask("https://app.service.example/Ufiles/resource", 35, params, this);
                // The form part's path is where the package gets saved; the funcid 35 branch below
                // accepts the reply only if that file exists.
                resourceTask.part = new HttpTask.FormPart("", "", "", MainApp.filesDirPath + "/data/resource");
                resourceTask.executeOnExecutor(TaskFragment.executor);
            }
        } else if (funcId == 35 && data != null && new File(urlOrPath).isFile()) {
            // [resourceVersion, fileName]; urlOrPath is where HttpTask saved the package
            pendingPath = urlOrPath;
            // Held in memory only; openMain writes it to preferences after a successful unpack.
            config.resourceVersion = data.optInt(0);
        }
    }

    /**
     * Each entry is written straight into dir under the last segment of its name, so folders in
     * the archive are flattened and entries with the same final name overwrite each other. dir
     * must already exist.
     */
    private static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(dir, new File(entry.getName()).getName());
                try (OutputStream out = new FileOutputStream(target)) {
                    // The loop stops when read returns -1 at the end of the current entry.
                    for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /** The pictures of the resource package go into bitmapCache under their names. */
    private static void loadPictures() {
        // listFiles returns null when the folder is missing, which skips the loop.
        File[] files = new File(MainApp.filesDirPath, "data").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".png") || name.endsWith(".jpg")) {
                // The key is the name without its last extension, so "PIC_ADVERT.png" is stored as
                // "PIC_ADVERT", the key the advert test reads.
                MainApp.appConfig.bitmapCache.put(name.substring(0, name.lastIndexOf('.')),
                        BitmapFactory.decodeFile(files[i].getPath()));
            }
        }
    }

    /** Unpacks the resource package at path (if any), then starts MainActivity. */
    public void openMain(String path) {
        if (path != null && new File(path).isFile()) {
            try {
                unzip(new File(path), new File(MainApp.filesDirPath, "data"));
                // On an IOException ResourceVer is not saved, so the next launch compares the old
                // version and asks for the package again.
                getSharedPreferences("HechiPZDDShares", MODE_PRIVATE).edit()
                        .putInt("ResourceVer", MainApp.appConfig.resourceVersion).apply();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The package is deleted whether or not unpacking worked.
            new File(path).delete();
        }
        // Runs on every launch, so pictures unpacked earlier are loaded even when no new package
        // arrived.
        loadPictures();
        startActivity(new Intent(this, MainActivity.class));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (MainApp.runningActivities.containsKey(MainActivity.class.getName())) {
                    new SplashStartupRunnable(SplashActivity.this).run();
                } else {
                    // Retries every 100 ms with no limit until MainActivity has registered itself.
                    handler.postDelayed(this, 100);
                }
            }
        });
    }

    /** Installs the downloaded update, once the app may install packages. */
    public class UpdateInstallListener implements AndroidDownloadManager.DownloadListener {
        public final String apkPath;

        public UpdateInstallListener(String apkPath) {
            this.apkPath = apkPath;
        }

        @Override
        public void onSuccess(String filePath, long id) {
            handler.removeCallbacks(progressRunnable);
            // The path given at construction takes precedence over the one reported by the
            // download manager.
            InstallPermissionCallback callback = new InstallPermissionCallback(apkPath != null ? apkPath : filePath);
            // From Android 8.0 (API 26) an app needs the per-app right to install packages; older
            // versions install directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                // Stored so onActivityResult can resume the install when the user comes back from
                // the setting.
                installCallback = callback;
                permissionDialog = new AlertDialog.Builder(SplashActivity.this)
                        .setTitle("安装更新")
                        .setMessage("安装更新需要您允许本应用安装未知来源的应用。")
                        .setPositiveButton("去设置", new UnknownSourcesClickListener(callback))
                        .setNegativeButton("取消", new PermissionDeniedClickListener(callback))
                        .setCancelable(false)
                        .show();
            } else {
                callback.install();
            }
        }

        @Override
        public void onFailed(Exception e) {
            handler.removeCallbacks(progressRunnable);
            Toast.makeText(SplashActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            // A failed download takes the same path as declining the update, so the app still goes
            // on.
            new SplashDownloadCallback(SplashActivity.this).onDownloadDecision(false);
        }
    }

    /**
     * Set only when the install right had to be asked for; onActivityResult ignores request 3
     * while it is null.
     */
    public InstallPermissionCallback installCallback;

    /** Installs apkPath; asked again when the user comes back from the unknown-sources setting. */
    public class InstallPermissionCallback {
        public final SplashActivity splashActivity = SplashActivity.this;
        public final String apkPath;

        public InstallPermissionCallback(String apkPath) {
            this.apkPath = apkPath;
        }

        public void install() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws.
            intent.setDataAndType(FileProvider.getUriForFile(splashActivity, "com.cysaren.pzdd.fileProvider", new File(apkPath)),
                    "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK is added to the
            // flags.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The right is checked again because the user can return from the setting without granting
        // it.
        if (requestCode == 3 && installCallback != null) {
            if (getPackageManager().canRequestPackageInstalls()) {
                installCallback.install();
            } else {
                // A refusal goes through the same listener as the dialog's cancel button, here
                // with no dialog and button 0.
                new PermissionDeniedClickListener(installCallback).onClick(null, 0);
            }
        }
    }
}
