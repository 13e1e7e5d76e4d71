/*
 * VideoView that attaches a MediaController from every constructor and always takes the full size
 * its parent offers, ignoring the video's aspect ratio; setTouchStopAndPlay adds touch handling
 * through VideoTouchToggle.
 */
package com.cysaren.pzdd.controls;

import app.video.VideoTouchToggle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class CustomVideoView extends VideoView
{
    public Context context;
    public MediaController mediaController;

    public CustomVideoView(Context context)
    {
        super(context);
        this.context = context;
        initMediaController();
    }

    public CustomVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initMediaController();
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initMediaController();
    }

    public final void initMediaController()
    {
        // The controller is created once and reused on later calls.
        if (mediaController == null)
        {
            mediaController = new MediaController(context);
            mediaController.setMinimumHeight(0);
        }
        setMediaController(mediaController);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Overrides the size super derived from the video: a 1080 by 600 spec measures 1080 by 600
        // whatever the video's shape.
        setMeasuredDimension(width, height);
    }

    /**
     * Replaces any touch listener set earlier.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setTouchStopAndPlay(boolean toggleEnabled)
    {
        // 设置事件拦截
        setOnTouchListener(new VideoTouchToggle(this, toggleEnabled));
    }
}
