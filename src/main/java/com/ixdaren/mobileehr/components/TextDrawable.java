/*
 * A Drawable that paints one line of text centred in its bounds with an anti-aliased paint, white
 * at 15 sp by default. Setting the font size converts sp to pixels from the resources' display
 * metrics and recomputes intrinsic width, height and vertical offset, while setText recomputes
 * only the width and redraws.
 */
package com.ixdaren.mobileehr.components;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class TextDrawable extends Drawable {
    private CharSequence _text;
    private int _intrinsicWidth;
    private int _intrinsicHeight;
    private Paint _paint;
    /**
     * drawText places the baseline at y, so this is added to the bounds' centre; a third of the
     * pixel text size approximates half the glyph height, e.g. 30 px text gives 10 px.
     */
    private float _offsetY;
    private final Resources _resources;

    private static final int DEFAULT_COLOR = Color.WHITE;
    private static final float DEFAULT_FONT_SIZE = 15;

    public TextDrawable(Resources resources, CharSequence text) {
        _resources = resources;
        _text = text;
        init();
    }

    public TextDrawable(Resources resources, int resourceId) {
        _resources = resources;
        _text = resources.getString(resourceId);
        init();
    }

    private void init() {
        _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paint.setColor(DEFAULT_COLOR);
        _paint.setTextAlign(Paint.Align.CENTER);

        setFontSizeAndRelatedValues(DEFAULT_FONT_SIZE);
    }

    private void setFontSizeAndRelatedValues(float fontSize) {
        float textSizeInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, _resources
                .getDisplayMetrics());
        _paint.setTextSize(textSizeInPixels);

        // Adding 0.5 before truncation rounds the measured width to the nearest pixel, e.g. 42.6
        // becomes 43.
        _intrinsicWidth = (int) (_paint.measureText(_text, 0, _text.length()) + 0.5);
        // With a null argument, getFontMetricsInt returns the font's recommended line spacing,
        // which serves as the intrinsic height.
        _intrinsicHeight = _paint.getFontMetricsInt(null);

        // vertical offset to center the text in the bounds
        _offsetY = textSizeInPixels / 3.0f;
    }

    @Override
    public void draw(Canvas canvas) {

        Rect bounds = getBounds();
        canvas.drawText(_text, 0, _text.length(), bounds.centerX(), bounds.centerY() + _offsetY,
                _paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return _intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return _intrinsicHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        _paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        _paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only the glyph pixels are painted and the rest of the
        // bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void setTextColor(int color) {
        _paint.setColor(color);
    }

    public String getText() {
        return _text.toString();
    }

    /**
     * Height and offset depend only on text size, so only the width is remeasured here.
     */
    public void setText(CharSequence text) {
        _text = text;
        _intrinsicWidth = (int) (_paint.measureText(_text, 0, _text.length()) + 0.5);
        invalidateSelf();
    }

    /**
     * The size is in sp and is converted to pixels like the default size.
     */
    public void setTextSize(float textSize) {
        setFontSizeAndRelatedValues(textSize);
    }
}
