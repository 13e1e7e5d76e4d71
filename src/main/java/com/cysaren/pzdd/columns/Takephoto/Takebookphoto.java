/*
 * Shows the photos of the selected textbook unit in a grid, lets the user add a page by camera or
 * gallery pick followed by a crop, and uploads the result for page recognition and audio
 * preparation. onViewCreated shows a waiting popup, prepares the photo and audio folders, resets
 * the shared activity.listEntries and sends request 71, whose reply onDataReceived turns into list
 * entries, loading bitmaps from disk or through ImageLoadTask and putting an add-photo entry at
 * index 0. Tapping that entry leads through InfoDialog and PhotoOptionListener to the camera
 * (request 5) or the gallery (request 4). Both go through startCrop (request 6), after which
 * onActivityResult saves the image and a thumbnail and uploads it as request 72. The reply to 72
 * starts audio downloads or speech synthesis counted by updateProgress and files the new photo
 * into the list. requestTag holds the nonce of the newest request, so replies to older requests
 * are dropped.
 */
package com.cysaren.pzdd.columns.Takephoto;

import app.nav.splash.BookSelectDialog;
import app.listeners.recorder.PhotoItem;
import app.listeners.recorder.PageProgressListener;
import app.listeners.recorder.SynthesisProgressListener;
import app.video.TaskFragment;
import app.helper.AudioDownloadTask;
import app.helper.AppUtils;
import app.helper.NetUtils;
import app.helper.HttpTask;
import app.helper.ImageLoadTask;
import app.helper.InfoDialog;
import app.helper.SpeechSynthesisTask;
import app.strings.StringUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.controls.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Extends TaskFragment and uses its activity, executor, popupWindow, label and layoutId members;
 * the grid data lives in activity.listEntries rather than in this fragment, so the adapter and the
 * reply handlers all read and change that one list.
 */
public class Takebookphoto extends TaskFragment {

    public static final int FLAG_NONE = 0;				// 定义常量 FLAG_NONE，值为0

    /**
     * Target URI shared by the camera capture and the crop: the camera writes into it, the crop
     * reads and overwrites it, and request 6 decodes the final image from it.
     */
    public Uri cameraUri;
    /**
     * Shown while the unit's photo list loads; it is closed once loadedCount catches up with
     * pendingCount, or in onDestroyView.
     */
    public PopupWindow waitingPopup;
    public PhotoAdapter photoAdapter;
    public TextView guideText;
    public ProgressBar progressBar;
    /**
     * Number of ImageLoadTask downloads started for the current list reply; loadedCount counts
     * their callbacks, and the waiting popup closes when the two meet.
     */
    public int pendingCount;
    public int loadedCount;
    public String unitName;
    /**
     * Both paths end with a separator, so file names from the server are appended directly, as in
     * photoDir + item.fileName.
     */
    public String photoDir, audioDir;
    /**
     * Snapshot of photoDir taken once in onViewCreated; photos saved or downloaded afterwards are
     * not added to it.
     */
    public List<String> existingFiles;
    public HashMap<String, Object> pageInfo;    // 单元信息，例如 "FreeCount" -> int, "PageStart" -> int, "PageEnd" -> int, "ENText" -> String
    /**
     * Starts at -1 and is reset to -1 before each list request; updateGuide shows the guide only
     * for values from -19 to -1, and ItemClickListener offers the full-page download when it is 0
     * or more.
     */
    public int totalPages;                         // 从服务器获取的实际总页数
    /**
     * Overwritten by each new request, so a reply to request 71 that arrives after an upload has
     * started is ignored, and the other way round.
     */
    public String requestTag;                      // 分辨异步返回的网络请求
    /**
     * Photo just uploaded for recognition; the reply to request 72 is matched to it by fileName.
     */
    public PhotoItem pendingPhoto;
    /**
     * Audio task counts from the reply to request 72; the progress bar runs from taskTotal / 3 up
     * to taskTotal + taskTotal / 3.
     */
    public int taskTotal, completedTasks;
    /**
     * Kept for PhotoAdapter.getView, which inflates grid cells with it.
     */
    public LayoutInflater inflater;

    /**
     * Static helper that takes the fragment explicitly so the permission callback can call it too;
     * it does nothing when the image file cannot be created or no camera app can handle the
     * intent.
     */
    public static void openCamera(Takebookphoto fragment) {
        File imageFile = null;
        try {
            imageFile = fragment.activity.createImageFile(fragment.activity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (imageFile != null && imageFile.exists()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // From Android 7.0 a plain file URI cannot be handed to another app, so a FileProvider
            // content URI with read permission is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //判断版本是否在7.0以上
                fragment.cameraUri = FileProvider.getUriForFile(fragment.activity, "com.cysaren.pzdd.fileProvider", imageFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                fragment.cameraUri = Uri.fromFile(imageFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fragment.cameraUri);
            // Starting the capture only when some activity resolves the intent avoids an
            // ActivityNotFoundException on devices without a camera app.
            if (intent.resolveActivity(fragment.activity.getPackageManager()) != null) {
                fragment.startActivityForResult(intent, 5);
            }
        }
    }

    // 收到网络数据后调用
    @Override
    public void onDataReceived(int funcId, String nonce, JSONArray data, String message, byte[] bytes) {
        // Reply to the photo list request, sent from onViewCreated or from the full-page download
        // choice.
        if (funcId == 71) {
            if (!requestTag.equals(nonce)) {
                return;
            }
            pendingCount = 0;
            loadedCount = 0;
            // Old bitmaps are recycled before the list is cleared so their memory is released
            // right away rather than waiting for garbage collection.
            if (activity.listEntries != null) {
                for (PhotoItem item : activity.listEntries) {
                    if (item.bitmap != null && !item.bitmap.isRecycled()) {
                        item.bitmap.recycle();
                        item.bitmap = null;
                    }
                }
                System.gc();
                activity.listEntries.clear();
                activity.listEntries.trimToSize();
            }
            // Number of photos shown without a purchase; when the unit info has no FreeCount, one
            // photo is shown.
            int freeCount;
            if (pageInfo.containsKey("FreeCount")) {
                freeCount = (int) pageInfo.get("FreeCount");
            } else {
                freeCount = 1;
            }
            // Every row is shown when a book is selected or when the cached ShowPay value is "0";
            // otherwise rows are cut off at freeCount.
            boolean canViewAll = MainApp.appConfig.hasSelectedBook();
            String showPayStr = MainApp.appConfig.nameCache.get("ShowPay");
            if (showPayStr != null && Integer.parseInt(showPayStr) == 0) {
                canViewAll = true;
            }
            // data[0] is the total page count (-1 when missing) and data[1] is the array of photo
            // rows.
            totalPages = data.optInt(0, -1);
            JSONArray jsonArray = data.optJSONArray(1);
            for (int i = 0; i < jsonArray.length(); i++) {
                // With freeCount 1 and no full access, only row 0 is added and the loop stops at i
                // = 1.
                if (!canViewAll && i >= freeCount) {
                    break;
                }
                PhotoItem item = new PhotoItem();
                // Each row is [otherPage, pageNo, thumbFileName, previewUrl, fileName, imageUrl].
                JSONArray array = jsonArray.optJSONArray(i);
                item.otherPage = array.optInt(0, 0);
                item.pageNo = array.optInt(1, 0);
                item.thumbFileName = array.optString(2, "");
                item.previewUrl = array.optString(3, "");
                item.fileName = array.optString(4, "");
                item.imageUrl = array.optString(5, "");
                // Caption choice: pageNo 12 gives "第12页"; pageNo 0 with otherPage 5 gives
                // "第5页(其他单元)"; both 0 gives "未知图片".
                if (item.pageNo > 0) {
                    item.caption = StringUtils.newBuilderOf("第").append(item.pageNo).append("页").toString();
                } else if (item.otherPage > 0) {
                    item.caption = StringUtils.newBuilderOf("第").append(item.otherPage).append("页(其他单元)").toString();
                } else {
                    item.caption = "未知图片";
                }
                activity.listEntries.add(item);     // 将图片信息放入适配器的数据列表

                String storagePath = photoDir + item.fileName;
                // A file present in the snapshot is decoded right away on this thread; a missing
                // one is downloaded only if its name is longer than three characters and resolves
                // inside photoDir.
                if (existingFiles.contains(item.fileName)) {
                    Bitmap bmp;
                    try (FileInputStream in = new FileInputStream(storagePath)) {
                        bmp = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        bmp = null;
                        e.printStackTrace();
                    }
                    item.bitmap = bmp;
                } else if (item.fileName.length() > 3 && staysInDir(photoDir, item.fileName)) {
                    // pendingCount is raised before the task starts so the callback's comparison
                    // with loadedCount counts this download.
                    pendingCount += 1;
                    new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                        @Override
                        public void onLoaded(Bitmap result) {
                            // The callback holds this row's item, so the bitmap lands on the right
                            // entry even after index 0 has been taken by the add-photo entry.
                            item.bitmap = result;
                            photoAdapter.notifyDataSetChanged();    //该方法必须由主线程(即ui线程)调用
                            loadedCount += 1;
                            if (loadedCount >= pendingCount && waitingPopup != null) {
                                waitingPopup.dismiss();     //关闭PopupWindow
                                waitingPopup = null;
                            }
                            updateGuide();
                        }
                    }).executeOnExecutor(executor, item.imageUrl, storagePath);
                }
            }
            // 添加 "课本拍照" 项
            activity.photosUnitId = activity.selectedUnitId;
            // The add-photo entry is marked by pageNo -1 and goes in at index 0 after the loop, so
            // server rows sit at positions 1 to n; PhotoAdapter and ItemClickListener both rely on
            // this layout.
            PhotoItem itemPlus = new PhotoItem();
            itemPlus.pageNo = -1;
            itemPlus.caption = "课本拍照";
            activity.listEntries.add(0, itemPlus);

            photoAdapter.notifyDataSetChanged();    //该方法必须由主线程(即ui线程)调用

            // When no download was queued, 0 >= 0 holds and the waiting popup closes here instead
            // of in a callback.
            if (loadedCount >= pendingCount && waitingPopup != null) {
                waitingPopup.dismiss();     //关闭PopupWindow
                waitingPopup = null;
            }
            updateGuide();
        } else if (funcId == 72) {
            if (!requestTag.equals(nonce)) {
                return;
            }
            // Nothing to file if no upload is waiting, for example after an unrecognized photo has
            // already replaced the last list entry.
            if (pendingPhoto == null) {
                return;
            }
            // The reply is [otherPage, pageNo, fileName, audioTasks].
            int otherPage = data.optInt(0, 0);
            int pageNo = data.optInt(1, 0);
            String fileName = data.optString(2, "");
            JSONArray audioTasks = data.optJSONArray(3);
            taskTotal = audioTasks.length();
            completedTasks = 0;
            // The extra taskTotal / 3 stands for the upload already done, so with 9 tasks the
            // maximum is 12, progress starts at 3 and reaches 12 after all 9 report.
            progressBar.setMax(taskTotal + taskTotal / 3);
            if (taskTotal > 0) {
                for (int i = 0; i < taskTotal; i++) {
                    JSONArray audioTask = audioTasks.optJSONArray(i);
                    // Each task is [type, text, filename, urlOrKey, region]; type 0 downloads from
                    // urlOrKey and type 1 synthesizes text with urlOrKey as key and region.
                    int type = audioTask.optInt(0, 1);      //1-语音合成, 0-音频下载
                    String text = audioTask.optString(1, "");
                    String filename = audioTask.optString(2, "");
                    String urlOrKey = audioTask.optString(3, "");
                    String region = audioTask.optString(4, "");

                    File file = new File(StringUtils.appendTwoTexts(new StringBuilder(), audioDir, filename));
                    boolean netNeeded;
                    // A non-empty file already on disk counts as done; a missing one is fetched
                    // only if its name is longer than three characters and stays inside audioDir.
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        netNeeded = false;
                    } else {
                        netNeeded = filename.length() > 3 && staysInDir(audioDir, filename);
                    }
                    if (netNeeded) {
                        if (type == 0 && urlOrKey.length() > 0) {
                            String fullPath = StringUtils.appendTwoTexts(new StringBuilder(), audioDir, filename);
                            // The listener is given this fragment so it can report back when the
                            // download ends.
                            new AudioDownloadTask(new PageProgressListener(this)).executeOnExecutor(executor, urlOrKey, fullPath);
                        } else if (type == 1 && text.length() > 0) {
                            // Drops a short speaker prefix: for "Tom: Hello" the colon is at 3, so
                            // the text becomes " Hello"; a colon at index 0 or at 12 or later is
                            // kept.
                            int pos = text.indexOf(":");
                            if (pos > 0 && pos < 12) {
                                text = text.substring(pos + 1);
                            }
                            String fullPath = StringUtils.appendTwoTexts(new StringBuilder(), audioDir, filename);
                            // Synthesis needs both the key and the region; without them the task
                            // is counted as finished so the popup can still close.
                            if (!TextUtils.isEmpty(urlOrKey) && !TextUtils.isEmpty(region)) {
                                new SpeechSynthesisTask(new SynthesisProgressListener(this)).executeOnExecutor
                                        (executor, urlOrKey, region, fullPath, text);
                            } else {
                                // 没有可用的合成参数
                                updateProgress();
                            } // if
                        } else {
                            // 没有可用的下载或合成参数
                            updateProgress();
                        } // if type
                    } else {
                        // 音频文件如果已经存在则不需要继续下载合成
                        updateProgress();
                    } // if
                } // for
            } else {
                // With no audio tasks one call makes completedTasks 1, which is at least taskTotal
                // 0, so the recognition popup closes.
                updateProgress();
            }
            // Recognized page: every entry with the same page number is removed, and its bitmap
            // recycled, before the new photo is added, so each page appears once; the add-photo
            // entry has pageNo -1 and is never removed.
            if (pageNo > 0) {
                // 将手机已有的同页码图片清除
                Iterator<PhotoItem> iterator = activity.listEntries.iterator();
                while (iterator.hasNext()) {
                    PhotoItem element = iterator.next();
                    if (element.pageNo == pageNo) {
                        if (element.bitmap != null && !element.bitmap.isRecycled()) {
                            element.bitmap.recycle();
                            element.bitmap = null;
                        }
                        iterator.remove();
                    }
                }
                System.gc();
                // 新图片刷新UI后显示
                if (pendingPhoto.fileName.equals(fileName)) {
                    pendingPhoto.pageNo = pageNo;
                    pendingPhoto.caption = "第" + pageNo + "页";
                    activity.listEntries.add(pendingPhoto);
                    photoAdapter.notifyDataSetChanged();    //该方法必须由主线程(即ui线程)调用
                    updateGuide();
                }
            } else if (pendingPhoto.fileName.equals(fileName)) {
                // Page not recognized: if the last entry is also unrecognized (pageNo 0) it is
                // overwritten with the new photo; otherwise the photo is appended, so back-to-back
                // unrecognized uploads keep replacing one tail entry.
                int count = activity.listEntries.size();
                PhotoItem lastItem = activity.listEntries.get(count - 1);
                if (lastItem.pageNo == 0) {
                    lastItem.otherPage = otherPage;
                    if (otherPage > 0) {
                        lastItem.caption = "第" + otherPage + "页(其他单元)";
                    } else {
                        lastItem.caption = "未知图片";
                    }
                    lastItem.thumbFileName = pendingPhoto.thumbFileName;
                    lastItem.fileName = pendingPhoto.fileName;
                    lastItem.bitmap = pendingPhoto.bitmap;
                    // The bitmap now belongs to lastItem, and clearing pendingPhoto makes any
                    // later reply for it return early.
                    pendingPhoto.bitmap = null;
                    pendingPhoto = null;
                } else {
                    pendingPhoto.otherPage = otherPage;
                    pendingPhoto.pageNo = 0;
                    if (otherPage > 0) {
                        pendingPhoto.caption = "第" + otherPage + "页(其他单元)";
                    } else {
                        pendingPhoto.caption = "未知图片";
                    }
                    activity.listEntries.add(pendingPhoto);
                }
                photoAdapter.notifyDataSetChanged();    //该方法必须由主线程(即ui线程)调用
                updateGuide();
            }
            // Shows the tasks counted so far on top of the taskTotal / 3 head start, since the
            // loop above may already have finished some.
            progressBar.setProgress(taskTotal / 3 + completedTasks);
        }
    }

    // 方法：请从相册选图、点击拍照按钮、剪裁图像、上传图片到后台
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 4 is the gallery pick, 5 the camera capture and 6 the crop; 4 and 5 both call
        // startCrop, which writes into cameraUri and comes back here as 6.
        Uri uri = null;
        int apiLevel = Build.VERSION.SDK_INT;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (data == null) {
                    return; // no photo was selected
                } else {
                    // For a gallery pick the chosen image is the crop source and a new file
                    // becomes the crop output through cameraUri; resultCode is not checked here,
                    // only that data is present.
                    uri = data.getData();

                    File imageFile = null;
                    try {
                        imageFile = activity.createImageFile(activity);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (imageFile != null && imageFile.exists()) {
                        if (apiLevel >= Build.VERSION_CODES.N) {
                            //判断版本是否在7.0以上
                            cameraUri = FileProvider.getUriForFile(activity,
                                    "com.cysaren.pzdd.fileProvider", imageFile);
                        } else {
                            cameraUri = Uri.fromFile(imageFile);
                        }
                    } else {
                        return; // no target file for the cropped image
                    }
                    startCrop(uri); // 裁剪图片
                }
                break;
            case 5:
                if (resultCode != Activity.RESULT_OK) {
                    //如果返回的结果不是ok就返回
                    return;
                }
                // The camera wrote to cameraUri, so the crop reads and writes the same URI.
                uri = cameraUri;
                if (uri == null) {
                    return;
                } else {
                    startCrop(uri); // 裁剪图片
                }
                break;
            case 6:
                if (resultCode != Activity.RESULT_OK || cameraUri == null) {
                    return; // no photo was selected, 用户放弃了图片剪裁操作
                } // if

                Bitmap bitmap = null;
                try {
                    // ImageDecoder is only available from Android 9; older versions decode the
                    // content stream with BitmapFactory.
                    if (apiLevel >= Build.VERSION_CODES.P) {
                        ImageDecoder.Source source = ImageDecoder.createSource(
                                activity.getContentResolver(), cameraUri);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    } else {
                        ContentResolver resolver = activity.getContentResolver();
                        try (InputStream in = resolver.openInputStream(cameraUri)) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap == null) {
                    return; // The selected photo is invalid
                }

                // Any earlier popup is closed first so only one progress popup exists; it is
                // neither focusable nor touchable.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                popupWindow = new PopupWindow();
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(false);
                popupWindow.setOutsideTouchable(false);
                popupWindow.setTouchable(false);
                //把你自定义的View 转换成 View对象
                @SuppressLint("InflateParams") View contentView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
                // progressBar is bound to this popup, so the reply to request 72 and
                // updateProgress move this bar, and updateProgress closes this popup.
                progressBar = contentView.findViewById(R.id.pbLoading);
                progressBar.setProgress(0);
                TextView textView = contentView.findViewById(R.id.tvLoading);
                {
                    textView.setText("正在识别.");
                    popupWindow.setContentView(contentView);
                    //在View 渲染完成后展示效果
                    View decorView = requireActivity().getWindow().getDecorView();  // 窗口布局
                    popupWindow.showAtLocation(decorView, Gravity.CENTER, 0, 0);
                }

                // The base name is the formatted time plus 4 random characters. photoName (base +
                // ".jpg") is the full image saved at photoPath, and thumbName (base + "_c.jpg") is
                // the thumbnail saved at thumbPath.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault());
                String baseName = StringUtils.newBuilderOf(dateFormat.format(new Date())).append(NetUtils.randomString(4)).toString();
                String thumbName = StringUtils.concatTwo(baseName, "_c.jpg");
                String photoName = StringUtils.concatTwo(baseName, ".jpg");
                String photoPath = StringUtils.appendTwoTexts(new StringBuilder(), photoDir, photoName);
                String thumbPath = StringUtils.appendTwoTexts(new StringBuilder(), photoDir, thumbName);
                {
                    OutputStream outStream;
                    try {
                        // Save bitmap to the media file path:
                        outStream = new FileOutputStream(photoPath);
                        // Saved as full-quality JPEG so the size check below works on the real
                        // file on disk.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    File imageFile = new File(photoPath);
                    boolean exists = imageFile.exists() && imageFile.isFile();
                    if (exists) {
                        // Each pass decodes at half width and height and saves over the same file
                        // until it is at most 3,000,000 bytes, e.g. 4000x3000 becomes 2000x1500;
                        // bitmap ends up as the last decoded version and becomes the preview kept
                        // in pendingPhoto.
                        while (imageFile.length() > 3000000) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = 2;        // 按比例压缩
                            bitmap = BitmapFactory.decodeFile(photoPath, options);
                            AppUtils.saveBitmap(bitmap, photoPath);
                            imageFile = new File(photoPath);
                            exists = imageFile.exists() && imageFile.isFile();
                            if (!exists) {
                                break;
                            } // if
                        } // while
                    } // if
                }

                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // 不同分辨率的手机的缩略图的像素大小不一样
                    int thumbSizePx = (int) (64 * MainApp.density + 0.5f);        // 缩略图的像素大小是 64 dp
                    // A 2000 px wide photo with a 192 px target gives 2000 / 193 = 10, which
                    // BitmapFactory rounds down to the power of two 8, giving a thumbnail 250 px
                    // wide; a photo narrower than the target gives 0, treated as 1.
                    options.inSampleSize = BitmapFactory.decodeFile(photoPath).getWidth() / (thumbSizePx + 1);
                    // 将缩略图保存至文件
                    AppUtils.saveBitmap(BitmapFactory.decodeFile(photoPath, options), thumbPath);
                }

                // 上传图片到后台
                pendingPhoto = new PhotoItem();
                pendingPhoto.thumbFileName = thumbName;
                pendingPhoto.fileName = photoName;
                pendingPhoto.bitmap = bitmap;

                // The unit's page range goes with the upload; a missing key sends 0.
                int pageStart, pageEnd;
                if (pageInfo.containsKey("PageStart")) {
                    pageStart = (int) pageInfo.get("PageStart");
                } else {
                    pageStart = 0;
                }
                if (pageInfo.containsKey("PageEnd")) {
                    pageEnd = (int) pageInfo.get("PageEnd");
                } else {
                    pageEnd = 0;
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                // photosUnitId was set from selectedUnitId when the list was loaded.
                params.put("unitid", String.valueOf(activity.photosUnitId));
                params.put("pagestart", String.valueOf(pageStart));
                params.put("pageend", String.valueOf(pageEnd));
                params.put("format", "jpg");
                // The saved file at photoPath goes as the "ImgOcr" form part under its photoName.
                HttpTask.FormPart part = new HttpTask.FormPart("ImgOcr", photoName, "", photoPath);
                HttpTask task = new HttpTask("https://api.textbook.example/Imgocr/ocrtext", 72, params, activity);
                // From here on, replies carrying older nonces, including a pending list reply, are
                // dropped.
                requestTag = task.nonce;
                task.part = part;
                task.executeOnExecutor(executor);
                break;
            default:
                break;
        } // switch
    }

    /**
     * label and layoutId are set on the TaskFragment before inflating, and the inflater is kept
     * for the grid adapter.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        label = "TakeBookPhoto";
        layoutId = R.layout.fragment_takephoto;
        this.inflater = inflater;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // onDataReceived for request 71 reads photoDir, existingFiles, pageInfo and photoAdapter,
        // all of which are assigned further down in this method after the request is sent.
        super.onViewCreated(view, savedInstanceState);

        // Focusable waiting popup shown over the window while the photo list loads; the list reply
        // or onDestroyView closes it.
        waitingPopup = new PopupWindow();
        //1)设置宽高
        waitingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        waitingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        //2)得到焦点
        waitingPopup.setFocusable(true);
        //3)把你自定义的View 转换成 View对象
        @SuppressLint("InflateParams") View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        waitingPopup.setContentView(contentView);
        //在View 渲染完成后展示效果
        View decorView = requireActivity().getWindow().getDecorView();  // 窗口布局
        waitingPopup.showAtLocation(decorView, Gravity.CENTER, 0, 0);

        HashMap<String, String> params = new HashMap<>();
        params.put("bookid", String.valueOf(MainApp.appConfig.bookId));
        params.put("unitid", String.valueOf(activity.selectedUnitId));
        HttpTask task = new HttpTask("https://api.textbook.example/Imgocr/getuserphoto", 71, params, activity);
        requestTag = task.nonce;
        task.executeOnExecutor(executor);

        // Find the guide TextView that shows the image capture and crop steps.
        guideText = decorView.findViewById(R.id.tvGuide);

        // GridView showing the unit's photos
        GridView gridView = decorView.findViewById(R.id.gvPhotos);

        // 创建保存图片的本地存储目录
        photoDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDirPath)
                .append("/book"), MainApp.appConfig.bookId, "/photo/");
        File photoDirFile = new File(photoDir);
        if (!photoDirFile.exists()) {
            // If the folder cannot be made, the method returns and the adapter, audioDir and
            // pageInfo are never set up.
            if (!photoDirFile.mkdirs()) {
                return; // error: can't create dir path, so skip the rest;
            }
        } // if
        // listFileNames() 获取 photoDir 目录下的所有文件名
        this.existingFiles = AppUtils.listFileNames(photoDir);

        // 创建保存音频文件的本地存储目录
        audioDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDirPath)
                .append("/book"), MainApp.appConfig.bookId, "/audio/");
        File audioDirFile = new File(audioDir);
        if (!audioDirFile.exists()) {
            if (!audioDirFile.mkdirs()) {
                return; // error: can't create dir path, so skip the rest;
            }
        } // if

        // 初始化要展示的数据
        totalPages = -1;
        pendingPhoto = null;
        // Bitmaps from a previous visit are recycled and the shared list replaced before the new
        // adapter reads it.
        if (activity.listEntries != null) {
            for (PhotoItem item : activity.listEntries) {
                if (item.bitmap != null && !item.bitmap.isRecycled()) {
                    item.bitmap.recycle();
                    item.bitmap = null;
                }
            }
            System.gc();
            activity.listEntries.clear();
            activity.listEntries.trimToSize();
            activity.listEntries = null;
        }
        activity.listEntries = new ArrayList<>();
        // Set the adapter for the GridView
        photoAdapter = new PhotoAdapter();
        gridView.setAdapter(photoAdapter);
        // Set a click listener for the GridView items
        gridView.setOnItemClickListener(new ItemClickListener());

        // 每一次 Fragment 被创建时，都获取传递过来的课文索引
        pageInfo = activity.recordItems.get(activity.selectedUnitIndex);
        unitName = "";
        if (pageInfo.containsKey("ENText")) {
            unitName = (String) pageInfo.get("ENText");
        }
        TextView tvUnitName = decorView.findViewById(R.id.tvUnitName);
        tvUnitName.setText(unitName);
    }

    /**
     * Resolves both paths canonically, which removes ".." parts, and requires the target to lie
     * strictly below dir: for dir /a/photo, "x.jpg" passes, "../b.jpg" becomes /a/b.jpg and fails,
     * and an empty name resolves to dir itself and fails; an IOException also gives false.
     */
    private static boolean staysInDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Called once for each audio task that ends or is skipped, and once when there are none; the
     * recognition popup closes when completedTasks reaches taskTotal.
     */
    public final void updateProgress() {
        completedTasks += 1;
        progressBar.setProgress(taskTotal / 3 + completedTasks);
        if (completedTasks >= taskTotal && popupWindow != null) {
            popupWindow.dismiss();     //关闭PopupWindow
            popupWindow = null;     // 丢弃它
        }
    }

    // Shows the photo guide while the unit has few photos, hides it otherwise.
    public final void updateGuide() {
        // Shown only while the page count is from -19 to -1 and the list holds at most three
        // entries, the add-photo entry included, so at most two photos; e.g. totalPages -1 with
        // two photos shows it.
        if (totalPages > -20 && totalPages < 0 && activity.listEntries.size() <= 3) {
            int pageStart;
            if (pageInfo.containsKey("PageStart")) {
                pageStart = (int) pageInfo.get("PageStart");
            } else {
                pageStart = 0;
            }
            int pageEnd;
            if (pageInfo.containsKey("PageEnd")) {
                pageEnd = (int) pageInfo.get("PageEnd");
            } else {
                pageEnd = 0;
            }
            String bookName = MainApp.appConfig.bookName + MainApp.appConfig.gradeName;
            // 给出提醒
            String sb = String.format(Locale.CHINESE, "课本：%s<br>单元：%s<br>拍照步骤如下：" +
                            "<br>1." + "打开课本，<font color=\"#FF6702\">翻到第%d-%d页</font>；" +
                            "<br>2." + "点击下方“课本拍照”上的<font color=\"#FF6702\">“+”</font>图标；" +
                            "<br>3." + "选择“拍照”功能，从课本上方<font color=\"#FF6702\">正对课本</font>拍照；" +
                            "<br>4." + "适当<font color=\"#FF6702\">剪裁</font>使得课本内容正好在图片区域内；" +
                            "<br>5." + "<font color=\"#FF6702\">完成</font>本页拍照。"
                    , bookName, unitName, pageStart, pageEnd);
            guideText.setText(Html.fromHtml(sb));       // 支持的html (Hypertext Markup Language)超文本标签
            guideText.setVisibility(View.VISIBLE);
        } else {
            guideText.setVisibility(View.GONE);
        } // if (show guide text)
    }

    public final void startCrop(Uri uri) {
        // Uses the system crop action, which some devices lack; when no activity handles it,
        // nothing starts and the flow ends without a message.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //可裁剪
        intent.putExtra("crop", "true");
        //支持缩放
        intent.putExtra("scale", true);
        // The crop output goes to cameraUri; in the camera case that is also the input, so the
        // crop overwrites the captured file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); //将剪切的图片保存到目标Uri中
        intent.putExtra("circleCrop", true);        //这个可以圆形裁剪
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//输出格式
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);  //去除默认的人脸识别
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Each app that can handle the crop gets read and write access to cameraUri, which it
        // needs to write its result through the content URI.
        for (ResolveInfo resolveInfo : resInfoList) {
            activity.grantUriPermission(resolveInfo.activityInfo.packageName, cameraUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (!resInfoList.isEmpty()) {
            startActivityForResult(intent, 6);
        }
    }

    // Overrides the onDestroyView() method of the parent fragment class, in order
    // to clear popup windows that have not closed.
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Close and release the popup window.
        if (popupWindow != null) {
            popupWindow.dismiss();     //关闭PopupWindow
            popupWindow = null;     // 丢弃它
        }
        if (waitingPopup != null) {
            waitingPopup.dismiss();     //关闭PopupWindow
            waitingPopup = null;     // 丢弃它
        }
    }

    /**
     * Handles the InfoDialog choices: command 11 picks the image source (1 camera, 0 gallery);
     * command 13 answers the full-page download offer (1 download, 0 take a photo instead).
     */
    public class PhotoOptionListener implements InfoDialog.ResultCallback {

        @Override
        public void onResult(int result, int command, String input) {
            if (command == 11) {
                if (result == 1) {
                    if (activity.hasPermissions(Manifest.permission.CAMERA)) {
                        openCamera(Takebookphoto.this);
                    } else {
                        // 申请相机权限，结果由 CameraPermissionCallback 处理
                        BaseActivity.permissionCallback = new CameraPermissionCallback();
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 7);
                    } // if (hasPermission(CAMERA))
                } else if (result == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, 4);
                } // if (result)
            } else if (command == 13) {
                if (result == 1) {
                    // The full-page list uses a different endpoint but the same function id 71, so
                    // onDataReceived rebuilds the grid from it the same way; totalPages is reset
                    // to -1 first.
                    totalPages = -1;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                    params.put("unitid", String.valueOf(activity.selectedUnitId));
                    HttpTask task = new HttpTask("https://api.textbook.example/Imgocr/getallpage", 71, params, activity);
                    requestTag = task.nonce;
                    task.executeOnExecutor(executor);
                } else if (result == 0) {
                    activity.playClickSound();
                    // Declining the download falls back to the same image-source dialog as command
                    // 11.
                    InfoDialog dialog = new InfoDialog(activity, "请获取图片", "提示", 11, new PhotoOptionListener());
                    dialog.show();
                } // if (result)
            } // if (command)
        }

        /**
         * Opens the camera only when request 7 returns with its first result granted; otherwise
         * shows a toast.
         */
        public class CameraPermissionCallback implements BaseActivity.PermissionCallback {

            @Override
            public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                if (requestCode == 7) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openCamera(Takebookphoto.this);
                    } else {
                        //Permission is denied
                        Toast.makeText(activity, "您拒绝了权限申请，可能无法打开相机拍照！", Toast.LENGTH_SHORT).show();
                    } // if (grantedResults[0])
                } // if (requestCode)
            }
        } // class CameraPermissionCallback
    } // class PhotoOptionListener

    /**
     * Position 0 is always the add-photo entry placed by the list reply, and every other position
     * opens the page view.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {        // Show the add photo item.
                InfoDialog dialog;
                // With a selected book, a known page count (0 or more) leads to the offer to
                // download pages from other users (command 13); otherwise straight to the
                // image-source dialog (command 11).
                if (MainApp.appConfig.hasSelectedBook()) {
                    int cnt = totalPages;       // Back up the value of totalPages.
                    activity.playClickSound();
                    if (cnt >= 0) {
                        dialog = new InfoDialog(activity, "系统检测到您的课本已有其他用户上传完整页码，是否下载使用。", "提示", 13, new PhotoOptionListener());
                        dialog.show();
                    } else {
                        dialog = new InfoDialog(activity, "请获取图片", "提示", 11, new PhotoOptionListener());
                        dialog.show();
                    } // if (totalPages >= 0)
                } else {
                    int free;
                    if (pageInfo.containsKey("FreeCount")) {
                        free = (int) pageInfo.get("FreeCount");
                    } else {
                        free = 1;
                    }
                    // Only recognized pages (pageNo > 0) count toward the free limit: with
                    // FreeCount 1 and one recognized page, the next tap opens BookSelectDialog
                    // unless ShowPay is "0".
                    int cnt = 0;
                    for (PhotoItem photo : activity.listEntries) {
                        if (photo.pageNo > 0) {
                            cnt += 1;
                        }
                    }
                    String showPayStr = MainApp.appConfig.nameCache.get("ShowPay");
                    boolean paid = showPayStr != null && Integer.parseInt(showPayStr) == 0;
                    if (paid || cnt < free) {
                        activity.playClickSound();
                        dialog = new InfoDialog(activity, "请获取图片", "提示", 11, new PhotoOptionListener());
                        dialog.show();
                    } else {
                        BookSelectDialog bookDialog = new BookSelectDialog(activity);
                        bookDialog.show();
                    }
                }
            } else {
                activity.playClickSound();
                // Subtracts the add-photo entry so pageIndex counts from the first real entry.
                activity.pageIndex = position - 1;
                activity.navController.navigate(R.id.navigation_diandupage);
            }
        }
    } // class ItemClickListener

    // 添加一个监听器来保存Glide加载的图片到本地
    public static class GlideCacheListener implements com.bumptech.glide.request.RequestListener {
        public final String cachePath;

        public GlideCacheListener(String cachePath) {
            this.cachePath = cachePath;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            Drawable drawable = (Drawable) resource;
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            // 创建一个Canvas和Bitmap来重新绘制图片
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);

            if (cachePath.length() > 3) {
                File cacheFile = new File(cachePath);
                // 保存图片
                try {
                    FileOutputStream out = new FileOutputStream(cacheFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } // try
            } // if
            // onLoadFailed also returns false, so Glide's own error image is shown.
            return false; // 返回false表示Glide应该继续处理，即加载图片到ImageView
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            return false;
        }
    }

    /**
     * Grid adapter over activity.listEntries, reusing cells through ViewHolder tags.
     */
    public class PhotoAdapter extends BaseAdapter {

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_photoinfo, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = convertView.findViewById(R.id.ivPhoto);
                holder.caption = convertView.findViewById(R.id.tvPhoto);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PhotoItem item = activity.listEntries.get(position);
            // The entry with pageNo -1 shows the add icon; any other entry shows its thumbnail.
            if (item.pageNo == -1) {        // Show the add photo item.
                holder.thumbnail.setImageResource(R.drawable.ic_addphoto);
            } else {
                String imagePath = photoDir + item.thumbFileName;
                File imageFile = new File(imagePath);
                boolean inside = staysInDir(photoDir, item.thumbFileName);
                // A local thumbnail is used only if its name stays inside photoDir, the file
                // exists and it is not empty; otherwise it is fetched from previewUrl.
                boolean exists = inside && imageFile.exists() && imageFile.isFile();
                exists = exists && imageFile.length() > 0;
                if (!exists) {
                    String cachePath = inside ? imagePath : "";
                    // 圆角显示图片
                    RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(10))
                            .placeholder(R.drawable.img_default)
                            .fallback(R.drawable.img_default)
                            .error(R.drawable.img_load_failure);
                    // Glide's disk cache is off because GlideCacheListener writes the result to
                    // the thumbnail path, so the next getView finds the file locally.
                    RequestBuilder<Drawable> requestBuilder = Glide.with(Takebookphoto.this)
                            .load(item.previewUrl)
                            .apply(requestOptions)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);            // 不使用Glide的磁盘缓存
                    // 通过监听器来保存图片，相当于生成缩略图
                    requestBuilder.listener(new GlideCacheListener(cachePath)).into(holder.thumbnail);
                } else {
                    // 显示本地图片
                    Uri uri = Uri.fromFile(imageFile);
                    holder.thumbnail.setImageURI(uri);
                } // if
            } // if ()
            // Caption colours: magenta for a page of another unit, red for an unrecognized photo,
            // dark grey for a numbered page and for the add-photo entry.
            if (item.pageNo == 0) {
                if (item.otherPage > 0) {
                    holder.caption.setTextColor(Color.MAGENTA);
                } else {
                    holder.caption.setTextColor(Color.RED);
                }
            } else {
                holder.caption.setTextColor(getResources().getColor(R.color.colorBlackLight));
            }
            holder.caption.setText(item.caption);
            return convertView;
        }

        @Override
        public int getCount() {
            // Reads the shared list directly, so the list and notifyDataSetChanged must change
            // together on the UI thread.
            return activity.listEntries.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            public ImageView thumbnail;
            public TextView caption;
        }
    }
}
