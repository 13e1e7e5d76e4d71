/*
 * Closes the update dialog on a click and tells its listener the download was declined; nothing
 * happens when the dialog is absent or already hidden.
 */
package app.helper;

import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {

    public final UpdateDialog dialog;

    public DialogDismissListener(UpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (dialog.dialog != null && dialog.dialog.isShowing()) {
            // The listener is told the download was declined.
            dialog.dialog.dismiss();
            dialog.listener.onDownloadDecision(false);
        }
    }
}
