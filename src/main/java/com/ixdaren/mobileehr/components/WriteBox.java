package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.UIHelper;

/**
 * A box to sign or write in with a finger. Strokes are drawn in the WriteBox drawing colour; an
 * empty box shows its hint (e.g. "Sign here") in the WriteBox text colour. getBitmap gives the
 * ink alone on a transparent background, for stamping into a document.
 */
public class WriteBox extends View {
    private static final float STROKE_WIDTH_DIP = 3;

    private final Path _path = new Path();
    private final Paint _inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _borderPaint = new Paint();
    private String _hint = null;
    private boolean _hasInk = false;

    public WriteBox(Context context) {
        this(context, null);
    }

    public WriteBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        _inkPaint.setColor(ColorHelper.getWriteBoxDrawingColor());
        _inkPaint.setStyle(Paint.Style.STROKE);
        _inkPaint.setStrokeJoin(Paint.Join.ROUND);
        _inkPaint.setStrokeCap(Paint.Cap.ROUND);
        _inkPaint.setStrokeWidth(UIHelper.dipToPixels(STROKE_WIDTH_DIP));
        _hintPaint.setColor(ColorHelper.getWriteBoxTextColor());
        _hintPaint.setTextAlign(Paint.Align.CENTER);
        _borderPaint.setColor(ColorHelper.getWriteBoxTextColor());
        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setStrokeWidth(1);
    }

    public void setHint(String hint) {
        _hint = hint;
        invalidate();
    }

    /**
     * True once something has been written in the box.
     */
    public boolean hasInk() {
        return _hasInk;
    }

    public void clear() {
        _path.reset();
        _hasInk = false;
        invalidate();
    }

    /**
     * The ink at the box's size on a transparent background.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        new Canvas(bitmap).drawPath(_path, _inkPaint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, _borderPaint);
        if (!_hasInk && _hint != null) {
            _hintPaint.setTextSize(Math.min(getHeight() * 0.5f, UIHelper.dipToPixels(16)));
            canvas.drawText(_hint, getWidth() / 2f, (getHeight() - _hintPaint.ascent() - _hintPaint.descent()) / 2f, _hintPaint);
        }
        canvas.drawPath(_path, _inkPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Writing must not scroll the page around the box.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                _path.moveTo(x, y);
                // A tap alone leaves a dot.
                _path.lineTo(x + 0.1f, y + 0.1f);
                _hasInk = true;
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                    _path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                _path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                _path.lineTo(x, y);
                performClick();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
