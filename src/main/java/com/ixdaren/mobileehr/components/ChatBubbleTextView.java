/*
 * Paints its own background under the text: a filled rounded rectangle in the bubble colour, plus
 * a triangle in one or both bottom corners. Turning a hook on or off recomputes the padding and
 * redraws, so the text stays inside the rectangle and clear of the hook's strip.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixdaren.mobileehr.utilities.UIHelper;

/**
 * A chat message's text on a rounded bubble of its own colour, with a small hook at the bottom
 * left (received messages) or bottom right (sent messages).
 */
public class ChatBubbleTextView extends AppCompatTextView {
    /**
     * Sizes are in dip and are converted to pixels with UIHelper.dipToPixels at each use, so they
     * follow the display density.
     */
    private static final float CORNER_RADIUS_DIP = 12;
    private static final float HOOK_WIDTH_DIP = 8;
    private static final float PADDING_DIP = 8;

    private final Paint _bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path _path = new Path();
    private final RectF _rect = new RectF();
    private boolean _displayLeftHook = false;
    private boolean _displayRightHook = false;

    public ChatBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _bubblePaint.setColor(Color.LTGRAY);
        _bubblePaint.setStyle(Paint.Style.FILL);
        updatePadding();
    }

    public void setDisplayLeftHook(boolean display) {
        _displayLeftHook = display;
        updatePadding();
        invalidate();
    }

    public void setDisplayRightHook(boolean display) {
        _displayRightHook = display;
        updatePadding();
        invalidate();
    }

    public void setBubbleColor(int color) {
        _bubblePaint.setColor(color);
        invalidate();
    }

    /**
     * A hooked side gets the hook width added to its padding. For example, 8 dip plus 8 dip gives
     * 16 dip on that side, against 8 dip on a side without a hook.
     */
    private void updatePadding() {
        int padding = UIHelper.dipToPixels(PADDING_DIP);
        int hook = UIHelper.dipToPixels(HOOK_WIDTH_DIP);
        setPadding(padding + (_displayLeftHook ? hook : 0), padding, padding + (_displayRightHook ? hook : 0), padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float hook = UIHelper.dipToPixels(HOOK_WIDTH_DIP);
        float radius = UIHelper.dipToPixels(CORNER_RADIUS_DIP);
        float width = getWidth();
        float height = getHeight();
        // The rectangle leaves a hook-wide strip free on each hooked side, and the triangle below
        // is drawn into that strip.
        _rect.set(_displayLeftHook ? hook : 0, 0, width - (_displayRightHook ? hook : 0), height);
        canvas.drawRoundRect(_rect, radius, radius, _bubblePaint);
        if (_displayLeftHook) {
            _path.reset();
            // The triangle runs from the view's bottom corner along the bottom edge to one radius
            // past the rectangle's edge, then up to the rectangle's side. It overlaps the rounded
            // corner, so the hook joins the bubble without a gap.
            _path.moveTo(0, height);
            _path.lineTo(hook + radius, height);
            _path.lineTo(hook, height - radius - hook);
            _path.close();
            canvas.drawPath(_path, _bubblePaint);
        }
        if (_displayRightHook) {
            _path.reset();
            _path.moveTo(width, height);
            _path.lineTo(width - hook - radius, height);
            _path.lineTo(width - hook, height - radius - hook);
            _path.close();
            canvas.drawPath(_path, _bubblePaint);
        }
        // Called last so the text is drawn over the bubble rather than under it.
        super.onDraw(canvas);
    }
}
