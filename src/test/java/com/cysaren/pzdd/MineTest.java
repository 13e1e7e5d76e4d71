/*
 * Drives the Mine tab and the screens behind it: settings, product pages, the app market and the
 * book prompt. Each test presets preferences, starts the app, taps rows and checks text,
 * navigation destinations, saved preferences, files and the click sound. openMine commits book 101
 * into HechiPZDDShares before AppLauncher.start so the tab shows that book. tap idles the main
 * looper after each click so a screen change finishes before the next check. The last three tests
 * build CustomVideoView, ZoomImageView and WordWrapView on their own and check their measuring,
 * zoom and wrapping with worked numbers. All tests share the static MainApp.appConfig, so values
 * such as bookId or pageCount are set just before the tap that reads them.
 */
package com.cysaren.pzdd;

import static com.cysaren.pzdd.AppLauncher.back;
import static com.cysaren.pzdd.AppLauncher.destination;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.cysaren.pzdd.columns.AppMarket;
import com.cysaren.pzdd.controls.CustomVideoView;
import com.cysaren.pzdd.controls.WordWrapView;
import com.cysaren.pzdd.controls.ZoomImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest {

    /** Starts as this user with book 101 chosen and opens the Mine tab. */
    private static MainActivity openMine(int userId) {
        // Preferences are committed before start because start reads the chosen book and its names
        // from them; the names make up the current-book line.
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit().putInt("CurBook", 101)
                .putString("BookName", "人教PEP").putString("GradeName", "三年级").putString("SemName", "上册").commit();
        MainActivity main = AppLauncher.start(userId);
        main.bottomNavView.setSelectedItemId(R.id.navigation_mine);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Idling after the click lets the navigation and the click sound's start run before the caller
     * checks them.
     */
    private static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The shadow player's state tells whether a click sound was started since it was last checked.
     */
    private static ShadowMediaPlayer.State clickSound(MainActivity main) {
        return shadowOf(main.clickPlayer).getState();
    }

    @Test
    public void mineShowsTheUserAndBookAndItsRowsOpenTheirScreensWithTheClickSound() {
        MainActivity main = openMine(0); // a new user: one open
        assertEquals("用户ID：C" + MainApp.appConfig.userId, text(main, R.id.tvUserID));
        assertEquals("当前课本：人教PEP 三年级上册", text(main, R.id.tvBook));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llActive).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llMarket).getVisibility()); // 1 open, LogTimes 10

        tap(main, R.id.llSettings);
        assertEquals(R.id.navigation_settings, destination(main));
        assertEquals(ShadowMediaPlayer.State.STARTED, clickSound(main));
        back(main);
        tap(main, R.id.llProduct);
        assertEquals(R.id.navigation_product, destination(main));

        // a book-less buy asks for a book; no purchase row when the server's ShowPay is 0
        back(main);
        // bookId 0 stands for no book chosen, so the purchase row shows the choose-a-book dialog
        // instead of a buy screen.
        MainApp.appConfig.bookId = 0;
        tap(main, R.id.llActive);
        assertEquals("请选择年级和课本", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
        // Restarting as user 1002 recomputes the purchase row's visibility from that user's server
        // settings.
        main = openMine(1002);
        assertEquals(View.GONE, main.findViewById(R.id.llActive).getVisibility());
    }

    @Test
    public void soundSwitchAndClearingTheCache() throws Exception {
        MainActivity main = openMine(1003);
        tap(main, R.id.llSettings);
        Switch sound = main.findViewById(R.id.swSound);
        assertTrue(sound.isChecked());
        // Turning the switch off must change the config flag and the saved OpenAudio preference at
        // once, so the next start keeps sound off.
        sound.setChecked(false);
        assertFalse(MainApp.appConfig.soundEnabled);
        assertFalse(main.getSharedPreferences("HechiPZDDShares", 0).getBoolean("OpenAudio", true));
        // Waits two seconds so the player's state is settled before it is recorded; the next row
        // tap must leave it unchanged.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        ShadowMediaPlayer.State before = clickSound(main);
        back(main);
        tap(main, R.id.llProduct);
        assertEquals(R.id.navigation_product, destination(main));
        assertEquals(before, clickSound(main));

        back(main);
        tap(main, R.id.llSettings);
        // A fake cached page under book101 shows that clearing the cache removes book folders as
        // well as the app folder.
        File page = new File(MainApp.filesDirPath, "book101/page1.jpg");
        page.getParentFile().mkdirs();
        assertTrue(page.createNewFile());
        assertTrue(new File(MainApp.filesDirPath, "app").isDirectory());
        tap(main, R.id.llClearCache);
        // Nothing is deleted until OK is pressed in the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
        assertFalse(new File(MainApp.filesDirPath, "book101").exists());
        assertFalse(new File(MainApp.filesDirPath, "app").exists());
        assertEquals("清除缓存完成。", ShadowToast.getTextOfLatestToast());

        // finding back a user needs a book first
        MainApp.appConfig.bookId = 0;
        tap(main, R.id.llFindBackUser);
        assertEquals("请选择年级和课本", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void logOutResetsThePreferencesAndExitEndsTheApp() {
        MainActivity main = openMine(1003);
        tap(main, R.id.llSettings);
        // Logging out asks for confirmation first, then rewrites the preferences and finishes the
        // activity.
        tap(main, R.id.llLogout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要注销吗？", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        dialog.findViewById(R.id.btOK).performClick();
        SharedPreferences saved = main.getSharedPreferences("HechiPZDDShares", 0);
        // The -1 defaults prove that each key was written: UserID and CurBook are reset to 0 and
        // ResourceVer to 100.
        assertEquals(0, saved.getInt("UserID", -1));
        assertEquals(100, saved.getInt("ResourceVer", -1));
        assertEquals(0, saved.getInt("CurBook", -1));
        assertTrue(main.isFinishing());

        // A fresh start as the same user, then Exit, which must finish this activity and empty the
        // list of running activities.
        main = openMine(1003);
        tap(main, R.id.llSettings);
        tap(main, R.id.llExit);
        assertTrue(main.isFinishing());
        assertTrue(MainApp.runningActivities.isEmpty());
    }

    @Test
    public void productPagesShowVersionsAndOpenAboutContactPolicyAndLicense() {
        MainActivity main = openMine(1003);
        tap(main, R.id.llProduct);
        assertEquals("版本：1.0.R101.D3", text(main, R.id.tvVersion));

        tap(main, R.id.llAbout);
        assertEquals("示例公司", text(main, R.id.tvCompany));
        assertEquals("版本：1.0", text(main, R.id.tvVersion));
        back(main);
        tap(main, R.id.llContactUs);
        // assertSame checks that the contact page shows the cached QCODE_WX bitmap object itself.
        assertSame(MainApp.appConfig.bitmapCache.get("QCODE_WX"),
                ((BitmapDrawable) ((ImageView) main.findViewById(R.id.ivQcode)).getDrawable()).getBitmap());
        back(main);
        tap(main, R.id.llLicense);
        assertEquals("https://app.example/PrivacyPolicy/license?company=demo",
                shadowOf((WebView) main.findViewById(R.id.wvLicense)).getLastLoadedUrl());
        // Agreeing to the licence leaves the Mine branch for the unit list, so the next step
        // navigates back to Mine before going on.
        tap(main, R.id.btAgree);
        assertEquals(R.id.navigation_pzunit, destination(main));

        main.navController.navigate(R.id.navigation_mine);
        ShadowLooper.idleMainLooper();
        tap(main, R.id.llProduct);
        tap(main, R.id.llPrivatePolicy);
        assertEquals("https://app.example/PrivacyPolicy/policy?company=demo",
                shadowOf((WebView) main.findViewById(R.id.wvPolicy)).getLastLoadedUrl());
        // Back from the policy page returns to the product page; rejecting the policy ends the
        // app.
        back(main);
        assertEquals(R.id.navigation_product, destination(main));
        tap(main, R.id.llPrivatePolicy);
        tap(main, R.id.btReject);
        assertTrue(main.isFinishing());
    }

    @Test
    public void appMarketListsTheAppsWithScreenshotsLinksAndASignedQrCode() throws Exception {
        MainActivity main = openMine(1003);
        // With 11 opens against a LogTimes of 10 the market row is shown; navigating to Mine again
        // rebuilds the tab so it rechecks the count.
        MainApp.appConfig.pageCount = 11; // more opens than LogTimes
        main.navController.navigate(R.id.navigation_mine);
        ShadowLooper.idleMainLooper();
        tap(main, R.id.llMarket);
        AppMarket market = (AppMarket) main.currentFragment;
        // Waits long enough for the app list and its screenshots to load; no popup may be left
        // showing after loading.
        AppLauncher.runLooper(3000);
        assertNull(market.popupWindow);
        assertEquals(2, market.items.size());
        // Screenshots are saved under the app folder of filesDirPath, the same folder that
        // clearing the cache removes.
        assertTrue(new File(MainApp.filesDirPath, "app/wordgame2.png").isFile());

        ListView list = main.findViewById(R.id.lvApps);
        View row = list.getChildAt(0);
        assertEquals("单词消消乐", ((TextView) row.findViewById(R.id.tvAppTitle)).getText().toString());
        // Two screenshots give a pager with two pages and an indicator with two dots.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) row.findViewById(R.id.vpAppImg)).getAdapter().getCount());
        assertEquals(2, ((com.cysaren.pzdd.utilitis.PagerIndicator) row.findViewById(R.id.piAppImg)).dotCount);
        // The local button starts an activity on the apk's download link, and the market button
        // one on a market details link.
        row.findViewById(R.id.btLocal).performClick();
        assertEquals("https://app.service.example/files/wordgame.apk", shadowOf(main).getNextStartedActivity().getDataString());
        row.findViewById(R.id.btMarket).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.example.wordgame", store.getDataString());

        // the QR code, as a scanner sees it on white, is the signed link that downloads the app
        TextView qcode = row.findViewById(R.id.tvQcode);
        // Index 3 of the compound drawables is the bottom one, in the order left, top, right,
        // bottom.
        BitmapDrawable code = (BitmapDrawable) qcode.getCompoundDrawables()[3];
        // The code is drawn over white in a 400 by 400 bitmap, because RGBLuminanceSource ignores
        // alpha and would read transparent pixels as black.
        Bitmap seen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(seen);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(code.getBitmap(), 0, 0, null);
        int[] pixels = new int[400 * 400];
        seen.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(400, 400, pixels)))).getText();
        // The decoded link is the assert message, so a failure shows what the code held.
        assertTrue(link, link.startsWith("https://app.service.example/Ufiles/download?appid=com.cysaren.pzdd&filename=wordgame.apk&nonce="));
        // A real request to the stub server; the body must match the stub apk file byte for byte,
        // which shows the signed link is accepted.
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        byte[] body;
        try (InputStream in = connection.getInputStream()) {
            body = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/wordgame.apk")), body);

        // tapped, the code is shown large; closed, it gets its small bounds back
        qcode.performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow big = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(big.isShowing());
        assertSame(code, ((ImageView) big.getContentView().findViewById(R.id.ivBigimg)).getDrawable());
        big.dismiss();
        // The popup enlarges this same drawable object, so closing it must restore the drawable's
        // bounds to the App_size_dp72 size in pixels.
        int small = main.getResources().getDimensionPixelSize(R.dimen.App_size_dp72);
        assertEquals(small, code.getBounds().width());

        // a banner names one package: only that app is listed
        Bundle only = new Bundle();
        only.putString("packagename", "com.example.storybook");
        // A packagename argument limits the market to that one package, so the list has a single
        // item.
        main.navController.navigate(R.id.navigation_appmarket, only);
        AppLauncher.runLooper(2000);
        market = (AppMarket) main.currentFragment;
        assertEquals(1, market.items.size());
        assertEquals("英语绘本屋", market.items.get(0).title);
    }

    @Test
    public void customVideoViewFillsItsAreaAndTouchTogglesPlay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomVideoView video = new CustomVideoView(main);
        // With width EXACTLY 300 and height AT_MOST 120, the view takes the whole area: 300 by
        // 120.
        video.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.AT_MOST));
        assertEquals(300, video.getMeasuredWidth());
        assertEquals(120, video.getMeasuredHeight());
        // Touch toggles playback only after this is enabled; the same down event sent twice first
        // starts and then stops the video.
        video.setTouchStopAndPlay(true);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        video.dispatchTouchEvent(touch);
        assertTrue(video.isPlaying());
        video.dispatchTouchEvent(touch);
        assertFalse(video.isPlaying());
    }

    @Test
    public void zoomImageViewZoomsByPinchAndDoubleTapAndPansWithinBounds() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZoomImageView zoom = new ZoomImageView(main);
        zoom.setImageDrawable(new ColorDrawable(Color.RED) {
            @Override public int getIntrinsicWidth() { return 100; }
            @Override public int getIntrinsicHeight() { return 50; }
        });
        // The 100 by 50 drawable fits the 200 by 200 view at min(200/100, 200/50) = 2, so the
        // width fills the view.
        main.addContentView(zoom, new ViewGroup.LayoutParams(200, 200));
        ShadowLooper.idleMainLooper();
        assertEquals(2f, zoom.getScale(), 0.01f);

        shadowOf(zoom.scaleDetector).setScaleFactor(10f);
        shadowOf(zoom.scaleDetector).setFocusXY(100, 100);
        // A factor of 10 would give 20, but the scale is held at 4 times the fitted 2, which is 8.
        zoom.onScale(zoom.scaleDetector);
        assertEquals(8f, zoom.getScale(), 0.01f); // at most four times the fitted size

        // A factor of 0.01 would shrink far below fit, but the scale stops at the fitted 2.
        shadowOf(zoom.scaleDetector).setScaleFactor(0.01f);
        zoom.onScale(zoom.scaleDetector);
        assertEquals(2f, zoom.getScale(), 0.01f);
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same point form a double tap, which zooms from the fitted 2
        // to 4.
        for (long at : new long[] {t, t + 100}) {
            zoom.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            zoom.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        // The double-tap zoom is animated, so the looper runs three seconds before the scale is
        // read.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(4f, zoom.getScale(), 0.01f);

        // a long drag to the right stops with the picture's left edge at the view's
        t = SystemClock.uptimeMillis();
        // A 140 px drag to the right would move the picture's left edge past the view's, so it is
        // stopped at 0.
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 190, 100, 0));
        // Mapping the drawable's own rectangle through the view's matrix gives its bounds on
        // screen: 100 wide at scale 4 is 400.
        RectF shown = new RectF(0, 0, 100, 50);
        zoom.matrix.mapRect(shown);
        assertEquals(0f, shown.left, 0.01f);
        assertEquals(400f, shown.right, 0.01f);
    }

    @Test
    public void wordWrapViewWrapsChildrenWithItsStyledSpacing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WordWrapView words = new WordWrapView(main, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.wordItemSpacing, "10px").addAttribute(R.attr.wordLineSpacing, "5px").build());
        for (int i = 0; i < 3; i++) {
            View word = new View(main);
            word.setMinimumWidth(40);
            word.setMinimumHeight(20);
            words.addView(word, new ViewGroup.LayoutParams(40, 20));
        }
        // A height spec of 0 is UNSPECIFIED, so the view picks its own height from its lines.
        words.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 0);
        // In 100 px, the first word takes 0 to 40 and the second 50 to 90; the third would end at
        // 140, so it wraps. Height is 20 + 5 + 20 = 45, and the third word sits at left 0, top 25.
        assertEquals(45, words.getMeasuredHeight());
        words.layout(0, 0, 100, 45);
        assertEquals(50, words.getChildAt(1).getLeft());
        assertEquals(0, words.getChildAt(2).getLeft());
        assertEquals(25, words.getChildAt(2).getTop());
    }
}
