/*
 * Shows a full-screen advert, either a video file with a still of its first frame or a cached
 * picture, and closes itself after a countdown read from the app config. A one-second Handler loop
 * counts down on the skip button and finishes the activity once the count passes zero, unless the
 * advert was clicked first. Clicking the advert area sets adClicked, opens a signed advert page in
 * a viewer and finishes. onPause and onResume keep the video position across interruptions.
 */
package com.cysaren.pzdd.before;

import app.helper.NetUtils;
import app.nav.splash.AdvertPreparedListener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cysaren.pzdd.MainApp;
import com.cysaren.pzdd.R;
import com.cysaren.pzdd.controls.BaseActivity;

import java.util.HashMap;

public class Advert extends BaseActivity {
    public VideoView videoView;
    public ImageView imageView;
    public Button skipButton;
    /**
     * Seconds shown on the skip button; counts down to 0 and then to -1, which ends the countdown.
     */
    public int remainingSeconds;
    /**
     * Video position in milliseconds saved on pause; 0 means there is nothing to restore.
     */
    public int savedPosition;
    /**
     * 1 selects the video advert, any other value the picture advert.
     */
    public int adType;
    public Handler handler;
    public Runnable countdownTask;
    /**
     * countdownFinished switches the loop from counting to closing; adClicked stops that close
     * because the click handler has already finished the page.
     */
    public boolean countdownFinished;
    public boolean adClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);

        videoView = findViewById(R.id.videoView);
        imageView = findViewById(R.id.image_view);

        // 初始化倒计时秒数
        String advTimeConfig = MainApp.appConfig.nameCache.get("AdvTime");
        if (advTimeConfig != null && !advTimeConfig.isEmpty()) {
            remainingSeconds = Integer.parseInt(advTimeConfig);
        } else {
            remainingSeconds = 5; // 默认5秒
        }

        // 获取广告类型
        String advType = MainApp.appConfig.nameCache.get("AdvType");
        if (advType != null && !advType.isEmpty()) {
            adType = Integer.parseInt(advType);
        } else {
            adType = 0; // 默认为图片广告
        }

        // 视频点击事件
        findViewById(R.id.loVideo).setOnClickListener(new AdvertOpenListener());

        // 设置广告内容
        if (adType == 1) { // 视频广告
            String videoPath = MainApp.filesDirPath+"/data/ADV_VIDEO.mp4";

            // 获取视频的第一帧作为图片
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            // The frame at 1 microsecond, snapped to the nearest sync frame, is set on imageView
            // as a still of the video.
            Bitmap bitmap = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            imageView.setImageBitmap(bitmap);
            // The frame is already taken, so an IOException from release is ignored.
            try { retriever.release(); } catch (java.io.IOException ignored) { }

            // 设置视频路径并开始播放
            videoView.setVideoPath(videoPath);
            videoView.start();
            videoView.setOnPreparedListener(new AdvertPreparedListener(this));
        } else { // 图片广告
        	BitmapDrawable drawable = new BitmapDrawable(getResources(), MainApp.appConfig.bitmapCache.get("PIC_ADVERT"));
            imageView.setImageDrawable(drawable);
        }

        // 设置跳转按钮点击事件
        skipButton = findViewById(R.id.btJump);
        skipButton.setText(remainingSeconds + "  " + "跳过广告");
        skipButton.setOnClickListener(new app.nav.splash.AdvertClickListener(this));

        // 启动倒计时
        adClicked = false;
        countdownFinished = false;
        handler = new Handler();
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Closing pass, reached only after the count went below zero.
                if(countdownFinished) {
                    // A clicked advert has already called finish, so this pass does nothing and
                    // posts no further run.
                    if(adClicked) {
                        return;
                    }
                    handler.removeCallbacks(countdownTask);
                    finish();   //倒计时结束则销毁广告页面
                } else {
                    // With 5 seconds, the runs at 1 s to 5 s show 4 down to 0, the run at 6 s
                    // makes it -1 and marks the end, and one immediate extra run finishes the
                    // page.
                    remainingSeconds--;
                    if (remainingSeconds >= 0) {
                        skipButton.setText(remainingSeconds + "  " + "跳过广告");
                        handler.postDelayed(this, 1000);  // 每秒更新一次
                    } else {
                        countdownFinished = true;
                        handler.postDelayed(this, 0);  // 立即再执行一次以关闭页面
                    }
                }
            }
        };
        handler.postDelayed(countdownTask, 1000);  // 启动倒计时
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adType == 1) { // 视频广告
            videoView.pause();
            savedPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, when savedPosition is still 0, so the video
        // started in onCreate is not started again.
        if (adType == 1 && savedPosition != 0) { // 视频广告
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    public class AdvertOpenListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            adClicked = true;
            // 处理广告点击事件逻辑
            String nonce = NetUtils.randomString(6);
            HashMap<String, String> params = new HashMap<>();
            params.put("appid", MainApp.packageName);
            params.put("userid", String.valueOf(MainApp.appConfig.userId));
            params.put("type", "1");
            params.put("marketid", "C");
            params.put("nonce",nonce);
            // If signing throws, query stays empty and the advert address is opened without
            // parameters.
            String query="";
            try {
                query = NetUtils.buildSignature(params, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Uri advertUri = Uri.parse("https://app.service.example/Ufiles/advert"+query);
            Intent intent = new Intent(Intent.ACTION_VIEW, advertUri);
            startActivity(intent);
            finish(); // 关闭广告页面
        }
    }
}
