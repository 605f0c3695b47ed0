package com.ixdaren.mobileehr.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.LoginActivity;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.MWAutoCompleteTextView;
import com.ixdaren.mobileehr.components.MWEditText;
import com.ixdaren.mobileehr.components.MWSpinner;
import com.ixdaren.mobileehr.components.NumberStepper;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Question;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A container for methods used to help with UI drawing and manipulation functions.  In general, this utility class should contain all methods that
 * need direct access to Android UI elements.  It contains the low-level, specific details of UI work.
 */
public class UIHelper {
    /**
     * Key tag used for logging operations.
     */
    private static final String TAG = LogUtil.makeTag(UIHelper.class);

    /**
     * Used to represent the situation when a dimension of a Frame is not known.
     */
    private static final float DIMENSION_NOT_AVAILABLE = -1;

    /**
     * A reference to the Interface which handles changes in dirty state.
     */
    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;

    /* CONSTANTS */
    /**
     * The width between buttons in a segment of buttons.
     */
    public static final float WIDTH_BETWEEN_BUTTONS = 7f;

    /**
     * A value that represents narrow screen widths.  A screen is considered to be "narrow" if its width in dip is <= to the
     * NARROW_SCREEN_WIDTH_IN_DIP value.
     */
    private static final float NARROW_SCREEN_WIDTH_IN_DIP = 700f;

    /**
     * A value that represents short screen heights.  A screen is considered to be "short" if its height
     * in dip is <= to the SHORT_SCREEN_HEIGHT_IN_DIP value.
     */
    private static final float SHORT_SCREEN_HEIGHT_IN_DIP = 320f;

    /**
     * Initializes a new instance of the UIHelper class.
     * @param dirtyStateHandler
     *        A reference to the Interface which handles changes in dirty state.
     */
    public UIHelper(HandlesDirtyState dirtyStateHandler) {
        // Held weakly so listeners created by this helper do not keep the form alive. Once the
        // form is collected, those listeners skip the dirty-state calls.
        _dirtyStateHandler = new WeakReference<>(dirtyStateHandler);
    }

    /**
     * Removes the specified views from their parent views.  Does nothing if view's parent is not an instance of ViewGroup.
     *
     * @param views
     *        A collection of the views to be removed from their parent ViewGroup.
     */
    public static void removeViewsFromParents(Collection<? extends View> views) {
        // A view with no parent, or with a non-ViewGroup parent, is logged and skipped, so the
        // rest of the collection is still processed.
        for (View view: views) {
            ViewParent parent = view.getParent();

            if (parent == null) {
                String logMsg = "removeViewsFromParents(): Warning - view has no parent";


                // View.NO_ID means 'none'
                if (view.getId() != View.NO_ID) {
                    logMsg += " - viewID = " + view.getId();
                }

                LogUtil.logWarning(TAG, logMsg);
            } else if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(view);
            } else {
                LogUtil.logWarning(TAG, "removeViewsFromParents(): Warning - view's parent has unexpected type, " + parent.getClass() +
                    " - view not removed from parent");
            }
        }
    }

    /**
     * Creates a label from the specified text and location information.  Labels are positioned within the
     * specified absolute layout.
     * @param text
     *        The text that represents the contents of the label.
     * @param frame
     *        An object that contains x,y placement info and the label's dimensions, in dip.
     * @param parentLayout
     *        The ViewGroup to add the label to, which may be either an AbsoluteLayout or a LinearLayout.
     * @param textSize
     *        The text size of the label, in dip.
     * @param textColor
     *         The color of the text (if null, the ColorHelper.getHeadingColor is used).  If a value is passed in,
     *         it must be a valid Color, not just a Color reference for the accepted value to be used.
     * @return Returns a TextView control which represents a label.
     */
    public static TextView createLabel(String text, Frame frame, ViewGroup parentLayout, float textSize, Integer textColor) {
        return createLabel(text, frame, parentLayout, textSize, textColor, null);
    }

    /**
     * Creates a label from the specified text and location information.  Labels are positioned within the
     * specified absolute layout.
     * @param text
     *        The text that represents the contents of the label.
     * @param frame
     *        An object that contains x,y placement info and the label's dimensions, in dip.
     * @param parentLayout
     *        The ViewGroup to add the label to, which may be either an AbsoluteLayout or a LinearLayout.
     * @param textSize
     *        The text size of the label, in dip.
     * @param textColor
     *         The color of the text (if null, the ColorHelper.getHeadingColor is used).  If a value is passed in,
     *         it must be a valid Color, not just a Color reference for the accepted value to be used.
     * @param label
     *        An existing label to position on top of in fixed layout mode.  Pass null to create a new label.
     * @return Returns a TextView control which represents a label.
     */
    public static TextView createLabel(String text, Frame frame, ViewGroup parentLayout, float textSize, Integer textColor,
        TextView label) {
        // Text is set only on a newly created label. A label passed back in keeps its text and
        // only has its frame, color, size, gravity and bold style reapplied.
        if (label == null) {
            label = new TextView(parentLayout.getContext());
            // Added before sizing so the parent supplies its own default layout params
            // (AbsoluteLayout or LinearLayout kind). The width and height setters below pick their
            // branch from those params.
            parentLayout.addView(label);
            label.setText(text);
        }

        // Only an AbsoluteLayout parent uses x and y; for other parents only the size is set.
        if (parentLayout instanceof AbsoluteLayout) {
            setFrameInDip(frame, label);
        } else {
            setLayoutWidthInDip(label, frame.width);
            setLayoutHeightInDip(label, frame.height);
        }

        if (textColor != null) {
            label.setTextColor(textColor);
        } else {
            label.setTextColor(ColorHelper.getHeadingColor());
        }

        label.setTextSize(textSize);
        label.setGravity(Gravity.START);
        // Bold is reapplied on every call, including for a reused label.
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        return label;
    }

    /**
     * Returns the location and size of the specified control (in dip).
     * @param control
     *        The control whose location and size is to be retrieved.
     * @return Returns a Frame object which contains the specified control's location and size information.
     */
    public static Frame getFrameInDip(View control) {
        if (control == null) {
            LogUtil.logError(TAG, "getFrameInDip(): ERROR - control param is null");
            throw new InvalidParameterException("control param cannot be null");
        }

        Frame frame = new Frame();
        // Assumes the control sits in an AbsoluteLayout: params of any other non-null type fail
        // this cast with ClassCastException.
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) control.getLayoutParams();

        // Null params are logged and a fresh, unpopulated Frame is returned instead of failing.
        if (layoutParams == null) {
            LogUtil.logWarning(TAG, "getFrameInDip(): Warning - no layout params for view id=" + control.getId() +
                ", tag=" + control.getTag() + ", class=" + control.getClass().getSimpleName() + " - returning " + frame);
        } else {
            frame.x = pixelsToDip(layoutParams.x);
            frame.y = pixelsToDip(layoutParams.y);
            frame.width = pixelsToDip(layoutParams.width);
            frame.height = pixelsToDip(layoutParams.height);
        }

        return frame;
    }

    /**
     * Returns the location and size of the specified control (in pixels).
     * @param control
     *        The control whose location and size is to be retrieved.
     * @return Returns a Frame object which contains the specified control's location and size information.
     */
    public static Frame getFrameInPixels(View control) {
        Frame frame = new Frame();

        if (control.getLayoutParams() == null) {
            LogUtil.logWarning(TAG, "getFrameInPixels(): Warning - no layout params for view " + control + " - returning " + frame);
        } else if (control.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)control.getLayoutParams();
            frame.x = layoutParams.x;
            frame.y = layoutParams.y;
            frame.width = layoutParams.width;
            frame.height = layoutParams.height;
        } else {
            // Assume that position is N/A in other types of ViewGroups (e.g., LinearLayout)
            ViewGroup.LayoutParams layoutParams = control.getLayoutParams();
            // Outside an AbsoluteLayout there is no x or y, so both are set to
            // DIMENSION_NOT_AVAILABLE (-1). Width and height are copied raw and may be the
            // negative MATCH_PARENT or WRAP_CONTENT constants rather than pixel sizes.
            frame.x = DIMENSION_NOT_AVAILABLE;
            frame.y = DIMENSION_NOT_AVAILABLE;
            frame.width = layoutParams.width;
            frame.height = layoutParams.height;
        }

        return frame;
    }

    /**
     * Positions the control within its parent layout according to the specified coordinates and size.
     * @param frame
     *        The x,y coordinates and size of the control.
     * @param control
     *        The control to be positioned.
     */
    public static void setFrameInDip(Frame frame, View control) {
        setFrameInDip(frame.x, frame.y, frame.width, frame.height, control);
    }

    /**
     * Positions the control within its parent layout according to the specified coordinates and size.
     * @param x
     *        The x position of the upper-left hand corner of the element (in dip).
     * @param y
     *        The y position of the upper-left hand corner of the element (in dip).
     * @param width
     *        The width of the control (in dip)
     * @param height
     *        The height of the control (in dip)
     * @param control
     *        The control to be positioned.
     */
    public static void setFrameInDip(float x, float y, float width, float height, View control) {
        // X is set first on purpose. For a view with neither params nor parent, it creates
        // AbsoluteLayout.LayoutParams, so the y, width and height setters that follow find
        // AbsoluteLayout params and take the absolute branch.
        setLayoutXinDip(control, x);
        setLayoutYinDip(control, y);
        setLayoutWidthInDip(control, width);
        setLayoutHeightInDip(control, height);
    }

    /**
     * Sets the x coordinate of the upper-left hand corner of the specified control within its parent layout.
     * @param view
     *        The view (or control) to be positioned.  The view must have an AbsoluteLayout.LayoutParams set for its LayoutParams.
     * @param x
     *        The x position of the upper-left hand corner of the element, in dip.
     */
    private static void setLayoutXinDip(View view, float x) {
        if (view == null) {
            throw new IllegalArgumentException("view param cannot be null");
        }

        // Params are checked before the parent. LinearLayout params or a LinearLayout parent make
        // the call a silent no-op, while any other layout kind throws. A view with neither params
        // nor parent passes both checks.
        if (view.getLayoutParams() != null) {
            // Assume that it is OK to ignore the request to position the element for linear layouts.
            if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                return;
            }

            if (!(view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams)) {
                throw new IllegalArgumentException("view's layout params are not AbsoluteLayout.LayoutParams");
            }
        }

        if (view.getParent() != null) {
            if (view.getParent() instanceof LinearLayout) {
                return;
            }

            if (!(view.getParent() instanceof AbsoluteLayout)) {
                throw new IllegalArgumentException("view's parent is not an AbsoluteLayout");
            }
        }

        int xInPixels = dipToPixels(x);
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();

        if (layoutParams == null) {
            // With no params yet, the new AbsoluteLayout params start at width 0, height 0 and y
            // 0. The size must be set afterwards, or the view has no area.
            AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams(0, 0, xInPixels, 0);
            view.setLayoutParams(newParams);
        } else {
            // Changed in place; no setLayoutParams or requestLayout call follows.
            layoutParams.x = xInPixels;
        }
    }

    /**
     * Gets the X position of the specified control within the layout (in dip).
     * @param view
     *        The view (or control) to be positioned.  The view's layout params must derive from AbsoluteLayout.LayoutParams
     *        for a valid value to be returned.
     */
    public static float getLayoutXInDip(View view) {
        return pixelsToDip(getLayoutXInPixels(view));
    }

    /**
     * Gets the X position of the specified control within the layout (in pixels).
     * @param view
     *        The view (or control) to be positioned.  The view's layout params must derive from AbsoluteLayout.LayoutParams
     *        for a valid value to be returned.
     */
    public static int getLayoutXInPixels(View view) {
        // The cast assumes AbsoluteLayout params, so any other non-null type throws
        // ClassCastException. Null params give 0, which is also a valid position, so a 0 result
        // does not prove params exist.
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();

        if (layoutParams == null) {
            if (App.LogToConsole) Log.d(TAG, "getLayoutXInPixels(): Warning - LayoutParams null for View (or ViewGroup) " + view);
            return 0;
        } else {
            return layoutParams.x;
        }
    }

    /**
     * Sets the y coordinate of the upper-left hand corner of the specified control within its parent layout.
     * @param view
     *        The view (or control) to be positioned.
     * @param y
     *        The y position of the upper-left hand corner of the element, in dip.
     */
    public static void setLayoutYinDip(View view, float y) {
        // Rounded before storage, so a y of 10.3 dip on a density 2.0 screen is stored as 21
        // pixels.
        setLayoutYinPixels(view, dipToPixels(y));
    }

    /**
     * Sets the y coordinate of the upper-left hand corner of the specified control within its parent layout.
     * @param view
     *        The control to be positioned.
     * @param y
     *        The y position of the upper-left hand corner of the element (in pixels).
     */
    public static void setLayoutYinPixels(View view, int y) {
        // IF parent is a LinearLayout OR layout params are LinearLayout.LayoutParams
        if ((view.getParent() != null && (view.getParent() instanceof LinearLayout)) ||
            (view.getLayoutParams() != null && view.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            // Assume that it is OK to ignore the request to position the element for linear layouts
            return;
        }

        // Reached only for non-linear cases; params of any kind other than AbsoluteLayout fail
        // this cast.
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();

        if (layoutParams == null) {
            // Newly created params start at x 0 and zero size.
            AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams(0, 0, 0, y);
            view.setLayoutParams(newParams);
        } else {
            layoutParams.y = y;
        }
    }

    /**
     * Gets the Y position of the specified control within the layout (in dip).
     * @param view
     *        The view (or control) to be positioned.  The view's layout params must derive from AbsoluteLayout.LayoutParams
     *        for a valid value to be returned.
     */
    public static float getLayoutYInDip(View view) {
        return pixelsToDip(getLayoutYInPixels(view));
    }

    /**
     * Gets the Y position of the specified control within the layout (in pixels).
     * @param view
     *        The view (or control) to be positioned.  The view's layout params must derive from AbsoluteLayout.LayoutParams
     *        for a valid value to be returned.
     */
    public static int getLayoutYInPixels(View view) {
        // Same cast rule as getLayoutXInPixels, but the null-params warning is always logged, not
        // only when console logging is on.
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();

        if (layoutParams == null) {
            LogUtil.logWarning(TAG, "getLayoutYInPixels(): Warning - LayoutParams null for View (or ViewGroup) " + view);
            return 0;
        } else {
            return layoutParams.y;
        }
    }

    /**
     * Gets the width of the specified control or ViewGroup in dip.
     * @param control
     *         The control whose width is to be determined.
     */
    public static float getLayoutWidthInDip(View control) {
        // Negative special values come back unconverted, so passing the result to
        // setLayoutWidthInDip round-trips MATCH_PARENT (-1) and WRAP_CONTENT (-2). Null params
        // read as width 0.
        ViewGroup.LayoutParams layoutParams = control.getLayoutParams();

        if (layoutParams == null) {
            LogUtil.logWarning(TAG, "getLayoutWidthInDip(): Warning - LayoutParams null for View (or ViewGroup) " + control);
            return 0;
        } else if (layoutParams.width < 0) {
        // IF width is special (i.e., match_parent or wrap_content)
            // Just return it as-is without conversion to dip (values are negative).
            return layoutParams.width;
        } else {
            return pixelsToDip(layoutParams.width);
        }
    }

    /**
     * Sets the width of the specified control or ViewGroup.
     * @param view
     *        The view whose width is to be set.
     * @param width
     *        The new width of the view (in dip).  Specify -1 for MATCH_PARENT or -2 for WRAP_CONTENT.
     */
    public static void setLayoutWidthInDip(View view, float width) {
        // Negative values are layout constants, not sizes, so they must bypass dipToPixels. At
        // density 2.0, WRAP_CONTENT (-2) would become -4 + 0.5 = -3.5, truncated to -3, which is
        // neither constant. Any negative input is truncated toward zero, so -1.5 becomes -1.
        if (width < 0) {
            // Pass through special values without conversion.
            width = (int)width;
        } else {
            // Rounded to whole pixels; for example, 100 dip at density 1.5 gives 150.
            width = dipToPixels(width);
        }

        setLayoutWidthInPixels(view, (int) width);
    }

    /**
     * Sets the width of the specified control or ViewGroup.
     * @param view
     *        The view whose width is to be set.
     * @param width
     *        The new width of the view (in pixels).
     */
    public static void setLayoutWidthInPixels(View view, int width) {
        if (view == null) {
            throw new IllegalArgumentException("view param cannot be null");
        } else if (view.getLayoutParams() == null) {
            // A view with no params first gets plain ViewGroup params of 0 x 0, so the type checks
            // below always see non-null params.
            ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(0, 0);
            view.setLayoutParams(newParams);
        }

        // IF parent is a AbsoluteLayout or layout params are AbsoluteLayout.LayoutParams
        if (view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams || view.getParent() instanceof AbsoluteLayout) {
            // Either the params type or the parent type selects this branch.
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();

            if (layoutParams == null) {
                AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams(width, 0, 0, 0);
                view.setLayoutParams(newParams);
            } else {
                // Mutated in place; the view is not asked to lay out again here.
                layoutParams.width = width;
            }
        } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams || view.getParent() instanceof LinearLayout) {
        // ELSE IF parent is a LinearLayout or layout params are LinearLayout.LayoutParams
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();

            if (layoutParams == null) {
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(width, 0);
                view.setLayoutParams(newParams);
            } else {
                layoutParams.width = width;
            }
        } else {
        // ELSE
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            if (layoutParams == null) {
                ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(width, 0);
                view.setLayoutParams(newParams);
            } else {
                layoutParams.width = width;
            }
        }
    }

    /**
     * Gets the height of the specified control or ViewGroup in dip.
     * @param control
     *         The control whose height is to be determined.
     * @return
     *         Returns the specified control's current height (in dip).
     */
    public static float getLayoutHeightInDip(View control) {
        ViewGroup.LayoutParams layoutParams = control.getLayoutParams();

        if (layoutParams == null) {
            LogUtil.logWarning(TAG, "getLayoutHeightInDip(): Warning - LayoutParams null for View " + control);
            return 0;
        } else if (layoutParams.height < 0) {
        // IF height is special (i.e., match_parent or wrap_content)
            // Just return it as-is without conversion to dip (values are negative).
            return layoutParams.height;
        } else {
            return pixelsToDip(layoutParams.height);
        }
    }

    /**
     * Sets the height of the specified control or ViewGroup.
     * @param view
     *        The view whose height is to be set.
     * @param height
     *        The new height of the view (in dip).  Specify -1 for MATCH_PARENT or -2 for WRAP_CONTENT.
     */
    public static void setLayoutHeightInDip(View view, float height) {
        // Same conversion rules as setLayoutWidthInDip: negative layout constants pass through
        // untouched, and other values are rounded to pixels.
        if (height < 0) {
            // Pass through special values without conversion.
            height = (int)height;
        } else {
            height = dipToPixels(height);
        }

        setLayoutHeightInPixels(view, (int) height);
    }

    /**
     * Sets the height of the specified control or ViewGroup.
     * @param view
     *        The view whose height is to be set.
     * @param height
     *        The new height of the view (in pixels).
     */
    public static void setLayoutHeightInPixels(View view, int height) {
        if (view == null) {
            throw new IllegalArgumentException("view param cannot be null");
        } else if (view.getLayoutParams() == null && (view.getParent() == null || !(view.getParent() instanceof ViewGroup))) {
            // A view with no params must already be attached to a ViewGroup parent; otherwise the
            // call is rejected.
            throw new IllegalArgumentException("view must either have LayoutParams or be assigned to a parent ViewGroup");
        }

        // IF parent is a AbsoluteLayout or view is instance of AbsoluteLayout.LayoutParams
        if (view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams || view.getParent() instanceof AbsoluteLayout) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)view.getLayoutParams();

            if (layoutParams == null) {
                // New params keep x, y and width at 0.
                AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams(0, height, 0, 0);
                view.setLayoutParams(newParams);
            } else {
                layoutParams.height = height;
            }
        } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams || view.getParent() instanceof LinearLayout) {
        // ELSE IF parent is a LinearLayout or view is instance of LinearLayout.LayoutParams
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();

            if (layoutParams == null) {
                // New LinearLayout params start with width 0 and no weight.
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(0, height);
                view.setLayoutParams(newParams);
            } else {
                layoutParams.height = height;
            }
        } else {
        // ELSE
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            if (layoutParams == null) {
                ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(0, height);
                view.setLayoutParams(newParams);
            } else {
                layoutParams.height = height;
            }
        }
    }

    /**
     * Sets the margins of the specified control/view in dip.
     * @param view
     *        The view whose margins are to be set.
     * @param left,top,right,bottom
     *        The user measurement of the margins to be set.
     */
    public static void setLayoutMarginsInDip(View view, float left, float top, float right, float bottom) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        ViewGroup.MarginLayoutParams marginParams;

        // Three cases. No params gives new 0 x 0 margin params. Margin-capable params, including
        // LinearLayout's, are edited in place. Any other kind is copied into new
        // MarginLayoutParams, which keep only width and height, so the x and y of AbsoluteLayout
        // params are dropped.
        if (layoutParams == null) {
            marginParams = new ViewGroup.MarginLayoutParams(0, 0);
        } else if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginParams = (ViewGroup.MarginLayoutParams)layoutParams;
        } else {
            // Create a new margin layout params from the current (non-compatible) layout params
            marginParams = new ViewGroup.MarginLayoutParams(layoutParams);
        }

        // All four margins are overwritten, each rounded through dipToPixels; pass the current
        // values to keep a side unchanged.
        marginParams.leftMargin = dipToPixels(left);
        marginParams.topMargin = dipToPixels(top);
        marginParams.rightMargin = dipToPixels(right);
        marginParams.bottomMargin = dipToPixels(bottom);

        // Update the view with its new margins.
        view.setLayoutParams(marginParams);
    }

    /**
     * Sets the left margin of the specified control in dip.
     * @param view
     *        The view whose margin is to be set.
     * @param left
     *        The user measurement of the margin to be set.
     */
    public static void setLayoutMarginLeftInDip(View view, float left) {
        // Requires margin-capable params already in place. This never creates or converts params,
        // and the margin is changed in place without setLayoutParams.
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            throw new MEHRException("Unsupported LayoutParams type of '" + view.getLayoutParams().getClass().getSimpleName()
                + "' - not compatible with MarginLayoutParams");
        }

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        marginParams.leftMargin = dipToPixels(left);
    }

    /**
     * Gets the top margin (in dip) of the specified control.
     * @param view
     *        The view whose margin is to be retrieved.
     * @return
     *        Returns the specified control's top margin, in dip.
     */
    public static float getLayoutMarginTopInDip(View view) {
        // The stored pixel margin is divided by density, so 24 pixels at density 3.0 reads as 8
        // dip.
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            throw new MEHRException("Unsupported LayoutParams type of '" + view.getLayoutParams().getClass().getSimpleName()
                + "' - not compatible with MarginLayoutParams");
        }

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        return pixelsToDip(marginParams.topMargin);
    }

    /**
     * Sets the top margin of the specified control in dip.
     * @param view
     *        The view whose margin is to be set.
     * @param top
     *        The user measurement of the margin to be set.
     */
    public static void setLayoutMarginTopInDip(View view, float top) {
        // Same precondition as setLayoutMarginLeftInDip; only the top margin changes.
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            throw new MEHRException("Unsupported LayoutParams type of '" + view.getLayoutParams().getClass().getSimpleName()
                + "' - not compatible with MarginLayoutParams");
        }

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        marginParams.topMargin = dipToPixels(top);
    }

    /**
     * Sets the bottom margin of the specified control in dip.
     * @param view
     *        The view whose margin is to be set.
     * @param bottom
     *        The user measurement of the margin to be set.
     */
    public static void setLayoutMarginBottomInDip(View view, float bottom) {
        // Same precondition as setLayoutMarginLeftInDip; only the bottom margin changes.
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            throw new MEHRException("Unsupported LayoutParams type of '" + view.getLayoutParams().getClass().getSimpleName()
                + "' - not compatible with MarginLayoutParams");
        }

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        marginParams.bottomMargin = dipToPixels(bottom);
    }

    /**
     * Gets the real (measured) height (in dip) of the specified linear layout.
     * @param linearLayout
     *        The control whose height is to be determined.
     * @return
     *        Returns the specified linear layout control's measured height (in dip).
     */
    public static float getMeasuredHeightInDip(ViewGroup linearLayout) {
        // Both measure specs are UNSPECIFIED, so this is the natural height with no width limit;
        // text that would wrap at its real on-screen width is measured unwrapped. The view's
        // stored measured size is overwritten by this call.
        linearLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec
            (0, View.MeasureSpec.UNSPECIFIED));
        return pixelsToDip(linearLayout.getMeasuredHeight());
    }

    /**
     * Gets the real (measured) height (in dip) of the specified control.
     * @param view
     *        The control whose height is to be determined.
     * @return
     *        Returns the specified control's measured height (in dip).
     */
    public static float getMeasuredHeightInDip(View view) {
        // Same unconstrained measure as the ViewGroup overload. Which overload runs depends on the
        // argument's declared type, not its runtime type.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec
            (0, View.MeasureSpec.UNSPECIFIED));
        return pixelsToDip(view.getMeasuredHeight());
    }

    /**
     * Returns an Android View control which represents a horizontal or vertical divider (in fixed layout mode).  This View (divider control) is added
     * to the specified parent view.
     * @param frame
     *        An object that contains x,y placement info and the divider's dimensions, in dip.
     * @param parentLayout
     *        The ViewGroup to add the divider to, which may be either an AbsoluteLayout or a LinearLayout.
     * @param lineColor
     *        The color to draw the divider with (if null, the ColorHelper.getDividerColor is used).  If a value is passed in,
     *        it must be a valid Color, not just a Color reference for the accepted value to be used.
     * @return
     *        A View which represents a horizontal or vertical divider.
     */
    public static View createDivider(Frame frame, ViewGroup parentLayout, Integer lineColor) {
        View dividerView = new View(parentLayout.getContext());
        // Added before sizing so the parent's default params decide which size branch is used, as
        // in createLabel.
        parentLayout.addView(dividerView);

        if (parentLayout instanceof AbsoluteLayout) {
            setFrameInDip(frame, dividerView);
        } else {
            setLayoutWidthInDip(dividerView, frame.width);
            setLayoutHeightInDip(dividerView, frame.height);
        }

        // A null color falls back to the divider color; a non-null value is used as a color int,
        // not a resource id.
        if (lineColor == null) {
            lineColor = ColorHelper.getDividerColor();
        }

        dividerView.setBackgroundColor(lineColor);
        return dividerView;
    }

    /**
     * Gets the value of the current combo box/spinner selection.
     * @param combo
     *        The spinner whose selected value is to be retrieved.
     * @return
     *        Returns the combo selection, or null if the combo selection is a "select" prompt.
     */
    public static String getSpinnerValue(Spinner combo) {
        // Starts as an empty string, so a null combo or no selection yields "", while a prompt
        // item yields null. Callers must treat both as "no value".
        String selectedComboValue = "";

        if (combo != null && combo.getSelectedItem() != null) {
            selectedComboValue = combo.getSelectedItem().toString();
        }

        if (!TextUtils.isEmpty(selectedComboValue)) {
            String checkValue = selectedComboValue.toLowerCase();

            // Prompt detection works on lowercase text, so "Select", "SELECT" and "Please Select"
            // all count. Only these two phrases are treated as prompts.
            if (checkValue.equals("select") || checkValue.equals("please select")) {
                selectedComboValue = null;
            }
        }

        return selectedComboValue;
    }

    /**
     * Gets the width and height of the specified string's text content (in dip).
     * @param text
     *        The text whose dimensions are to be retrieved.
     * @return Returns the dimensions of the specified string's text content.
     */
    public static SizeF getStringSize(String text) {
        // Measured at text size 13, bold, the size calculateColumnWidths relies on.
        return getTextSize(text, 13);
    }

    /**
     * Gets the width and height of the specified string's text content (in dip).
     * @param text
     *        The text whose dimensions are to be retrieved.
     * @param textSize
     *        The size of the text (in dip).
     * @return Returns the dimensions of the specified string's text content.
     */
    public static SizeF getTextSize(String text, float textSize) {
        // A throwaway TextView on the application context that is never attached. Only its own
        // defaults (including default padding) and the settings below affect the result.
        TextView textView = new TextView(App.AppContext);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        // setTextSize(float) takes scaled pixels, so the result also grows with the user's font
        // scale setting.
        textView.setTextSize(textSize);
        textView.setText(text);
        // UNSPECIFIED in both directions, so the text is laid out on one line (apart from explicit
        // line breaks). The width is its full single-line width plus padding.
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int widthInPixels = textView.getMeasuredWidth();
        int heightInPixels = textView.getMeasuredHeight();

        return new SizeF(pixelsToDip(widthInPixels), pixelsToDip(heightInPixels));
    }

    /**
     * Gets the width and height of the specified string's text content (in dip), based on a maximum width constraint.
     * @param text
     *        The text whose dimensions are to be retrieved.
     * @param textSize
     *        The size of the text (in dip).
     * @param maxWidthAllowed
     *        The maximum width allowed (in dip).
     * @return Returns the dimensions of the specified string's text content.
     */
    public static SizeF getTextSize(String text, float textSize, float maxWidthAllowed) {
        // Converted to pixels first, because measure specs work in pixels.
        int maxWidthAllowedInPixels = dipToPixels(maxWidthAllowed);

        TextView textView = new TextView(App.AppContext);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setTextSize(textSize);
        textView.setText(text);
        // Turning off horizontal scrolling lets the text wrap at the AT_MOST limit. A long string
        // then reports at most the limited width and a taller, multi-line height.
        textView.setHorizontallyScrolling(false);

        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidthAllowedInPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int widthInPixels = textView.getMeasuredWidth();
        int heightInPixels = textView.getMeasuredHeight();

        return new SizeF(pixelsToDip(widthInPixels), pixelsToDip(heightInPixels));
    }

    /**
     * Gets the width of the specified string's text content (in pixels).
     * @param text
     *        The text whose dimensions are to be retrieved.
     * @param textSize
     *        The size of the text (in dip).
     * @return
     *        Returns the number of pixels used to draw the current text.  This is the sum of paddings on the left and right sides
     *        of the text, along with the width that the text is drawn within.
     */
    public static int getTextWidthInPixels(String text, float textSize) {
        // Same measurement as getTextSize but returned in pixels, so it includes the view's
        // default left and right padding.
        TextView textView = new TextView(App.AppContext);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setTextSize(textSize);
        textView.setText(text);
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredWidth();
    }

    /**
     * Creates an Android fixed-length (non-switch) button control and positions it within a fixed layout.
     * @param title
     *        The text to display on the button.
     * @param x
     *        The x position of the upper-left hand corner of the element, in dip.
     * @param y
     *        The y position of the upper-left hand corner of the element, in dip.
     * @param width
     *        The width of the button (in dip).
     * @param height
     *        The height of the button (in dip).
     * @param onClickListener
     *        A handler method to call when the button is clicked.
     * @param buttonControl
     *        An existing button to reposition/resize in fixed layout mode.  Pass null to create a new button.
     * @param context
     *        The Android context that contains this button (e.g., an Activity).
     * @return
     *         Returns the resulting button.
     */
    public static Button createButton(String title, float x, float y, float width, float height, View.OnClickListener onClickListener,
        Button buttonControl, Context context) {
        Button button;

        // A button passed in is reused as is: title is ignored, and its text size and background
        // are not changed.
        if (buttonControl != null) {
            button = buttonControl;
        } else {
            button = new Button(context);
            button.setText(title);
            button.setTextSize(16);
            button.setAllCaps(false);
            // The tinting helpers wrap the button's current background, so they act on this
            // drawable.
            button.setBackgroundResource(R.drawable.segment_button);
        }

        // The button is never added to a parent here. A new button has no params yet, so this
        // creates AbsoluteLayout params, which suit an AbsoluteLayout parent.
        setFrameInDip(x, y, width, height, button);

        // Only a new button gets the listener; a reused button keeps whatever listener it already
        // had.
        if (buttonControl == null && onClickListener != null) {
            button.setOnClickListener(onClickListener);
        }

        return button;
    }

    /**
     * Changes the appearance on the specified button to reflect that it is unselected (vs. selected).
     * @param button
     *         The button to be changed to look unselected.
     */
    public static void changeToUnselectedAppearance(Button button) {
        // SRC_ATOP tints only where the background has pixels, so the drawable's shape is kept.
        changeToUnselectedAppearance(button, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Changes the appearance on the specified button to reflect that it is unselected (vs. selected).
     * @param button
     *         The button to be changed to look unselected.
     */
    public static void changeToUnselectedAppearance(ImageButton button) {
        changeToUnselectedAppearance(button, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Changes the appearance on the specified button to reflect that it is unselected (vs. selected).
     * @param button
     *         The button to be changed to look unselected.
     * @param tintMode
     *         The PorterDuff.Mode to use when applying the tint to the button's background.
     */
    public static void changeToUnselectedAppearance(Button button, PorterDuff.Mode tintMode) {
        // Change the text color to the unselected state
        button.setTextColor(ColorHelper.getNormalButtonTextColor());

        // Apply the unselected background style.
        applyUnselectedButtonBackgroundStyle(button, tintMode);
    }

    /**
     * Changes the appearance on the specified button to reflect that it is unselected (vs. selected).
     * @param button
     *         The button to be changed to look unselected.
     * @param tintMode
     *         The PorterDuff.Mode to use when applying the tint to the button's image and background.
     */
    public static void changeToUnselectedAppearance(ImageButton button, PorterDuff.Mode tintMode) {
        // Change the image color to the unselected state
        button.setColorFilter(ColorHelper.getNormalButtonTextColor(), tintMode);

        // Apply the unselected background style.
        applyUnselectedButtonBackgroundStyle(button, tintMode);
    }

    /**
     * Creates a unselected button/image button background with drawable wrapping.
     * @param button
     *        The button whose appearance is being modified.
     */
    public static void applyUnselectedButtonBackgroundStyle(View button) {
        applyUnselectedButtonBackgroundStyle(button, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Creates a unselected button/image button background with drawable wrapping.
     * @param button
     *        The button whose appearance is being modified.
     * @param tintMode
     *         The PorterDuff.Mode to use when applying the tint to the button's background.
     */
    public static void applyUnselectedButtonBackgroundStyle(View button, PorterDuff.Mode tintMode) {
        // Wrapping lets DrawableCompat apply the tint list on older API levels too; setBackground
        // then installs the wrapper.
        Drawable wrappedDrawable = DrawableCompat.wrap(button.getBackground());
        DrawableCompat.setTintMode(wrappedDrawable, tintMode);
        // The tint list resolves per drawable state, so pressed or disabled looks come from
        // unselected_button_tint_list.
        DrawableCompat.setTintList(wrappedDrawable, button.getResources().getColorStateList(R.color.unselected_button_tint_list));
        button.setBackground(wrappedDrawable);
    }

    /**
     * Creates a standard text box background with drawable wrapping.
     * @param control
     *        The TextView whose appearance is being modified.
     */
    public static void applyTextBoxBackgroundStyle(View control) {
        // Meant to run after a white background resource is set; textbox_tint_list then tints that
        // drawable with SRC_ATOP.
        Drawable wrappedDrawable = DrawableCompat.wrap(control.getBackground());
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        DrawableCompat.setTintMode(wrappedDrawable, mode);
        DrawableCompat.setTintList(wrappedDrawable, control.getResources().getColorStateList(R.color.textbox_tint_list));
        control.setBackground(wrappedDrawable);
    }

    /**
     * Changes the appearance on the specified button to reflect that it is selected (vs. unselected).
     * @param button
     *         The button to be changed to look selected.
     */
    public static void changeToSelectedAppearance(Button button) {
        // Change the text color to the selected state
        button.setTextColor(ColorHelper.getSelectedButtonTextColor());

        // Apply the selected background style.
        applySelectedButtonBackgroundStyle(button);
    }

    /**
     * Changes the appearance on the specified button to reflect that it is selected (vs. unselected).
     * @param button
     *         The button to be changed to look selected.
     */
    public static void changeToSelectedAppearance(ImageButton button) {
        // Change the image color to the selected state
        button.setColorFilter(ColorHelper.getSelectedButtonTextColor());

        // Apply the selected background style.
        applySelectedButtonBackgroundStyle(button);
    }

    /**
     * Creates a selected button/image button background with drawable wrapping.
     * @param button
     *        The button whose appearance is being modified.
     */
    public static void applySelectedButtonBackgroundStyle(View button) {
        Drawable wrappedDrawable = DrawableCompat.wrap(button.getBackground());
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        DrawableCompat.setTintMode(wrappedDrawable, mode);

        // Only the exact theme name "BlueTheme" selects the blue tint list; any other name gets
        // the default list.
        int tintListId = App.ThemeName.equals("BlueTheme") ? R.color.selected_button_tint_list_blue : R.color.selected_button_tint_list;
        DrawableCompat.setTintList(wrappedDrawable, button.getResources().getColorStateList(tintListId));
        button.setBackground(wrappedDrawable);
    }

    /**
     * Creates a TextView TextBox which represents a text box.
     * @param dirtyStateHandler
     *        The parent form which implements the HandlesDirtyState interface.  This interface allows the form to notify its attached controls
     *        when their dirty state changes.
     * @param parentLayout
     *        The ViewGroup which is the single parent of the new TextBox.
     * @param x
     *        The x position of the upper-left hand corner of the element (in dip).
     * @param y
     *        The y position of the upper-left hand corner of the element (in dip).
     * @param width
     *        The width of the text box (in dip).
     * @param height
     *        The height of the text box (in dip).
     * @param textViewSize
     *        The size of the TextView (in dip).
     * @param hint
     *        Suggested text that is specified for the textbox so that the user can tell what the textbox is for.
     * @param numericOnly
     *        Indicates if the only characters allowed are 0-9 and '.'.
     * @param notes
     *        The Android input type to apply to a new text box (optional).
     * @param maxlength
     *        The maximum number of input characters to be accepted.
     * @param allowedCharsRegex
     *        A string that represents any characters specifically allowed and nothing more.
     * @param isReadOnly
     *        Specifies if the text box is read-only.
     * @param nextFieldInput
     *        Specifies if this text box uses the plain Done IME action; otherwise the Done action is combined with the
     *        no-fullscreen flag.
     * @param existingTextBox
     *        An existing TextBox to position on top of in fixed layout mode.  Specify null to create a new TextView.
     * @param isSingleLine
     *        Specifies if the text is to be rendered as a single line (indefinitely wide) vs. multiline TextBox.
     * @return Returns the newly created TextView.
     */
    public static TextView createTextBox(HandlesDirtyState dirtyStateHandler, ViewGroup parentLayout, float x, float y, float width,
        float height, float textViewSize, String hint, boolean numericOnly, Integer notes,
        int maxlength, String allowedCharsRegex, boolean isReadOnly, boolean nextFieldInput, TextView existingTextBox,
        boolean isSingleLine) {
        TextView textBoxControl;

        if (existingTextBox == null) {
            // A read-only box is a plain disabled TextView, not an MWEditText, so it has no
            // dirty-state handler.
            if (isReadOnly) {
                // Use a TextView for this text control and disable it.
                textBoxControl = new TextView(parentLayout.getContext());
                textBoxControl.setEnabled(false);
            } else {
                // Edits are reported through the handler passed in here, not through the helper's
                // weak reference.
                textBoxControl = new MWEditText(parentLayout.getContext(), dirtyStateHandler);
            }

            textBoxControl.setTextColor(ColorHelper.getEditTextColor());
            textBoxControl.setGravity(Gravity.TOP); // Makes text display starting at top of control

            // Bold only from text size 10 up; smaller sizes keep the regular face.
            if (textViewSize >= 10) {
                textBoxControl.setTypeface(Typeface.DEFAULT_BOLD);
            }

            if (!TextUtils.isEmpty(hint)) {
                textBoxControl.setHint(hint);
            }

            if (isSingleLine) {
                // TODO - dont force an ellipsis here
                textBoxControl.setSingleLine();
                // Single-line boxes scroll sideways instead of wrapping; multi-line boxes wrap and
                // grow downward.
                textBoxControl.setHorizontallyScrolling(true);
            } else {
                textBoxControl.setSingleLine(false);
                textBoxControl.setHorizontallyScrolling(false);
            }

            // nextFieldInput true gives the plain Done action. false adds IME_FLAG_NO_FULLSCREEN,
            // so the keyboard does not take over the whole screen in landscape.
            textBoxControl.setImeOptions(nextFieldInput ? EditorInfo.IME_ACTION_DONE :
                EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
            // The raw type sets the keyboard class without changing the key listener. A non-null
            // notes value then replaces it through setInputType.
            textBoxControl.setRawInputType(InputType.TYPE_CLASS_TEXT);

            if (notes != null) {
                textBoxControl.setInputType(notes);
            }
        } else {
            // A reused box keeps its text, hint, input type and line mode; only size, hint color,
            // background, padding, filters and frame are reapplied below.
            textBoxControl = existingTextBox;
        }

        // Applied to new and reused boxes alike, so a changed textViewSize takes effect on
        // relayout.
        textBoxControl.setTextSize(textViewSize);

        // Change hint text to hint color if it is too dark to read.
        if (textBoxControl.getCurrentHintTextColor() == ColorHelper.getColor(R.color.black)) {
            // Compared with the resolved black color; any other hint color is left as is.
            textBoxControl.setHintTextColor(ColorHelper.getHintTextColor());
        }

        // The background resource must be set before the tint helper, which wraps whatever
        // background is current. In the reverse order, the old drawable would be tinted and then
        // discarded.
        textBoxControl.setBackgroundResource(R.drawable.segment_button_white);

        // Apply white styling so that the box is visible on the PrimaryColor background
        applyTextBoxBackgroundStyle(textBoxControl);
        // Runs after the background change, because setting a background drawable that has padding
        // replaces the view's padding with the drawable's own.
        adjustTextViewPadding(textBoxControl);

        // Start with a list that accepts any characters.
        List<InputFilter> listOfInputFilters = new ArrayList<>();

        // Always enforce a length filter set to the max length specified
        InputFilter lengthFilter = new InputFilter.LengthFilter(maxlength);
        // LengthFilter with 0 accepts no characters, so the real limit must be passed.
        listOfInputFilters.add(lengthFilter);

        // IF this is a new text box instance
        if (existingTextBox == null) {
            // Only new boxes are added to the parent; a reused box is not re-added.
            parentLayout.addView(textBoxControl);

            // IF question is specified as numeric only, filter by chars 0-9 and allow '.' as well
            String allowChars = numericOnly ? ".0123456789" : allowedCharsRegex;

            // IF any specific allowed chars are specified, add a filter to remove all chars not included in the string.
            if (!TextUtils.isEmpty(allowChars)) {
                // numericOnly overrides allowedCharsRegex. ".0123456789" is passed as a plain list
                // of allowed characters.
                InputFilter filter = new AllowedCharsInputFilter(allowChars);
                listOfInputFilters.add(filter);
            }
        } // ENDIF new text box instance

        InputFilter[] arrayOfInputFilters = listOfInputFilters.toArray(new InputFilter[0]);
        // setFilters replaces every filter on the view. A reused box therefore ends up with only
        // the length filter, because the allowed-characters filter is only added on first
        // creation.
        textBoxControl.setFilters(arrayOfInputFilters);

        // For new boxes this runs after addView, so the parent's default params choose the branch.
        setFrameInDip(x, y, width, height, textBoxControl);
        return textBoxControl;
    }

    /**
     * Reduces the padding inside the specified text view so that over-crowding is less likely to occur.
     * @param textViewControl
     *        The TextView whose padding is to be adjusted.
     */
    public static void reduceTextViewPadding(TextView textViewControl) {
        int newLeftPadding = 0;

        // Zero padding stays zero. Division rounds half up: a left padding of 10 pixels gives 10 /
        // 4 + 0.5 = 3, while 9 gives 2.75, cast down to 2.
        if (textViewControl.getPaddingLeft() > 0) {
            // Add 0.5 to account for rounding when it is cast to an int.
            newLeftPadding = (int)(textViewControl.getPaddingLeft() / 4f + 0.5f);
        }

        int newRightPadding = 0;

        if (textViewControl.getPaddingRight() > 0) {
            // Add 0.5 to account for rounding when it is cast to an int.
            newRightPadding = (int)(textViewControl.getPaddingRight() / 4f + 0.5f);
        }

        int newTopPadding = 0;

        // Top and bottom are cut to a third: 30 pixels becomes 10, and 4 pixels becomes 1.
        if (textViewControl.getPaddingTop() > 0) {
            // Add 0.5 to account for rounding when it is cast to an int.
            newTopPadding = (int)(textViewControl.getPaddingTop() / 3f + 0.5f);
        }

        int newBottomPadding = 0;

        if (textViewControl.getPaddingBottom() > 0) {
            newBottomPadding = (int)(textViewControl.getPaddingBottom() / 3f + 0.5f);
        }

        // Each call shrinks the padding again, so calling it twice on one view reduces it further.
        textViewControl.setPadding(newLeftPadding, newTopPadding, newRightPadding, newBottomPadding);
    }

    /**
     * Adjusts the padding inside the specified text view so that over-crowding is less likely to occur.
     * @param textViewControl
     *        The TextView whose padding is to be adjusted.
     */
    public static void adjustTextViewPadding(TextView textViewControl) {
        // 4 dip is the default minimum top padding.
        adjustTextViewPadding(textViewControl, 4f);
    }

    /**
     * Adjusts the padding inside the specified text view so that over-crowding is less likely to occur.
     * @param textViewControl
     *        The TextView whose padding is to be adjusted.
     * @param verticalMinimumDip
     *        The minimum top padding (in dip).
     */
    public static void adjustTextViewPadding(TextView textViewControl, float verticalMinimumDip) {
        // The horizontal minimum is fixed at 8 dip. The vertical minimum comes from the caller: 4
        // dip by default, and 0 for auto-complete boxes.
        int minimumHorizontalPaddingInPixels = dipToPixels(8f);
        int minimumVerticalPaddingInPixels = dipToPixels(verticalMinimumDip);

        // Left padding becomes a quarter of its current value, but never less than 8 dip. At
        // density 2.0 (minimum 16 pixels), 80 becomes 20, 40 becomes 16, and anything at or under
        // 16 becomes 16.
        int newLeftPadding = textViewControl.getPaddingLeft() > minimumHorizontalPaddingInPixels ?
            (int)Math.max(textViewControl.getPaddingLeft() / 4f + 0.5f, minimumHorizontalPaddingInPixels) :
            minimumHorizontalPaddingInPixels;

        int newRightPadding = 0;

        if (textViewControl.getPaddingRight() > 0) {
            // Add 0.5 to account for rounding when it is cast to an int.
            newRightPadding = (int)(textViewControl.getLineHeight() / 4f + 0.5f);
        }

        // Top padding becomes a third of its current value, with the caller's minimum as a floor.
        // With a 4 dip minimum at density 2.0, 30 pixels gives 10 and 12 pixels gives 8.
        int newTopPadding = textViewControl.getPaddingTop() > minimumVerticalPaddingInPixels ?
            (int)Math.max(textViewControl.getPaddingTop() / 3f + 0.5f, minimumVerticalPaddingInPixels) : minimumVerticalPaddingInPixels;

        int newBottomPadding = 0;

        // Bottom padding has no floor and is divided by three on every call. Repeated calls on a
        // reused control shrink it toward zero: 27, 9, 3, 1, 0.
        if (textViewControl.getPaddingBottom() > 0) {
            newBottomPadding = (int)(textViewControl.getPaddingBottom() / 3f + 0.5f);
        }

        textViewControl.setPadding(newLeftPadding, newTopPadding, newRightPadding, newBottomPadding);
    }

    /**
     * Removes any vertical padding inside the specified text view so that over-crowding is less likely to occur.
     * @param textViewControl
     *        The TextView whose padding is to be adjusted.
     */
    public static void removeTextViewVerticalPadding(TextView textViewControl) {
        textViewControl.setPadding(textViewControl.getPaddingLeft(), 0, textViewControl.getPaddingRight(), 0);
    }

    /**
     * Reduces the amount of vertical padding inside the specified view so that over-crowding is less likely to occur.
     * @param view
     *        The view whose padding is to be adjusted.
     */
    public static void reduceViewVerticalPadding(View view) {
        int newTopPadding = 0;

        // Left and right are untouched; top and bottom follow the same third-and-round rule as
        // reduceTextViewPadding.
        if (view.getPaddingTop() > 0) {
            // Add 0.5 to account for rounding when it is cast to an int.
            newTopPadding = (int)(view.getPaddingTop() / 3f + 0.5f);
        }

        int newBottomPadding = 0;

        if (view.getPaddingBottom() > 0) {
            newBottomPadding = (int)(view.getPaddingBottom() / 3f + 0.5f);
        }

        view.setPadding(view.getPaddingLeft(), newTopPadding, view.getPaddingRight(), newBottomPadding);
    }

    /**
     * Reduces the amount of left padding inside the specified ImageButton and removes its other padding.
     * @param imageButton
     *        The ImageButton whose padding is to be adjusted.
     */
    public static void reduceImageButtonPadding(ImageButton imageButton) {
        int newLeftPadding = 0;

        if (imageButton.getPaddingLeft() > 0) {
            // Add 0.5 to account for rounding when it is cast to an int.
            newLeftPadding = (int)(imageButton.getPaddingLeft() / 4f + 0.5f);
        }

        // Top, right and bottom are forced to 0; only the left keeps a quarter of its value,
        // rounded half up.
        imageButton.setPadding(newLeftPadding, 0, 0, 0);
    }

    /**
     * Creates an Android View which represents a number stepper, i.e. a textbox with plus and minus buttons to adjust the value.
     * @param parentLayout
     *        The parent ViewGroup to contain the new NumberStepper.  This may be either an AbsoluteLayout or a LinearLayout.
     * @param x
     *        The x position of the upper-left hand corner of the new NumberStepper's bounds (in dip).
     * @param y
     *        The y position of the upper-left hand corner of the new NumberStepper's bounds (in dip).
     * @param width
     *        The width of the new NumberStepper (in dip).
     * @param height
     *        The height of the new NumberStepper (in dip).
     * @param textViewSize
     *        The text size used when drawing the number to the (textbox) control.
     * @param minimum
     *        The minimum value allowed (optional).
     * @param maximum
     *        The maximum value allowed (optional).
     * @param stepAmount
     *        The amount to adjust the value of the NumberStepper when the user clicks + or - (optional).
     * @param currentValue
     *        The current value of the NumberStepper (optional).
     * @param isCompact
     *        Specifies whether or not the user interface is compact (i.e. less width).
     * @param existingStepper
     *        An existing NumberStepper to reposition/resize in fixed layout mode.  Specify null to create a new control.
     * @param questionName
     *        The name of the question whose control is being drawn.
     * @return Returns the NumberStepper UI control.
     */
    public NumberStepper createStepper(ViewGroup parentLayout, float x, float y, float width, float height, float textViewSize,
        Integer minimum, Integer maximum, Integer stepAmount, Integer currentValue, boolean isCompact, NumberStepper existingStepper, String questionName) {
        NumberStepper numberStepper;

        // A stepper passed in is only repositioned; its limits, value, text style and listener
        // stay as they are.
        if (existingStepper != null) {
            numberStepper = existingStepper;
        } else {
            // isCompact is fixed at construction, so a reused stepper keeps its original mode.
            numberStepper = new NumberStepper(parentLayout.getContext(), isCompact);
            numberStepper.setTextColor(ColorHelper.getEditTextColor());
            numberStepper.setTextSize(textViewSize);

            // Each limit is applied only when supplied, so the stepper's own defaults hold for
            // null arguments.
            if (minimum != null) {
                numberStepper.setMinimum(minimum);
            }

            if (maximum != null) {
                numberStepper.setMaximum(maximum);
            }

            if (stepAmount != null) {
                numberStepper.setStepAmount(stepAmount);
            }

            if (currentValue != null) {
                numberStepper.setCurrentValue(currentValue);
            }

            // A repeatCount stepper starts with a cleared value
            if (questionName.equals("repeatCount")) {
                // questionName must not be null here. The text is cleared even if currentValue was
                // just set above.
                numberStepper.clearText();
            }

            // Register a callback to be invoked when this value of this NumberStepper changes
            numberStepper.setOnValueChangedListener(new NumberStepper.OnValueChangedListener() {
                @Override
                public void onValueChange(NumberStepper view, int valueBefore, int newValue) {
                    try {
                        LogUtil.logInformation(TAG, "onValueChange(): User changed number stepper value for questionName='" +
                            questionName + "' from " + valueBefore + " to " + newValue);
                        // Read on each change, so after the form has been collected a change does
                        // nothing beyond the log line.
                        HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();

                        if (dirtyStateHandler != null) {
                            // Specify that dirty state has changed
                            dirtyStateHandler.setDirtyState(true);

                            // Notify the form that the user changed the value of the specified NumberStepper
                            dirtyStateHandler.stepperPressed(view);
                        }
                    } catch (Exception ex) {
                        // Errors are logged, not rethrown, so a failing handler cannot break the
                        // stepper's own change handling.
                        LogUtil.logException(TAG, "onValueChange(): Error handling NumberStepper value change for questionName='" +
                            questionName + "' - " + ex.getMessage(), ex);
                    }
                }
            });

            // Added only after it is fully configured; setFrameInDip below then sees the parent's
            // params.
            parentLayout.addView(numberStepper);
        } // ENDIF existingStepper == null

        setFrameInDip(x, y, width, height, numberStepper);
        return numberStepper;
    }

    /**
     * Creates a MWAutoCompleteTextView, a textbox with suggested values.
     * @param parentLayout
     *        The ViewGroup that serves as the parent of the new MWAutoCompleteTextView.  This may be either an AbsoluteLayout or a LinearLayout.
     * @param dirtyStateHandler
     *        The parent form which implements the HandlesDirtyState interface.  This interface allows the form to notify its attached controls
     *        when their dirty state changes.
     * @param x
     *        The x position of the upper-left hand corner of the element (in dip).
     * @param y
     *        The y position of the upper-left hand corner of the element (in dip).
     * @param width
     *        The width of the element (in dip).
     * @param height
     *        The height of the element (in dip).
     * @param textViewSize
     *        The text size of the label, in dip.
     * @param autocompleteValues
     *        The list of values that the MWAutoCompleteTextView will suggest to the user.
     * @param question
     *        The question whose values are used to populate the drop-down list.
     * @param isReadOnly
     *        Specifies if the MWAutoCompleteTextView being created is read-only.
     * @param nextFieldInput
     *        Specifies if this MWAutoCompleteTextView uses the plain Done IME action; otherwise the Done action is combined with the
     *        no-fullscreen flag.
     * @param dropdownWidth
     *        The width to display the drop-down list (in pixels).
     * @param existingAutoCompleteControl
     *        An existing MWAutoCompleteTextView to position on top of in fixed layout mode.  Specify null to create a new MWAutoCompleteTextView.
     * @return Returns a MWAutoCompleteTextView control which represents a MWAutoCompleteTextView.
     */
    @SuppressWarnings("SameParameterValue")
    public MWAutoCompleteTextView createAutoCompleteTextView(ViewGroup parentLayout, HandlesDirtyState dirtyStateHandler, float x, float y,
        float width, float height, float textViewSize, List<String> autocompleteValues, Question question, boolean isReadOnly, boolean nextFieldInput, int dropdownWidth,
        MWAutoCompleteTextView existingAutoCompleteControl) {
        if (question == null) {
            throw new IllegalArgumentException("question param cannot be null");
        }

        // Read-only if either the caller or the question says so. The flag only ever disables; it
        // never re-enables a reused control that was disabled before.
        boolean readonly = isReadOnly || Bool.isTrue(question.isReadOnly);
        MWAutoCompleteTextView autoCompleteTextBoxControl;

        if (existingAutoCompleteControl == null) {
            autoCompleteTextBoxControl = new MWAutoCompleteTextView(parentLayout.getContext(), dirtyStateHandler);
            // question.questionGroupObj must be set. The groupName.questionName tag names the
            // control in logs and listeners.
            autoCompleteTextBoxControl.setTag(question.questionGroupObj.groupName + "." + question.questionName);

            // Show list of completions immediately
            autoCompleteTextBoxControl.setThreshold(0);

            // Use the default value (unless the default value is a heading)
            if (!TextUtils.isEmpty(question.defaultValue)) {
                // A default that is a combo-style prompt becomes the hint, not the text, so it is
                // shown but not entered as a value.
                if (QuestionUtility.isDefaultComboSelectionValue(question.defaultValue)) {
                    // Insurance name boxes use instructions in the hint.
                    if (question.questionName.equals("insurance type") || question.questionName.equals("2nd insurance type")) {
                        autoCompleteTextBoxControl.setHint("Type or select payer name");
                    } else {
                        autoCompleteTextBoxControl.setHint(question.defaultValue);
                    }
                } else {
                    autoCompleteTextBoxControl.setText(question.defaultValue);
                }
            }

            // Watermark needs to be set after the set default value
            if (!TextUtils.isEmpty(question.waterMark) && !TextUtils.isEmpty(autoCompleteTextBoxControl.getHint())) { // textbox has a hint? set it as watermark
                // The watermark is applied only when the control already has a hint, which the
                // prompt branch above provides. It must stay after that block.
                autoCompleteTextBoxControl.setHint(question.waterMark);
            }

            autoCompleteTextBoxControl.setTextColor(ColorHelper.getEditTextColor());

            if (textViewSize >= 10) {
                autoCompleteTextBoxControl.setTypeface(Typeface.DEFAULT_BOLD);
            }

            // A row count of 1 or less gives a single-line box.
            int textRowCount = Util.getValueOrDefault(question.textRowCount);

            if (textRowCount <= 1) {
                autoCompleteTextBoxControl.setSingleLine();
                autoCompleteTextBoxControl.setHorizontallyScrolling(true);
            } else {
                autoCompleteTextBoxControl.setSingleLine(false);
                autoCompleteTextBoxControl.setHorizontallyScrolling(false);
            }

            autoCompleteTextBoxControl.setImeOptions(nextFieldInput ? EditorInfo.IME_ACTION_DONE :
                EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
            autoCompleteTextBoxControl.setRawInputType(InputType.TYPE_CLASS_TEXT);

            // A question-specific input type, when there is one, overrides the plain text class
            // set just above.
            Integer inputType = getInputTypeForQuestion(question);

            if (inputType != null) {
                autoCompleteTextBoxControl.setInputType(inputType);
            }

        } else {
            autoCompleteTextBoxControl = existingAutoCompleteControl;
        }

        autoCompleteTextBoxControl.setTextSize(textViewSize);

        // Change hint text to hint color if it is too dark to read.
        if (autoCompleteTextBoxControl.getCurrentHintTextColor() == ColorHelper.getColor(R.color.black)) {
            autoCompleteTextBoxControl.setHintTextColor(ColorHelper.getHintTextColor());
        }

        // Set readonly if applicable
        if (readonly) {
            autoCompleteTextBoxControl.setEnabled(false);
        }

        if (existingAutoCompleteControl == null) {
            // The suggestion list is bound only on creation; autocompleteValues is ignored for a
            // reused control.
            ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(parentLayout.getContext(), R.layout.autocomplete_list_item,
                autocompleteValues);
            autoCompleteTextBoxControl.setAdapter(autoCompleteAdapter);
            parentLayout.addView(autoCompleteTextBoxControl);
        }

        autoCompleteTextBoxControl.setBackgroundResource(R.drawable.segment_button_white);

        // Apply white styling so that the box is visible on the PrimaryColor background
        applyTextBoxBackgroundStyle(autoCompleteTextBoxControl);

        // Reduce padding so that over-crowding is less likely to occur.
        adjustTextViewPadding(autoCompleteTextBoxControl, 0f);

        // Use a standard drop-down background for the suggestion list.
        autoCompleteTextBoxControl.setDropDownBackgroundResource(android.R.drawable.spinner_dropdown_background);

        // dropdownWidth is in pixels, unlike the other sizes here, which are in dip.
        autoCompleteTextBoxControl.setDropDownWidth(dropdownWidth);

        // Position is applied only inside an AbsoluteLayout; other parents get width and height
        // only.
        if (parentLayout instanceof AbsoluteLayout) {
            setFrameInDip(x, y, width, height, autoCompleteTextBoxControl);
        } else {
            setLayoutWidthInDip(autoCompleteTextBoxControl, width);
            setLayoutHeightInDip(autoCompleteTextBoxControl, height);
        }

        // If this is a new control, fine tune the padding
        if (existingAutoCompleteControl == null) {
            // The 80% cut runs once, on creation, after adjustTextViewPadding. A right padding of
            // 25 pixels becomes 20, and the cast drops fractions, so 7 becomes 5.
            if (autoCompleteTextBoxControl.getPaddingRight() > 0) {
                // Reduce the right padding to 80%
                autoCompleteTextBoxControl.setPadding(autoCompleteTextBoxControl.getPaddingLeft(), autoCompleteTextBoxControl.getPaddingTop(),
                        (int)(autoCompleteTextBoxControl.getPaddingRight() * 0.8f), autoCompleteTextBoxControl.getPaddingBottom());
            }
        }

        return autoCompleteTextBoxControl;
    }

    /**
     * Creates a MWSpinner which represents a drop down list (combo box).
     * @param parentLayout
     *        The ViewGroup that serves as the parent of the new MWSpinner. This may be either an AbsoluteLayout or a LinearLayout.
     * @param x
     *        The x location of the combo box (in dip).
     * @param y
     *        The y location of the combo box (in dip).
     * @param width
     *        The width of the combo box (in dip).
     * @param height
     *        The height of the combo box (in dip).
     * @param dropdownValues
     *        A string which contains comma-separated (values) for the drop down list's items.
     * @param question
     *        The question that is related to the new MWSpinner.
     * @param isReadOnly
     *        Specifies whether or not the question is handled as readonly (i.e. disabled).
     * @param existingComboControl
     *        An existing combo to position on top of or pass null to create a new MWSpinner.
     * @return Returns a MWSpinner which represents a drop-down list.
     */
    public MWSpinner createCombo(ViewGroup parentLayout, float x, float y, float width, float height, String dropdownValues,
        Question question, boolean isReadOnly, MWSpinner existingComboControl) {

        if (question == null) {
            throw new IllegalArgumentException("question param cannot be null");
        }

        // Read-only if either the caller or the question says so; this only ever disables the
        // combo.
        boolean readonly = isReadOnly || Bool.isTrue(question.isReadOnly);
        String defaultValue = question.defaultValue;
        MWSpinner comboControl;

        if (existingComboControl == null) {
            comboControl = new MWSpinner(parentLayout.getContext());
            comboControl.setTag(question.questionGroupObj.groupName + "." + question.questionName);
        } else {
            comboControl = existingComboControl;
        }

        // Set readonly if applicable.
        if (readonly) {
            comboControl.setEnabled(false);
        }

        if (existingComboControl == null) {
            // Values are split on commas with no trimming, so "A, B" yields "A" and " B". An empty
            // dropdownValues gives one empty item.
            String[] itemsAry = dropdownValues.split(",");

            // Remove duplicate entries from array and save results in itemsAry
            itemsAry = JavaUtil.removeDuplicates(itemsAry);
            // Duplicates are removed before binding, so the indexes below match the adapter.
            setAdapterOfComboBox(comboControl, itemsAry);

            // Select the default value if it is one of the items
            for (int index = 0; index < itemsAry.length; index++) {
                // Exact, case-sensitive match against the untrimmed items. A default with no match
                // leaves the spinner's initial selection.
                if (itemsAry[index].equals(defaultValue)) {
                    comboControl.setRawSelection(index);
                    // Break the loop since value found
                    break;
                }
            }

            // Added only on creation; dropdownValues and the default are ignored for a reused
            // combo.
            parentLayout.addView(comboControl);
        }

        if (parentLayout instanceof AbsoluteLayout) {
            setFrameInDip(x, y, width, height, comboControl);
        } else {
            setLayoutWidthInDip(comboControl, width);
            setLayoutHeightInDip(comboControl, height);
        }

        // If this is a new control, fine tune the padding
        if (existingComboControl == null) {
            // Same one-time 80% right padding cut as for auto-complete boxes.
            if (comboControl.getPaddingRight() > 0) {
                // Reduce the right padding to 80%
                comboControl.setPadding(comboControl.getPaddingLeft(), comboControl.getPaddingTop(),
                        (int)(comboControl.getPaddingRight() * 0.8f), comboControl.getPaddingBottom());
            }
            // Make sure the function to call gets called.
            final MWSpinner newCombo = comboControl;
            // Set only on a new combo. It reads the form through the weak reference on each
            // selection, so after the form is collected a selection does nothing.
            comboControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View policy, int position, long id) {
                    try {
                        HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();

                        if (dirtyStateHandler != null) {
                            LogUtil.logInformation(TAG, "onItemSelected(): User selected '" + newCombo.getSelectedItem().toString() +
                                "' in ComboBox '" + newCombo.getTag() + "'");

                            // Specify that dirty state has changed
                            dirtyStateHandler.setDirtyState(true);

                            // Prompt items reach the form as null and an empty selection as "",
                            // via getComboValue.
                            String newSelectedValue = getComboValue(newCombo);
                            dirtyStateHandler.setSelection(newSelectedValue, newCombo);
                        }
                    } catch (Exception ex) {
                        LogUtil.logException(TAG, "onItemSelected(): Error handling MWSpinner item selection for ComboBox '" +
                            newCombo.getTag() + "' - " + ex.getMessage(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } // ENDIF new control

        return comboControl;
    }

    /**
     * Items are shown with mwspinner_selected_item in the closed spinner and the platform's simple
     * dropdown item in the open list. Used both on creation and when setComboValue appends a
     * value.
     */
    private static void setAdapterOfComboBox(MWSpinner combo, String[] itemsAry) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(combo.getContext(),
            R.layout.mwspinner_selected_item, itemsAry);

        // Specify the layout to use when the list of choices appears
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the MWSpinner
        combo.setAdapter(dataAdapter);
    }

    /**
     * Gets the value of the current combo box/spinner selection.
     *
     * @param combo
     *        The combo whose selected value is to be retrieved.
     * @return Returns the combo selection, or null if the combo selection is a "select" prompt.
     */
    public static String getComboValue(MWSpinner combo) {
        // Same rules as getSpinnerValue: "" for no combo or no selection, and null for a prompt.
        String selectedComboValue = "";

        if (combo != null && combo.getSelectedItem() != null) {
            selectedComboValue = combo.getSelectedItem().toString();
        }

        if (!TextUtils.isEmpty(selectedComboValue)) {
            String checkValue = selectedComboValue.toLowerCase();

            if (checkValue.equals("select") || checkValue.equals("please select")) {
                selectedComboValue = null;
            }
        }

        return selectedComboValue;
    }

    /**
     * Sets the value of the specified combo box/spinner (drop-down list).
     * @param combo
     *        The combo whose selected value is to be changed.
     * @param comboValue
     *        The value to set.  The value is trimmed of whitespace before use.
     */
    public static void setComboValue(MWSpinner combo, String comboValue) {
        // Trimmed before matching, and items are also trimmed for the comparison, so " Yes "
        // matches an item "Yes".
        comboValue = comboValue.trim();

        // do nothing if combo is null or no adapter is set (is adapter assigned in createCombo)
        if (combo == null || combo.getAdapter() == null ||
            combo.getAdapter().getCount() <= 0) {
            // An empty or unbound combo is left alone; the value is not added to it.
            return;
        }

        SpinnerAdapter adapter = combo.getAdapter();
        // if the comboValue is already present, use it
        for (int index = 0; index < adapter.getCount(); index++) {
            // Adapter items must be Strings, or this cast fails.
            String currentValue = (String) adapter.getItem(index);

            if (currentValue.trim().equals(comboValue)) {
                // The first match wins, so with duplicate items the earliest index is selected.
                combo.setRawSelection(index);
                return;
            }
        }

        // Otherwise, add the new value and set the adapter
        String[] newAdapterValues = new String[adapter.getCount() + 1];

        // Otherwise the value is appended as the last item and selected. Items "A" and "B" with
        // value "C" give "A", "B", "C" with index 2 selected, and a new adapter replaces the old
        // one.
        for (int index = 0; index < adapter.getCount(); index++) {
            newAdapterValues[index] = (String) adapter.getItem(index);
        }

        newAdapterValues[newAdapterValues.length - 1] = comboValue;
        setAdapterOfComboBox(combo, newAdapterValues);
        combo.setRawSelection(newAdapterValues.length - 1);
    }

    /**
     * Creates a SegmentedControl, a UI control with two buttons that toggle between a number of states of a certain question.
     * @param parentLayout
     *        The parent viewgroup containing the SegmentedControl.
     * @param x
     *        The x position of the left-hand corner of the element (in dip).
     * @param y
     *        The y position of the upper-left hand corner of the element (in dip).
     * @param width
     *        The width of the SegmentedControl (in dip).
     * @param height
     *        The height of the SegmentedControl (in dip).
     * @param textViewSize
     *        The text size of the SegmentedControl, in dip.
     * @param isReadOnly
     *        Indicates whether or not the question is read-only.
     * @param question
     *        The Question instance from which the SegmentedControl's values are derived.
     * @param existingSegmented
     *        An existing SegmentedControl to use in fixed layout mode.  Pass null to create a new SegmentedControl.
     * @param context
     *        The Android context that contains this SegmentedControl (e.g., an Activity).
     * @return Returns the newly created segmentedControl
     */
    public SegmentedControl createSegmentedControl(ViewGroup parentLayout, float x, float y,
        float width, float height, float textViewSize, boolean isReadOnly, Question question,
        SegmentedControl existingSegmented, Context context) {
        // Every failure, including bad question data, surfaces below as MEHRException with the
        // cause attached.
        try {
            SegmentedControl segmentedControl;

            if (existingSegmented == null) {
                segmentedControl = new SegmentedControl(context);
                segmentedControl.setTag(question.questionGroupObj.groupName + "." + question.questionName);
            } else {
                segmentedControl = existingSegmented;
            }

            // IF this is a new segmented control
            if (existingSegmented == null) {
                // The listener captures the tag at creation and stores it as App.LastQuestion on
                // each click.
                segmentedControl.addOnClickListener(button_OnClickListener((String) segmentedControl.getTag()));

                if (!TextUtils.isEmpty(question.segmentedControlValues)) {
                    // At least two comma-separated values are required: with only one,
                    // buttonVals[1] throws, and the error is rethrown as MEHRException. Values
                    // after the second are ignored, and nothing is trimmed.
                    String[] buttonVals = question.segmentedControlValues.split(",");
                    segmentedControl.setTextValues(buttonVals[0], buttonVals[1]);
                }

                segmentedControl.setTextSize(textViewSize);

                // Read-only is applied only on creation; isReadOnly is ignored for a reused
                // control.
                if (isReadOnly) {
                    segmentedControl.setEnabled(false);
                }

                // The default is shown after the control is attached, and only on creation, so a
                // reused control keeps its current selection.
                parentLayout.addView(segmentedControl);

                // Show the question's default value
                setSegmentedValue(segmentedControl, question.defaultValue);
            } // ENDIF new segmented control

            setFrameInDip(x, y, width, height, segmentedControl);
            return segmentedControl;
        } catch (Exception ex) {
            throw new MEHRException("Error creating segmented control - " + ex.getMessage(), ex);
        }
    }

    /**
     * Generates a handler to respond to segmented control button presses in the appropriate form.
     * @param questionTag
     *        The name of the question whose segmented button has been pressed.
     * @return Returns a handler method that can be referenced when segmented control buttons are pressed.
     */
    private View.OnClickListener button_OnClickListener(final String questionTag) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Recorded before the dirty flag, and even when the form has been collected.
                    App.LastQuestion = questionTag;

                    HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();

                    if (dirtyStateHandler != null) {
                        // Specify that dirty state has changed
                        dirtyStateHandler.setDirtyState(true);
                    }
                } catch (Exception ex) {
                    LogUtil.logException(TAG, "onClick(): Error handling button press - " + ex.getMessage(), ex);
                }
            }
        };
    }

    /**
     * Sets the selected segment button for the specified SegmentedControl so that it is drawn in a selected state.
     * @param segmentedControl
     *        The segmented control instance whose value is set.
     * @param value
     *        The string representation of what should be selected within the segmented control.  This value is handled according to
     *        Bool.booleanFromString.
     */
    public static void setSegmentedValue(SegmentedControl segmentedControl, String value) {
        // An empty or null value clears the selection (null); anything else goes through
        // Bool.booleanFromString.
        segmentedControl.setValue(TextUtils.isEmpty(value) ? null : Bool.booleanFromString(value));
    }

    /**
     * Creates an Android DateTimeTextPicker control for a date (or date and time).
     * @param parentLayout
     *        The parent viewgroup containing the picker.
     * @param x
     *        The x position of the left-hand corner of the element (in dip).
     * @param y
     *        The y position of the upper-left hand corner of the element (in dip).
     * @param width
     *        The width of the picker (in dip).
     * @param height
     *        The height of the picker (in dip).
     * @param controlSize
     *        The text size of the picker, in dip.
     * @param isReadOnly
     *        Indicates whether or not the question is read-only.
     * @param question
     *        The Question instance from which the picker's values are derived.
     * @param existingDateField
     *        An existing date (or time) field to use in fixed layout mode.  Pass null to create a new picker.
     * @param context
     *        The Android context that contains this picker (e.g., an Activity).
     * @return Returns the newly created or previously existing dateTimeTextPicker control.
     */
    public DateTimeTextPicker createDateField(ViewGroup parentLayout, float x, float y, float width, float height, float controlSize,
        boolean isReadOnly, Question question, DateTimeTextPicker existingDateField, Context context) {
        // question.style must not be null for a new date field, since it is compared with equals.
        // Only the exact "showTime" gives a date-and-time picker.
        DateTimeTextPicker dateTimeTextPicker;

        // IF this is a new DateTimeTextPicker
        if (existingDateField == null) {
            // Based on the question type...
            DateTimeTextPicker.Type type = question.style.equals("showTime") ? DateTimeTextPicker.Type.DATE_TIME : DateTimeTextPicker.Type.DATE_ONLY;
            // Instantiate the appropriate picker...
            dateTimeTextPicker = new DateTimeTextPicker(context, type, _dirtyStateHandler);
            dateTimeTextPicker.setTag(question.questionGroupObj.groupName + "." + question.questionName);

            // Set the appropriate default value(if applicable)...
            if (!TextUtils.isEmpty(question.defaultValue) &&
                (question.defaultValue.equals("current time") || question.defaultValue.equals("now"))) {
                // Only the literal "current time" or "now" sets a default here, using the device
                // clock at creation time.
                dateTimeTextPicker.setDateTime(new Date());
            }

            parentLayout.addView(dateTimeTextPicker);
        } else {
            dateTimeTextPicker = existingDateField;
        } // ENDIF new DateTimeTextPicker

        // Color and size are reapplied on every call, new or reused; read-only below only
        // disables.
        dateTimeTextPicker.setTextColor(ColorHelper.getEditTextColor());
        dateTimeTextPicker.setTextSize(controlSize);

        // Is the control readonly?
        if (isReadOnly) {
            // Then disable it!
            dateTimeTextPicker.setEnabled(false);
        }

        setFrameInDip(x, y, width, height, dateTimeTextPicker);
        return dateTimeTextPicker;
    }

    /**
     * Creates an Android DateTimeTextPicker control for a time.
     * @param parentLayout
     *        The parent viewgroup containing the picker.
     * @param x
     *        The x position of the left-hand corner of the element (in dip).
     * @param y
     *        The y position of the upper-left hand corner of the element (in dip).
     * @param width
     *        The width of the picker (in dip).
     * @param height
     *        The height of the picker (in dip).
     * @param controlSize
     *        The text size of the picker, in dip.
     * @param isReadOnly
     *        Indicates whether or not the question is read-only.
     * @param question
     *        The Question instance from which the picker's values are derived.
     * @param existingDateField
     *        An existing date (or time) field to use in fixed layout mode.  Pass null to create a new picker.
     * @param context
     *        The Android context that contains this picker (e.g., an Activity).
     * @param timeAnswerStr
     *        The time answer being drawn (for example "1:23").
     * @return Returns the newly created or previously existing dateTimeTextPicker control.
     */
    public DateTimeTextPicker createTimeField(ViewGroup parentLayout, float x, float y, float width, float height,
        float controlSize, boolean isReadOnly, Question question, DateTimeTextPicker existingDateField, Context context, String timeAnswerStr) {
        // Same flow as createDateField, but always TIME_ONLY, and a new time picker gets no tag.
        DateTimeTextPicker dateTimeTextPicker;

        // IF this is a new DateTimeTextPicker
        if (existingDateField == null) {
            // Based on the question type...
            DateTimeTextPicker.Type type = DateTimeTextPicker.Type.TIME_ONLY;

            // Instantiate the appropriate picker...
            dateTimeTextPicker = new DateTimeTextPicker(context, type, _dirtyStateHandler);

            // Set the appropriate default value(if applicable)...
            if (!TextUtils.isEmpty(question.defaultValue) &&
                    (question.defaultValue.equals("current time") || question.defaultValue.equals("now"))) {
                dateTimeTextPicker.setDateTime(new Date());
            }

            parentLayout.addView(dateTimeTextPicker);
        } else {
            dateTimeTextPicker = existingDateField;
        } // ENDIF new DateTimeTextPicker

        dateTimeTextPicker.setTextColor(ColorHelper.getEditTextColor());
        dateTimeTextPicker.setTextSize(controlSize);

        // Is the control readonly?
        if (isReadOnly) {
            // Then disable it!
            dateTimeTextPicker.setEnabled(false);
        }

        setFrameInDip(x, y, width, height, dateTimeTextPicker);
        return dateTimeTextPicker;
    }

    /**
     * Given an Android element, attempts to locate the nearest parent of the specified type.
     * @param parentType
     *        Identifies the type of parent to be located.
     * @param element
     *        The child of the element to locate among the specified element's ancestors.
     * @return Returns the nearest parent of the specified type, or null if no matching parent can be located.
     */
    public static ViewGroup getParentOfType(Class<? extends ViewGroup> parentType, View element) {
        ViewParent currentParent = element.getParent();

        while (currentParent != null) {
            // Exact class match: a subclass of parentType is not returned, and the search
            // continues past it.
            if (currentParent.getClass().equals(parentType)) {
                return (ViewGroup)currentParent;
            }

            if (App.LogToConsole) Log.d(TAG, "getParentOfType(): parent.getClass()=" + currentParent.getClass() +  ", checking next level up..");
            // The walk ends when a parent has no parent of its own, and null is then returned.
            currentParent = currentParent.getParent();
        }

        return null;
    }

    /**
     * Calculates the optimal column widths for the specified list of strings, given the specified constraints.
     * @param totalRows
     *        The total number of rows.
     * @param valuesList
     *         A list of values that must be given specific widths.
     * @param totalWidth
     *         The maximum overall width to allow when calculating column widths.
     * @param maxColumns
     *         The preset number of columns to use.
     * @param additionalWidth
     *        The amount of additional space to add to the smallest size necessary for the content.
     * @return Returns an array of column widths.  The length of the array matches the number of columns.
     */
    public static float[] calculateColumnWidths(int totalRows, List<String> valuesList, float totalWidth,
        int maxColumns, float additionalWidth) {
        // Create an array of column widths from the needed size for each entry.
        List<Float> widthList = new ArrayList<>();

        // Start the column width at the default value of 60 points..
        final float columnDefaultWidthInDip = 60.0f;

        // ..for each column...
        for (int index = 0; index < maxColumns; index++) {
            // Every column starts at 60 dip, so none is narrower than that before the fit step
            // below.
            widthList.add(columnDefaultWidthInDip);
        }

        int totalValues = valuesList.size();

        // ..for each row found on the form...
        for (int row = 0; row < totalRows; row++) {
            int startIndex = (row * maxColumns); // Ex: 0, 3, 6, 9
            // The last row may be partial: 8 values in 3 columns give rows of 3, 3 and 2. If
            // totalRows is larger than needed, later rows come out zero or negative here and are
            // skipped.
            int numberOfColumns = Math.min(maxColumns, totalValues - startIndex);

            // ..check each item to see if it exceeds the available width...
            for (int index = 0; index < numberOfColumns; index++) {
                // Measured at text size 13, bold (getStringSize). Each column takes its widest
                // entry plus additionalWidth.
                SizeF textSize = getStringSize(valuesList.get(startIndex + index));

                // If width is larger...
                if (textSize.width + additionalWidth > widthList.get(index)) {
                    // Use it as the new column width.
                    widthList.set(index, textSize.width + additionalWidth);
                } // ENDIF width of current row item is larger than current column width value
            } // ENDFOR each item in current row
        } // ENDFOR each row

        // Bring the areas that each button will use closer together.
        float totalUsageSize = totalWidth;

        // Add up column widths, including the area between buttons
        float totalWidthUsed = ((widthList.size() * WIDTH_BETWEEN_BUTTONS) - WIDTH_BETWEEN_BUTTONS);

        // The total is the column widths plus 7 dip between each pair: three 60 dip columns use
        // 180 + 14 = 194 dip.
        for (Float width : widthList) {
            totalWidthUsed += width;
        }

        // IF we are using more than the available space allotted
        if (totalWidthUsed > totalUsageSize) {
            // Trim the final column width to meet the requirement.
            int size = widthList.size();
            // Too wide: the whole overflow comes off the last column.
            Float newColumnWidth = widthList.get(size - 1) - (totalWidthUsed - totalUsageSize);
            widthList.set(size - 1, newColumnWidth);
        } else if (totalWidthUsed < totalUsageSize) {
        // ELSE IF we are not using all the space allocated
            float leftoverWidth = totalUsageSize - totalWidthUsed;

            // When there is spare width, it is handed out 1 dip at a time to the narrowest column.
            // With 194 dip used and totalWidth 200, six steps turn three 60 dip columns into 62,
            // 62 and 62. A fractional remainder such as 6.5 takes seven steps and ends up to 1 dip
            // over totalWidth.
            for (int loop = 0; loop < leftoverWidth; loop++) {
                // Ties go to the lowest index because the comparison is strict.
                float smallestValue = Float.MAX_VALUE;
                int smallestValueIndex = 0;
                int index = 0;

                for (Float width : widthList) {
                    if (width < smallestValue) {
                        smallestValue = width;
                        smallestValueIndex = index;
                    }

                    index++;
                }

                // Widen the smallest value.
                widthList.set(smallestValueIndex, smallestValue + 1);
            }
        } // ENDIF totalWidthUsed > totalUsageSize

        // Convert the list to an array...
        return JavaUtil.convertToFloatArray(widthList);
    }

    /*
     * After a first pass to calculate widths, check to see if the row is too big.  If so, remove a column, recalculate
     * the number of rows and calculate the widths again.
     */
    public static float[] calculateColumnWidths(IntRef totalRows, List<String> valuesList,
                                                float totalWidth, IntRef maxColumns, float additionalWidth) {
        // Create an array of column widths from the needed size for each entry.
        List<Float> widthList = new ArrayList<>();

        // Start the column width at the default value of 60 points..
        final float columnDefaultWidthInDip = 60.0f;

        // ..for each column...
        for (int loop = 0; loop < maxColumns.getInt(); loop++) {
            widthList.add(columnDefaultWidthInDip);
        }

        // ..check if the next row will be OK. (if not, return true)
        if (calculateColumnWidths(totalRows.getInt(), valuesList, totalWidth, maxColumns, additionalWidth, widthList)) {
            // ..recalculate rows as there has been a change in columns
            totalRows.setInt((int) Math.ceil((double)valuesList.size() / (double)maxColumns.getInt()));
            // Reached after one column was removed. Rows were recomputed as ceil(values /
            // columns): for example, 10 values going from 4 to 3 columns go from 3 to 4 rows. The
            // same widthList is measured again with the new row split, so this pass starts from
            // the widths grown in the first pass.
            calculateColumnWidths(totalRows.getInt(), valuesList, totalWidth, maxColumns, additionalWidth, widthList);
        }

        // Convert the list to an array...
        return JavaUtil.convertToFloatArray(widthList);
    }

    /*
        # of columns and # of rows can change if the next row
        # does not fit. (if so, return true)
    */
    private static boolean calculateColumnWidths(int totalRows, List<String> valuesList, float totalWidth,
        IntRef maxColumns, float additionalWidth, List<Float> widthList) {
        int totalValues = valuesList.size();
        boolean columnsReducedByOne = false;

        // ..for each row found on the form...
        for (int row = 0; row < totalRows; row++) {
            int startIndex = (row * maxColumns.getInt()); //Ex: 0, 3, 6, 9
            // Same partial-row rule as the int overload, with the column count read from
            // maxColumns each time.
            int numberOfColumns = Math.min(maxColumns.getInt(), totalValues - (maxColumns.getInt() * row));

            // ..check each item to see if it exceeds the available width...
            for (int index = 0; index < numberOfColumns; index++) {
                SizeF textSize = getStringSize(valuesList.get((maxColumns.getInt() * row) + index));

                // IF width ...
                if (textSize.width + additionalWidth > widthList.get(index)) {
                    // use it as the new column width
                    widthList.set(index, textSize.width + additionalWidth);
                } // ENDIF width of current row item is larger than current column width value
            } // ENDFOR each item in current row
        } // ENDFOR each row

        // Bring the areas that each button will use closer together.
        float totalUsageSize = totalWidth;

        // Add up column widths, including the area between buttons
        float totalWidthUsed = ((widthList.size() * WIDTH_BETWEEN_BUTTONS) - WIDTH_BETWEEN_BUTTONS);

        for (Float width : widthList) {
            totalWidthUsed += width;
        }

        // If we are using more than the available space allotted...
        if (totalWidthUsed > totalUsageSize) {
            // If columns can be reduced by one
            if(maxColumns.getInt() > 1) {
                // Remove columns by 1 and report true
                maxColumns.setInt(maxColumns.getInt() - 1);
                // maxColumns was decremented first, so its new value is the index of the last
                // width: 4 columns become 3 and width index 3 is removed. The remaining widths
                // keep their grown values, and no trim or spread happens in this pass.
                widthList.remove(maxColumns.getInt());
                columnsReducedByOne = true;
            } else {
                // ..trim the final column width to meet the requirement.
                Float newColumnWidth = widthList.get(maxColumns.getInt() - 1) - (totalWidthUsed - totalUsageSize);
                // Only one column is left, so it absorbs the overflow itself.
                widthList.set(maxColumns.getInt() - 1, newColumnWidth);
            }
        } else if (totalWidthUsed < totalUsageSize) {
        // Else if we are not using all the space allocated...
            float leftoverWidth = totalUsageSize - totalWidthUsed;

            // Spreads spare width 1 dip at a time to the narrowest column, as in the int overload.
            for (int loop = 0; loop < leftoverWidth; loop++) {
                float smallestValue = 300.0f;
                int smallestValueIndex = 0;
                int index = 0;

                for (Float width : widthList) {
                    if (width < smallestValue) {
                        smallestValue = width;
                        smallestValueIndex = index;
                    }

                    index++;
                }

                // Widen the smallest value.
                widthList.set(smallestValueIndex, smallestValue + 1);
            }
        } // ENDIF totalWidthUsed > totalUsageSize

        // true tells the caller to recompute rows and run a second pass.
        return columnsReducedByOne;
    }

    /**
     * Converts dip to pixels.
     * @param dip
     *        The value in dip to convert to pixels.
     * @return Returns the converted value (in pixels).
     */
    public static int dipToPixels(float dip) {
        // applyDimension scales by density, and adding 0.5 before the cast rounds positive values
        // to the nearest pixel: 10.3 dip at density 2.0 is 20.6, giving 21. Negative values do not
        // round the same way, which is why the width and height setters never pass layout
        // constants here.
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, App.AppContext.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Converts pixels to dip.
     * @param pixels
     *        The value in pixels to convert to dip.
     * @return Returns the converted value (in dip).
     */
    public static float pixelsToDip(int pixels) {
        return pixelsToDip((float)pixels);
    }

    /**
     * Converts pixels (floating point input) to dip.
     * @param pixels
     *        The value in pixels to convert to dip.
     * @return Returns the converted value (in dip).
     */
    public static float pixelsToDip(float pixels) {
        // No rounding here: 301 pixels at density 2.0 give 150.5 dip, and dipToPixels on that
        // value gives 301 back.
        return pixels / App.AppContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts a width in points to a width in dip.
     * @param widthInPoints
     *        The width to convert (in points).
     * @return Returns the converted width (in dip).
     */
    public static float widthPointsToDip(float widthInPoints) {
        return pixelsToDip(widthPointsToPixels(widthInPoints));
    }

    /**
     * Converts a height in points to a height in dip.
     * @param heightInPoints
     *        The height to convert (in points).
     * @return Returns the converted height (in dip).
     */
    public static float heightPointsToDip(float heightInPoints) {
        return pixelsToDip(heightPointsToPixels(heightInPoints));
    }

    /**
     * Converts a width in points to a width in pixels.
     * @param widthInPoints
     *        The value to convert (in points).
     * @return Returns the converted width (in pixels).
     */
    public static int widthPointsToPixels(float widthInPoints) {
        // One point is 1/72 inch, scaled by the physical xdpi rather than density, and truncated:
        // 36 points at 320 xdpi give 160 pixels.
        return (int)((widthInPoints / 72) * App.AppContext.getResources().getDisplayMetrics().xdpi);
    }

    /**
     * Converts a height in points to a height in pixels.
     * @param heightInPoints
     *        The value to convert (in points).
     * @return Returns the converted size (in pixels).
     */
    public static int heightPointsToPixels(float heightInPoints) {
        // Uses ydpi, which can differ from xdpi on the same device, so equal width and height in
        // points need not give equal pixels.
        return (int)((heightInPoints / 72) * App.AppContext.getResources().getDisplayMetrics().ydpi);
    }

    /**
     * Converts dip (height value) to points.
     * @param heightInDip
     *        The value in dip to convert (in dip).
     * @return Returns the converted height (in points).
     */
    public static float dipToHeightPoints(float heightInDip) {
        // Goes through whole pixels, so the result carries dipToPixels' rounding.
        int heightInPixels = dipToPixels(heightInDip);
        return pixelsToHeightPoints(heightInPixels);
    }

    /**
     * Converts pixels (height value) to points.
     * @param heightInPixels
     *        The value in pixels to convert.
     * @return Returns the converted height (in points).
     */
    public static float pixelsToHeightPoints(int heightInPixels) {
        // Inverse of heightPointsToPixels without truncation: 160 pixels at 320 ydpi give 36
        // points.
        return heightInPixels * 72f / App.AppContext.getResources().getDisplayMetrics().ydpi;
    }

    /**
     * Sets bold font in the specified control, if its font size is at least 10 points.
     * @param control
     *        The TextView whose typeface is to be set.
     * @param fontSizeInPoints
     *        The font size in points.
     */
    public static void useBoldfaceIfApplicable(TextView control, float fontSizeInPoints) {
        if (fontSizeInPoints >= 10) {
            control.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Gets the Android InputType value that represents the specified question.
     * @param question
     *        The question whose input type value is to be determined
     * @return Returns the Android input type value that is appropriate for the specified question.
     */
    public static Integer getInputTypeForQuestion(Question question) {
        Integer inputType= null;

        // Checks run in a fixed order and the first match wins: the numeric flag, then the exact
        // name "email", then a "phone" style or any name containing "phone" in any case, then the
        // listed person-name fields, "DOB", and names starting with "streetAddress". All name
        // matches except the phone check are case-sensitive.
        if (Bool.isTrue(question.numberResponse)){
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else if (question.questionName != null) {
            if (question.questionName.equals("email")) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            } else if ((question.style != null && question.style.equals("phone")) || question.questionName.toLowerCase().contains("phone")) {
                inputType = InputType.TYPE_CLASS_PHONE;
            } else if (question.questionName.equals("firstName") || question.questionName.equals("middleName") ||
                question.questionName.equals("lastName") || question.questionName.equals("preferredName") ||
                question.questionName.equals("maiden name")) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
            } else if (question.questionName.equals("DOB")) {
                inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
            } else if (question.questionName.startsWith("streetAddress")) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
            } else {
                // A question matching no rule, or a non-numeric question with a null name, returns
                // null. createAutoCompleteTextView treats null as "leave the current input type".
                inputType = null;
            }
        }

        return inputType;
    }

    /**
     * Determines whether or not the height of the app's screen window space is short.
     * @param context
     *        The Android context that currently contains the UI to be measured.  This may be an Activity.
     * @return Returns a Boolean value that indicates whether or not the height of the screen window is short.
     */
    public static boolean isScreenShort(Context context) {
        float heightInDip = DeviceUtil.getAppScreenHeightInDip(context);

        // Inclusive: a window exactly 320 dip tall counts as short.
        return heightInDip <= SHORT_SCREEN_HEIGHT_IN_DIP;
    }

    /**
     * Determines whether or not the width of the app's screen window space is narrow.
     * @param context
     *        The Android context that currently contains the UI to be measured.  This may be an Activity.
     * @return Returns a Boolean value that indicates whether or not the width of the screen window is narrow.
     */
    public static boolean isScreenNarrow(Context context) {
        float widthInDip = DeviceUtil.getAppScreenWidthInDip(context);
        // Inclusive: a window exactly 700 dip wide counts as narrow.
        return widthInDip <= NARROW_SCREEN_WIDTH_IN_DIP;
    }

    /**
     * Removes the given view from its parent layout.
     * @param view
     *            The view to remove.
     */
    public static void removeFromParent(View view) {
        ViewParent parent = view.getParent();

        // Detached views and non-ViewGroup parents are skipped without logging.
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(view);
        }
    }

    /**
     * Adjusts the y position of all sibling views that follow within the same ViewGroup view parent.
     * @param viewThatAnchorsAdjustments
     *        A view within the parent layout that represents a view anchor point (i.e. all views that follow this one are re-positioned).
     * @param yAdjustment
     *        The value to add to all subsequent views (may be positive or negative).
     */
    public static void adjustLayoutYofSiblingsThatFollow(View viewThatAnchorsAdjustments, float yAdjustment) {
        // The anchor must be a child of a ViewGroup; only siblings after its index are moved.
        int anchorViewIndex = getIndexOfChildView(viewThatAnchorsAdjustments);
        ViewGroup parentLayout = (ViewGroup)viewThatAnchorsAdjustments.getParent();
        int index = anchorViewIndex + 1;

        while (index < parentLayout.getChildCount()) {
            View nextView = parentLayout.getChildAt(index);
            // Intended for AbsoluteLayout siblings: the getter casts every sibling's params to
            // AbsoluteLayout params. Each y goes through dip, so it is re-rounded by dipToPixels.
            float currentLayoutY = UIHelper.getLayoutYInDip(nextView);
            UIHelper.setLayoutYinDip(nextView, currentLayoutY + yAdjustment);
            index++;
        }
    }

    /**
     * Gets the index of the specified view within its parent.
     * @param childView
     *        The view whose index is to be determined.
     * @return
     *        Returns the specified child view's index within its parent.
     */
    public static int getIndexOfChildView(View childView) {
        ViewGroup parentLayout = (ViewGroup)childView.getParent();
        int indexFound = -1;

        for (int index = 0; index < parentLayout.getChildCount(); index++) {
            // Compared by identity, not by equals.
            if (parentLayout.getChildAt(index) == childView) {
                indexFound = index;
                break;
            }
        }

        if (indexFound == -1) {
            // A child missing from its parent's children is reported as MEHRException; a detached
            // view fails earlier, when its null parent is used.
            throw new MEHRException("Could not locate child view in its parent's children for child " + childView);
        }

        return indexFound;
    }

    /**
     * Performs a delayed scroll operation to scroll the nearest NestedScrollView ancestor until the specified view is visible.
     * @param view
     *        The view to bring into view by scrolling.
     */
    public static void scrollToView(final View view) {
        // Must be called on a thread with a Looper, since new Handler() below binds to the
        // caller's looper; the scroll then runs on that thread.
        if (view == null) {
            throw new IllegalArgumentException("view param is null");
        }

        // Post the scroll so that it runs after the view has been positioned on-screen.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                IntRef yOffset = new IntRef(0);
                // yOffset receives the sum of getTop() from the view up through each ancestor
                // below the scroll view, i.e. the view's offset inside the scroll view's content,
                // in pixels.
                NestedScrollView scrollView = findNestedScrollViewAncestor(view, yOffset);

                // No NestedScrollView ancestor means nothing to scroll; this is logged, not
                // thrown.
                if (scrollView == null) {
                    // Early out-- no further action taken.
                    Log.w(TAG, "scrollToView(): Warning - No scrollView found - no action taken.");
                    return;
                }

                int viewYonScreen = getYonScreen(view);
                int moveToYPosition = (int) (yOffset.getInt() - viewYonScreen + getYonScreen(scrollView));

                Log.d(TAG, "scrollToView(): Scrolling to yPosition=" + moveToYPosition + " for tag=" + view.getTag() +
                        ", yPositionWithinScrollView=" + yOffset.getInt() + ", yOffset=" + viewYonScreen +
                        ", getYonScreen(scrollView)=" + getYonScreen(scrollView) + ", view=" + view.getClass().getSimpleName());

                // Only the vertical position is chosen; horizontal scroll is set to 0.
                scrollView.scrollTo(0, moveToYPosition);
            }
        });
    }

    /**
     * Gets the Y position of the specified view as found within the current window's coordinate system.
     * @param view
     *        The view whose Y position is being determined.
     * @return Returns the pixel position of the specified control within the window's coordinate system.
     */
    private static int getYonScreen(View view) {
        int[] viewPosition = new int[2];
        // Window coordinates, so the result reflects ancestor scroll offsets at the moment of the
        // call.
        view.getLocationInWindow(viewPosition);
        return viewPosition[1];
    }

    /**
     * Finds the NestedScrollView nearest the specified UI element.
     *
     * @param view
     *        The view whose nearest parent scroll view is being located.
     * @param yPositionWithinScrollView
     *        Receives the y-offset of the child element.  IntRef makes it a pass-by-reference variable as it has a value type.
     * @return Returns a reference to the first NestedScrollView ancestor of the specified view, or null if none is found.
     */
    private static NestedScrollView findNestedScrollViewAncestor(View view, IntRef yPositionWithinScrollView) {
        if (view == null) {
            throw new IllegalArgumentException("view param is null");
        }

        // The view's own top starts the sum; the scroll view's own top is not added.
        int yOffset = view.getTop();
        ViewParent viewParent = view.getParent();
        NestedScrollView scrollView = null;

        while (viewParent != null) {
            if (viewParent instanceof NestedScrollView) {
                scrollView = (NestedScrollView) viewParent;
                break;
            } else if (viewParent instanceof View) {
               // ViewParents that are not Views, such as the hierarchy root, add nothing.
               yOffset += ((View) viewParent).getTop();
            }

            viewParent = viewParent.getParent();
        }

        // Written even when no scroll view is found, in which case it holds the offset up to the
        // root.
        yPositionWithinScrollView.setInt(yOffset);
        return scrollView;
    }

    /**
     * Moves the focus to the specified control (from touch mode) so that input controls can be scrolled into view.
     * Buttons that receive focus have it cleared again.
     *
     * @param view
     *        The view to be given focus.  Cannot be null.
     */
    public static void delayedMoveToView(final View view) {
        if (view == null) {
            throw new IllegalArgumentException("view param is null");
        }

        // Posted to the caller's looper, so focus moves after the current message finishes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // requestFocusFromTouch leaves touch mode first, so a view focusable only outside
                // touch mode can still take focus.
                boolean result = view.requestFocusFromTouch();

                if (App.LogToConsole) Log.d(TAG, "run(): requestFocusFromTouch()=" + result + ", view.isInTouchMode()=" +
                    view.isInTouchMode());

                // Don't leave a button focused.
                if (result && view instanceof Button) {
                    // A button that took focus is cleared right away; only input views keep it.
                    view.clearFocus();
                }
            }
        });
    }

    /**
     * Requests focus to the specified control so that controls that use input methods will display the input method (keyboard) at the correct time.
     * Must be called from the main thread.
     *
     * @param view
     *        The view to be given focus.  Cannot be null.
     */
    public static void delayedRequestFocus(final View view) {
        if (view == null) {
            throw new IllegalArgumentException("view param is null");
        } else if (!Util.isMainThread()) {
            // Enforced because new Handler() binds to the calling thread's looper. On the main
            // thread, the posted focus request runs on the UI thread.
            throw new MEHRException("delayedRequestFocus() must be called from main thread");
        }

        // Post the focus request so that it runs after the view has been positioned on-screen.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Plain requestFocus, so touch mode is not left. A view focusable only outside
                    // touch mode may refuse focus here, unlike in delayedMoveToView.
                    boolean result = view.requestFocus();

                    if (App.LogToConsole) Log.d(TAG, "delayedRequestFocus(): requestFocus()=" + result);

                    // Don't leave a button focused.
                    if (result && view instanceof Button) {
                        view.clearFocus();
                    }
                } catch (Exception ex) {
                    // Logged, not rethrown, since this runs later with no caller to handle it.
                    LogUtil.logException(TAG, "delayedRequestFocus(): ERROR - " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Gets the value of the @dimen/activity_horizontal_margin setting.  This is in pixels, so the conversion
     * pixelsToDip is applied before it is returned.
     */
    public static float getActivityHorizontalMarginInDip() {
        // getDimension returns pixels as a float, already scaled for the device, so dividing by
        // density gives dip back.
        return pixelsToDip(App.AppContext.getResources().getDimension(R.dimen.activity_horizontal_margin));
    }

    /**
     * Gets the value of the @dimen/document_thumbnail_display_width setting.  This is in pixels, so the conversion
     * pixelsToDip is applied before it is returned.
     */
    public static float getDocumentItemWidthInDip() {
        return pixelsToDip(App.AppContext.getResources().getDimension(R.dimen.document_thumbnail_display_width));
    }

    /**
     * Resizes the specified view to fill the available space on the screen (optionally minus the status bar height).
     * @param viewID
     *        The resource ID of the view to resize.
     * @param activity
     *        The parent activity that contains the view being resized.
     * @param subtractStatusBarHeight
     *        Indicates whether or not the status bar height is to be subtracted from the height of the view.
     */
    public static void resizeViewToScreenSize(int viewID, Activity activity, boolean subtractStatusBarHeight) {
        // Mutates the found view's params in place and requests no layout. The view must exist in
        // the activity's layout and already have params.
        Point size = DeviceUtil.getAppScreenSizeInPixels(activity);
        View view = activity.findViewById(viewID);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = size.x;
        params.height = size.y;

        if (subtractStatusBarHeight) {
            int statusBarHeight = DeviceUtil.getStatusBarHeightInPixels(activity);
            // For example, a 1080 x 2340 screen with a 63 pixel status bar gives 1080 x 2277.
            params.height -= statusBarHeight;
        }
    }

    /**
     * Resizes the specified ImageView background logo so that is takes up the appropriate amount of screen real estate
     * in the current orientation.
     * @param viewID
     *        The ImageView to resize.
     * @param activity
     *        The containing activity, which must be visible and have measurable space, e.g. onPostCreate().
     */
    public static void resizeBackgroundLogoView(int viewID, Activity activity) {
        Point size = DeviceUtil.getAppScreenSizeInPixels(activity);
        // A square screen counts as portrait.
        boolean isLandscape = size.x > size.y;
        ImageView backgroundImageView = activity.findViewById(viewID);
        ViewGroup.LayoutParams backgroundImageParams = backgroundImageView.getLayoutParams();

        if (isLandscape) {
            // Landscape: half the width, and a third of the height below the status bar. A 2340 x
            // 1080 screen with a 63 pixel bar gives 1170 x 339.
            backgroundImageParams.width = size.x / 2;
            int statusBarHeight = DeviceUtil.getStatusBarHeightInPixels(activity);
            backgroundImageParams.height = (size.y - statusBarHeight) / 3;
        } else {
            // Portrait: two thirds of the width, with integer division first, so 1080 gives 720
            // and 1000 gives 666. Height is not changed in portrait.
            backgroundImageParams.width = (int)((size.x / 3) * 2);
        }
    }

    /**
     * Configures the specified activity to use the toolbar as its action bar.
     */
    public static void useToolbarAsActionBar(AppCompatActivity activity) {
        // The layout must contain R.id.toolbar. This must run before setToolbarTitle so there is
        // an action bar to read the title from.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
    }

    /**
     * Moves the action bar title (with a version suffix on the login screen) into the toolbar title view.
     * @param activity
     *        The activity whose app bar title is set.
     */
    public static void setToolbarTitle(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();

        // The toolbar_title view shows the title; the action bar title is kept blank.
        String versionSuffix = (activity.getClass() == LoginActivity.class) ? " v" +
            App.getAppVersion() : "";

        // The title is read before the action bar title is blanked below; swapping the two would
        // copy an empty title. Only LoginActivity itself, not a subclass, gets " v" plus the app
        // version appended.
        String title = (actionBar != null ? actionBar.getTitle() : activity.getString(R.string.displayed_app_name)) + versionSuffix;

        if (actionBar != null) {
            actionBar.setTitle("");
        } else {
            LogUtil.logWarning(TAG, "setToolbarTitle(): WARNING - getSupportActionBar() returned null!");
        }

        TextView toolbarTitle = activity.findViewById(R.id.toolbar_title);
        // The layout must contain R.id.toolbar_title.
        toolbarTitle.setText(title);
    }

    /**
     * Creates (or repositions) an ImageButton that shows either a camera or a document image.
     *
     * @param parentLayout
     *        ParentLayout
     * @param frame
     *        Frame
     * @param photoButtonClickListener
     *        Listener to invoke (i.e. take photo)
     * @param existingPhotoButton
     *        View if it exists, pass through
     * @param question
     *        The question whose photo button is being created
     * @return Returns the newly created or repositioned photo/add document button.
     */
    public ImageButton createPhotoButton(ViewGroup parentLayout, Frame frame, View.OnClickListener photoButtonClickListener,
        View existingPhotoButton, Question question) {
        ImageButton photoImageButton;

        if (existingPhotoButton != null) {
            // The existing view must be an ImageButton, or this cast fails. Its image, tag and
            // listener are kept.
            photoImageButton = (ImageButton)existingPhotoButton;
            setFrameInDip(frame, photoImageButton);

            if (existingPhotoButton.getParent() != parentLayout) {
                // addView rejects a child that still has another parent, so a button moved between
                // layouts must be detached first.
                parentLayout.addView(photoImageButton);
            }
        } else {
            photoImageButton = new ImageButton(parentLayout.getContext());
            // Tagged with question.uniqueID, not the groupName.questionName tag used by the other
            // controls.
            photoImageButton.setTag(question.uniqueID);

            // Framed before it has a parent, so setFrameInDip creates AbsoluteLayout params for
            // it.
            setFrameInDip(frame, photoImageButton);

            photoImageButton.setImageResource(getChooseDocumentDrawable(question));
            // With no background, no padding and FIT_XY, the image fills the whole frame.
            photoImageButton.setBackground(null);
            photoImageButton.setPadding(0, 0, 0, 0);
            photoImageButton.setScaleType(ImageView.ScaleType.FIT_XY);

            if (photoButtonClickListener != null) {
                photoImageButton.setOnClickListener(photoButtonClickListener);
            }

            parentLayout.addView(photoImageButton);
        } // ENDIF existing photo button is null

        return photoImageButton;
    }

    /**
     * Gets the drawable to display for choosing documents (vs. camera).
     * @param question
     *        The question whose drawable resource ID is being queried for.  Cannot be null.
     * @return Returns a resource ID that points to the proper drawable for the specified question type.
     */
    public static int getChooseDocumentDrawable(Question question) {
        if (question == null) {
            throw new IllegalArgumentException("question is null");
        }

        // The theme picks the color set, and the question name "document" picks the document image
        // over the camera image.
        if (App.ThemeName.equals("BlueTheme")) {
            return question.questionName.equals("document") ? R.drawable.add_document_blue : R.drawable.takephoto_blue;
        } else {
            return question.questionName.equals("document") ? R.drawable.add_document : R.drawable.takephoto;
        }

    }

    /**
     * Gets the dimension for the specified resource in pixels.
     * @param resourceId
     *        The Android resource ID of the dimension whose value is to be returned.
     * @return
     *        Returns the value of the specified resource in pixels.
     */
    public static float getDimension(int resourceId) {
        // Pixels as a float, not rounded.
        return App.AppContext.getResources().getDimension(resourceId);
    }

    /**
     * Loads the background image for the specified activity.
     * @param activity
     *        Activity that has the background image
     * @param backgroundImageViewResourceId
     *        Resource ID of background image from design
     * @param imageResourceId
     *        Image resource to decode
     * @return Returns Bitmap of the loaded background image, or null if an error occurs.
     */
    public static Bitmap loadScaledDownBackgroundImage(Activity activity, int backgroundImageViewResourceId,
                                                int imageResourceId) {
        ImageView backgroundImageView = activity.findViewById(backgroundImageViewResourceId);
        ViewGroup.LayoutParams backgroundImageParams = backgroundImageView.getLayoutParams();

        try {
            // Decoded for the width and height currently in the view's params.
            Bitmap bitmap = ImageUtil.decodeBitmapFromResource(imageResourceId,
                    backgroundImageParams.width, backgroundImageParams.height);
            backgroundImageView.setImageBitmap(bitmap);

            return bitmap;
        } catch (OutOfMemoryError oom) {
            LogUtil.logException(TAG, "loadScaledDownBackgroundImage(): OutOfMemoryError loading background for " +
                activity.getLocalClassName(), oom);

            // Do not crash because of a background image; fall back to a solid background color
            System.gc();
            // Only OutOfMemoryError is handled: the view gets a solid color and null is returned,
            // so callers must handle a null bitmap.
            backgroundImageView.setBackgroundColor(ColorHelper.getLayoutSolidBackground());

            return null;
        }
    }

    /**
     * Translates a (large, primitive) long byte count to kibibytes for more readable logs.
     * @param size
     *        The number of bytes to convert to kibibytes (1 KiB = 1024 bytes).
     * @return
     *        Returns the converted size followed by "K".
     */
    private static String toKiB(long size) {
        return (size / 1024) + "K";
    }

    /**
     * Modifies the layout params of the specified view so that its bottom margin is set to zero.
     * @param viewControl
     *        A view that implements ViewGroup.MarginLayoutParams.
     */
    public static void removeBottomMargin(View viewControl) {
        if (viewControl == null) {
            throw new IllegalArgumentException("view is null");
        }

        if (viewControl.getLayoutParams() == null || !(viewControl.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            // Views without margin params are logged and left unchanged; otherwise the margin is
            // changed in place, with no setLayoutParams call.
            LogUtil.logWarning(TAG, "removeBottomMargin(): Warning - view does not have MarginLayoutParams");
        } else {
            ((ViewGroup.MarginLayoutParams)viewControl.getLayoutParams()).bottomMargin = 0;
        }
    }

    /**
     * Checks to make sure the specified view is non-null, and that the view has MarginLayoutParams set.
     *
     * @param viewControl
     *        The view to check.
     * @param viewName
     *        The name of the view specified, which which will be included in log messages if an error condition exists.
     * @return
     *        Returns true if viewControl is non-null and has MarginLayoutParams.
     */
    public static boolean hasMarginLayoutParams(View viewControl, String viewName) {
        // Failures are logged with viewName and reported as false; nothing is thrown.
        if (viewControl == null) {
            LogUtil.logError(TAG, "hasMarginLayoutParams(): Error - " + viewName + " could not be located");
            return false;
        } else if (viewControl.getLayoutParams() == null || !(viewControl.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            LogUtil.logError(TAG, "hasMarginLayoutParams(): Error - " + viewName + " does not have MarginLayoutParams");
            return false;
        }

        return true;
    }

    /**
     * Brings all of the specified views to the front of their respective parents.
     * @param viewToBringToFront
     *        The list of views which are to brought to the front of their respective parents.
     */
    public static void bringViewsToFront(List<? extends View> viewToBringToFront) {
        for (View view: viewToBringToFront) {
            // Every view in the list must have a parent at this point.
            view.getParent().bringChildToFront(view);
        }
    }

    /**
     * Creates a OnEditorActionListener that runs the specified code when Enter (or the Done/Next action) is pressed.
     * @param doOnEnter
     *        Code that is executed when Enter is pressed.
     * @return Returns a new Enter key handler.
     */
    public static TextView.OnEditorActionListener makeOnEnterEditorActionListener(Runnable doOnEnter) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means a soft keyboard action. Done and Next both run the handler
                // and are consumed; any other action is passed on.
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        doOnEnter.run();

                        // Consume the event
                        return true;
                    } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        doOnEnter.run();

                        // Consume the event
                        return true;
                    }
                } else if (actionId == EditorInfo.IME_NULL) {
                    // Run the Enter handling only on key up; key down is just consumed
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Consume the event
                        return true;
                    }

                    // A hardware Enter arrives as IME_NULL with a key event. ACTION_DOWN is
                    // consumed without running, so the handler runs once, on the following
                    // non-down event, rather than twice.
                    doOnEnter.run();

                    // Consume the event
                    return true;

                }

                // Don't consume the event, just allow it to proceed...
                return false;
            } // END OF onEditorAction
        }; // END OF new TextView.OnEditorActionListener action
    } // END OF makeOnEnterEditorActionListener

    /**
     * Resets focus on the current activity by requesting focus (from touch mode) on its decor view.
     * @param activity
     *        The current active activity
     */
    public static void resetFocus(AppCompatActivity activity) {
        // Any exception is logged and swallowed, so forcing focus never fails the caller.
        try {
            if (App.LogToConsole) Log.d(TAG, "resetFocus(): activity.hasWindowFocus()=" + activity.hasWindowFocus());

            Window activityWindow = activity.getWindow();

            if (activityWindow != null) {
                // peekDecorView does not create the decor view; null means the window has not
                // built it yet, and nothing is reset.
                View activityDecorView = activityWindow.peekDecorView();

                if (activityDecorView == null) {
                    if (App.LogToConsole) Log.w(TAG, "resetFocus(): decorView is null - nothing reset");
                    return;
                } else if (App.LogToConsole) {
                    Log.d(TAG, "resetFocus(): decorView.getWindowVisibility()=" + activityDecorView.getWindowVisibility());
                }

                // Requesting focus from touch leaves touch mode first, so the decor view can
                // accept focus.
                if (activityDecorView.requestFocusFromTouch()) {
                    if (App.LogToConsole) Log.d(TAG, "resetFocus(): decorView.requestFocusFromTouch() succeeded.");
                } else {
                    if (App.LogToConsole) Log.w(TAG, "resetFocus(): decorView.requestFocusFromTouch() failed.  activity.getCurrentFocus()=" +
                        activity.getCurrentFocus());
                }
            } else {
                LogUtil.logError(TAG, "resetFocus(): Error - activity has no window!");
            }
        } catch (Exception ex) {
            // Don't propagate an error from trying to force focus.
            LogUtil.logException(TAG, "resetFocus(): Error - " + ex.getMessage(), ex);
        }
    }

    /**
     * Calculates the number of buttons that that should be shown on a row based on the width of the screen.
     * @param screenWidth
     *         The width of the screen in DIP.
     * @return the number of buttons that can be displayed on a row.
     */
    public static int calculateButtonsPerRow(float screenWidth) {
        float buttonWidth = 140.0f;
        // n buttons of 140 dip need 140n + 7(n - 1) = 147n - 7 dip, so adding one gap before
        // dividing by 147 gives the exact count. For example, 581 dip fits 4 buttons and 580 dip
        // fits 3. A screen narrower than 140 dip gives 0.
        int buttonsPerRow = (int)((screenWidth + WIDTH_BETWEEN_BUTTONS) / (buttonWidth + WIDTH_BETWEEN_BUTTONS));

        return buttonsPerRow;
    }

}
