/*
 * Shrinks the page title's font in 2 px steps until its text fits on one line between the title's
 * side margins.
 */
package app.listeners.recorder;

import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Takephoto.dianduPage;

// 标题自适应字体大小
public final class AutoFitTextRunnable implements Runnable {
    public final dianduPage page; // 所在fragment

    public AutoFitTextRunnable(dianduPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        // 调整字号的函数
        TextView textView = page.titleView;
        RelativeLayout parent = (RelativeLayout) textView.getParent();
        // Usable width is the parent's width minus both parents' and the title's own paddings and
        // twice App_size_dp44. The parent must be a RelativeLayout and already laid out; before
        // layout getWidth is 0, maxWidth goes negative, and the title shrinks as far as the loop
        // allows.
        float maxWidth = parent.getWidth() - parent.getPaddingLeft()
                - parent.getPaddingRight() - textView.getPaddingLeft()
                - textView.getPaddingRight()
                - page.getResources()
                .getDimensionPixelSize(R.dimen.App_size_dp44) * 2;
        float textSize = textView.getTextSize(); // 实际文字字号大小
        float step = 2;
        // Each pass applies textSize, then lowers it by 2 and measures at the size just applied.
        // Starting at 40 px with text 500 px wide at that size, no applied size fits while the
        // text is wider than maxWidth; the first size that fits stays. When the start is above 2,
        // no applied size is 2 px or less.
        while (true) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize -= step;
            if (textSize <= step || textView
                    .getPaint().measureText(textView.getText().toString())
                    <= maxWidth) {
                break;
            }
        }
    }
}
