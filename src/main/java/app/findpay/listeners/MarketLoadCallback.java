package app.findpay.listeners;

import android.widget.PopupWindow;

import app.helper.AudioDownloadTask;
import com.cysaren.pzdd.columns.AppMarket;

// 应用市场每完成一项加载后执行的回调
public class MarketLoadCallback implements AudioDownloadTask.PageListener {
    public final AppMarket market;

    public MarketLoadCallback(AppMarket market) {
        this.market = market;
    }

    @Override
    public void onComplete(String path) {
        // Every finished item counts, because the path is never checked. pendingDownloads
        // must be set before any load completes.
        market.completedDownloads++;
        // 全部加载好了，关闭进度提示框，更新界面
        if (market.completedDownloads >= market.pendingDownloads) {
            PopupWindow popupWindow = market.popupWindow;
            // popupWindow is null once dismissed, so later calls do not dismiss it twice. The
            // adapter still refreshes each time.
            if (popupWindow != null) {
                popupWindow.dismiss();
                market.popupWindow = null;
            }
            // 提醒安卓界面刷新
            market.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Progress is ignored; only completion counts.
     */
    @Override
    public void onProgress(Integer... progress) {

    }
}
