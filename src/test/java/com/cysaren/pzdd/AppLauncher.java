/*
 * Drives the whole app under Robolectric for the other tests. start() builds the splash activity,
 * polls it until it starts an activity, builds MainActivity from that intent and then runs the
 * looper in real time so background requests and timers can finish. start(int) first stores a user
 * id where the app reads it, and back and destination let tests step through navigation. The
 * launch test prints the visible texts of the screen and of any showing dialog, then writes a
 * screenshot with both drawn together.
 */
package com.cysaren.pzdd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysaren.pzdd.before.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part only (README: start): builds the launcher activity, lets the looper run,
 * follows the MainActivity that it starts, prints the texts on screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /** Builds SplashActivity, then the activity it starts, and runs the looper for a while. */
    public static MainActivity start() {
        // the device's media player: every source plays for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // a new start: the activities of an earlier one are gone
        if (MainApp.runningActivities != null) {
            // runningActivities is static, so it outlives a start; without clearing it, a second
            // start in the same test would still hold the earlier activities.
            MainApp.runningActivities.clear();
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls every 50 ms for up to 20 s for the intent that the splash screen starts; if none
        // comes, next stays null and MainActivity is built with a null intent.
        for (int waited = 0; next == null && waited < 20000; waited += 50) {
            runLooper(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        runLooper(2000);
        return main;
    }

    /** Starts the app as the user with this id (the "UserID" the app saved). */
    public static MainActivity start(int userId) {
        // Writes the same preferences file and key that the app reads its user from; commit is
        // synchronous, so the value is stored before start() runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit()
                .putInt("UserID", userId).commit();
        return start();
    }

    /** Presses Back on the main screen. */
    public static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    public static int destination(MainActivity main) {
        return main.navController.getCurrentDestination().getId();
    }

    /** Runs the main looper in real time, so that background requests can finish. */
    public static void runLooper(long millis) {
        // Each round advances the shadow clock 25 ms and then sleeps 25 ms of real time, so
        // delayed posts and background threads both progress: 1500 ms makes 60 rounds. An
        // interrupt returns at once and skips the final idle.
        for (long waited = 0; waited < millis; waited += 25) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            try { Thread.sleep(25); } catch (InterruptedException e) { return; }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launch() throws Exception {
        MainActivity main = start();
        View screen = main.getWindow().getDecorView();
        System.out.println("== screen");
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The bitmap matches the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Alpha 0x99 of 0xFF dims the screen to about 60 percent black, then the dialog's
            // decor view is centred on top, as a dialog appears.
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The path is relative, so it resolves against the test run's working directory; the
        // target directory must exist or FileOutputStream throws.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped with its whole subtree, so hidden texts never
        // print; empty TextViews are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
