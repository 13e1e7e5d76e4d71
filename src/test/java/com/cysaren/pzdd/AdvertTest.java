/*
 * Robolectric tests for the advert screen that MainActivity starts and for SplashActivity's update
 * flow. advertOf takes the Advert intent started by the MainActivity that AppLauncher.start
 * returns and builds that activity. splashFor saves a user id in the preferences SplashActivity
 * reads, launches it and runs the looper. The download tests act as the system download manager by
 * hand: they fetch the request's URL, write the file, set the shadow request's sizes and status,
 * and broadcast completion. The shadow below rebuilds query cursors with three columns.
 */
package com.cysaren.pzdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysaren.pzdd.before.Advert;
import com.cysaren.pzdd.before.SplashActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdvertTest.DeviceDownloadManager.class)
public class AdvertTest {

    /** The device's download manager: Robolectric's, with a cursor that can tell its last row. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The rows are read once from the start; any column outside these three gives -1 from
            // getColumnIndex on the copy.
            Cursor rows = super.query(query);
            String[] columns = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            MatrixCursor cursor = new MatrixCursor(columns);
            while (rows.moveToNext()) {
                cursor.addRow(new Object[] {rows.getInt(rows.getColumnIndex(columns[0])),
                        rows.getLong(rows.getColumnIndex(columns[1])), rows.getLong(rows.getColumnIndex(columns[2]))});
            }
            return cursor;
        }
    }

    private static Advert advertOf(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Advert.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(Advert.class, intent).setup().get();
    }

    private static String jump(Advert advert) {
        return ((Button) advert.findViewById(R.id.btJump)).getText().toString();
    }

    @Test
    public void pictureAdvertCountsDownAndCloses() {
        Advert advert = advertOf(AppLauncher.start(1006));
        assertSame(MainApp.appConfig.bitmapCache.get("PIC_ADVERT"),
                ((BitmapDrawable) ((ImageView) advert.findViewById(R.id.image_view)).getDrawable()).getBitmap());
        // The count starts at 5 and drops by one per second of main-looper time. After 1 s it
        // shows 4, and a further 6 s takes it past zero so the advert finishes.
        assertEquals("5  跳过广告", jump(advert));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("4  跳过广告", jump(advert));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(advert.isFinishing());
    }

    @Test
    public void skipClosesAtTheNextTick() {
        Advert advert = advertOf(AppLauncher.start(1006));
        advert.findViewById(R.id.btJump).performClick();
        // Skipping does not close at once; the close waits for the next one-second tick.
        assertFalse(advert.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(advert.isFinishing());
    }

    @Test
    public void aTapOpensTheAdvertPage() {
        Advert advert = advertOf(AppLauncher.start(1006));
        advert.findViewById(R.id.loVideo).performClick();
        Intent browser = shadowOf(advert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the prefix is checked; the query string is not.
        assertTrue(browser.getDataString().startsWith("https://app.service.example/Ufiles/advert?"));
        assertTrue(advert.isFinishing());
    }

    @Test
    public void videoAdvertShowsItsFirstFrameAndPlays() {
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        MainActivity main = AppLauncher.start(1007);
        String video = MainApp.filesDirPath + "/data/ADV_VIDEO.mp4";
        // The frame is registered at time 1 before the Advert is built, so the retriever returns
        // it when the screen reads the video's first frame.
        ShadowMediaMetadataRetriever.addFrame(video, 1, frame);
        Advert advert = advertOf(main);
        // The video advert counts down from 3, not 5.
        assertEquals("3  跳过广告", jump(advert));
        // sameAs compares pixels, because the shown bitmap is a different object from the
        // registered frame.
        assertTrue(((BitmapDrawable) ((ImageView) advert.findViewById(R.id.image_view)).getDrawable()).getBitmap().sameAs(frame));
        assertTrue(advert.videoView.isPlaying());
    }

    private static SplashActivity splashFor(int userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit()
                .putInt("UserID", userId).commit();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // 2000 ms of looper time gives the start-up request and onFinish time to run before the
        // tests look for the dialog.
        AppLauncher.runLooper(2000);
        return controller.get();
    }

    @Test
    public void updateOfferShowsItsNotesAndCancelGoesOn() {
        SplashActivity splash = splashFor(1004);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertTrue(((TextView) offer.findViewById(R.id.tvDetail)).getText().toString().contains("点读更流畅"));
        // the original signing certificate is not this build's: "更新" stays hidden
        assertEquals(View.GONE, offer.findViewById(R.id.btOK).getVisibility());
        // The market button opens the store page for the app's package.
        offer.findViewById(R.id.btMarket).performClick();
        assertEquals("market://details?id=com.cysaren.pzdd", shadowOf(splash).getNextStartedActivity().getDataString());
        offer.findViewById(R.id.btCancel).performClick();
        // Cancelling lets the app go on; 300 ms of looper time is enough for MainActivity to be
        // started.
        AppLauncher.runLooper(300);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        splash = splashFor(1005);
        // For user 1005 the offer hides the cancel button, so that user cannot skip the update.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).getVisibility());
    }

    @Test
    public void downloadRunsFromEnqueueToTheInstallIntent() throws Exception {
        SplashActivity splash = splashFor(1004);
        ShadowDialog.getLatestDialog().dismiss();
        // The offer is dismissed and the download chosen directly, as the hidden "更新" button
        // cannot be clicked.
        new app.nav.splash.SplashDownloadCallback(splash).onDownloadDecision(true);
        // The platform DownloadManager inside AndroidDownloadManager, where the request was
        // enqueued.
        DownloadManager manager = splash.downloadManager.downloadManager;
        DownloadManager.Request request = shadowOf(manager).getRequest(SplashActivity.downloadId);
        assertEquals(View.VISIBLE, splash.progressBar.getVisibility());

        // the system's download manager: fetch, write, report
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        byte[] apk;
        // The test fetches the file from the request's real URL, so it needs network access.
        try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
            apk = in.readAllBytes();
        }
        try (FileOutputStream out = new FileOutputStream(shadowRequest.getDestination().getPath())) {
            out.write(apk);
        }
        // Equal total and so-far sizes make the progress 100%.
        shadowRequest.setTotalSize(apk.length);
        shadowRequest.setBytesSoFar(apk.length);
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // 300 ms of main-looper time lets progressRunnable query the cursor and show the
        // percentage.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("进度：100%", splash.progressText.getText().toString());
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, SplashActivity.downloadId));
        // The completion broadcast with the matching id leads to the permission dialog, as the
        // shadow package manager starts without the install right.
        ShadowLooper.idleMainLooper();

        // installing asks for the unknown-sources right first
        AlertDialog ask = (AlertDialog) splash.permissionDialog;
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        // The right is granted before the result is returned, so onActivityResult installs instead
        // of refusing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // receiveResult answers the settings intent with its own request code, which reaches
        // onActivityResult.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(splash).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent carries the FileProvider URI of the downloaded package.
        assertNotNull(install.getData());
    }

    @Test
    public void aRemovedDownloadEndsAsFailedAndTheAppGoesOn() {
        SplashActivity splash = splashFor(1004);
        ShadowDialog.getLatestDialog().dismiss();
        new app.nav.splash.SplashDownloadCallback(splash).onDownloadDecision(true);
        // Removing the request makes the download fail; after 500 ms of looper time the failure
        // has been toasted and MainActivity started.
        splash.downloadManager.downloadManager.remove(SplashActivity.downloadId);
        AppLauncher.runLooper(500);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
