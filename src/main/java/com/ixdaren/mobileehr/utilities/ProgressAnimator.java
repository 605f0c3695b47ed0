package com.ixdaren.mobileehr.utilities;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;

/**
 * Shows and hides a progress panel over a form, swapping the two views the way the Android login
 * template's showProgress(boolean) does, and fills the panel's title, detail lines and bar.
 * <p>
 * The progress view's children are found by id and are all optional: progress_title,
 * progress_bar (horizontal), progress_detail and progress_detail_2nd_line. The main view may be
 * null (only the panel is shown and hidden then).
 */
public class ProgressAnimator {

    private static final String TAG = LogUtil.makeTag(ProgressAnimator.class);

    private final Activity _activity;
    private final View _mainView;
    private final View _progressView;
    private final TextView _titleView;
    private final TextView _detailView;
    private final TextView _detail2ndLineView;
    private final ProgressBar _progressBar;
    private String _progressTitle;

    public ProgressAnimator(Activity activity, View mainView, View progressView) {
        _activity = activity;
        _mainView = mainView;
        _progressView = progressView;
        _titleView = findTextView(progressView, R.id.progress_title);
        _detailView = findTextView(progressView, R.id.progress_detail);
        _detail2ndLineView = findTextView(progressView, R.id.progress_detail_2nd_line);
        View bar = progressView == null || progressView instanceof ProgressBar ? progressView : progressView.findViewById(R.id.progress_bar);
        _progressBar = bar instanceof ProgressBar ? (ProgressBar) bar : null;
        // The layout's own title ("Please wait") counts until a task sets one.
        _progressTitle = _titleView != null ? _titleView.getText().toString() : null;
        int textColor = ColorHelper.getProgressPanelTextColor();
        for (TextView textView : new TextView[]{_titleView, _detailView, _detail2ndLineView}) {
            if (textView != null) {
                textView.setTextColor(textColor);
            }
        }
    }

    private static TextView findTextView(View parent, int id) {
        View child = parent != null ? parent.findViewById(id) : null;
        return child instanceof TextView ? (TextView) child : null;
    }

    /**
     * Shows the progress panel (hiding the form) or hides it (showing the form again).
     */
    public void showProgress(final boolean show) {
        if (Looper.myLooper() != Looper.getMainLooper() && _activity != null) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(show);
                }
            });
            return;
        }
        if (App.LogToConsole) {
            android.util.Log.d(TAG, "showProgress(" + show + "): title=" + _progressTitle);
        }
        // The panel floats over the form, which stays laid out (INVISIBLE, not GONE) so sizes read
        // while loading stay valid. No alpha animation is left half-run: both views end fully opaque.
        if (_mainView != null) {
            _mainView.setAlpha(1f);
            _mainView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
        if (_progressView != null) {
            _progressView.setAlpha(1f);
            _progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                _progressView.bringToFront();
            }
        }
    }

    /**
     * Sets the title, then shows or hides the panel. A null title keeps the current one.
     */
    public void showProgress(final boolean show, final String progressTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressTitle != null) {
                    setTitle(progressTitle);
                }
                showProgress(show);
            }
        });
    }

    /**
     * Starts the panel over for a new task: empty bar and details, the given title.
     */
    public void resetProgress(final String progressTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(progressTitle);
                setDetail(null);
                setDetail2ndLine(null);
                setProgress(0, 100);
            }
        });
    }

    public String getProgressTitle() {
        return _progressTitle;
    }

    //region Panel contents (main thread)

    void setTitle(String title) {
        _progressTitle = title;
        if (_titleView != null) {
            _titleView.setText(title);
            _titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    void setDetail(String detail) {
        setLine(_detailView, detail);
    }

    void setDetail2ndLine(String detail) {
        setLine(_detail2ndLineView, detail);
    }

    private static void setLine(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sets the bar to value of max; a max of 0 or less makes it indeterminate.
     */
    void setProgress(int value, int max) {
        if (_progressBar == null) {
            return;
        }
        if (max <= 0) {
            _progressBar.setIndeterminate(true);
        } else {
            _progressBar.setIndeterminate(false);
            _progressBar.setMax(max);
            _progressBar.setProgress(Math.max(0, Math.min(value, max)));
        }
    }

    //endregion

    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper() && _activity != null) {
            _activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }
}
