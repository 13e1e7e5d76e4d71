/*
 * Shows the current book's unit list together with an auto-scrolling banner built from cached
 * bitmaps. onViewCreated creates the per-book unit image directory, resets the activity's shared
 * recordItems when the book differs from the one the list was loaded for, and wires the pager,
 * indicator and list; it calls setupBanner only after the splash has been shown. setupBanner sends
 * request 39, and its reply reaches onDataReceived, which refills recordItems with one map per
 * unit and reads each face image from disk or starts a download. Replies with function id 2 open a
 * web page or the app market screen. Tapping a unit opens the book dialog for locked units, or
 * stores the selection on the activity and navigates to the photo screen.
 */
package com.cysaren.pzdd.columns.Takephoto;

import app.strings.StringUtils;
import app.nav.splash.BookSelectDialog;
import app.listeners.recorder.AdRequestClickListener;
import app.listeners.recorder.BitmapLoadCallback;
import app.listeners.recorder.SelectBookHintClickListener;
import app.helper.HttpTask;
import app.helper.ImageLoadTask;
import app.video.TaskFragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.utilitis.PagerIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class pzUnit extends TaskFragment {

    /**
     * Per-book directory for unit face images; it ends in "/unit/", so an image name is appended
     * directly to form a file path.
     */
    public String unitImageDir;
    /**
     * Counts face downloads started by the latest unit list reply; onDataReceived refreshes the
     * list at once only when loadedImageCount has reached it.
     */
    public int pendingImageCount;
    public int loadedImageCount;
    public SimpleAdapter unitAdapter;
    /**
     * Pages of the banner pager; BannerAdapter reads this list live, so any change to it must be
     * followed by notifyDataSetChanged.
     */
    public List<ImageView> bannerViews;
    public Handler bannerHandler;
    public Runnable bannerScrollTask;
    public BannerAdapter bannerAdapter;
    public ViewPager bannerPager;
    public PagerIndicator bannerIndicator;

    /**
     * Needs bannerViews, bannerPager, bannerAdapter and bannerIndicator, which onViewCreated
     * creates before calling it. It sends the unit list request and then builds one banner page
     * per cached bitmap whose key contains "Banner".
     */
    public final void setupBanner() {
        //加载单元列表
        HashMap params = StringUtils.singletonMap("marketid", "C");
        params.put("bookid", String.valueOf(MainApp.appConfig.bookId));
        // Function id 39 is the value onDataReceived matches to rebuild the unit list.
        HttpTask httpTask = new HttpTask("https://service.example/Imgocr/pzunit", 39, params, activity);
        //开始请求
        httpTask.executeOnExecutor(executor);
        Bitmap bm;
        String name;
        int adType;
        ImageView imageView;
        //加载banner
        for (Map.Entry<String, Bitmap> banner : MainApp.appConfig.bitmapCache.entrySet()) {
            name = banner.getKey();
            bm = banner.getValue();
            if (name.contains("Banner")) {
                //名称中包含Banner的才是banner图片
                imageView = new ImageView(activity);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(params2);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);//图片拉伸填充铺满控件显示
                imageView.setImageBitmap(bm);
                //banner编号加100
                adType = Integer.parseInt(name.substring(6).replace("_", "")) + 100;
                imageView.setOnClickListener(new AdRequestClickListener(this, adType));
                bannerViews.add(imageView);
            }
        }
        // ViewPager needs to be told the page count changed before it is scrolled.
        bannerAdapter.notifyDataSetChanged();
        final int count = bannerViews.size();
        //一开始滚动到第一个
        bannerPager.setCurrentItem(0);
        //页点指示器
        bannerIndicator.dotCount = count;
        bannerIndicator.dotSpacing = 30;
        bannerIndicator.invalidate();
        //每5秒自动换页
        bannerHandler = new Handler();
        // The task reposts itself every run, so it keeps going until onDestroyView removes it, and
        // a new view starts its own. With 3 pages the order is 0, 1, 2, 0. With no pages, nextItem
        // 1 is at least count 0 and wraps to 0.
        bannerHandler.postDelayed(bannerScrollTask = new Runnable() {

            @Override
            public void run() {
                int nextItem = bannerPager.getCurrentItem() + 1;
                if (nextItem >= count) {
                    nextItem = 0;
                }
                bannerPager.setCurrentItem(nextItem);
                bannerHandler.postDelayed(this, 5000);
            }
        }, 5000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // bannerHandler is only created in setupBanner, which runs only after the splash, so it
        // can still be null here.
        if (bannerHandler != null) {
            bannerHandler.removeCallbacks(bannerScrollTask);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        label = "pzUnit";
        layoutId = R.layout.fragment_pzunit;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        //准备存放单元头像的路径
        unitImageDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.appConfig.bookId, "/unit/");
        File file = new File(unitImageDir);
        // If the directory neither exists nor can be created, nothing below runs and the view
        // stays without adapters or listeners.
        if (file.exists() || file.mkdirs()) {
            boolean isChanged;
            //如果已经切换到另一本书则清空单元列表
            if (activity.unitListBookId != MainApp.appConfig.bookId) {
                isChanged = true;
                if (activity.recordItems != null) {
                    activity.recordItems.clear();
                    activity.recordItems.trimToSize();
                    activity.recordItems = null;
                }
                // A fresh empty list is made here because the SimpleAdapter created below binds to
                // whichever list object is current.
                activity.recordItems = new ArrayList<>();
                activity.photosUnitId = -1;
            } else {
                isChanged = false;
            }
            // rootView is read only after this call.
            super.onViewCreated(view, savedInstanceState);
            bannerViews = new ArrayList<>();
            bannerPager = rootView.findViewById(R.id.vpBanner);
            bannerPager.setAdapter(bannerAdapter = new BannerAdapter());
            bannerPager.addOnPageChangeListener(new PageChangeListener());
            bannerIndicator = rootView.findViewById(R.id.piBanner);
            final TextView textView = rootView.findViewById(R.id.tvSelectBook);
            if (MainApp.appConfig.bookId == 0) {
                //书本ID为0时显示选择书本提示
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(new SelectBookHintClickListener(this));
            } else {
                //如果选择了书本则把选择书本提示隐藏掉
                textView.setVisibility(View.GONE);
            }
            // Without the splash, no unit list request is sent, so the list shows whatever
            // recordItems already holds.
            if (activity.splashShown) {
                //加载banner和单元列表
                setupBanner();
            }
            final ListView unitList = rootView.findViewById(R.id.lvUnitlist);
            // Each row map feeds three views: the UnitFace map goes to the image view through
            // UnitViewBinder, and ENText and CNText go to the two text views.
            unitAdapter = new SimpleAdapter(
                    activity,
                    activity.recordItems,
                    R.layout.item_unit,
                    new String[]{"UnitFace", "ENText", "CNText"},
                    new int[]{R.id.imgUnitface, R.id.tven, R.id.tvcn});
            unitAdapter.setViewBinder(new UnitViewBinder());
            unitList.setAdapter(unitAdapter);
            unitList.setOnItemClickListener(new UnitClickListener());
            //书本未切换时直接刷新列表
            if (!isChanged) {
                unitAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDataReceived(int funcId, String nonce, JSONArray data, String message, byte[] bytes) {
        // data[0] is the target and data[1] the type; any target of three characters or fewer is
        // ignored.
        if (funcId == 2) {
            String target = data.optString(0, "");
            //0表示打开网页，1表示跳转到应用市场
            int type = data.optInt(1, 0);
            if (type == 0) {
                if (target.length() > 3) {
                    Uri uri = Uri.parse(target);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            } else if (type == 1 && target.length() > 3) {
                Bundle bundle = new Bundle();
                bundle.putString("packagename", target);
                activity.navController.navigate(R.id.navigation_appmarket, bundle);
            }
        } else if (funcId == 39) {
            //加载单元列表
            pendingImageCount = 0;
            loadedImageCount = 0;
            // The list is cleared in place rather than replaced, so the adapter built in
            // onViewCreated still points at it.
            activity.recordItems.clear();
            activity.recordItems.trimToSize();
            JSONArray item;
            HashMap<String, Object> hashMap;
            //单元ID,英文标题A,英文标题B,中文标题,用户权限,单元头像名称,单元头像URL,页码起,页码止,免费次数
            String enTitle, enSubTitle, cnTitle, imageName, imageUrl, imagePath;
            HashMap<String, Object> faceMap;
            Bitmap bitmap;
            int unitId;
            int userType;//用户权限,小于等于0表示未购买
            int pageStart;
            int pageEnd;
            int freeCount;
            for (int i = 0; i < data.length(); i++) {
                item = data.optJSONArray(i);
                unitId = item.optInt(0, 0);
                enTitle = item.optString(1, "");
                enSubTitle = item.optString(2, "");
                cnTitle = item.optString(3, "");
                userType = item.optInt(4, 0);
                imageName = item.optString(5, "");
                imageUrl = item.optString(6, "");
                pageStart = item.optInt(7, 0);
                pageEnd = item.optInt(8, 0);
                freeCount = item.optInt(9, 0);
                //章节信息
                hashMap = new HashMap<>();
                // The same faceMap object goes to the view binder and to BitmapLoadCallback, so a
                // downloaded bitmap can be put into it later.
                faceMap = new HashMap<>();
                faceMap.put("UserType", userType);
                hashMap.put("UnitFace", faceMap);
                // With a URL under three characters, faceMap gets no UnitImg key and the binder
                // sets a null bitmap.
                if (imageUrl.length() > 2) {
                    imagePath = StringUtils.appendTwoTexts(new StringBuilder(), unitImageDir, imageName);
                    File imageFile = new File(imagePath);
                    // A name such as "../x.png" would resolve outside unitImageDir; such rows get
                    // a null image.
                    if (!isInDirectory(unitImageDir, imagePath)) {
                        //头像名称不在单元头像目录内，不加载
                        faceMap.put("UnitImg", null);
                    } else if (imageFile.exists() && imageFile.isFile()) {
                        //image file exist, use it
                        bitmap = null;
                        // On an IOException, or on data decodeStream cannot decode, bitmap stays
                        // null.
                        try (FileInputStream in = new FileInputStream(imagePath)) {
                            bitmap = BitmapFactory.decodeStream(in);
                        } catch (IOException e) {
                            //do nothing
                        }
                        faceMap.put("UnitImg", bitmap);
                    } else {
                        //image file not exist, download it from server
                        pendingImageCount++;
                        ImageLoadTask imageLoadTask = new ImageLoadTask(new BitmapLoadCallback(this, faceMap));
                        imageLoadTask.executeOnExecutor(executor, imageUrl, imagePath);
                    }

                }
                // English title and subtitle are joined by one space, for example "Unit 1" and
                // "Hello" give "Unit 1 Hello".
                hashMap.put("ENText", enTitle + " " + enSubTitle);
                hashMap.put("CNText", cnTitle);
                //单元ID
                hashMap.put("UnitID", unitId);
                hashMap.put("UserType", userType);
                hashMap.put("PageStart", pageStart);
                hashMap.put("PageEnd", pageEnd);
                hashMap.put("FreeCount", freeCount);
                activity.recordItems.add(hashMap);
            }
            // Recorded only after the list is filled, so a later onViewCreated for the same book
            // keeps this list.
            activity.unitListBookId = MainApp.appConfig.bookId;
            // With no downloads started, both counters are 0 and the list refreshes here;
            // otherwise this refresh is skipped.
            if (loadedImageCount >= pendingImageCount) {
                unitAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Compares canonical paths, with a trailing separator on the base so a directory ".../unit"
     * does not match ".../unit2/a.png". Any IOException counts as outside.
     */
    private static boolean isInDirectory(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public class UnitViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String s) {
            // Only the UnitFace map bound to an ImageView is handled here; returning false lets
            // SimpleAdapter bind the text columns itself.
            if (view instanceof ImageView & data instanceof HashMap) {
                ImageView imageView = (ImageView) view;
                HashMap hashMap = (HashMap) data;
                int userType = (int) hashMap.get("UserType");
                Bitmap bitmap = (Bitmap) hashMap.get("UnitImg");
                //show content properly
                FrameLayout frameLayout = (FrameLayout) imageView.getParent();
                // Returns true even when no parent is found, so SimpleAdapter does not try its own
                // binding for this map.
                if (frameLayout == null) {
                    return true;
                }
                LinearLayout linearLayout;
                TextView textView;
                // A userType of 0 or less marks an unbought unit, which gets the lock drawable as
                // the frame's foreground.
                if (userType <= 0) {
                    //set
                    frameLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked));
                } else {
                    //unset
                    frameLayout.setForeground(null);
                }
                linearLayout = (LinearLayout) frameLayout.getParent();
                if (linearLayout == null) {
                    return true;
                }
                imageView.setImageBitmap(bitmap);
                textView = linearLayout.findViewById(R.id.tvFree);
                if (textView != null) {
                    // The free label shows only for userType 1 to 99; for example 5 shows it,
                    // while 0 and 100 hide it.
                    if (userType > 0 && userType < 100) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
                return true;
            }
            return false;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes recordItems directly, the same list the adapter displays.
            HashMap<String, Object> hashMap = activity.recordItems.get(position);
            int state = (int) hashMap.get("UserType");
            if (state <= 0) {
                new BookSelectDialog(activity).show();
            } else {
                // The selected index and unit id are stored on the activity before navigating.
                activity.selectedUnitIndex = position;
                activity.selectedUnitId = (Integer) hashMap.get("UnitID");
                activity.prepareNavigation();
                activity.navController.navigate(R.id.navigation_takebookphoto);
            }
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Passing the page and its fractional offset lets the indicator move between dots
            // while a swipe is in progress; onPageSelected then resets the offset to 0.
            bannerIndicator.selectedIndex = position;
            bannerIndicator.pageOffset = positionOffset;
            bannerIndicator.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            bannerIndicator.selectedIndex = position;
            bannerIndicator.pageOffset = 0;
            bannerIndicator.invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public boolean isViewFromObject(@Nullable View view, @Nullable Object object) {
            // Each page object is its ImageView itself.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @Nullable Object object) {
            container.removeView(bannerViews.get(position));
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(bannerViews.get(position));
            return bannerViews.get(position);
        }
    }
}
