/*
 * Draws a row of page dots centred across the layout, on top of its children. Each dot is first
 * painted gray, then one dark dot is painted at selectedIndex plus pageOffset, so during a swipe
 * it can sit between two gray dots. Callers change the public fields and redraw the view.
 */
package com.cysaren.pzdd.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cysaren.pzdd.R;

public class PagerIndicator extends LinearLayout {

    public int dotCount = 5;  // 要显示的点数
    public int dotSpacing = 30;

    public int selectedIndex = 0;

    public Paint paint; // 画笔

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public float pageOffset = 0f;

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Example: width 300, spacing 30, count 5 gives (300 - 150) / 2 = 75, so dot centres fall
        // at 83, 113, 143, 173 and 203, each with radius 7 at y = 6.
        int startX = (getMeasuredWidth() - dotSpacing * dotCount) / 2;
        for (int i = 0; i < dotCount; i++) {
            paint.setColor(getResources().getColor(R.color.colorGray));
            canvas.drawCircle(startX + 8 + i * dotSpacing, 6, 7, paint);
        }

        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        // Example with startX 75: selectedIndex 1 and pageOffset 0.5 give 75 + 8 + 1.5 * 30 = 128,
        // halfway between the dots at 113 and 143.
        canvas.drawCircle(startX + 8 + (selectedIndex + pageOffset) * dotSpacing, 6, 7, paint);
    }
}
