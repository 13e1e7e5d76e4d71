package app.listeners.recorder;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Takephoto.dianduPage;

// 点读菜单被点击，跳转到目标单元
public final class PopupMenuItemListener
        implements PopupMenu.OnMenuItemClickListener {
    // 弹出菜单
    public final com.cysaren.pzdd.columns.Takephoto.dianduPage.MenuClickListener menuListener;

    public PopupMenuItemListener(
            com.cysaren.pzdd.columns.Takephoto.dianduPage.MenuClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        // Item ids are the listEntries index plus one and pageIndex is that index minus one, so
        // item id 3 (listEntries[2]) sets pageIndex 1. pageIndex must be set before navigating.
        menuListener.page.activity.hideQuickMenu();
        // 被点击的单元编号
        menuListener.page.activity.pageIndex = item.getItemId() - 2;
        // 跳转到点读主界面
        menuListener.page.activity.navController.navigate(R.id.navigation_diandupage);
        // true marks the click as consumed.
        return true;
    }
}
