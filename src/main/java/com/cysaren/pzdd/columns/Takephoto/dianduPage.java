/*
 * Shows the photographed book pages in a ViewPager and turns taps on a page image into read-along
 * actions. Entry 0 of activity.listEntries is not a page: pager position p and activity.pageIndex
 * p both stand for listEntries[p+1]. Each time a page is opened, a request carrying the book, page
 * and unit ids goes out through HttpTask. onDataReceived accepts only the answer whose nonce
 * matches requestTag. It stores each entry box as an Object[] in the page's records, outlines the
 * boxes on a copy of the page bitmap and fetches missing audio while a waiting popup stays up.
 * GestureTapListener maps a tap to a record and, according to mode, highlights it via
 * drawHighlight and opens a SpeechPracticeDialog, while setMode keeps mode and the three button
 * backgrounds in step.
 */
package com.cysaren.pzdd.columns.Takephoto;

import app.helper.AudioDownloadTask;
import app.helper.HttpTask;
import app.helper.SpeechSynthesisTask;
import app.listeners.recorder.AutoFitTextRunnable;
import app.listeners.recorder.PhotoItem;
import app.listeners.recorder.PopupMenuItemListener;
import app.listeners.recorder.ModeResetCallback;
import app.listeners.recorder.FollowReadingModeCallback;
import app.listeners.recorder.ScrollLeftClickListener;
import app.listeners.recorder.ScrollRightClickListener;
import app.listeners.recorder.SpeechPracticeDialog;
import app.listeners.recorder.ContinuousPlayClickListener;
import app.listeners.recorder.TakeBookPhotoClickListener;
import app.listeners.recorder.WordSelectClickListener;
import app.video.TaskFragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cysaren.pzdd.MainActivity;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.controls.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class dianduPage extends TaskFragment {

    public static final int DEFAULT_VALUE = 0;

    public Button myReadButton,repeatButton,successiveButton;
    public CheckBox originalSoundBox;
    public ViewPager pager;

    public PageAdapter pagerAdapter;
    public TextView titleView;
    public List<ImageView> pageViews;

    /**
     * Shared by every page's TouchListener; onViewCreated builds one per page in its loop and only
     * the last one is kept.
     */
    public GestureDetector gestureDetector;
    /**
     * mode is 0 for a single entry, 1 while waiting for a range start, 2 while waiting for its
     * end, 3 once a range is chosen, 4 when set by setMode(4) and 10 for follow reading; any other
     * value makes the next tap reset to 0. selectionStart and selectionEnd are record indexes on
     * the current page and may come in either order.
     */
    public int mode,selectionStart,selectionEnd;
    /**
     * audioDir ends with a slash so file names are appended directly; requestTag holds the nonce
     * of the newest page request.
     */
    public String audioDir,requestTag;

    /**
     * The dialog opened by the last tap that reached show().
     */
    public SpeechPracticeDialog currentPopup;
    /**
     * pendingCount counts audio tasks queued for the latest accepted answer and completedCount
     * those that reported completion; the waiting popup closes once completedCount reaches
     * pendingCount.
     */
    public int pendingCount, completedCount;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "DianduPage";
        layoutId = R.layout.fragment_diandupage;
        return inflater.inflate(R.layout.fragment_diandupage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //当前单元越界时回到第一页
        if (activity.pageIndex >= (activity.listEntries.size() - 1)) activity.pageIndex = 0;

        //顶部
        pager = rootView.findViewById(R.id.vpTracks);
        ImageView leftPage = rootView.findViewById(R.id.ivPre);
        ImageView rightPage = rootView.findViewById(R.id.ivNext);
        //---按钮：返回和菜单
        rootView.findViewById(R.id.ivBack).setOnClickListener(new TakeBookPhotoClickListener(this));
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // 初始化界面
        audioDir = MainApp.filesDirPath + "/book" + MainApp.appConfig.bookId + "/audio/";
        File dir = new File(audioDir);
        if (!dir.exists()) {
            // If the audio folder can't be created, setup stops here, leaving the pager, buttons
            // and listeners unset.
            if (!dir.mkdirs()) return;
        }
        // setMode can't be used yet because the buttons it restyles are only found further down.
        mode = 0;
        //所有页面共用的触摸监听
        TouchListener tl = new TouchListener();
        //初始化模板页列表
        pageViews = new ArrayList<>();
        // Starts at 1 because listEntries[0] is not a page, so pageViews[i-1] is the view of
        // listEntries[i]. Example: 5 entries give 4 pages and valid pageIndex values 0 to 3, and a
        // pageIndex of 4 or more was reset to 0 above.
        for (int i=1; i<activity.listEntries.size(); i++) {
            PhotoItem photo = activity.listEntries.get(i);
            // The view is kept on the PhotoItem so onDataReceived can replace its image later.
            photo.imageView = new ImageView(activity);
            photo.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // FIT_XY stretches each axis on its own, which onSingleTapUp undoes by scaling x and y
            // separately.
            photo.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            Bitmap bitmap = photo.bitmap;
            // Pages without a bitmap stay blank and ignore taps, since onSingleTapUp needs a
            // BitmapDrawable.
            if (bitmap != null) {
                photo.imageView.setImageBitmap(bitmap);
            }
            //手势
            gestureDetector = new GestureDetector(activity, new GestureTapListener());
            // All pages feed the one shared gestureDetector; its listener reads the pager's
            // current item rather than the touched view, so one detector serves every page.
            photo.imageView.setOnTouchListener(tl);
            pageViews.add(photo.imageView);
        }
        //当前页
        PhotoItem currentPhoto = activity.listEntries.get((activity.pageIndex + 1));
        //如果有，就初始化相关信息
        if (currentPhoto != null) {
            //页眉
            titleView = rootView.findViewById(R.id.tvTitle);
            titleView.setText(currentPhoto.caption);
            // Queued on the title view so it runs later on the UI thread, after the caption above
            // is in place.
            titleView.post(new AutoFitTextRunnable(this));
        }
        //左右翻页
        leftPage.setVisibility(activity.pageIndex == 0 ? View.GONE : View.VISIBLE);
        // The right arrow hides on the last page, index pageViews.size() - 1.
        rightPage.setVisibility(activity.pageIndex == (pageViews.size() - 1) ? View.GONE : View.VISIBLE);
        //点击左右翻页
        leftPage.setOnClickListener(new ScrollLeftClickListener(this, leftPage));
        rightPage.setOnClickListener(new ScrollRightClickListener(this, rightPage));
        //滑动翻页
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                //记录当前单元，并重新请求该页的点读数据
                activity.pageIndex = position;
                PhotoItem thisPage = activity.listEntries.get(position + 1);
                // Only one waiting popup is kept: an earlier one is closed before the new one is
                // shown, and it stays until the answer and its audio are in.
                if (dianduPage.this.popupWindow != null) {
                    dianduPage.this.popupWindow.dismiss();
                    dianduPage.this.popupWindow = null;
                }
                dianduPage.this.popupWindow = new PopupWindow();
                dianduPage.this.popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                dianduPage.this.popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                dianduPage.this.popupWindow.setFocusable(true);
                View contentView1 = View.inflate(dianduPage.this.getActivity(), R.layout.popwindow_waiting, null);
                dianduPage.this.popupWindow.setContentView(contentView1);
                dianduPage.this.popupWindow.showAtLocation(
                        dianduPage.this.requireActivity().getWindow().getDecorView(),
                        Gravity.CENTER, 0, 0);
                HashMap<String, String> args = new HashMap<>();
                args.put("bookid", String.valueOf(MainApp.appConfig.bookId));
                args.put("pageno", String.valueOf(thisPage.pageNo));
                // unitid is taken from selectedUnitId, not from the page position.
                args.put("unitid", String.valueOf(activity.selectedUnitId));
                // The same function id 0x4a is checked in onDataReceived.
                HttpTask task = new HttpTask(
                        "https://server.diandu.example/Imgocr/ddpage",
                        0x4a, args, dianduPage.this.activity);
                requestTag = task.nonce;//用于识别最新请求的返回
                task.executeOnExecutor(executor);
                //翻页
                leftPage.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                rightPage.setVisibility(position == (pageViews.size() - 1) ? View.GONE : View.VISIBLE);
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        pagerAdapter = new PageAdapter();
        pager.setAdapter(pagerAdapter);
        // pageIndex was already brought into range at the start of this method.
        pager.setCurrentItem(activity.pageIndex);

        //底部
        originalSoundBox = rootView.findViewById(R.id.cbOriginalsound);
        repeatButton = rootView.findViewById(R.id.btRepeat);
        successiveButton = rootView.findViewById(R.id.btSuccessive);
        myReadButton = rootView.findViewById(R.id.btMyread);
        repeatButton.setText("重复播放");
        successiveButton.setText("连续播放");
        myReadButton.setText("我来读");

        //加载点读文字信息及对应坐标
        if (this.popupWindow != null) {
            // This popup waits for the opening page's records; any popup left from a page change
            // is closed first.
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
        this.popupWindow = new PopupWindow();
        this.popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setFocusable(true);
        View contentView1 = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        this.popupWindow.setContentView(contentView1);
        this.popupWindow.showAtLocation(
                requireActivity().getWindow().getDecorView(),
                Gravity.CENTER, 0, 0);
        HashMap<String, String> args = new HashMap<>();
        args.put("bookid", String.valueOf(MainApp.appConfig.bookId));
        // When listEntries[pageIndex+1] is null, the request is sent without a pageno.
        if (currentPhoto != null) {
            args.put("pageno", String.valueOf(currentPhoto.pageNo));
        }
        args.put("unitid", String.valueOf(activity.selectedUnitId));
        HttpTask task = new HttpTask(
                "https://server.diandu.example/Imgocr/ddpage",
                0x4a, args, activity);
        // Setting requestTag here makes this the only request whose answer is accepted until the
        // next page change.
        requestTag = task.nonce;//用于识别最新请求的返回
        task.executeOnExecutor(executor);

        successiveButton.setOnClickListener(new ContinuousPlayClickListener(this));
        repeatButton.setOnClickListener(new WordSelectClickListener(this));
        //我来读：再次点击取消，否则在有录音权限时进入跟读模式
        myReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // A second tap while in follow-reading mode (10) returns to mode 0.
                if (mode == 10) {
                    setMode(0);
                } else {
                    if (activity.hasPermissions(Manifest.permission.RECORD_AUDIO)) {
                        setMode(10);
                        Toast.makeText(activity,"请点击选择要读的词条。",Toast.LENGTH_SHORT).show();
                    } else {
                        //申请录音权限，授权后进入跟读模式
                        class RecordPermissionCallback implements BaseActivity.PermissionCallback {
                            @Override
                            public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                                // 9 is the request code passed to requestPermissions below; other
                                // codes are ignored.
                                if (requestCode == 9) {
                                    String msg;
                                    // An empty result array, as Android gives when the request is
                                    // cancelled, counts as denied.
                                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                                        msg = "没有录音权限，无法录音。";
                                    } else {
                                        setMode(10);
                                        msg = "请点击选择要读的词条。";
                                    }
                                    Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // The callback lives in a static field of BaseActivity, so it is set
                        // before the request is made.
                        BaseActivity.permissionCallback = new RecordPermissionCallback();
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 9);
                    }
                }
            }
        });
    }

    @Override
    public void onDataReceived(int funcId, String nonce, JSONArray data, String message, byte[] bytes) {
        if (funcId == 0x4a) { //不是最新请求的返回则忽略
            // Each page change sends a new 0x4a request and overwrites requestTag, and the records
            // below are attached to the page at the current pageIndex, so a late answer for an
            // earlier page would otherwise draw its boxes onto the page now shown.
            if (!nonce.equals(requestTag)) return;
            // Counts restart for each accepted answer; the check after the loop closes the popup
            // at once when nothing was queued (0 >= 0).
            pendingCount = 0; completedCount = 0;//统计待下载的音频，全部完成后关闭等待弹窗
            PhotoItem photo = activity.listEntries.get((activity.pageIndex + 1));
            Paint paint = new Paint();
            Bitmap bitmap = null;
            Canvas canvas = null;
            if (photo.bitmap != null) {
                // createBitmap(src) may return an immutable bitmap, so it is copied to a mutable
                // ARGB_8888 one; boxes are drawn on the copy and photo.bitmap stays unmarked for
                // drawHighlight to redraw from.
                bitmap = Bitmap.createBitmap(photo.bitmap);
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                canvas = new Canvas(bitmap);
                //画笔
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(getResources().getColor(R.color.colorPrimary));
            }
            // data[0] and data[1] are used only as the key and region for speech synthesis, and
            // data[2] is the array of entry boxes.
            String subscriptionKey = data.optString(0, "");
            String region = data.optString(1, "");
            JSONArray boxes = data.optJSONArray(2);
            Object[] record;
            // Old records are replaced, so taps and highlights use only this answer's entries,
            // indexed in the order of boxes.
            photo.records.clear();
            for (int i = 0; i < boxes.length(); i++) {
                //准备数组
                record = new Object[11];
                // Record layout: [0] left, [1] right, [2] top and [3] bottom in bitmap pixels, [4]
                // audio file name, [5] to [7] strings from positions 6 to 8, [8] and [9] doubles,
                // [10] an int that onSingleTapUp treats as narrator when above 0. Position 5, the
                // audio URL, is not stored, so from there on the record index is the JSON position
                // minus 1.
                photo.records.add(record);
                JSONArray compArray = boxes.optJSONArray(i);
                //词条框坐标：左、右、上、下
                record[0] = compArray.optInt(0, 0);
                record[1] = compArray.optInt(1, 0);
                record[2] = compArray.optInt(2, 0);
                record[3] = compArray.optInt(3, 0);
                String audioFile = compArray.optString(4, "");
                String audioUrl = compArray.optString(5, "");
                record[4] = audioFile;
                record[5] = compArray.optString(6, "");
                record[6] = compArray.optString(7, "");
                record[7] = compArray.optString(8, "");
                // Positions 9 and 10 must hold numeric text; a missing value gives "0", and any
                // other text makes parseDouble throw out of this method.
                record[8] = Double.parseDouble(compArray.optString(9, "0"));
                record[9] = Double.parseDouble(compArray.optString(10, "0"));
                record[10] = compArray.optInt(11, 0);
                //绘制
                if (canvas != null) {
                    try {
                        // RectF takes left, top, right, bottom, so record[2] comes before
                        // record[1] here.
                        int left = (int) record[0];
                        int top = (int) record[2];
                        int right = (int) record[1];
                        int bottom = (int) record[3];
                        RectF rect = new RectF(left, top, right, bottom);
                        canvas.drawRoundRect(rect, 12, 12, paint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //下载音频
                if (audioFile.length() > 3) {
                    // Names of 3 characters or fewer mean no audio. A file is fetched only when it
                    // lies inside audioDir and is missing, not a regular file, or empty, so audio
                    // cached on an earlier visit is reused.
                    File audioTarget = new File(audioDir + audioFile);
                    if (isInsideAudioDir(audioTarget)
                            && (!audioTarget.exists() || !audioTarget.isFile() || audioTarget.length() == 0)) {
                        if (audioUrl.length() > 3) {
                            // Pages with a page number download the recorded audio from audioUrl.
                            // Pages with pageNo 0 or below synthesize it from record[6], which
                            // needs both subscriptionKey and region from the response; if either is
                            // empty, nothing is queued and the entry stays silent.
                            if (photo.pageNo > 0) {
                                // Counted before the task starts, so each later completion has a
                                // matching pending entry.
                                pendingCount++;
                                AudioDownloadTask downloadTask = new AudioDownloadTask(new AudioDownloadTask.PageListener() {
                                    @Override
                                    public void onProgress(Integer... var) {}
                                    @Override
                                    public void onComplete(String path) {
                                        // Whichever task finishes last closes the popup; the path
                                        // argument is not used.
                                        completedCount++;
                                        if (completedCount >= pendingCount) {
                                            if (popupWindow != null) {
                                                popupWindow.dismiss();
                                                popupWindow = null;
                                            }
                                        }
                                    }
                                });
                                // Arguments are the source URL and the target path inside
                                // audioDir.
                                downloadTask.executeOnExecutor(executor, audioUrl, audioDir + audioFile);
                            } else { //没有页码时用语音合成生成音频
                                if (!TextUtils.isEmpty(subscriptionKey) && !TextUtils.isEmpty(region)) {
                                    pendingCount++;
                                    // record[6], from JSON position 7, is the text that gets
                                    // spoken.
                                    String text = (String) record[6];
                                    SpeechSynthesisTask synthesisTask = new SpeechSynthesisTask(new SpeechSynthesisTask.SynthesisListener() {
                                        @Override
                                        public void onProgress(Integer... var) {}
                                        @Override
                                        public void onComplete(String result) {
                                            completedCount++;
                                            if (completedCount >= pendingCount) {
                                                if (popupWindow != null) {
                                                    popupWindow.dismiss();
                                                    popupWindow = null;
                                                }
                                            }
                                        }
                                    });
                                    // Arguments are the key, the region, the target path and the
                                    // text.
                                    synthesisTask.executeOnExecutor(executor, subscriptionKey, region, audioDir + audioFile, text);
                                }
                            }
                        }
                    }
                }
            }
            if (photo.imageView != null) {
                // The outlined copy replaces the view's image; if the page had no bitmap, the view
                // keeps what it had.
                if (bitmap != null) photo.imageView.setImageBitmap(bitmap);
            }
            titleView.setText(photo.caption);
            // PagerAdapter's default getItemPosition keeps existing views, so no page is rebuilt;
            // the new image was already set on photo.imageView directly.
            pagerAdapter.notifyDataSetChanged();

            if (completedCount >= pendingCount) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, against audioDir plus a
     * trailing separator. Example: with audioDir /files/book3/audio/, the name "../x.mp3" resolves
     * to /files/book3/x.mp3 and fails, and the separator keeps /files/book3/audio2/ from matching.
     * An IOException answers false, so no download is made.
     */
    private boolean isInsideAudioDir(File file) {
        try {
            String base = new File(audioDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Pages are the prebuilt ImageViews in pageViews; each view is its own key, which
     * isViewFromObject checks by identity.
     */
    public class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViews.size();
        }
        @Override
        public boolean isViewFromObject(@Nullable View view, @Nullable Object object) {
            return view == object;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, @Nullable Object object) {
            container.removeView(pageViews.get(position));
        }
        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }
    
    public class TouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true keeps this view receiving the rest of the gesture, so the detector
            // sees the up event that completes a tap.
            gestureDetector.onTouchEvent(event);
            return true;
        }
    }

    public class GestureTapListener extends GestureDetector.SimpleOnGestureListener {
        public final dianduPage page = dianduPage.this;

        /**
         * 根据点击位置找到词条，并按当前模式处理
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // The pager's current item is used, not the touched view, because one detector serves
            // all pages.
            int position = pager.getCurrentItem();
            PhotoItem selectedPage = activity.listEntries.get(position + 1);
            ImageView thisPage = pageViews.get(position);
            //页面没有图片时不处理点击
            if (!(thisPage.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap bitmap = ((BitmapDrawable)thisPage.getDrawable()).getBitmap();
            int bwidth = bitmap.getWidth();
            int bheight = bitmap.getHeight();
            int vwidth = thisPage.getWidth();
            int vheight = thisPage.getHeight();
            //把控件坐标换算成图片坐标
            x = x * bwidth / vwidth;
            // FIT_XY scales each axis separately, so each is converted on its own. Example: a
            // 1200x1600 bitmap shown in a 600x800 view turns a tap at (100, 50) into (200, 100).
            y = y * bheight / vheight;
            boolean flag = false;
            int index = 0;
            Object[] record;
            // Each box is widened by 1 pixel on every side; when boxes overlap, the first matching
            // record in list order wins.
            for(int i=0; i<selectedPage.records.size(); i++){
                record = selectedPage.records.get(i);//取第i词条坐标
                if(x > ((int)record[0]-1) && x < ((int)record[1]+1) && y > ((int)record[2]-1) && y < ((int)record[3]+1)) {
                    index = i;
                    flag = true;
                    break;
                }
            }
            // A tap outside every box does nothing in any mode.
            if (!flag) return false;
            switch (mode) {
            case 0://单个词条点读
                record = selectedPage.records.get(index);
                String audioFile = (String) record[4];
                // An entry whose audio file name is 3 characters or fewer has nothing to play.
                if (audioFile.length() <= 3) return false;
                selectionStart = selectionEnd = index;
                drawHighlight(1);
                // The three booleans differ by mode: mode 2 sets the first, and mode 10 sets the
                // second and, for narrator records, the third; the checkbox sets the flag after
                // them.
                currentPopup = new SpeechPracticeDialog(activity, selectedPage, selectionStart, selectionEnd, false, false, false,
                        originalSoundBox.isChecked(), new ModeResetCallback(this));
                break;
            case 1://选择起点
                // The first tap of a range only marks the start and moves to mode 2; no dialog
                // opens.
                activity.playClickSound();
                mode = 2;
                selectionStart = index;
                drawHighlight(2);
                return false;
            case 2://选择终点
                StringBuilder textBuilder = new StringBuilder();
                // Start and end may be tapped in either order, and min and max walk the range. The
                // trimmed names are joined only to check that they exceed 3 characters in all; for
                // example "ab" and "cd" give 4 and pass, while "ab" alone fails.
                for (int k=Math.min(selectionStart, index); k<=Math.max(selectionStart, index); k++) {
                    record = selectedPage.records.get(k);
                    textBuilder.append(((String)record[4]).trim());
                }
                if (textBuilder.length() <= 3) return false;
                activity.playClickSound();
                // Mode 3 holds the range, so the next tap falls to default and resets to mode 0.
                mode = 3;
                selectionEnd = index;
                drawHighlight(3);
                currentPopup = new SpeechPracticeDialog(activity, selectedPage, selectionStart, selectionEnd, true, false, false,
                        originalSoundBox.isChecked(), new ModeResetCallback(this));
                break;
            case 10://跟读
                activity.playClickSound();
                record = selectedPage.records.get(index);
                boolean isNarrator = (int)record[10] > 0;
                selectionStart = selectionEnd = index;
                drawHighlight(1);
                currentPopup = new SpeechPracticeDialog(activity, selectedPage, selectionStart, selectionEnd, false, true, isNarrator,
                        originalSoundBox.isChecked(), new FollowReadingModeCallback(this));
                break;
            // Modes 3 and 4 and any other value: the tap clears back to mode 0, which redraws
            // plain outlines, and opens no dialog.
            default:
                setMode(0);
                return false;
            }
            // Reached only from modes 0, 2 and 10, each of which has just set currentPopup.
            currentPopup.show();
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }
        @Override
        public void onShowPress(MotionEvent event) {
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            return false;
        }
        @Override
        public void onLongPress(MotionEvent event) {
        }
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }
    }

    public interface ResultCallback {
        void onResult(int result);
    }

    /**
     * 重绘当前页的词条框；highlight为1、2时高亮起点词条，为3时高亮选中范围
     */
    public final void drawHighlight(int highlight) {
        // Starts again from the unmarked photo.bitmap, so earlier highlights disappear; every box
        // is outlined, then the chosen ones are filled.
        int position = pager.getCurrentItem();
        PhotoItem selectedPage = activity.listEntries.get(position + 1);
        ImageView thisPage = pageViews.get(position);
        Bitmap bitmap = selectedPage.bitmap;
        Canvas canvas;
        Paint paint;
        Object[] record;
        // A page without a bitmap keeps its current image.
        if (bitmap == null) return;
        bitmap = Bitmap.createBitmap(bitmap);
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bitmap);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_small));
        for(int i=0; i<selectedPage.records.size(); i++){
            record = selectedPage.records.get(i);
            try {
                int left = (int) record[0];
                int right = (int) record[1];
                int top = (int) record[2];
                int bottom = (int) record[3];
                RectF rectText = new RectF(left, top, right, bottom);
                canvas.drawRoundRect(rectText, 12, 12, paint);
                // Any highlight other than 1, 2 or 3 draws outlines only, as setMode does with 0.
                switch (highlight) {
                    case 1:
                    case 2://只高亮起点词条
                        if (i == (selectionStart)) {
                            Paint fillPaint = new Paint();
                            fillPaint.setAntiAlias(true);
                            fillPaint.setStyle(Paint.Style.FILL);
                            fillPaint.setColor(getResources().getColor(R.color.colorPrimary));
                            // MULTIPLY tints the box while dark print inside it stays visible.
                            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                            canvas.drawRoundRect(rectText, 12, 12, fillPaint);
                        }
                        break;
                    case 3://高亮起点到终点之间的词条
                        // Covers either order of start and end; for example, start 5 and end 2
                        // fill records 2 to 5.
                        if (i >= selectionStart && i <= selectionEnd
                                || i >= selectionEnd && i <= selectionStart) {
                            Paint fillPaint = new Paint();
                            fillPaint.setAntiAlias(true);
                            fillPaint.setStyle(Paint.Style.FILL);
                            fillPaint.setColor(getResources().getColor(R.color.colorPrimary));
                            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                            canvas.drawRoundRect(rectText, 12, 12, fillPaint);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the view changes; selectedPage.bitmap stays unmarked for the next redraw.
        thisPage.setImageBitmap(bitmap);
    }

    /**
     * Only 0, 1, 4 and 10 have an effect; other values leave mode and the buttons unchanged, and
     * modes 2 and 3 are set directly by the tap handler. Modes 0 and 10 also redraw outlines
     * without highlight, while 1 and 4 keep the current drawing.
     */
    public final void setMode(int newMode) {
        if (newMode == 0) {
            mode = 0;
            myReadButton.setBackgroundResource(R.drawable.shape_button_app_default);
            repeatButton.setBackgroundResource(R.drawable.shape_button_app_default);
            successiveButton.setBackgroundResource(R.drawable.shape_button_app_default);
            drawHighlight(0);
        } else if (newMode == 1) {
            mode = 1;
            myReadButton.setBackgroundResource(R.drawable.shape_button_app_default);
            repeatButton.setBackgroundResource(R.drawable.shape_button_app_checked);
            successiveButton.setBackgroundResource(R.drawable.shape_button_app_default);
        } else if (newMode == 4) {
            mode = 4;
            myReadButton.setBackgroundResource(R.drawable.shape_button_app_default);
            repeatButton.setBackgroundResource(R.drawable.shape_button_app_default);
            successiveButton.setBackgroundResource(R.drawable.shape_button_app_checked);
        } else if (newMode == 10) {
            // Redraws first so any highlighted selection is cleared before follow reading starts.
            drawHighlight(0);
            mode = 10;
            myReadButton.setBackgroundResource(R.drawable.shape_button_app_checked);
            repeatButton.setBackgroundResource(R.drawable.shape_button_app_default);
            successiveButton.setBackgroundResource(R.drawable.shape_button_app_default);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any waiting popup so it does not stay on screen after the view is gone; audio
        // tasks that finish later then find popupWindow null.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        public final dianduPage page = dianduPage.this;

        @Override
        public void onClick(View v) {
            // The menu does nothing until the page list exists.
            if (activity.listEntries == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            MenuItem menuItem;
            for (int i=1; i<activity.listEntries.size(); i++) {
                PhotoItem photo = activity.listEntries.get(i);
                // The item id is the list index plus one (listEntries[1] gets id 2) and the order
                // is the list index. Entries without a page number are listed but disabled.
                menuItem = menu.add(Menu.NONE, i+1, i, photo.caption);
                if (photo.pageNo <= 0) menuItem.setEnabled(false);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenuItemListener(this));
            popupMenu.show();
        }
    }
}
