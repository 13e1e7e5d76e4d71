/*
 * Builds the settings screen and acts on the confirmed results of the clear-cache and logout
 * dialogs. The sound switch starts from appConfig.soundEnabled. The rows get listeners built with
 * this fragment, and the exit row uses the shared ExitAppClickListener instance.
 * SettingsDialogCallback deletes cached folders or resets stored user preferences and then exits
 * the app.
 */
package com.cysaren.pzdd.columns;

import app.findpay.listeners.AudioToggleListener;
import app.findpay.listeners.ClearCacheClickListener;
import app.findpay.listeners.FindPayClickListener;
import app.findpay.listeners.LogoutClickListener;
import app.findpay.listeners.ExitAppClickListener;
import app.helper.AppUtils;
import app.helper.InfoDialog;
import app.video.TaskFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;

/**
 * Settings screen. Each row gets its own click listener, and exit uses the shared
 * ExitAppClickListener instance.
 */
public class SettingsFragment extends TaskFragment {

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        label = "Settings";
        layoutId = R.layout.fragment_settings;
        return inflater.inflate(
                R.layout.fragment_settings,
                container,
                false);
    }

    /**
     * Setups the settings
     * @param view The view
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The state is set before the listener is attached, so showing the stored value does not
        // fire AudioToggleListener.
        Switch soundSwitch = rootView.findViewById(R.id.swSound);
        soundSwitch.setChecked(MainApp.appConfig.soundEnabled);
        soundSwitch.setOnCheckedChangeListener(new AudioToggleListener(this));

        LinearLayout clearCacheLayout = rootView.findViewById(R.id.llClearCache);
        clearCacheLayout.setOnClickListener(new ClearCacheClickListener(this));

        LinearLayout findPayLayout = rootView.findViewById(R.id.llFindBackUser);
        findPayLayout.setOnClickListener(new FindPayClickListener(this));

        LinearLayout logoutLayout = rootView.findViewById(R.id.llLogout);
        logoutLayout.setOnClickListener(new LogoutClickListener(this));

        LinearLayout exitLayout = rootView.findViewById(R.id.llExit);
        exitLayout.setOnClickListener(ExitAppClickListener.INSTANCE);
    }

    public static final int DEFAULT_INT = 0;

    /**
     * Handles results only for dialog types 10 and 6 with result 1; any other combination does
     * nothing.
     */
    public class SettingsDialogCallback implements InfoDialog.ResultCallback {

        @Override
        public void onResult(int result, int dialogType, String options) {
            final int DIALOG_LOGOUT_TYPE = 6;
            final int DIALOG_CLEAR_CACHE_TYPE = 10;
            if (dialogType == DIALOG_CLEAR_CACHE_TYPE && result == 1) {
                // 清除缓存实质执行
                AppUtils.deleteDir(MainApp.filesDirPath + "/book" + MainApp.appConfig.bookId);
                // Includes the folder BookAdapter reads covers from, so covers are downloaded
                // again after clearing. The book folder uses the current bookId, for example 7
                // gives "/book7".
                AppUtils.deleteDir(MainApp.filesDirPath + "/app");
                AppUtils.deleteDir(MainApp.filesDirPath + "/dicttemp");
                AppUtils.deleteDir(MainApp.filesDirPath + "/usertemp");
                Toast.makeText(
                        activity,
                        "清除缓存完成。",
                        Toast.LENGTH_SHORT).show();

            } else if (dialogType == DIALOG_LOGOUT_TYPE && result == 1) {
                // 退出移除数据

                // 初始数据
                SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("HechiPZDDShares", Context.MODE_PRIVATE).edit();
                // Restores the preference keys to fixed starting values. apply updates the
                // in-memory values at once and writes to disk in the background, before exitApp
                // runs.
                editor.putInt("UserID", 0);
                editor.putInt("DataVer", 0);
                editor.putInt("ResourceVer", 100);
                editor.putInt("CurBook", 0);
                editor.putString("BookName", "");
                editor.putString("GradeSem", "");
                editor.putBoolean("OpenAudio", false);
                editor.putInt("HasVideo", 0);
                editor.putInt("HasText", 0);
                editor.putInt("HasSpoken", 0);
                editor.putInt("HasListening", 0);
                editor.putInt("AddLetter", 3);
                editor.apply();

                MainApp.exitApp();
            }
        }
    }
}
