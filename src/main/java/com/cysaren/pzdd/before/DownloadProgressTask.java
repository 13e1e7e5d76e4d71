package com.cysaren.pzdd.before;

import android.app.DownloadManager;
import android.database.Cursor;

import com.cysaren.pzdd.utilitis.AndroidDownloadManager;

import java.util.Locale;
import java.util.Objects;

/**
 * Polls the splash download every 200 ms, updating the bar and the percent text until one row
 * reaches 100% or the download ends; a download that was removed is reported as failed.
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
        boolean finished = false;
        Objects.requireNonNull(downloadManager);
        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadManager.downloadId);
        final Cursor cursor = downloadManager.downloadManager.query(query);
        // A removed download has no row left.
        final boolean found = cursor.moveToFirst();
        if (found) {
            do {
                // 获取下载进度
                final long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // The multiplication is done in long before dividing, so large files neither
                // overflow nor truncate to 0. For example, 512 of 2048 bytes gives 25. Integer
                // division rounds down, so only a finished file gives 100. While the size is
                // unknown (-1) the percent stays 0.
                final int percent = totalSize > 0 ? (int)(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100L / totalSize) : 0;
                activity.progressBar.setProgress(percent);

                // 更新进度文本
                String progressText = String.format(Locale.CHINESE,"进度：%d%%", percent);
                activity.progressText.setText(progressText);

                // 下载完成则标记成功; a download that ended either way is left to the receiver
                final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (percent == 100 || status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    finished = true;
                }

            } while (!cursor.isLast() && cursor.moveToNext());
        }
        cursor.close();

        // A removed download will never finish, so it ends as a failed one
        if (!found) {
            downloadManager.listener.onFailed(new Exception("下载失败"));
        } else if (!finished) {
            // 如果下载未完成，则在一定时间后再次检查进度
            activity.handler.postDelayed(this, 200);
        }
    }
}
