/*
 * Shared base for the app's activities: each instance registers in MainApp.runningActivities, owns
 * five sound players released on destroy, and serves as the HttpTask callback. onFinish checks the
 * JSON reply envelope and hands good replies to onParsedResponse, which subclasses override;
 * failures show a toast and, for MainActivity, close the current fragment's popup. onKeyDown turns
 * the back key into a navigation chosen by the current fragment's label, and permission results go
 * to the static permissionCallback.
 */
package com.cysaren.pzdd.controls;

import app.helper.HttpTask;
import app.helper.InfoDialog;
import app.helper.TaskResult;
import app.video.TaskFragment;

import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseActivity extends AppCompatActivity implements HttpTask.TaskCallback {
    public interface PermissionCallback { void onPermissionResult(int requestCode, @NonNull int[] grantResults); }
    public static PermissionCallback permissionCallback;
    public MediaPlayer clickPlayer;
    public MediaPlayer wrongPlayer;
    public MediaPlayer rightPlayer;
    public MediaPlayer successPlayer;
    public MediaPlayer failPlayer;
    /**
     * Back-press step for the pzUnit screen: 0 idle, 2 after the warning toast.
     */
    public int backPressCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backPressCount = 0;
        // Keyed by class name, so a second instance of the same class replaces the first in the
        // map.
        MainApp.runningActivities.put(getClass().getName(), this);
        // None of the players is given a data source here.
        clickPlayer = new MediaPlayer();
        wrongPlayer = new MediaPlayer();
        rightPlayer = new MediaPlayer();
        successPlayer = new MediaPlayer();
        failPlayer = new MediaPlayer();
    }

    /**
     * The app exits only when mode is 9, the value passed to the exit dialog, and result is
     * 1.
     */
    public class ExitDialogListener implements InfoDialog.ResultCallback {
        @Override
        public void onResult(int result, int mode, String userInput) {
            if (mode == 9 && result == 1) { MainApp.exitApp(); }
        }
    }

    @Override
    public void onDestroy() {
        // Removing by value leaves alone a newer instance that has since taken this class's key.
        MainApp.runningActivities.values().remove(this);
        this.finish();
        super.onDestroy();
        // Each player is stopped if playing, released and set to null; the null lets
        // playClickSound skip a released player.
        if (clickPlayer != null) {
            if (clickPlayer.isPlaying()) { clickPlayer.stop(); }
            clickPlayer.release();
            clickPlayer = null;
        }

        if (wrongPlayer != null) {
            if (wrongPlayer.isPlaying()) { wrongPlayer.stop(); }
            wrongPlayer.release();
            wrongPlayer = null;
        }

        if (rightPlayer != null) {
            if (rightPlayer.isPlaying()) { rightPlayer.stop(); }
            rightPlayer.release();
            rightPlayer = null;
        }

        if (successPlayer != null) {
            if (successPlayer.isPlaying()) { successPlayer.stop(); }
            successPlayer.release();
            successPlayer = null;
        }

        if (failPlayer != null) {
            if (failPlayer.isPlaying()) { failPlayer.stop(); }
            failPlayer.release();
            failPlayer = null;
        }
    }

    /**
     * Progress, start and cancel events are ignored.
     */
    @Override
    public void onProgress(String urlOrPath, int progress, int total) { }

    @Override
    public void onStart(String urlOrPath) { }

    @Override
    public void onCancel(String urlOrPath) { }

    @Override
    public void onFinish(HttpTask task, TaskResult result) {
        // Expected reply: [status, message, funcId, nonce, data]. An empty, unparseable or
        // non-zero-status reply shows a toast and closes the current fragment's popup.
        if (null == result || TextUtils.isEmpty(result.text)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            // Exact class-name comparison: only MainActivity itself, not a subclass, gets its
            // popup closed.
            if (getClass().getName().equals("com.cysaren.pzdd.MainActivity")) {
                TaskFragment fragment = ((MainActivity) this).currentFragment;
                if (null != fragment.popupWindow) {
                    fragment.popupWindow.dismiss();
                    fragment.popupWindow = null;
                }
            }
            return ;
        }
        JSONArray array;
        try {
            array = new JSONArray(result.text);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            if (getClass().getName().equals("com.cysaren.pzdd.MainActivity")) {
                TaskFragment fragment = ((MainActivity) this).currentFragment;
                if (null != fragment.popupWindow) {
                    fragment.popupWindow.dismiss();
                    fragment.popupWindow = null;
                }
            }
            return ;
        }
        // A missing or non-numeric status reads as -1 and takes the error path.
        int status = array.optInt(0, -1);
        String msg = array.optString(1, "");
        // On a non-zero status the server message is shown and onParsedResponse is not
        // called.
        if (status != 0) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            if (getClass().getName().equals("com.cysaren.pzdd.MainActivity")) {
                TaskFragment fragment = ((MainActivity) this).currentFragment;
                if (null != fragment.popupWindow) {
                    fragment.popupWindow.dismiss();
                    fragment.popupWindow = null;
                }
            }
            return ;
        }
        int funcId = array.optInt(2, 0);
        String nonce = array.optString(3, "");
        // With no transport error the server message takes its place, and it reaches
        // onParsedResponse in the urlOrPath slot.
        if (result.error.equals("")) {
            result.error = msg;
        }
        // A missing element 4 arrives as null data.
        onParsedResponse(funcId, nonce, array.optJSONArray(4), result.error, result.bytes);
    }

    /**
     * Does nothing by default; subclasses override it to use the parsed data.
     */
    public void onParsedResponse(int funcId, String nonce, JSONArray data, String urlOrPath, byte[] raw) { }

    public void playClickSound() {
        if (clickPlayer != null && MainApp.appConfig.soundEnabled) {
            // Rewinding first makes each click replay the sound from its start, even while it is
            // still playing.
            clickPlayer.seekTo(0);
            clickPlayer.start();
        }
    }

    /**
     * Returns false at the first permission not granted; with no arguments it returns true.
     */
    public boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED)  {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String thisName = getClass().getName();
            if (thisName.equals("com.cysaren.pzdd.MainActivity")) {
                MainActivity main = (MainActivity) this;
                PopupWindow popup = main.currentFragment.popupWindow;
                // An open popup swallows the back key so the popup stays on screen.
                if (null != popup && popup.isShowing()) { return true; }
                main.playClickSound();
                // Each known label navigates to its parent screen; any unlisted label goes to the
                // pzunit screen.
                switch (main.currentFragment.label) {
                    case "Contact": // 联系我们
                    case "Policy": // 隐私政策
                    case "License": // 用户协议
                    case "About": // 关于我们
                        main.navController.navigate(R.id.navigation_product);
                        break;
                    case "FindPay": // 费用详单
                        main.navController.navigate(R.id.navigation_settings);
                        break;
                    case "Product":
                    case "Settings": // 系统设置
                    case "Gobuy":
                    case "AppMarket": // 我的应用
                    case "HisOrder": // 购买记录
                    case "SelectBook": //选择课本
                        main.navController.navigate(R.id.navigation_mine);
                        break;
                    case "WordList": // 词典单元
                        main.navController.navigate(R.id.navigation_word);
                        break;
                    case "pzUnit": // 发音单元
                        // The first back press here moves 0 to 1 and straight on to 2 with a
                        // warning toast; the next press, finding 2, opens the exit dialog with
                        // mode 9 and resets to 0. Only onCreate and this case change the count, so
                        // a warning shown earlier still counts after leaving and returning to this
                        // screen.
                        if ( backPressCount == 0) {
                            backPressCount = 1;
                        }
                        if ( backPressCount == 1 ) {
                            Toast.makeText(this,
                                    "再按一次返回键将退出程序。",
                                    Toast.LENGTH_LONG).show();
                            backPressCount = 2;
                        } else if ( backPressCount == 2 ) {
                            String message = "您将退出" + getString(R.string.app_name) + "。";
                            InfoDialog exitDialog = new InfoDialog(this,
                                    message, "确定要退出吗？", 9,
                                    new ExitDialogListener());
                            exitDialog.show();
                            backPressCount = 0;
                        }
                        break;
                    case "DianduPage": // 点读单元
                        main.navController.navigate(R.id.navigation_takebookphoto);
                        break;
                    default:
                        main.navController.navigate(R.id.navigation_pzunit);
                        break;
                }
                // Returns false without calling the superclass, so the navigation above is the
                // only effect.
                return false;
            }
            // On the splash and advert screens back is consumed and does nothing.
            if (thisName.equals("com.cysaren.pzdd.before.SplashActivity") ||
                    thisName.equals("com.cysaren.pzdd.before.Advert")) {
                return true;
            }
            // 其它未知界面的返回键处理方式
            return super.onKeyDown(keyCode, event);
        }
        // Keys other than back return false without reaching the superclass.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionCallback must be set before any permission request's result arrives.
        permissionCallback.onPermissionResult(requestCode, grantResults);
    }
}
