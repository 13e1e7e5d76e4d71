package app.listeners.recorder;

import android.view.View;

import com.cysaren.pzdd.R;
import com.cysaren.pzdd.columns.Takephoto.dianduPage;

// 点击前往拍书页面
public final class TakeBookPhotoClickListener
        implements View.OnClickListener{
    public final dianduPage page; // 所在fragment

    public TakeBookPhotoClickListener(dianduPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        page.activity.hideQuickMenu();
        // pageIndex is reset to 0 before navigating. The menu path sets it from the item id
        // instead.
        page.activity.pageIndex = 0;
        page.activity.navController.navigate(
                R.id.navigation_takebookphoto);
    }
}
