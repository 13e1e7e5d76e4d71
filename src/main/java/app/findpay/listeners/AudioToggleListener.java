package app.findpay.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import app.helper.AppState;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.columns.SettingsFragment;

// "语音开关"的切换事件
public final class AudioToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsFragment fragment; // 所在fragment

    public AudioToggleListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView,
                                       boolean isChecked) {
        // 全局变量同步
        AppState config = MainApp.appConfig;
        Context context = fragment.activity;
        // soundEnabled is the in-memory copy of the switch. It and the stored "OpenAudio" value are
        // written together so they stay equal.
        config.soundEnabled = isChecked;
        // 修改SharedPreferences
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("HechiPZDDShares",
                        Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously. The in-memory value above is already current.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("OpenAudio", isChecked);
        editor.apply();
        // The quick menu is hidden only when audio is switched on.
        if (isChecked) fragment.activity.hideQuickMenu();
    }
}
