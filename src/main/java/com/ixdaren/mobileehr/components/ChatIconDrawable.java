/*
 * Draws the whole icon with Canvas shapes scaled to the drawable's current bounds, so it fits
 * whatever size the toolbar gives it, while reporting 24 dip as its intrinsic size. The unread
 * count is the only changing state. initBadgeChangeListener attaches a Realm listener that feeds
 * setUnreadCount, which asks for a redraw only when the number changes. Every init first clears
 * any earlier listener, so at most one query drives the badge at a time.
 */
package com.ixdaren.mobileehr.components;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;

import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.utilities.LogUtil;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * The toolbar's chat icon: a white speech bubble with an optional overlay text in it, and a red
 * badge with the number of unread received messages. The number follows a live Realm query: the
 * badge is redrawn whenever the query's results change.
 */
public class ChatIconDrawable extends android.graphics.drawable.Drawable {
    private static final String TAG = LogUtil.makeTag(ChatIconDrawable.class);
    private static final float SIZE_DIP = 24;

    private final Paint _iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path _path = new Path();
    private final RectF _rect = new RectF();
    /**
     * Intrinsic width and height in pixels: 24 dip at the display's density, for example 72 px at
     * density 3.
     */
    private final int _size;
    private final String _overlayText;
    private int _unreadCount = 0;
    private RealmResults<ChatMessage> _unreadMessages = null;
    private RealmChangeListener<RealmResults<ChatMessage>> _badgeChangeListener = null;

    public ChatIconDrawable(Resources resources, String overlayText) {
        _size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SIZE_DIP, resources.getDisplayMetrics());
        _overlayText = overlayText;
        _iconPaint.setColor(Color.WHITE);
        _overlayPaint.setColor(Color.DKGRAY);
        _overlayPaint.setTextAlign(Paint.Align.CENTER);
        // The overlay text is sized at 30% of the icon. The badge text size set just below is
        // replaced on every draw by a size taken from the badge radius.
        _overlayPaint.setTextSize(_size * 0.3f);
        _badgePaint.setColor(Color.RED);
        _badgeTextPaint.setColor(Color.WHITE);
        _badgeTextPaint.setTextAlign(Paint.Align.CENTER);
        _badgeTextPaint.setFakeBoldText(true);
        _badgeTextPaint.setTextSize(_size * 0.4f);
    }

    /**
     * Shows the size of the given results as the badge, now and after every change of them.
     */
    public void initBadgeChangeListener(RealmResults<ChatMessage> unreadMessages) {
        // Detaching the earlier query first keeps a second call from leaving two listeners
        // updating the same badge.
        clearBadgeChangeListener();
        _unreadMessages = unreadMessages;
        _badgeChangeListener = new RealmChangeListener<RealmResults<ChatMessage>>() {
            @Override
            public void onChange(RealmResults<ChatMessage> results) {
                setUnreadCount(results.size());
            }
        };
        unreadMessages.addChangeListener(_badgeChangeListener);
        // Sets the count now from the current results, because the listener only reports later
        // changes.
        setUnreadCount(unreadMessages.size());
    }

    /**
     * Stops following the query; called before the Realm is closed.
     */
    public void clearBadgeChangeListener() {
        if (_unreadMessages != null && _badgeChangeListener != null) {
            try {
                _unreadMessages.removeChangeListener(_badgeChangeListener);
            } catch (Exception ex) {
                LogUtil.logException(TAG, "clearBadgeChangeListener(): Error - " + ex.getMessage(), ex);
            }
        }
        _unreadMessages = null;
        _badgeChangeListener = null;
    }

    private void setUnreadCount(int count) {
        // An equal count is skipped, so a Realm change that leaves the number unchanged causes no
        // redraw.
        if (count != _unreadCount) {
            _unreadCount = count;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Every coordinate below is a fraction of the bounds' width or height from its top-left
        // corner, so the drawing scales with the bounds.
        float left = bounds.left, top = bounds.top;
        float w = bounds.width(), h = bounds.height();
        // Speech bubble with a tail at the bottom left.
        _rect.set(left + w * 0.08f, top + h * 0.12f, left + w * 0.92f, top + h * 0.72f);
        canvas.drawRoundRect(_rect, w * 0.12f, h * 0.12f, _iconPaint);
        _path.reset();
        _path.moveTo(left + w * 0.22f, top + h * 0.70f);
        _path.lineTo(left + w * 0.18f, top + h * 0.92f);
        _path.lineTo(left + w * 0.44f, top + h * 0.70f);
        _path.close();
        canvas.drawPath(_path, _iconPaint);
        // Subtracting half of (ascent + descent) from the centre moves the baseline so the glyphs
        // sit vertically centred. Ascent is negative: with ascent -10 and descent 3, the baseline
        // moves 3.5 px below the centre. The badge text uses the same step.
        if (!TextUtils.isEmpty(_overlayText))
            canvas.drawText(_overlayText, _rect.centerX(), _rect.centerY() - (_overlayPaint.ascent() + _overlayPaint.descent()) / 2, _overlayPaint);
        if (_unreadCount > 0) {
            // Counts above 99 are shown as 99+, so the badge text never exceeds three characters.
            String text = _unreadCount > 99 ? "99+" : Integer.toString(_unreadCount);
            float radius = w * 0.26f;
            // The badge touches the top and right edges of the bounds: its centre is one radius in
            // from each. With 24 px bounds at (0,0), the radius is 6.24 and the centre is (17.76,
            // 6.24).
            float cx = left + w - radius, cy = top + radius;
            canvas.drawCircle(cx, cy, radius, _badgePaint);
            // 99+ is set at 0.9 of the radius and one or two digits at 1.3, so the three-character
            // text still fits inside the circle.
            _badgeTextPaint.setTextSize(radius * (text.length() > 2 ? 0.9f : 1.3f));
            canvas.drawText(text, cx, cy - (_badgeTextPaint.ascent() + _badgeTextPaint.descent()) / 2, _badgeTextPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return _size;
    }

    @Override
    public int getIntrinsicHeight() {
        return _size;
    }

    @Override
    public void setAlpha(int alpha) {
        _iconPaint.setAlpha(alpha);
        _badgePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _iconPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the drawing leaves most of its bounds uncovered.
        return PixelFormat.TRANSLUCENT;
    }

}
