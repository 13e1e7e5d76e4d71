/*
 * Runnable that steps a word list TextView's font size down until its text fits in the width its
 * parent LinearLayout leaves free.
 */
package app.ui.wordlist.listener;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Word.wordList;

public final class TextFitRunnable implements Runnable {
    private final wordList list;
    private final TextView textView;

    public TextFitRunnable(wordList list, TextView textView) {
        this.list = list;
        this.textView = textView;
    }

    @Override
    public void run() {
        // This dimension is held back from the row and is subtracted along with the horizontal
        // paddings of both the parent and the text view.
        int dimensionPixelSize = list.getResources().getDimensionPixelSize(R.dimen.App_size_dp48);
        // Widths are read when the runnable runs, so it only gives a useful result after layout;
        // the cast requires the direct parent to be a LinearLayout.
        LinearLayout parent = (LinearLayout) textView.getParent();
        float maxWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - textView.getPaddingLeft()
                - textView.getPaddingRight() - dimensionPixelSize;
        float textSize = textView.getTextSize();
        // Shrink the text (in px) until it fits the available width
        do {
            // Unit 0 applies the size in pixels. Example: starting at 40px, 40 is applied and
            // measured; if the text fits, the loop stops at 40, and otherwise it tries 38, then
            // 36, and so on. Because the loop stops once the counter reaches 2, the smallest size
            // ever applied is 4px.
            textView.setTextSize(0, textSize);
            textSize -= 2.0F;
        } while (textSize > 2.0F && textView.getPaint().measureText(textView.getText().toString()) > maxWidth);
    }
}
