/*
 * Lays out children in wrapped lines, with an 8dp gap between children and a 4dp gap between
 * lines; GONE children take no space. onMeasure and onLayout apply the same wrapping rule, so the
 * lines laid out match the measured ones when the width given matches the measured width. The
 * measured width is the widest line, without its trailing gap, and the height is the line heights
 * plus the gaps between them. A child wider than the available width still gets a line of its own
 * instead of being skipped.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaren.mobileehr.utilities.UIHelper;

/**
 * Lays its children out left to right at their own sizes, starting a new line when the next
 * child does not fit. Children on one line are centred vertically on it.
 */
public class FlowLayout extends ViewGroup {
    private static final float HORIZONTAL_SPACING_DIP = 8;
    private static final float VERTICAL_SPACING_DIP = 4;

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width there is no limit, so every child stays on one line.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int hSpacing = UIHelper.dipToPixels(HORIZONTAL_SPACING_DIP);
        int vSpacing = UIHelper.dipToPixels(VERTICAL_SPACING_DIP);
        int x = 0, lineHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            // x > 0 keeps the first child of a line on it even when it alone is wider than
            // maxWidth, so no empty line is made.
            if (x > 0 && x + childWidth > maxWidth) {
                height += lineHeight + vSpacing;
                x = 0;
                lineHeight = 0;
            }
            x += childWidth;
            // Measured before the gap is added, so the trailing gap is not counted; e.g. children
            // 100 and 60 with an 8px gap give a line width of 168.
            width = Math.max(width, x);
            x += hSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The last line's height is added without a gap after it.
        height += lineHeight;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Wraps against the width actually given, not the measured width.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int hSpacing = UIHelper.dipToPixels(HORIZONTAL_SPACING_DIP);
        int vSpacing = UIHelper.dipToPixels(VERTICAL_SPACING_DIP);
        int y = getPaddingTop();
        int lineStart = 0;
        while (lineStart < getChildCount()) {
            // Find the children of this line and its height.
            int x = 0, lineHeight = 0, lineEnd = lineStart;
            for (; lineEnd < getChildCount(); lineEnd++) {
                View child = getChildAt(lineEnd);
                if (child.getVisibility() == GONE) continue;
                // Same break rule as onMeasure; the child that does not fit starts the next line.
                if (x > 0 && x + child.getMeasuredWidth() > maxWidth) break;
                x += child.getMeasuredWidth() + hSpacing;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
            x = getPaddingLeft();
            for (int i = lineStart; i < lineEnd; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                // Centres the child on its line; e.g. a 20px child on a 40px line starts 10px
                // below the line top.
                int top = y + (lineHeight - child.getMeasuredHeight()) / 2;
                child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + hSpacing;
            }
            y += lineHeight + vSpacing;
            // Makes sure each pass moves on by at least one child.
            lineStart = Math.max(lineEnd, lineStart + 1);
        }
    }
}
