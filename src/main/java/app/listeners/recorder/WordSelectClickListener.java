/*
 * Toggles word selection on the reading page. A tap hides the quick menu, then either switches to
 * mode 1 with a short hint toast or drops back to mode 0.
 */
package app.listeners.recorder;

import android.view.View;
import android.widget.Toast;

import com.cysaren.pzdd.columns.Takephoto.dianduPage;

// 点击进入或退出词条选择模式
public final class WordSelectClickListener implements View.OnClickListener {
    public final dianduPage page; // 所在fragment

    public WordSelectClickListener(dianduPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        page.activity.hideQuickMenu();
        // 模式为0或10时进入选择模式(1)，否则回到模式0
        if (page.mode == 0 || page.mode == 10) {
            page.setMode(1);
            Toast.makeText(page.activity, "\u8bf7\u70b9\u51fb\u9009\u62e9\u8d77\u59cb\u548c\u7ec8\u6b62\u8bcd\u6761\u3002",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Every other mode, including 1 itself, goes to 0, so a second tap leaves selection
            // mode.
            page.setMode(0);
        }
    }
}
