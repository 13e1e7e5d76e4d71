/*
 * Places children left to right and wraps to a new line when the next child would cross the right
 * padding, like words in text. onMeasure and onLayout apply the same wrap rule and derive line
 * positions from a single child's height, so rows line up only when children share one height.
 * Spacing comes from the ThemeAttrs styled attributes, index 0 item spacing and index 1 line
 * spacing, each defaulting to 20 px.
 */
package com.cysaren.pzdd.controls;

import app.nav.ThemeAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class WordWrapView extends ViewGroup
{
    public float lineSpacing = 20, itemSpacing = 20;

    public WordWrapView(Context context)
    {
        this(context, null);
    }

    public WordWrapView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WordWrapView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, ThemeAttrs.attrIds);
        itemSpacing = typedArray.getDimension(0, itemSpacing);
        lineSpacing = typedArray.getDimension(1, lineSpacing);
        typedArray.recycle();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int childCount = getChildCount();
        int maxWidth = r - l - getPaddingRight();
        int right = getPaddingLeft();
        int line = 1;

        for (int i = 0; i < childCount; i++)
        {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            right += childWidth;
            if (right > maxWidth)
            {
                line++;
                right = getPaddingLeft() + childWidth;
            }

            int bottom = line * childHeight + (line - 1) * (int) lineSpacing + getPaddingTop();
            child.layout(right - childWidth, bottom - childHeight, right, bottom);
            // The compound assignment truncates the float spacing to an int.
            right += itemSpacing;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = width - getPaddingLeft() - getPaddingRight();

        int line = 1, lineWidth = 0, height = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View child = getChildAt(i);
            // Zero specs are UNSPECIFIED, so each child takes its natural size whatever the parent
            // allows.
            child.measure(0, 0);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            lineWidth += childWidth;
            if (lineWidth > maxWidth) { lineWidth = childWidth; line++; }
            lineWidth += itemSpacing;
            // Height follows the last child's height; with no children it stays 0.
            height = line * childHeight + (line - 1) * (int) lineSpacing +
                    getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }
}
