/*
 * Shows a drawable through an image matrix that the user can pinch-zoom, drag and double-tap-zoom.
 * On the first global layout after attach, it fits and centres the image and derives the min, mid
 * and max scales. Touches go first to the double-tap detector, then to the scale detector, then to
 * a drag handler that uses the centroid of all pointers. Every change to the shared matrix is
 * bounded against the view edges and then pushed with setImageMatrix. A double tap posts a
 * ZoomAnimator that steps the scale every 16 ms, and the animating flag blocks further double taps
 * until it finishes.
 */
package com.cysaren.pzdd.controls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

public class ZoomImageView extends AppCompatImageView implements ViewTreeObserver.OnGlobalLayoutListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener
{
    /**
     * Gates the one-time fit in onGlobalLayout, so later layout passes leave the user's zoom and
     * pan alone.
     */
    public boolean initialized;

    public float minScale;
    public float midScale;
    public float maxScale;
    public Matrix matrix = new Matrix();
    public float lastCenterX;
    public float lastCenterY;
    /**
     * Pointer count of the previous event, used to spot fingers being added or lifted; ACTION_UP
     * and ACTION_CANCEL reset it to 0.
     */
    public int lastPointerCount;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public int touchSlop;
    public boolean allowHorizontalMove;
    public boolean allowVerticalMove;
    public boolean dragging;
    /**
     * Set when a ZoomAnimator is posted and cleared by its last frame; while true, double taps are
     * swallowed.
     */
    public boolean animating;

    public ZoomImageView(Context context)
    {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // The matrix scale type is required, or the view would ignore setImageMatrix.
        super.setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
        // Minimum movement, in pixels, before a move counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // Returning true still consumes the tap, so onTouch stops before the scale and
                // drag handling.
                if (animating) return true;
                float x = e.getX(), y = e.getY();
                // Below midScale it zooms in to midScale around the tap point; otherwise it zooms
                // back out to minScale.
                if (getScale() < midScale) postDelayed(new ZoomAnimator(midScale, x, y), 16);
                else postDelayed(new ZoomAnimator(minScale, x, y), 16);
                animating = true;
                return true;
            }
        });
    }

    //获取当前图片的矩形区域
    private RectF getMatrixRectF()
    {
        // Maps the drawable's intrinsic bounds through the matrix to get its on-screen rectangle;
        // with no drawable the rectangle stays empty at 0,0,0,0.
        RectF rectF = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            rectF.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rectF);
        }
        return rectF;
    }

    //缩放时进行边界控制
    public final void constrainToBounds()
    {
        // Edges are pulled flush only on an axis where the image covers the view. On a narrower
        // axis the image is centred instead, and that later branch overrides any edge delta.
        RectF rectF = getMatrixRectF();
        float deltaX = 0, deltaY = 0;
        int width = getWidth();
        int height = getHeight();
        //缩放时进行边界检测，防止出现白边
        //图片宽度不小于视图宽度
        if (rectF.width() >= width)
        {
            // Example: with a 1080-wide view and a 2000-wide image whose left edge is at 100,
            // deltaX is -100.
            if (rectF.left > 0) deltaX = -rectF.left;
            if (rectF.right < width) deltaX = width - rectF.right;
        }

        if (rectF.height() >= height)
        {
            if (rectF.top > 0) deltaY = -rectF.top;
            if (rectF.bottom < height) deltaY = height - rectF.bottom;
        }

        // Example: a 540-wide image spanning 100..640 in a 1080-wide view gets deltaX = 540 - 640
        // + 270 = 170, which moves it to 270..810, centred.
        if (rectF.width() < width)
        {
            deltaX = width / 2f - rectF.right + rectF.width() / 2f;
        }

        if (rectF.height() < height)
        {
            deltaY = height / 2f - rectF.bottom + rectF.height() / 2f;
        }
        matrix.postTranslate(deltaX, deltaY);
    }

    //从矩阵的数值中拿到当前的缩放比例
    public float getScale()
    {
        // Only uniform postScale and translations are applied to the matrix, so MSCALE_X alone
        // gives the overall zoom.
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The listener is paired with its removal on detach. Layout callbacks arrive only while
        // attached, and that is when getWidth and getHeight are valid.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onGlobalLayout()
    {
        // If there is no drawable yet, initialized stays false and the next layout pass tries
        // again.
        if (!initialized)
        {
            //获取当前控件的宽和高
            int width = getWidth(), height = getHeight();
            Drawable drawable = getDrawable();
            //如果获取不到图片先直接返回
            if (drawable == null) return;
            //获取图片的宽和高
            int imageWidth = drawable.getIntrinsicWidth();
            int imageHeight = drawable.getIntrinsicHeight();
            //初始化最小的缩放值
            float scale = 1.0f;
            //如果图片的宽大于控件的宽并且高小于控件的高，则缩放值为控件的宽比上图片的宽
            if (imageWidth > width && imageHeight < height) scale = width * 1.0f / imageWidth;
            //如果图片的高大于控件的高并且宽小于控件的宽，则缩放值为控件的高比上图片的高
            if (imageHeight > height && imageWidth < width) scale = height * 1.0f / imageHeight;
            //如果图片的宽和高都大于控件的宽和高，则取控件的宽/原图的宽，控件的高/原图的高中间的较小值
            if (imageWidth > width && imageHeight > height)
            {
                // Both sides larger: the smaller ratio fits the whole image. Example: a 2160x1000
                // image in a 1080x1920 view gives min(0.5, 1.92) = 0.5. When a dimension equals
                // the view size, none of these branches match and the scale stays 1.
                scale = Math.min(width * 1.0f / imageWidth, height * 1.0f / imageHeight);
            }
            //如果图片的宽和高都小于控件的宽和高，则取控件的宽/原图的宽，控件的高/原图的高中间的较小值
            if (imageWidth < width && imageHeight < height)
            {
                scale = Math.min(width * 1.0f / imageWidth, height * 1.0f / imageHeight);
            }
            //设置最小/最大/中间值
            minScale = scale;
            // The double-tap target and the pinch limit are fixed multiples of the fitted scale,
            // for example 0.5, 1.0 and 2.0.
            maxScale = scale * 4;
            midScale = scale * 2;
            //把图片移到控件的中心
            int deltaX = getWidth() / 2 - imageWidth / 2;
            // The image is first centred at its native size, and the following scale is taken
            // about the view centre so it stays centred. Example: the 2160x1000 image shifts by
            // -540, 460 and then spans 0..1080 by 710..1210 at scale 0.5.
            int deltaY = getHeight() / 2 - imageHeight / 2;
            matrix.postTranslate(deltaX, deltaY);
            //设置缩放，让图片以中心点缩放
            matrix.postScale(minScale, minScale, width / 2f, height / 2f);
            setImageMatrix(matrix);
            initialized = true;
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        //拿到目前的缩放值
        float scale = getScale();
        // The factor is relative to the previous scale event, so it is applied as a multiplier.
        float scaleFactor = detector.getScaleFactor();
        if (getDrawable() == null) return true;
        // Scaling only happens when it moves toward a limit that has not been reached yet, so
        // pinching further at minScale or maxScale does nothing.
        if (scale < maxScale && scaleFactor > 1.0f || scale > minScale && scaleFactor < 1.0f)
        {
            // The factor is clamped so the result lands exactly on the limit. Example: at scale
            // 3.8 with max 4, a factor of 1.1 becomes 4/3.8 ≈ 1.053.
            if (scale * scaleFactor < minScale) scaleFactor = minScale / scale;
            if (scale * scaleFactor > maxScale) scaleFactor = maxScale / scale;
            //scaleFactor本身是获取的差距，就把他当作乘数就可以了
            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            //在这里检查边界防止出现白边
            constrainToBounds();
            setImageMatrix(matrix);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // A consumed double tap ends handling here. Otherwise the same event also feeds the scale
        // detector and the drag logic.
        if (gestureDetector.onTouchEvent(event)) return true;
        scaleDetector.onTouchEvent(event);
        float centerX = 0, centerY = 0;
        //拿到当前触摸的手指数量
        int pointerCount = event.getPointerCount();
        //遍历获取所有触摸点的中心点
        for (int i = 0; i < pointerCount; i++)
        {
            // Sums every pointer's position so the drag follows the centroid, and one finger or
            // two fingers pan the same way.
            centerX += event.getX(i);
            centerY += event.getY(i);
        }
        //拿到中心点
        centerX = centerX / pointerCount;
        centerY = centerY / pointerCount;
        //如果上一次的触摸点手指数量前跟现在的不一样，把数据修正为当前的
        if (lastPointerCount != pointerCount)
        {
            // When a finger is added or lifted, the centroid jumps. Re-basing the reference point
            // and requiring the slop again keeps the image from leaping.
            dragging = false;
            lastCenterX = centerX;
            lastCenterY = centerY;
        }
        lastPointerCount = pointerCount;
        RectF rectF = getMatrixRectF();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                //图片放大后阻止ViewPager拦截触摸事件，解决手势滑动冲突
                if (rectF.width() > getWidth() + 0.01 || rectF.height() > getHeight() + 0.01)
                {
                    // The 0.01 px tolerance ignores float rounding at the fitted size. Only when
                    // the image is larger than the view is the parent ViewPager told to leave the
                    // gesture to this view.
                    if (getParent() instanceof ViewPager)
                    {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //图片放大后阻止ViewPager拦截触摸事件，解决手势滑动冲突
                if (rectF.width() > getWidth() + 0.01 || rectF.height() > getHeight() + 0.01)
                {
                    if (getParent() instanceof ViewPager)
                    {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                // The movement since the last event is measured from the centroid; during a drag
                // the reference is advanced on every move.
                float dx = centerX - lastCenterX;
                float dy = centerY - lastCenterY;
                //判断当前是否为移动事件
                if (!dragging) dragging = Math.sqrt(dx * dx + dy * dy) > touchSlop;
                if (dragging && getDrawable() != null)
                {
                    // An axis where the image is smaller than the view is locked, with its delta
                    // zeroed, because that axis is kept centred.
                    allowHorizontalMove = true;
                    allowVerticalMove = true;
                    //如果没有放大查看，则不允许移动
                    if (rectF.width() < getWidth())
                    {
                        dx = 0;
                        allowHorizontalMove = false;
                    }
                    if (rectF.height() < getHeight())
                    {
                        dy = 0;
                        allowVerticalMove = false;
                    }
                    matrix.postTranslate(dx, dy);
                    // The bounds are measured again after moving, so the clamp below sees the new
                    // position.
                    rectF = getMatrixRectF();//移动以后重新获取矩阵进行不能超过的限制
                    int width = getWidth();
                    int height = getHeight();
                    // The clamp is applied only on unlocked axes, where the image covers the view,
                    // so no gap opens at an edge.
                    float deltaX = 0, deltaY = 0;
                    //向下移动图片上边不能超过视图
                    if (rectF.top > 0 && allowVerticalMove) deltaY = -rectF.top;
                    //向上移动图片下边不能超过视图
                    if (rectF.bottom < height && allowVerticalMove) deltaY = height - rectF.bottom;
                    //向右移动图片左边不能超过视图
                    if (rectF.left > 0 && allowHorizontalMove) deltaX = -rectF.left;
                    //向左移动图片右边不能超过视图
                    if (rectF.right < width && allowHorizontalMove) deltaX = width - rectF.right;
                    matrix.postTranslate(deltaX, deltaY);
                    setImageMatrix(matrix);
                }
                lastCenterX = centerX;
                lastCenterY = centerY;
                break;
            case MotionEvent.ACTION_CANCEL: //当手指离开屏幕前被第三方事件或者其他什么特殊情况所Cancel再也得不到真正地控制了。
                // With the count reset, the next gesture always takes the re-basing branch above.
                lastPointerCount = 0;//一般的结束点归零进行下次操作判断
                break;
            case MotionEvent.ACTION_UP:
                lastPointerCount = 0;//一般的结束点归零进行下次操作判断
                break;
        }
        return true;
    }

    /**
     * Runs on the view's message queue as a sequence of frames. Each frame scales by a fixed step
     * around the tap point, and the last frame snaps to the exact target.
     */
    public class ZoomAnimator implements Runnable
    {
        public float targetScale, pivotX, pivotY;
        public float stepFactor;

        //双击缩放的动画，以点击位置为中心每16毫秒按步进缩放一次，直到达到目标缩放值
        public ZoomAnimator(float targetScale, float pivotX, float pivotY)
        {
            this.targetScale = targetScale;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            // Example: from 1.0 to 2.0 at 1.07 per frame, 1.07^10 ≈ 1.967 is short and 1.07^11 ≈
            // 2.105 overshoots, so it takes 11 frames, about 176 ms.
            if (getScale() < targetScale) stepFactor = 1.07f;
            if (getScale() > targetScale) stepFactor = 0.93f;
        }

        @Override
        public void run()
        {
            // Bounds are enforced on each frame so the image never shows a gap mid-animation.
            matrix.postScale(stepFactor, stepFactor, pivotX, pivotY);
            constrainToBounds();
            setImageMatrix(matrix);
            float scale = getScale();
            // The direction of the step decides which side of the target counts as still short.
            boolean notReached = stepFactor > 1.0f && scale < targetScale || stepFactor < 1.0f && scale > targetScale;
            if (notReached) postDelayed(this, 16);
            else
            {
                // Undoes the overshoot. Example: at 2.105 with a target of 2.0, the correction is
                // about 0.950.
                float correction = targetScale / scale;
                matrix.postScale(correction, correction, pivotX, pivotY);
                constrainToBounds();
                setImageMatrix(matrix);
                animating = false;
            }
        }
    }
}
