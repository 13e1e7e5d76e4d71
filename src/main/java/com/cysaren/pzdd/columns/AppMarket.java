/*
 * Lists apps offered by a server as a market page, each row with scrollable screenshots, a
 * download link, a store link and a QR code. onViewCreated shows a waiting popup, posts request 34
 * and binds an adapter to the items list. onDataReceived rebuilds that list from the reply, keeps
 * only the filtered package when a filter is set, and queues downloads of screenshots missing from
 * appDir, dismissing the popup and refreshing when no queued download is outstanding. getView
 * builds each row from an AppItem, decoding its screenshots from appDir.
 */
package com.cysaren.pzdd.columns;

import app.findpay.listeners.MarketLoadCallback;
import app.findpay.listeners.ShowBigImageClickListener;
import app.helper.AudioDownloadTask;
import app.helper.AppUtils;
import app.helper.NetUtils;
import app.helper.HttpTask;
import app.helper.ResIds;
import app.video.TaskFragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class AppMarket extends TaskFragment {
    /**
     * Package name from the arguments; only a value longer than 3 characters filters the list, so
     * the default empty string shows every app.
     */
    public String packageFilter;
    public LayoutInflater inflater;
    public AppListAdapter adapter;

    public String appDir;
    /**
     * Screenshot downloads started by the last reply; compared with completedDownloads to decide
     * when to refresh the list.
     */
    public int pendingDownloads;
    public int completedDownloads;
    /**
     * Screenshot file names already in appDir or already queued, so no name is downloaded twice.
     */
    public ArrayList<String> queuedFiles;
    public ArrayList<AppItem> items;

    @Override
    public void onDataReceived(int funcId, String nonce, JSONArray data, String message, byte[] bytes) {
        switch (funcId) {
            // HTTP Callback Listener
            case 34:
                pendingDownloads = 0;
                completedDownloads = 0;
                // Cleared in place because the adapter holds this same ArrayList.
                items.clear();
                items.trimToSize();
                for (int i = 0; i < data.length(); i++) {
                    JSONArray row = data.optJSONArray(i);
                    AppItem item = new AppItem();
                    // Row columns used: 0 package, 1 title, 4 file name, 5 download address, 6
                    // local screenshot names and 7 their remote addresses, the last two joined
                    // with ##.
                    item.packageName = row.optString(0, "");
                    if (packageFilter != null && packageFilter.length() > 3) {
                        if (!packageFilter.equals(item.packageName)) {
                            continue;
                        }
                    }
                    item.title = row.optString(1, "");
                    item.fileName = row.optString(4, "");
                    item.downloadUrl = row.optString(5, "");
                    // An empty column 6 splits to one empty name, so the row still gets one page;
                    // isInsideAppDir rejects the empty name and that page has no bitmap.
                    item.screenshots = row.optString(6, "").split("##");
                    String screenshotUrls = row.optString(7, "");
                    //如果有图片文件则判断本地是否存在
                    if(screenshotUrls.trim().length()>0) {
                        // The j-th address downloads to the j-th local name, so both lists are
                        // read in the same order.
                        String[] urls = screenshotUrls.split("##");
                        for(int j = 0; j < urls.length; j++){
                            // Addresses of 2 characters or fewer are skipped, as are names that
                            // would resolve outside appDir.
                            if(urls[j].length()>2 && isInsideAppDir(item.screenshots[j])){
                                if(!queuedFiles.contains(item.screenshots[j])){
                                    pendingDownloads++;
                                    // Each download runs on the fragment's executor and writes to
                                    // appDir plus the local name, with MarketLoadCallback given
                                    // its result.
                                    new AudioDownloadTask(new MarketLoadCallback(this)).executeOnExecutor(executor, urls[j], appDir + item.screenshots[j]);
                                    queuedFiles.add(item.screenshots[j]);
                                }
                            }
                        }
                    }
                    items.add(item);
                }
                // Both counters were reset at the top, so with nothing queued this refreshes at
                // once; with downloads queued it refreshes here only if completedDownloads already
                // matches.
                if (completedDownloads >= pendingDownloads) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    adapter.notifyDataSetChanged();
                }
        }
    }

    private boolean isInsideAppDir(String name) {
        try {
            // Canonical paths resolve .. and links, so a name such as ../x.png ends up above
            // appDir and fails the check.
            File base = new File(appDir).getCanonicalFile();
            File target = new File(appDir + name).getCanonicalFile();
            // Adding the separator lets appDir plus a.png pass while appDir itself (an empty name)
            // or a sibling directory whose path starts with the same letters fails.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        label = "AppMarket";
        layoutId = R.layout.fragment_appmarket;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed and cleared together with the view; onDataReceived checks for null before
        // dismissing it again.
        if (popupWindow != null){
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // 获取 Bundle 对象
        Bundle args = getArguments();
        if (args != null) {
            packageFilter = args.getString("packagename", "");
        }

        // The waiting popup stays centred on the activity until onDataReceived or onDestroyView
        // dismisses it.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View popupView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(popupView);
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        HashMap<String, String> post = new HashMap<>();
        // The reply comes back to onDataReceived with funcId 34; that method reads appDir,
        // queuedFiles, items and adapter, which are assigned further down here.
        HttpTask task = new HttpTask("https://app.service.example/Ufiles/marketapp", 34, post, activity);
        task.executeOnExecutor(executor);
        super.onViewCreated(view, savedInstanceState);

        TextView title = rootView.findViewById(R.id.tvTitle);
        ListView list = rootView.findViewById(R.id.lvApps);
        ImageView logo = rootView.findViewById(R.id.ivLogo);
        // Picks a random resource from ResIds.ids each time the view is created.
        Glide.with(this).load(ResIds.ids[new Random().nextInt(ResIds.ids.length)]).into(logo);

        title.setText("星河应用市场");
        appDir = MainApp.filesDirPath + "/app/";
        queuedFiles = AppUtils.listFileNames(appDir);
        items = new ArrayList<>();
        list.setAdapter(adapter = new AppListAdapter(items));
        list.setOnItemClickListener(new ItemClickListener());
    }

    public class AppListAdapter extends BaseAdapter {
        public ArrayList<AppItem> items;
        public AppMarket appMarket = AppMarket.this;

        public AppListAdapter(ArrayList<AppItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // New rows get a ViewHolder stored as the view's tag; recycled rows reuse it, so every
            // part of the row is set again below.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_appmarket, parent, false);
                holder = new ViewHolder();
                holder.titleView = view.findViewById(R.id.tvAppTitle);	//大标题
                holder.imagePager = view.findViewById(R.id.vpAppImg);				//截屏图，可滚动
                holder.indicator = view.findViewById(R.id.piAppImg);	//截屏页指示点
                holder.downloadButton = view.findViewById(R.id.btLocal);
                holder.marketButton = view.findViewById(R.id.btMarket);
                holder.qrCodeView = view.findViewById(R.id.tvQcode);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            AppItem item = items.get(position);

            // A fresh ImageView per screenshot is built and decoded from appDir on every bind.
            ArrayList<ImageView> images = new ArrayList<>();
            for(String screenshot:item.screenshots){
                ImageView img = new ImageView(activity);
                img.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,        RelativeLayout.LayoutParams.MATCH_PARENT));
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                // A name failing isInsideAppDir, or a file not yet downloaded, leaves the page
                // without a bitmap.
                Bitmap bitmap = isInsideAppDir(screenshot) ? BitmapFactory.decodeFile(appDir+screenshot) : null;
                img.setImageBitmap(bitmap);
                images.add(img);
            }
            holder.imagePager.setAdapter(new ImagePagerAdapter(images));
            // A recycled row's pager still has the listener of its earlier bind.
            holder.imagePager.clearOnPageChangeListeners();
            holder.imagePager.addOnPageChangeListener(new IndicatorPageListener(holder.indicator));
            holder.imagePager.setCurrentItem(0);
            // One dot per screenshot name, matching the page count.
            holder.indicator.dotCount = item.screenshots.length;
            holder.indicator.dotSpacing = 30;	//小圆点的间距
            holder.indicator.invalidate();
            holder.titleView.setText(item.title);

            LinkClickListener clickListener = new LinkClickListener();

            // The tags carry the row's download address and package name to the listener classes.
            holder.downloadButton.setTag(item.downloadUrl);
            holder.downloadButton.setOnClickListener(clickListener);

            holder.marketButton.setTag(item.packageName);
            holder.marketButton.setOnClickListener(new InstallClickListener());

            //Apk二维码
            holder.qrCodeView.setText("扫码下载（点击放大）");
            // A new nonce is drawn on each bind, so the signed query differs on every redraw.
            String nonce = NetUtils.randomString(6);
            HashMap<String, String> postData = new HashMap<>();
            postData.put("appid", MainApp.packageName);
            postData.put("userid", String.valueOf(MainApp.appConfig.userId));
            postData.put("filename", item.fileName);
            postData.put("nonce",nonce);
            String query="";
            try {
                query = NetUtils.buildSignature(postData, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_boy);
            // Encodes the download address with the signed query; if signing threw, the query is
            // empty.
            Bitmap qrCode = AppUtils.encodeQrCode("https://app.service.example/Ufiles/download" + query,
                    400, 400, "UTF-8", "H", "1", getResources().getColor(R.color.colorPrimaryDark),getResources().getColor(android.R.color.transparent),logo, 0.2f);

            Drawable drawable = new BitmapDrawable(getResources(), qrCode);
            // setCompoundDrawables draws with the bounds already set, here a 72dp square placed
            // below the text.
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72), getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
            holder.qrCodeView.setCompoundDrawables(null, null, null, drawable);
            // 添加点击事件
            holder.qrCodeView.setOnClickListener(new ShowBigImageClickListener(this, drawable));
            // Return the view
            return view;
        }

        public class ViewHolder {
            public TextView titleView;		//应用名称
            public ViewPager imagePager;		//截屏图片滚动区
            public PagerIndicator indicator;	//滚动栏目点
            public Button downloadButton;		//下载按钮
            public Button marketButton;		//应用市场安装按钮
            public TextView qrCodeView;	//扫码下载（文本）
        }

        public class LinkClickListener implements View.OnClickListener {

            public LinkClickListener() {
            }

            @Override
            public void onClick(View v) {
                // The tag holds the row's download address, set in getView.
                String url = (String) v.getTag();
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        public class InstallClickListener implements View.OnClickListener {
            public InstallClickListener() {
            }

            /**
             * 跳转应用市场
             */
            @Override
            public void onClick(View view) {
                String pkgName = (String) view.getTag();
                try {
                    // If no app handles market links, startActivity throws and the toast is shown
                    // instead.
                    Uri uri = Uri.parse("market://details?id=" + pkgName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

        /**
         * Pages are the ImageViews themselves, so the key for each position is the view and
         * isViewFromObject compares by identity.
         */
        public class ImagePagerAdapter extends PagerAdapter {
            public List<ImageView> pages;

            public ImagePagerAdapter(ArrayList<ImageView> imgs) {
                pages = imgs;
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@Nullable View view, @Nullable Object o) {
                return view == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same view that is added to the container is returned as its key.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, @Nullable Object object) {
                container.removeView(pages.get(position));
            }
        }

        public class IndicatorPageListener implements ViewPager.OnPageChangeListener {
            public PagerIndicator indicator;

            public IndicatorPageListener(PagerIndicator indicator) {
                this.indicator = indicator;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag, position is the left page and positionOffset the fraction towards
                // the next; both are passed on for the indicator to draw.
                indicator.selectedIndex = position;
                indicator.pageOffset = positionOffset;

                // Redraw the view
                indicator.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                // Once a page settles, the offset is reset to 0.
                indicator.selectedIndex = position;
                indicator.pageOffset = 0;

                // Redraw the view
                indicator.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        }
    }

    public class AppItem {
        public String packageName = "";	//包名
        public String title = "";	//应用标题
        public String fileName = "";	//下载文件名
        public String downloadUrl = "";	//应用下载文件网址
        /**
         * Null until onDataReceived splits column 6 into it.
         */
        public String[] screenshots;		//截屏图片列表
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        }
    }
}
