package com.ixdaren.mobileehr.communications;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.utilities.LogUtil;

/**
 * Sends the app's local broadcasts that MainActivity acts on.
 */
public class Broadcaster
{
    private static final String TAG = LogUtil.makeTag(Broadcaster.class);

    public static final String PERFORM_ACTION_AFTER_SAVE = "com.ixdaren.mobileehr.intentAction.PERFORM_ACTION_AFTER_SAVE";
    public static final String RELOAD_PAGE = "com.ixdaren.mobileehr.intentAction.RELOAD_PAGE";

    /**
     * Tells MainActivity that a save (and its sync) is over, so it runs App.ActionAfterSave.
     */
    public static void sendPerformActionAfterSaveBroadcast()
    {
        send(PERFORM_ACTION_AFTER_SAVE);
    }

    /**
     * Tells MainActivity to reload the current page.
     */
    public static void sendReloadPageBroadcast()
    {
        send(RELOAD_PAGE);
    }

    private static void send(String action)
    {
        LogUtil.logInformation(MWLogSubType.Broadcast, TAG, "send(): " + action);
        LocalBroadcastManager.getInstance(App.AppContext).sendBroadcast(new Intent(action));
    }
}
