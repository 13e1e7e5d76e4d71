package com.cysaren.pzdd.before;

import android.app.DownloadManager;
import android.database.Cursor;

import com.cysaren.pzdd.utilitis.AndroidDownloadManager;

import java.util.Locale;
import java.util.Objects;

/**
 * Polls the splash download every 200 ms, updating the bar and the percent text until one row
 * reaches 100%.
 */
public class DownloadProgressTask implements Runnable {
    private final SplashActivity activity;

    public DownloadProgressTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // 查询下载管理器中下载任务的进度
        AndroidDownloadManager downloadManager = activity.downloadManager;
        boolean success = false;
        Objects.requireNonNull(downloadManager);
        final DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadManager.downloadId);
        final Cursor cursor = downloadManager.downloadManager.query(q);
        if (cursor.moveToFirst()) {
            do {
                // 获取下载进度
                final int bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                // The multiplication is done in long before dividing, so large files neither
                // overflow nor truncate to 0. For example, 512 of 2048 bytes gives 25. Integer
                // division rounds down, so only a finished file gives 100.
                final int bytesDownloadedSoFar = (int)(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100L / cursor.getLong(bytesDownloadedIndex));
                activity.progressBar.setProgress(bytesDownloadedSoFar);

                // 更新进度文本
                String progressText = String.format(Locale.CHINESE,"进度：%d%%", bytesDownloadedSoFar);
                activity.progressText.setText(progressText);

                // 下载完成则标记成功
                if (bytesDownloadedSoFar == 100) {
                    success = true;
                }

            } while (!cursor.isLast() && cursor.moveToNext());
        }
        cursor.close();

        // 如果下载未完成，则在一定时间后再次检查进度
        if (!success) {
            activity.handler.postDelayed(this, 200);
        }
    }
}
