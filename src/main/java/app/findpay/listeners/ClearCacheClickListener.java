package app.findpay.listeners;

import android.view.View;

import app.helper.InfoDialog;
import com.cysaren.pzdd.columns.SettingsFragment;

// "清除缓存"的点击事件
public final class ClearCacheClickListener implements View.OnClickListener {
    /**
     * Provides the activity the dialog is shown in, and is the outer instance for SettingsDialogCallback.
     */
    public final SettingsFragment fragment; // 所在fragment

    public ClearCacheClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.activity.hideQuickMenu();

        // 添加确认清除对话框
        InfoDialog confirmDialog = new InfoDialog(fragment.activity,
                "\u6e05\u9664\u7f13\u5b58\u540e\uff0c\u518d\u8fdb\u884c\u5b66\u4e60\u5c06\u91cd\u65b0\u4e0b\u8f7d\u8d44\u6599\uff0c\u9700\u8981\u6d88\u8017\u4e00\u5b9a\u7684\u7f51\u7edc\u6d41\u91cf\u3002",
                "\u786e\u5b9a\u8981\u6e05\u9664\u5417\uff1f",
                10,
                fragment.new SettingsDialogCallback());
        // No cache is cleared here; the fragment's SettingsDialogCallback acts after the user answers.
        // The code 10 differs from the logout dialog's 6.
        confirmDialog.show();
    }
}
