/*
 * Sets up process-wide state once in onCreate, before any activity starts: a fresh AppState, the
 * activity registry, the data and app folders under the files directory, screen metrics and
 * package details. The values stay for the life of the process. exitApp is the one place that
 * tears everything down.
 */
package com.cysaren.pzdd;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.DisplayMetrics;

import app.helper.AppState;
import com.cysaren.pzdd.controls.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Application. Every member is static, so the app's classes reach the shared state without a
 * context.
 */
public class MainApp extends Application {
    public static AppState appConfig;
    public static String filesDirPath;
    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static float fontScale;
    public static String appId;
    public static String appVersion;
    public static String packageName;
    public static HashMap<String, BaseActivity> runningActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        appConfig = new AppState();
        runningActivities = new HashMap<>();
        filesDirPath = getFilesDir().getAbsolutePath();
        // mkdirs returns false when the folder already exists; the result is ignored, so repeated
        // starts leave the folders as they are.
        new File(filesDirPath, "data").mkdirs();
        new File(filesDirPath, "app").mkdirs();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        fontScale = getResources().getConfiguration().fontScale;
        packageName = getPackageName();
        appId = packageName;
        try {
            appVersion = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A fallback, so appVersion is never null when the package lookup fails.
            appVersion = "1.0";
        }
    }

    /** Finishes every running activity, then ends the process. */
    public static void exitApp() {
        // Iterates over a copy, so the registry can change while activities finish without
        // disturbing the loop.
        for (BaseActivity activity : new ArrayList<>(runningActivities.values())) {
            activity.finish();
        }
        runningActivities.clear();
        // finish only schedules each activity to close; killing the process right after ends them
        // without waiting for that.
        Process.killProcess(Process.myPid());
    }
}
