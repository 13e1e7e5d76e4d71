/*
 * Checks what start-up brings: the user id and settings, the resource package with its bitmaps and
 * click sound, the current book's details, the welcome tips or book prompt depending on the user,
 * the click-sound setting, and the refusal of a badly signed request. Some tests call
 * AppLauncher.start twice, and the second start sees what the first one saved.
 */
package com.cysaren.pzdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import app.helper.HttpTask;
import app.video.TaskFragment;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startUpDataAndResourcePackageFillTheAppOnce() {
        AppLauncher.start();
        int userId = MainApp.appConfig.userId;
        // The new user id is also saved in the shared preferences under UserID.
        assertTrue(userId >= 1000);
        assertEquals(userId, RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).getInt("UserID", 0));
        assertEquals("1", MainApp.appConfig.nameCache.get("ShowPay"));
        assertEquals("10", MainApp.appConfig.nameCache.get("LogTimes"));
        // pageCount is 1 after this start and 2 after the second one below.
        assertEquals(1, MainApp.appConfig.pageCount);
        assertEquals(101, MainApp.appConfig.resourceVersion);
        assertEquals(3, MainApp.appConfig.dataVersion);
        File click = new File(MainApp.filesDirPath, "data/click.mp3");
        assertTrue(click.isFile());
        assertNotNull(MainApp.appConfig.bitmapCache.get("HEAD_BOY"));
        assertNotNull(MainApp.appConfig.bitmapCache.get("Banner2"));
        // headImage is the same bitmap the cache holds under HEAD_BOY.
        assertEquals(MainApp.appConfig.bitmapCache.get("HEAD_BOY"), MainApp.appConfig.headImage);

        // the same versions at the next start: the package is not fetched again
        click.delete();
        AppLauncher.start();
        assertEquals(userId, MainApp.appConfig.userId);
        assertEquals(2, MainApp.appConfig.pageCount);
        assertFalse(click.exists());
    }

    @Test
    public void welcomeTipsForANewUserWithoutPayAndTheBookPromptOtherwise() {
        // User 1002 gets the welcome tips, whose read button leads to the policy screen; user 1001
        // gets the book prompt instead.
        MainActivity main = AppLauncher.start(1002);
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertEquals("欢迎使用" + RuntimeEnvironment.getApplication().getString(R.string.app_name),
                ((TextView) tips.findViewById(R.id.tvTitle)).getText().toString());
        tips.findViewById(R.id.btRead).performClick();
        AppLauncher.runLooper(300);
        assertEquals(R.id.navigation_policy, main.navController.getCurrentDestination().getId());

        AppLauncher.start(1001);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(prompt.findViewById(R.id.btSelect));
    }

    @Test
    public void bookInfoRefreshesTheCurrentBookAndWhetherItIsOwned() {
        // The saved book 101 and its old name are replaced by the book info fetched at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit()
                .putInt("CurBook", 101).putString("BookName", "old").commit();
        AppLauncher.start(1003);
        assertEquals("人教PEP", MainApp.appConfig.bookName);
        assertEquals("三年级", MainApp.appConfig.gradeName);
        assertEquals("上册", MainApp.appConfig.semesterName);
        assertTrue(MainApp.appConfig.hasSelectedBook());

        RuntimeEnvironment.getApplication().getSharedPreferences("HechiPZDDShares", 0).edit()
                .putInt("CurBook", 102).commit();
        // With book 102 saved, the semester changes and hasSelectedBook turns false for this user.
        AppLauncher.start(1003);
        assertEquals("下册", MainApp.appConfig.semesterName);
        assertFalse(MainApp.appConfig.hasSelectedBook());
    }

    @Test
    public void clickSoundPlaysOnlyWithSoundOn() {
        MainActivity main = AppLauncher.start();
        // With sound off, playClickSound leaves the player idle; with sound on, it plays the
        // click.mp3 unpacked at start.
        MainApp.appConfig.soundEnabled = false;
        main.playClickSound();
        assertFalse(main.clickPlayer.isPlaying());
        MainApp.appConfig.soundEnabled = true;
        main.playClickSound();
        assertTrue(main.clickPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(MainApp.filesDirPath + "/data/click.mp3"), shadowOf(main.clickPlayer).getDataSource());
    }

    @Test
    public void aRequestWhoseSignatureDoesNotMatchIsRefused() {
        MainActivity main = AppLauncher.start();
        HashMap<String, String> params = new HashMap<>();
        HttpTask task = new HttpTask("https://app.service.example/bookdata/startup", 1, params, main);
        // userid is added to params after the task is built, and the reply shown is the
        // signature-error toast.
        task.params.put("userid", "1003");
        task.executeOnExecutor(TaskFragment.executor);
        AppLauncher.runLooper(1500);
        assertEquals("签名错误", ShadowToast.getTextOfLatestToast());
    }
}
