/*
 * Reads its settings from MainApp.appConfig, which it shares with MainActivity and with the
 * dialogs it opens. The advert screen is started before the splash finishes. All work after
 * finish() is done on the MainActivity found in MainApp.runningActivities, not on the splash. If
 * no MainActivity is running, all of that is skipped, including setting splashShown.
 */
package app.nav.splash;

import app.helper.HttpTask;
import app.video.TaskFragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.before.Advert;
import com.cysaren.pzdd.before.SplashActivity;
import com.cysaren.pzdd.columns.Takephoto.pzUnit;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

/**
 * Runs after the splash. It may open the advert, then closes the splash. Only if MainActivity is
 * running does it load the head image and sounds, show the startup dialogs and request book info.
 */
public final class SplashStartupRunnable implements Runnable {
    public final SplashActivity activity;

    @Override
    public final void run() {
        SplashActivity splashActivity = this.activity;

        // LogTimes gives the minimum pageCount for showing the advert. It stays 0 when the key or
        // value is missing, and a value that is not a number throws NumberFormatException.
        int pageThreshold = 0;
        Map<String, String> cache = MainApp.appConfig.nameCache;
        boolean hasLogTimesKey = cache.containsKey("LogTimes");
        if(hasLogTimesKey) {
            String value = cache.get("LogTimes");
            if(value != null) {
                pageThreshold = Integer.parseInt(value);
            }
        }

        // Example: score 5, pageCount 3 and LogTimes "4" give 3 >= 4, which is false, so no
        // advert. With no LogTimes, any nonzero score opens the advert when pageCount is not
        // negative.
        if(MainApp.appConfig.score != 0 && MainApp.appConfig.pageCount >= pageThreshold) {
            Intent intent = new Intent(splashActivity, Advert.class);
            splashActivity.startActivity(intent);
        }

        splashActivity.finish();

        MainActivity mainActivity = (MainActivity) MainApp.runningActivities.get("com.cysaren.pzdd.MainActivity");
        if(mainActivity != null) {
            String headImagePath = MainApp.filesDirPath + "/app/headimg.png";
            boolean hasHeadImage = new File(headImagePath).exists();
            Bitmap bitmap;
            // A saved head image wins. Otherwise the cached HEAD_BOY bitmap is used, and if that
            // is missing, headImage keeps its old value.
            if(hasHeadImage) {
                MainApp.appConfig.headImage = BitmapFactory.decodeFile(headImagePath);
            }
            else {
                Objects.requireNonNull(MainApp.appConfig);
                bitmap = MainApp.appConfig.bitmapCache.get("HEAD_BOY");
                if(bitmap != null) {
                    MainApp.appConfig.headImage = bitmap;
                }
            }

            // All five players share one try block, so an IOException on one skips those after it.
            // Each setDataSource must come before its prepare, as MediaPlayer requires.
            try {
                mainActivity.clickPlayer.setDataSource(MainApp.filesDirPath + "/data/click.mp3");
                mainActivity.clickPlayer.prepare();
                mainActivity.wrongPlayer.setDataSource(MainApp.filesDirPath + "/data/wrong.mp3");
                mainActivity.wrongPlayer.prepare();
                mainActivity.rightPlayer.setDataSource(MainApp.filesDirPath + "/data/right.mp3");
                mainActivity.rightPlayer.prepare();
                mainActivity.successPlayer.setDataSource(MainApp.filesDirPath + "/data/sucess.mp3");
                mainActivity.successPlayer.prepare();
                mainActivity.failPlayer.setDataSource(MainApp.filesDirPath + "/data/fail.mp3");
                mainActivity.failPlayer.prepare();
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            String showPayFlag = MainApp.appConfig.nameCache.get("ShowPay");
            // This flag is true only when ShowPay is 0. A missing key gives false, and a value
            // that is not a number throws.
            boolean isPaymentRequired = showPayFlag != null && Integer.parseInt(showPayFlag) == 0;
            // Three cases: ShowPay 0 with score 0 shows TipsDialog. ShowPay 0 with a nonzero score
            // shows BookSelectDialog only when bookId is 0. Any other ShowPay shows it when
            // hasSelectedBook() is false or bookId is 0.
            if(isPaymentRequired && MainApp.appConfig.score == 0) {
                // TipsDialog is set up here by hand with the same 88% width and non-cancelable
                // setting as BookSelectDialog.show, plus a 0.7 dim amount.
                TipsDialog tipsDialog = new TipsDialog(mainActivity);
                if(tipsDialog.dialog != null) {
                    if(tipsDialog.dialog.getWindow() != null) {
                        tipsDialog.dialog.getWindow().setContentView(tipsDialog.view);
                        tipsDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                        tipsDialog.dialog.setCancelable(false);
                        tipsDialog.dialog.getWindow().setDimAmount(0.7f);
                        tipsDialog.dialog.show();
                    }
                }
            }
            else {
                if(isPaymentRequired) {
                    boolean hasNoBookId = MainApp.appConfig.bookId == 0;
                    if(hasNoBookId) {
                        BookSelectDialog bookSelectDialog = new BookSelectDialog(mainActivity);
                        bookSelectDialog.show();
                    }
                }
                else {
                    boolean needsBookSelection = !MainApp.appConfig.hasSelectedBook() || MainApp.appConfig.bookId == 0;
                    if(needsBookSelection) {
                        BookSelectDialog bookSelectDialog = new BookSelectDialog(mainActivity);
                        bookSelectDialog.show();
                    }
                }
            }

            // Book info is requested for the current bookId whichever dialog appeared, even when
            // bookId is 0, with 65 passed as the task code.
            HashMap<String, String> params = new HashMap<>();
            params.put("bookid", String.valueOf(MainApp.appConfig.bookId));
            params.put("marketid", "C");
            HttpTask task = new HttpTask("https://app.service.example/bookdata/getbookinfo", 65, params, mainActivity);
            task.executeOnExecutor(Executors.newCachedThreadPool());
            TaskFragment currentFragment = mainActivity.currentFragment;
            if(currentFragment != null) {
                // Only a fragment whose label is pzUnit gets setupBanner; this label check guards
                // the cast to pzUnit.
                boolean isPzUnitFragment = currentFragment.label.equals("pzUnit");
                if(isPzUnitFragment) {
                    ((pzUnit)mainActivity.currentFragment).setupBanner();
                }
            }

            // splashShown is set only on this path, after all the setup above.
            mainActivity.splashShown = true;
        }
    }

    public SplashStartupRunnable(SplashActivity activity) {
        super();
        this.activity = activity;
    }
}
