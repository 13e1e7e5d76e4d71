/*
 * Draws a vertically scrolling word list. The current item sits in full color inside a highlighted
 * band, and the other items are drawn in translucent gray above and below it. fitText picks one
 * font size so the widest item fits the view width, then derives the row height from that size.
 * Row i is drawn with its baseline at offsetY + itemHeight * i, so changing offsetY scrolls the
 * whole list. Drags move offsetY within limits, and a short tap on a row makes it current and
 * snaps it into place. onSizeChanged must run before fitText, because fitText reads the width and
 * centerY.
 */
package com.cysaren.pzdd.columns.Dictation;

import app.ui.dictation.listener.DictationItem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cysaren.pzdd.R;

import java.util.ArrayList;

public class DictationView extends View {

    public Paint textPaint;
    public Paint otherPaint;
    public Paint highlightPaint;
    public Paint strokePaint;



    public float centerX;
    public float centerY;
    /**
     * Row pitch in pixels, set by fitText to twice the text size.
     */
    public int   itemHeight;

    /**
     * Index into items of the highlighted row. onDraw calls items.get(currentIndex), so it must
     * stay below items.size() whenever items is non-empty.
     */
    public int currentIndex = 0;

    /**
     * Baseline y of row 0. It goes negative when the list is scrolled up past the top.
     */
    public float   offsetY;
    public   int   textSize;

    public int firstIndex;
    public int lastIndex;

    public boolean dirty;

    /**
     * Distance from the baseline up to the vertical middle of the font box. The baseline minus
     * this value is the visual center of a row's text.
     */
    public float baselineOffset;

    public MediaPlayer     player;
    public ArrayList<DictationItem> items;
    public boolean repeat;
    public int repeatTimes;      /// 循环次数
    public int interval;         /// 循环间隔/毫秒
    public float scrollFactor = 2;   /// PlayTask scrolls 1/scrollFactor of the distance per tick
    public boolean waiting;      /// the player is idle between two plays
    public int waitedMs;         /// idle time so far
    public int playCount;        /// plays of the current word so far

    public DictationView(Context context) {
        super(context);
        init();
    }
    public int columnIndex;
    public DictationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Called from both constructors. Sets the playback defaults (no repeat, two repeats, 1000 ms
     * interval) and the four paints; text sizes stay unset until fitText runs.
     */
    public void init() {
        player = new MediaPlayer();
        items = new ArrayList<>();

        repeat = false;
        repeatTimes = 2;
        interval = 1000;
        // Paint for every row except the current one: centered and gray, with alpha 180 so those
        // rows read fainter than the current row.
        otherPaint = new Paint();
        otherPaint.setTextAlign(Paint.Align.CENTER);
        otherPaint.setColor(Color.GRAY);
        otherPaint.setAntiAlias(true);
        otherPaint.setDither(true);
        otherPaint.setAlpha(180);

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getResources().getColor(R.color.colorBlackLight));
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setAlpha(255);

        // The highlight band is painted twice, first filled with this paint and then outlined 5 px
        // wide with strokePaint.
        highlightPaint = new Paint();
        highlightPaint.setStrokeWidth(5);
        highlightPaint.setColor(getResources().getColor(R.color.colorAccentLight));
        highlightPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(5);
        strokePaint.setColor(getResources().getColor(R.color.colorAccent));
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Must run after the view has its size and its items, since it reads getWidth and centerY. It
     * stores index as columnIndex and moves the selection back to row 0.
     */
    public void fitText(int index){
        columnIndex = index;
        currentIndex = 0;
        resetScroll();
        String longest = "";
        float largest = 0;
        // Finds the widest text at the paint's current size. The strict < keeps the first of
        // several equal widths.
        for(int j = 0 ; j < items.size() ; ++j){
            DictationItem item = items.get(j);
            if( largest < textPaint.measureText(item.text) ){
                longest = item.text;
                largest = textPaint.measureText(longest);
            }
        }
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float fontSize = 40;
        // 逐步缩小字号，直到最长的文字能放进视图宽度
        while (true) {
            textPaint.setTextSize(fontSize);
            // Stops once the text fits the width or the size is no longer above 1. Example: a word
            // 300 px wide at size 40 in a 240 px view keeps shrinking by 1 until its measured
            // width is at most 240.
            if (!(fontSize > 1) || !(textPaint.measureText(longest) > viewWidth)) {
                break;
            }
            fontSize -= 1;
            if (textPaint.measureText(longest) / viewWidth < 1) {
                break;
            }
            if( fontSize<=1 ){
                fontSize=1;
                break;
            }
        }
        textSize = Math.min((int) fontSize, 40);
        textPaint.setTextSize(textSize);
        // Both paints share one size, so the other rows differ from the current row only in color
        // and alpha.
        otherPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The baseline lies at 0 in font metrics, top is negative and bottom is positive, so this
        // gives the baseline's distance below the box's middle.
        baselineOffset = (fm.bottom - fm.top) / 2 - fm.bottom;
        // Twice the text size, e.g. 32 gives 64 px, which leaves a text-height gap between rows.
        itemHeight = (int) (textSize * 1.0f) + textSize;
        // Starts row 0 one row below the center, the same spot where snapToCurrent puts the
        // current row.
        offsetY = centerY + itemHeight;
    }

    /** Before the next word: no plays yet, no time waited. */
    public void resetPlayState() {
        playCount = 0;
        waiting = false;
        waitedMs = 0;
    }

    /**
     * Clears firstIndex and lastIndex and marks the view dirty; fitText and the tap handler both
     * call this before changing the selection.
     */
    public void resetScroll() {
        firstIndex = 0;
        lastIndex = 0;
        dirty = true;
    }

    /**
     * Places the current row's baseline at centerY + itemHeight. Example: centerY 400, itemHeight
     * 64 and currentIndex 3 give offsetY 272, so row 3 lands at 272 + 192 = 464.
     */
    public void snapToCurrent(){
        offsetY = centerY-itemHeight*(currentIndex-1);
    }

    public float getOffsetY(){
        return offsetY;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn for an empty list.
        if( items.size()>0 ) {
            DictationItem item = items.get(currentIndex);

            float unit = 4;
            // The band spans half a row above and below the text's visual center, inset by unit (4
            // px) at top and bottom. The tap hit-test in onTouchEvent uses the same box.
            float rectTop    = offsetY-baselineOffset-itemHeight/2.0f+unit;
            float rectBottom = offsetY-baselineOffset+itemHeight/2.0f-unit;
            // Full width, from x = 1 to 2 * centerX, which is the view width.
            canvas.drawRect(1,rectTop+itemHeight*currentIndex,centerX*2,rectBottom+itemHeight*currentIndex,highlightPaint);
            canvas.drawRect(1,rectTop+itemHeight*currentIndex,centerX*2,rectBottom+itemHeight*currentIndex,strokePaint);


            canvas.drawText(item.text, centerX, offsetY + itemHeight * currentIndex, textPaint);

            //写出当前元素之后的元素
            int index = currentIndex + 1;
            while (index < items.size()) {
                item = items.get(index);

                // Stops once the previous row's baseline is already below the bottom edge (2 *
                // centerY). One row partly past the edge can still be drawn.
                if (offsetY + (index - 1) * itemHeight > centerY * 2.0f) {
                    break;
                }

                canvas.drawText(item.text, centerX, offsetY + itemHeight * index, otherPaint);
                ++index;
            }

            //写出当前元素之前的元素
            index = currentIndex - 1;
            while (index >= 0) {
                item = items.get(index);
                // Stops at the first row whose baseline is above the top edge.
                if (offsetY + itemHeight * index < 0) {
                    break;
                }
                canvas.drawText(item.text, centerX, offsetY + itemHeight * index, otherPaint);
                index--;
            }
        }


        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Half the width and half the height. Other methods double these to get the full size.
        centerX = w * 0.5f;
        centerY = h * 0.5f;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // y is view-local and drives scrolling and hit-testing. The raw screen coordinates measure
        // finger travel for tap detection.
        float y = event.getY();
        float eventX = event.getRawX();
        float eventY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = eventX;
                downY = eventY;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // lastTouchY is updated at the end of every event, including DOWN, so each move
                // applies only the change since the previous event.
                float offset = y - lastTouchY;
                float newOffsetY = offsetY + offset;

                //手指向上拉,最后一个item翻到中间的时候,最后一个item的位置 + 剩下的item数量 * 每个item的高度
                if ( (items.size() - 1) * itemHeight  - textSize
                                + newOffsetY > 0 && (newOffsetY) < 2.0f * centerY) {
                    // A move is applied only if the last row's baseline stays below y = textSize
                    // and row 0's baseline stays above the bottom edge. A move that breaks either
                    // rule is dropped whole, not clamped.
                    offsetY += offset;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Counts as a tap only if the finger moved under 2 px on each axis and lifted
                // within 1000 ms of the down event.
                if (event.getX() + getLeft() < getRight()&&
                        getTop()+ event.getY() < getBottom()&&
                        Math.abs(eventX - downX) < 2f &&
                        Math.abs(eventY - downY) < 2f &&
                        System.currentTimeMillis() < (downTime + 1000)) {
                    // Hit-tests the same inset bands that onDraw highlights. A tap in the 8 px gap
                    // between rows, or outside every row, changes nothing.
                    float offsetLine = offsetY - baselineOffset;
                    float baseTop = offsetLine - itemHeight/2.0f + 4;
                    float baseBottom = offsetLine + itemHeight/2.0f - 4;
                    for(int i = 0 ; i<items.size() ; i++){
                        if (y > baseTop + itemHeight*i && y < baseBottom + itemHeight*i) {
                            resetScroll();
                            currentIndex = i;
                            snapToCurrent();
                            invalidate();
                            break;
                        }
                    }
                }
                break;
        }

        lastTouchY = y;
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }


    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setInterval(int interval) {
        // Takes seconds and stores milliseconds: setInterval(3) stores 3000.
        this.interval = interval * 1000;
    }

    public void setRepeatTimes(int repeatTimes) {
        this.repeatTimes = repeatTimes;
    }

    public float lastTouchY;


    public float downX;
    public float downY;

    // 点击时间
    public long downTime;

    /**
     * Sets the scroll position directly without invalidating, so the caller has to trigger a
     * redraw.
     */
    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}
