package com.cysaren.pzdd.before;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.helper.AppState;
import app.helper.HttpTask;
import app.helper.TaskResult;
import app.nav.splash.SplashStartupRunnable;
import app.video.TaskFragment;
import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.controls.BaseActivity;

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
    public Handler handler;
    public HttpTask resourceTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        // what AppState.selectBook, saveUser and the settings saved
        AppState config = MainApp.appConfig;
        SharedPreferences saved = getSharedPreferences("HechiPZDDShares", MODE_PRIVATE);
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
        new HttpTask("https://app.service.example/bookdata/startup", 1, params, this)
                .executeOnExecutor(TaskFragment.executor);
    }

    @Override
    public void onFinish(HttpTask task, TaskResult result) {
        super.onFinish(task, result);
        // The app goes on after the start-up reply, or after the package it asked for, even when
        // the server could not be reached.
        if (resourceTask == null || task == resourceTask) {
            loadPictures();
            openMain();
        }
    }

    @Override
    public void onParsedResponse(int funcid, String msg, JSONArray data, String urlOrPath, byte[] raw) {
        AppState config = MainApp.appConfig;
        if (funcid == 1 && data != null) {
            // [userId, score, pageCount, settings, owned book ids, resourceVersion, dataVersion]
            config.saveUser(this, data.optInt(0));
            config.score = data.optInt(1);
            config.pageCount = data.optInt(2);
            JSONObject settings = data.optJSONObject(3);
            if (settings != null) {
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    config.nameCache.put(key, settings.optString(key));
                }
            }
            config.bookIds.clear();
            JSONArray books = data.optJSONArray(4);
            for (int i = 0; books != null && i < books.length(); i++) {
                config.bookIds.add(books.optInt(i));
            }
            config.dataVersion = data.optInt(6);
            getSharedPreferences("HechiPZDDShares", MODE_PRIVATE).edit().putInt("DataVer", config.dataVersion).apply();
            if (data.optInt(5) > config.resourceVersion) {
                HashMap<String, String> params = new HashMap<>();
                params.put("marketid", "C");
                resourceTask = new HttpTask("https://app.service.example/Ufiles/resource", 35, params, this);
                resourceTask.part = new HttpTask.FormPart("", "", "", MainApp.filesDirPath + "/data/resource");
                resourceTask.executeOnExecutor(TaskFragment.executor);
            }
        } else if (funcid == 35 && data != null && new File(urlOrPath).isFile()) {
            // [resourceVersion, fileName]; urlOrPath is where HttpTask saved the package
            try {
                unzip(new File(urlOrPath), new File(MainApp.filesDirPath, "data"));
                config.resourceVersion = data.optInt(0);
                getSharedPreferences("HechiPZDDShares", MODE_PRIVATE).edit()
                        .putInt("ResourceVer", config.resourceVersion).apply();
            } catch (IOException e) {
                e.printStackTrace();
            }
            new File(urlOrPath).delete();
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(dir, new File(entry.getName()).getName());
                try (OutputStream out = new FileOutputStream(target)) {
                    for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /** The pictures of the resource package go into bitmapCache under their names. */
    private static void loadPictures() {
        File[] files = new File(MainApp.filesDirPath, "data").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".png") || name.endsWith(".jpg")) {
                MainApp.appConfig.bitmapCache.put(name.substring(0, name.lastIndexOf('.')),
                        BitmapFactory.decodeFile(files[i].getPath()));
            }
        }
    }

    public void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (MainApp.runningActivities.containsKey(MainActivity.class.getName())) {
                    new SplashStartupRunnable(SplashActivity.this).run();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        });
    }
}
