/*
 * Downloads one URL through the system DownloadManager into the app's external Downloads directory
 * and reports the outcome to a listener. A caller builds it with a context, URL and file name,
 * sets listener, then calls startDownload. That call enqueues the request, records downloadId and
 * filePath, and registers downloadReceiver for completion broadcasts. The receiver looks up the
 * status for the stored downloadId, calls onSuccess or onFailed, and then unregisters itself. The
 * receiver reads downloadId, filePath and downloadManager as they were set by startDownload.
 */
package com.cysaren.pzdd.utilitis;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class AndroidDownloadManager {
    // 下载工具类的三个属性
    public Context context; // app的上下文
    public String url; // 要下载的文件资源路径
    /**
     * Resolved as a child of getExternalFilesDir(DIRECTORY_DOWNLOADS), so it names a file and not
     * a full path.
     */
    public String fileName; // 预设下载目录下的文件名

    // 定义一个接口类型的变量来存放下载结果的处理对象的引用
    public DownloadListener listener;

    // 定义一个接口，静态的接口被并入了当前类
    public static interface DownloadListener {
        // 下载成功时调用
        void onSuccess(String filePath, long downloadId);
        // 下载失败时调用
        void onFailed(Exception e);
    }

    // 定义一个下载管理器类型的对象
    public DownloadManager downloadManager;

    /**
     * Set by startDownload to the absolute destination path, and handed to onSuccess unchanged.
     */
    public String filePath;

    // 下载任务的ID
    public long downloadId;

    // 开始下载
    public long startDownload() {
        // 创建一个下载请求
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        //设置是否允许漫游的网络下下载资源
        request.setAllowedOverRoaming(true);

        // 指定下载途中通知栏的展示与否，与可见性
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_HIDDEN
        );

        // 允许进行下载的连接类型
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI | // 允许WiFi连接方式
                        DownloadManager.Request.NETWORK_MOBILE // 其次是允许移动网络
        );

        // Only applied below API 29 (Q); on newer systems the call is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Android 10 之前通过设置此项目在下载界面中隐藏该下载。
            request.setVisibleInDownloadsUi(false);
        }

        // 配置下载的具体设置

        // 通过Context获取外部存储下的指定位置路径
        File downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        // 通过文件对象的操作，获取并得到完整的文件路径
        File file = new File(downloadsDir, fileName);

        // 设置完整路径为下载文件存放的位置
        request.setDestinationUri(Uri.fromFile(file));

        // 记录一份该路径到filePath中
        filePath = file.getAbsolutePath();

        // The service is fetched on the first call and kept, because the receiver queries through
        // this same field.
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(
                    Context.DOWNLOAD_SERVICE
            );
        }
        // If getSystemService returns null, nothing is enqueued and downloadId keeps its earlier
        // value, which is 0 on first use.
        if (downloadManager != null) {
            downloadId = downloadManager.enqueue(request);
        }

        // 注册一个广播，它用来监听下载结果，它会在系统下载完成广播时，获得运行机会。
        context.registerReceiver(
                downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The id returned is the same one the receiver later filters on.
        return downloadId;
    }

    // 监听下载结果的广播接收器
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        // Runs for each ACTION_DOWNLOAD_COMPLETE broadcast this receiver gets; the intent extras
        // are not read, and the status of the stored downloadId is queried instead.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 查询下载结果
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId); // 设置过滤条件，这里只关心当前下载的结果

            // 执行查询操作
            Cursor cursor = downloadManager.query(query);

            // 通过检查结果集游标指向的下载的状态，判断下载是否完成成功
            if (cursor.moveToFirst()) {
                // 检查本次下载的状态
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Closed as soon as the status is read, before any callback runs; the else branch
                // closes it too, so both paths release the cursor.
                cursor.close();

                // Only SUCCESSFUL and FAILED reach the unregister call; any other status (pending,
                // running, paused) returns early and leaves the receiver registered for a later
                // broadcast.
                switch (status) {

                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (listener != null) {
                            // 将成功的结果传给外部关联的下载侦听器
                            listener.onSuccess(filePath, downloadId);
                        }
                        break;

                    case DownloadManager.STATUS_FAILED:
                        if (listener != null) {
                            // 创建一个异常对象用来向外部传递下载失败的结果信息
                            listener.onFailed(new Exception("下载失败"));
                        }
                        break;

                    default:
                        return;
                }

                // 一旦下载结束就取消注册这个广播接收器
                context.unregisterReceiver(downloadReceiver);
            } else {
                cursor.close();
            }
        }
    };

    /**
     * Nothing is requested until startDownload is called.
     */
    public AndroidDownloadManager(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }
}
