/*
 * Keeps one shared Popup in a static field. An initialize overload or use() replaces it, listeners
 * and show() act on it, and the response getters read it after dismissal. Every method except
 * dismiss, isShowing and isInitialized dereferences the field without a null check, so one of the
 * initialize overloads or use() must run first.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.Task;

import java.util.ArrayList;

public final class PopupManager
{
    private static final String TAG = LogUtil.makeTag(PopupManager.class);
    private static final String POPUP_TAG = "Popup";
    /**
     * Each initialize call or use() overwrites this field, so listeners added earlier stay on the
     * old popup and are not moved to the new one.
     */
    private static Popup _popup = null; // Will always be a single Popup, instantiate the appropriate type

    public static void initializeErrorPopup(final String message)
    {
        // Error and notice popups differ only in title; each has a single OK positive button and
        // no negative button.
        initialize(App.AppContext.getString(R.string.Error), message, null, App.AppContext.getString(R.string.OK));
    }

    public static void initializeNoticePopup(final String message)
    {
        initialize(App.AppContext.getString(R.string.Notice), message, null, App.AppContext.getString(R.string.OK));
    }

    public static void initialize(final String title, final String message, final String negativeButton, final String positiveButton)
    {
        _popup = Popup.newInstance(title, message, negativeButton, positiveButton);
    }

    public static void initialize(final String title, final ArrayList<String> items)
    {
        _popup = Popup.newInstance(title, items);
    }

    public static void initialize(final String title, final Cursor cursor, final int titleColumnName, final String negativeButton, final String positiveButton, DialogInterface.OnClickListener onClickListener)
    {
        // The int argument is passed to Popup as is; the cursor and click listener are set on the
        // popup after it is created.
        _popup = Popup.newInstance(title, titleColumnName, negativeButton, positiveButton);
        _popup.setCursor(cursor);
        _popup.setOnClickListener(onClickListener);
    }

    public static void initialize(final String title, final ArrayList<String> items, final int initiallySelectedIndex, final String negativeButton, final String positiveButton, DialogInterface.OnClickListener onClickListener)
    {
        _popup = Popup.newInstance(title, items, initiallySelectedIndex, negativeButton, positiveButton);
        _popup.setOnClickListener(onClickListener);
    }

    public static void initialize(final String title, final ArrayList<String> items, final boolean[] initiallyChecked, final String negativeButton, final String positiveButton, final DialogInterface.OnMultiChoiceClickListener onClickListener)
    {
        _popup = Popup.newInstance(title, items, initiallyChecked, negativeButton, positiveButton);
        _popup.setOnMultiChoiceClickListener(onClickListener);
    }

    /**
     * Compares identity, so it is true only for the exact instance now held.
     */
    public static boolean isInitialized(Popup popup)
    {
        return popup == _popup;
    }

    public static void use(Popup popup)
    {
        _popup = popup;
    }

    /**
     * Whatever button closes the popup starts a full reload, so add this only to popups where
     * every dismissal should do that. It deletes the saved practice and client data files and the
     * chat history. It then resets the LOAD_DATA status before fetching the task, shows its
     * progress, and submits it with logout as the after-save action.
     */
    public static void addOnDismissListenerForFullRefresh(final HandlesProgress progressHandler, final HandlesError errorHandler)
    {
        _popup.addOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LogUtil.logWarning(TAG, "Performing automatic full refresh due to sync failure.");
                FileUtil.deleteSavedPracticeDataFile();
                FileUtil.deleteSavedClientDataFile();
                DataLayerHelper.deleteChatHistoryFromRealm();
                Task.clearStatusIfCompletedThisSession(Task.Name.LOAD_DATA);
                Task loadDataTask = Task.getTask(Task.Name.LOAD_DATA);
                progressHandler.showProgressView(loadDataTask.getProgressTitle());
                errorHandler.clearError();
                App.ActionAfterSave = App.AfterSaveAction.LOGOUT;
                BackgroundTaskRunner.submitTask(loadDataTask);
            }
        });
    }

    /**
     * Builds one log line from the popup's parts, then shows the popup only if the activity and
     * its FragmentManager are both live. Failures are logged, not thrown.
     */
    public static void show(FragmentActivity fragmentActivity)
    {
        try {
            String message = _popup.getMessage();
            String items = _popup.getItems();
            String negativeButtonText = _popup.getNegativeButtonText();
            String positiveButtonText = _popup.getPositiveButtonText();
            // Empty parts are left out; for example, message "Saved" with only an OK button logs
            // ", message='Saved', positive button='OK'".
            message = !TextUtils.isEmpty(message) ? ", message='" + message + "'" : "";
            items = items != null ? ", items=" + items : "";
            negativeButtonText = !TextUtils.isEmpty(negativeButtonText) ? ", negative button='" + negativeButtonText + "'" : "";
            positiveButtonText = !TextUtils.isEmpty(positiveButtonText) ? ", positive button='" + positiveButtonText + "'" : "";
            LogUtil.logInformation(TAG, "Displaying popup, title='" + _popup.getTitle() + "'" + message + items + negativeButtonText + positiveButtonText);
            if (fragmentActivity == null || fragmentActivity.isDestroyed())
                LogUtil.logError(TAG, "Unable to show popup because fragmentActivity is null or destroyed.");
            else if (!fragmentActivity.getSupportFragmentManager().isDestroyed())
                _popup.show(fragmentActivity.getSupportFragmentManager(), POPUP_TAG);
            else
                LogUtil.logError(TAG, "Unable to show popup because FragmentManager has been destroyed.");
        } catch (Exception ex) {
            LogUtil.logException(TAG, "show(): Error showing popup - " + ex.getMessage(), ex);
        }
    }

    public static void addOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        _popup.addOnDismissListener(listener);
    }


    public static String getDialogSelectedItem()
    {
        // This is null when the popup was closed without a selection.
        return _popup.DialogSelectedItem;
    }

    public static boolean isResponsePositive()
    {
        return _popup.isResponsePositive();
    }

    public static boolean isResponseNegative()
    {
        return _popup.isResponseNegative();
    }

    public static void setMessage(String message)
    {
        _popup.setMessage(message);
    }

    public static void dismiss()
    {
        // Safe to call before any initialize; it only dismisses a popup already held.
        if (_popup != null)
            _popup.dismiss();
    }

    public static boolean isShowing()
    {
        return _popup != null && _popup.isShowing();
    }
}
