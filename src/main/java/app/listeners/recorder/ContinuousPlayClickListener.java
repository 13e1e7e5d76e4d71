/*
 * On a click, joins the text of every record on the page the pager shows. If more than three
 * characters result, it closes the quick menus, puts the page into mode 4 and opens a
 * SpeechPracticeDialog over all of that page's records. Otherwise nothing changes: no mode switch,
 * no dialog.
 */
package app.listeners.recorder;

import android.view.View;

import com.cysaren.pzdd.columns.Takephoto.dianduPage;

// 点击连续播放当前页全部句子
public final class ContinuousPlayClickListener implements View.OnClickListener {
    public final dianduPage page;

    public ContinuousPlayClickListener(dianduPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        // Pager positions are offset by one from listEntries: pager page 0 reads index 1.
        PhotoItem item = page.activity.listEntries.get(
                page.pager.getCurrentItem() + 1);
        // 拼接当前页的全部文字
        StringBuilder full = new StringBuilder();
        // An empty records list leaves the text empty, so no dialog opens. Element 4 of each
        // record must be a String, or the cast throws ClassCastException.
        for (int i = 0; i < item.records.size(); i++) {
            // Field 4 of each entry is trimmed before joining, so only its inner characters count
            // toward the length test.
            full.append(((String) item.records.get(i)[4]).trim());
        }
        // 不超过3个字符则无需播放
        if (full.length() > 3) {
            page.activity.hideQuickMenu();
            page.setMode(4);
            // The range 0 to size-1 covers the whole page. Mode 4 is set first, and
            // ReadingStopCallback sets mode 0 again on result.
            page.currentPopup = new SpeechPracticeDialog(page.activity, item,
                    0, item.records.size() - 1,
                    true, false, false,
                    page.originalSoundBox.isChecked(),
                    new ReadingStopCallback(page));
            page.currentPopup.show();
        }
    }
}
