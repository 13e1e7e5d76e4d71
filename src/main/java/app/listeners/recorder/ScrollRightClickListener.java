/*
 * Moves the reading page's pager one step right when tapped, but only while the right scroll arrow
 * is visible.
 */
package app.listeners.recorder;

import android.view.View;
import android.widget.ImageView;

import com.cysaren.pzdd.columns.Takephoto.dianduPage;

// 点击向右滚动
public final class ScrollRightClickListener implements View.OnClickListener {
    public final dianduPage page; // 所在fragment
    public final ImageView scrollArrow; // 滚动提示箭头

    public ScrollRightClickListener(dianduPage page, ImageView scrollArrow) {
        this.page = page;
        this.scrollArrow = scrollArrow;
    }

    @Override
    public final void onClick(View view) {
        // A hidden or gone arrow makes the tap do nothing, so the arrow's visibility gates
        // scrolling.
        if (scrollArrow.getVisibility() == View.VISIBLE)
            page.pager.arrowScroll(View.FOCUS_RIGHT);
    }
}
