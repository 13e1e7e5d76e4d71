/*
 * A click opens BookSelectDialog over the fragment's activity while the app-wide bookId is 0, and
 * otherwise does nothing. The listener can therefore stay attached after a book is picked.
 */
package app.listeners.recorder;

import android.view.View;

import app.nav.splash.BookSelectDialog;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.columns.Takephoto.pzUnit;

// 未选书时点击弹出选书对话框
public final class SelectBookHintClickListener implements View.OnClickListener {
    public final pzUnit unit; // 所在fragment

    public SelectBookHintClickListener(pzUnit unit) {
        this.unit = unit;
    }
    @Override
    public final void onClick(final View v) {
        // Only a bookId of exactly 0 opens the picker. Negative ids do nothing here, unlike in
        // FindPayClickListener.
        if (MainApp.appConfig.bookId == 0) {
            BookSelectDialog dialog = new BookSelectDialog(
                    unit.activity);
            dialog.show();
        }
    }
}
