package app.findpay.listeners;

import android.view.View;

import app.helper.InfoDialog;
import com.cysaren.pzdd.columns.SettingsFragment;

// "注销账户"的点击事件
public final class LogoutClickListener implements View.OnClickListener {
    /**
     * Provides the activity for the quick menu and the dialog, and is the outer instance for
     * SettingsDialogCallback.
     */
    public final SettingsFragment fragment; // 所在fragment

    public LogoutClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.activity.hideQuickMenu();

        // 弹出对话框询问是否注销
        InfoDialog dialog = new InfoDialog(fragment.activity,
                "\u6ce8\u9500\u540e\uff0c\u60a8\u5c06\u5728\u672c\u5e94\u7528\u7684\u6240\u6709\u4e2a\u4eba\u767b\u5f55\u4fe1\u606f\u3001\u5b66\u4e60\u8bb0\u5f55\u3001\u8d2d\u4e70\u8bb0\u5f55\u5c06\u4f1a\u88ab\u6e05\u9664\uff0c\u4f46\u5e94\u7528\u4e0d\u4f1a\u4ece\u60a8\u7684\u624b\u673a\u4e2d\u5220\u9664\u3002\u4e0b\u6b21\u767b\u5f55\u65f6\u7cfb\u7edf\u5c06\u4f1a\u628a\u60a8\u4f5c\u4e3a\u5168\u65b0\u7684\u7528\u6237\u3002",
                "\u786e\u5b9a\u8981\u6ce8\u9500\u5417\uff1f",
                6, fragment.new SettingsDialogCallback()
        );
        // Nothing is removed here. The fragment's SettingsDialogCallback
        // acts only after the user answers the dialog.
        dialog.show();
    }
}
