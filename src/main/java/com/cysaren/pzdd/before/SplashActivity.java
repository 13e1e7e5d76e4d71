package com.cysaren.pzdd.before;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.nav.splash.SplashStartupRunnable;
import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.controls.BaseActivity;

/**
 * The launcher activity: starts MainActivity, then runs SplashStartupRunnable as soon as
 * MainActivity has registered itself in MainApp.runningActivities.
 */
public class SplashActivity extends BaseActivity {
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        openMain();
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
