/*
 * Plays chat-notification sounds and keeps the app's chosen sound in step with the device's
 * notification ringtone list and the Android notification channel. A background start-up path
 * first builds a single-stream SoundPool, then resolves and loads the chosen sound, then registers
 * the chat channel with that sound's URI; the steps run in that order because each reads state the
 * previous one set. Static fields map system sound IDs to SoundPool load IDs and load IDs to load
 * status; the load-complete listener fills in the status. Playback uses the loaded chat sound when
 * there is one and a ToneGenerator beep otherwise, while clear() releases the pool so
 * initSoundPool can build a fresh one.
 */
package com.ixdaren.mobileehr.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.model.realm.ClientInfo;

import io.realm.Realm;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SoundUtil
{
    //region Fields

    private static final String TAG = LogUtil.makeTag(SoundUtil.class);

    /**
     * Single pool shared by every play method; it is null until initSoundPool runs and again after
     * clear(), and load or play calls dereference it without checking.
     */
    private static SoundPool _soundPool;
    /**
     * Cache from system sound ID (column 0 of the ringtone cursor) to the load ID SoundPool
     * returned for it, so a sound already loaded is played without loading it again.
     */
    private static Map<Integer, Integer> _soundMap;
    /**
     * Load ID to SoundPool load status: NOT_LOADED_YET while pending, then whatever the listener
     * reports, with 0 meaning success.
     */
    private static Map<Integer, Integer> _soundLoadStatus;
    /**
     * Stream ID from the latest play call, 0 when that play failed; clear() stops this stream
     * before releasing the pool.
     */
    private static int _streamID;

    private static final int INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID = -1;
    /**
     * Load ID of the current chat sound, or -1 when no chat sound is loaded;
     * playNewUnreadChatSound falls back to the tone while it is -1.
     */
    private static int _chatNotificationSound_LoadID = INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID;

    public static final int SOUND_ID_NONE = -1; //used to indicate to use no sound.
    public static final int SOUND_ID_NOT_CHOSEN = -2; //used to indicate that the user has not chosen a sound yet and default should be used.
    private static final int NO_DEFAULT_SOUND_ON_DEVICE = -99;
    public static final int SOUND_NOT_FOUND = -99;

    private static final Integer NOT_LOADED_YET = -1;
    private static final Integer LOADED_SUCCESSFULLY = 0; //SoundPool reports a load status of 0 on success.

    //endregion

    //region Ringtone Manager Methods and Classes

    public static RingtoneManager createRingtoneManagerForNotifications()
    {
        // Any exception is logged and turned into a null return, so callers must handle a missing
        // manager.
        try
        {
            RingtoneManager ringtoneManager = new RingtoneManager(App.AppContext);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = ringtoneManager.getCursor();
            return ringtoneManager;
        }
        catch (Exception ex)
        {
            LogUtil.logException(TAG, "createRingtoneManagerForNotifications(): ERROR - " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Same as the method above, but the manager is bound to the given activity rather than the
     * application context.
     */
    public static RingtoneManager createRingtoneManagerForNotificationsForActivity(AppCompatActivity activity)
    {
        try
        {
            RingtoneManager ringtoneManager = new RingtoneManager(activity);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            return ringtoneManager;
        }
        catch (Exception ex)
        {
            LogUtil.logException(TAG, "createRingtoneManagerForNotificationsForActivity(): ERROR - " + ex.getMessage(), ex);
            return null;
        }
    }

    //endregion

    //region Sound Pool Methods

    public static void initSoundForLastClientUniqueIDAsync(final Long clientUniqueID)
    {
        // The work runs on a new thread so the Realm read, the sound file load and the channel
        // registration stay off the caller's thread.
        final Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (App.LogToConsole)
                    Log.d(TAG, "initSoundForLastClientUniqueIDAsync(): Runnable.run() started - clientUniqueID=" + clientUniqueID);

                // Kept separate from the final parameter so a null ID can be replaced with the
                // stored client's ID.
                Long lastClientUniqueID = clientUniqueID;
                Realm realm = null;

                try
                {
                    // Realm instances belong to the thread that opens them, so this thread opens
                    // its own and closes it in the finally block.
                    realm = Realm.getDefaultInstance();

                    if (lastClientUniqueID == null)
                    {
                        ClientInfo lastClientInfo = DataLayerHelper.getClientInfo(realm);
                        // With no stored client the ID becomes -1, which fails the > 0 test and
                        // leaves lastClientUniqueID null.
                        Long lastClientID = lastClientInfo != null ? lastClientInfo.getClientID() : -1;
                        if (lastClientID > 0)
                            lastClientUniqueID = lastClientID;
                    }
                    if (App.LogToConsole)
                        Log.d(TAG, "initSoundForLastClientUniqueIDAsync(): lastClientUniqueID=" + lastClientUniqueID);

                    // The pool must exist before setChatNotificationSound, which loads the file
                    // into it.
                    SoundUtil.initSoundPool();
                    if (App.LogToConsole)
                        Log.d(TAG, "initSoundForLastClientUniqueIDAsync(): Returned from initSoundPool().  _soundPool=" + _soundPool);

                    int soundID = DataLayerHelper.getChatNotificationSoundID(lastClientUniqueID);
                    SoundUtil.setChatNotificationSound(soundID);

                    // Runs last because the channel's sound comes from
                    // getChatNotificationSoundUri, which reads the App.ChatNotificationSoundID set
                    // just above.
                    SoundUtil.configureChatNotificationChannel();
                }
                catch (Exception ex)
                {
                    LogUtil.logException(TAG, "initSoundForLastClientUniqueIDAsync(): Error initializing sound configuration for last client - " + ex.getMessage(), ex);
                }
                finally
                {
                    if (realm != null)
                        realm.close();
                }
            }
        });
        thread.start();
    }

    public static void configureChatNotificationChannel()
    {
        // Channels only exist from Android 8 (API 26) on, so older versions need nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) // No need to create a channel for versions prior to Android 8
            return;

        NotificationManager notificationManager = ContextCompat.getSystemService(App.AppContext, NotificationManager.class);
        if (notificationManager == null)
        {
            LogUtil.logError(TAG, "configureChatNotificationChannel(): Error getting NotificationManager instance from system - unable to register notification channels");
            return;
        }

        // The suffix read from the Store picks which channel ID is used; with nothing stored it is
        // 1, giving "com.ixdaren.mobileehr.ChatNoticeChannel_1".
        App.ChatNoticeChannelID_Suffix = Store.getStore().getInt("ChatNoticeChannelIDSuffixKey", 1);
        App.ChatNoticeChannelID = "com.ixdaren.mobileehr.ChatNoticeChannel_" + App.ChatNoticeChannelID_Suffix;
        createChatNotificationChannel(notificationManager);
    }

    /**
     * Reads App.ChatNoticeChannelID, so that field must be set first, as
     * configureChatNotificationChannel does.
     */
    public static void createChatNotificationChannel(NotificationManager notificationManager)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) // No need to create a channel for versions prior to Android 8
            return;

        int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
        NotificationChannel chatNoticeChannel = new NotificationChannel(App.ChatNoticeChannelID, "Chat Notices", importance); //NotificationChannel(String id, CharSequence name, int importance)
        String description = "Notifications of new chat messages.";
        chatNoticeChannel.setDescription(description);
        // A null URI here, which is what "no sound" gives, makes the channel silent.
        Uri chatNoticeSoundUri = SoundUtil.getChatNotificationSoundUri();
        chatNoticeChannel.setSound(chatNoticeSoundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());

        if (App.LogToConsole)
            Log.d(TAG, "createChatNotificationChannel(): Creating chatNoticeChannel with ChatNoticeChannelID=" + App.ChatNoticeChannelID + ", soundUri=" + chatNoticeSoundUri);

        // Register the channel with the system. You can't change the importance or other notification behaviors after this.
        notificationManager.createNotificationChannel(chatNoticeChannel);
    }

    public static void initSoundPool()
    {
        // Returns at once when a pool already exists, so repeat calls neither rebuild it nor drop
        // the cached load IDs.
        if (_soundPool != null)
        {
            if (App.LogToConsole)
                Log.d(TAG, "initSoundPool(): SoundPool already initialized.  App.ChatNotificationSoundID=" + App.ChatNotificationSoundID);
            return;
        }
        LogUtil.logInformation(MWLogSubType.Sound, TAG, "initSoundPool(): App.ChatNotificationSoundID=" + App.ChatNotificationSoundID);

        AudioAttributes notificationAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // With a maximum of one stream, at most one sound from this pool plays at a time.
        _soundPool = new SoundPool.Builder().setAudioAttributes(notificationAttributes).setMaxStreams(1).build();

        // Concurrent maps are used because the load listener writes status while other threads
        // read the maps, for example the polling in playSoundAfterItLoads.
        _soundMap = new ConcurrentHashMap<>();
        _soundLoadStatus = new ConcurrentHashMap<>();

        _soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int soundLoadID, int loadStatus)
            {
                try
                {
                    if (App.LogToConsole)
                        Log.d(TAG, "onLoadComplete(): soundLoadID = " + soundLoadID + ", loadStatus = " + loadStatus);
                    // Records the outcome for both pollers and clearTemporarySounds; a status of 0
                    // is the only value treated as loaded successfully.
                    _soundLoadStatus.put(soundLoadID, loadStatus);
                }
                catch (Exception ex)
                {
                    LogUtil.logException(TAG, "onLoadComplete(): ERROR - " + ex.getMessage(), ex);
                }
            }
        });
    }

    //endregion

    //region Get and Set Sound Methods

    public static void logNotificationSounds()
    {
        // Writes the ringtone cursor's column layout and rows to the log; it changes nothing
        // except the cursor position.
        if (App.RingtoneManager == null)
        {
            Log.w(TAG, "logNotificationSounds(): Warning - App.RingtoneManager is null.");
            return;
        }

        Cursor cursor = App.RingtoneManager.getCursor();
        if (App.LogToConsole)
            Log.d(TAG, "logNotificationSounds(): ColumnCount=" + cursor.getColumnCount() + ", Count=" + cursor.getCount());
        // The legend matches the Cursor field-type constants that getType returns.
        if (App.LogToConsole)
            Log.d(TAG, "logNotificationSounds(): Column Type Legend: 0=NULL, 1=INTEGER, 2=FLOAT, 3=STRING, 4=BLOB");
        // moveToFirst is needed before getType, which reads the current row.
        cursor.moveToFirst();
        if (App.LogToConsole)
            Log.d(TAG, "logNotificationSounds(): ColumnIndex\tType  \t\t\tColumnName");

        int numCols = cursor.getColumnCount();
        for (int i = 0; i < numCols; i++)
        {
            if (App.LogToConsole)
                Log.d(TAG, "logNotificationSounds(): " + "\t" + i + "\t\t\t" + cursor.getType(i) + "  \t\t" + cursor.getColumnName(i));
        }
        if (App.LogToConsole)
            Log.d(TAG, "logNotificationSounds(): position\t" + cursor.getColumnName(0) + " \t" + cursor.getColumnName(1) + " \t" + cursor.getColumnName(3) + " \t" + cursor.getColumnName(2) + " \t\tURI");
        for (int i = 0; i < cursor.getCount(); i++)
        {
            if (!cursor.moveToPosition(i))
            {
                if (App.LogToConsole)
                    Log.w(TAG, "logNotificationSounds(): Warning - failed to move to position " + i + " of cursor.");
                continue;
            }
            if (App.LogToConsole)
                Log.d(TAG, "logNotificationSounds(): " + "  " + i + "\t\t" + cursor.getInt(0) + "  \t" + cursor.getString(1) + "  \t" + cursor.getString(3) + "  \t" + cursor.getString(2) + "  \t\t" + getRingtoneUri(i));
        }
    }

    /**
     * Saves the chosen ID and, for a real sound, resolves it to a file path and starts loading
     * that file into the pool. It requires initSoundPool to have run first.
     */
    public static void setChatNotificationSound(int soundID)
    {
        //If soundID = SoundUtil.SOUND_ID_NOT_CHOSEN, then use the system default notification sound.
        //If soundID = -1, then no sound will be played for chat notifications.

        if (soundID == App.ChatNotificationSoundID && soundID != SOUND_ID_NOT_CHOSEN && _chatNotificationSound_LoadID != INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID)
        {
            LogUtil.logInformation(MWLogSubType.Sound, TAG, "setChatNotificationSound(): Chat notification sound is already set to " + soundID);
            return;
        }

        if (soundID == SOUND_ID_NOT_CHOSEN)
        {
            if (App.LogToConsole)
                Log.d(TAG, "setChatNotificationSound(): Initializing default chat notification sound.");
        }
        else
        {
            if (App.LogToConsole)
                Log.d(TAG, "setChatNotificationSound(): Changing App.ChatNotificationSoundID from " + App.ChatNotificationSoundID + " to " + soundID);
        }

        // The stored value stays as passed, so NOT_CHOSEN is saved, not the default ID it is
        // resolved to below.
        App.ChatNotificationSoundID = soundID;
        DataLayerHelper.saveChatNotificationSoundID(App.ChatNotificationSoundID);
        // Resetting before any early return means a failed lookup below leaves no load ID, and
        // chat notices then use the tone.
        _chatNotificationSound_LoadID = INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID;

        if (soundID == SOUND_ID_NOT_CHOSEN)
            soundID = getDefaultNotificationSoundID();

        if (soundID == NO_DEFAULT_SOUND_ON_DEVICE)
        {
            LogUtil.logInformation(MWLogSubType.Sound, TAG, "setChatNotificationSound(): Device has no default notification sound.  App will use ToneGenerator instead.");
            return;
        }
        if (soundID == SOUND_ID_NONE)
        {
            _chatNotificationSound_LoadID = INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID;
            return;
        }

        if (App.RingtoneManager == null)
        {
            LogUtil.logError(TAG, "setChatNotificationSound(): Error - App.RingtoneManager is null");
            return;
        }
        // Converts the system ID to a cursor position because RingtoneManager.getRingtoneUri takes
        // a position.
        int soundPos = getRingtonePosition(soundID);
        Uri uri = App.RingtoneManager.getRingtoneUri(soundPos);
        if (uri == null)
        {
            LogUtil.logError(TAG, "setChatNotificationSound(): Error - uri is null for systemSoundID " + soundID + ", soundPosition " + soundPos);
            return;
        }

        // SoundPool.load needs a file path, not a content URI.
        String path = FileUtil.getRealPathFromContentUri(App.AppContext, uri);
        if (path == null)
        {
            LogUtil.logWarning(TAG, "setChatNotificationSound(): Warning - path to sound file for systemSoundID " + soundID + " could not be obtained.");
            return;
        }

        // load returns at once and the status arrives later through the listener. putIfAbsent
        // keeps a status the listener may already have written instead of resetting it to
        // NOT_LOADED_YET.
        _chatNotificationSound_LoadID = _soundPool.load(path, 1);
        _soundMap.put(soundID, _chatNotificationSound_LoadID);
        _soundLoadStatus.putIfAbsent(_chatNotificationSound_LoadID, NOT_LOADED_YET);
        Integer loadStatus = _soundLoadStatus.get(_chatNotificationSound_LoadID);

        LogUtil.logInformation(MWLogSubType.Sound, TAG, "setChatNotificationSound(): _chatNotificationSound_LoadID = " + _chatNotificationSound_LoadID + ", systemSoundID = " + soundID + ", loadStatus = " + loadStatus + ", uri = " + uri + ", path = " + path);
    }

    /**
     * Takes the system sound ID from the last URI segment, as in ".../media/42" giving 42. Returns
     * NO_DEFAULT_SOUND_ON_DEVICE when the device has no default, and 0 when the last segment is
     * not a number.
     */
    public static int getDefaultNotificationSoundID()
    {
        Uri defaultUri = getDefaultNotificationSoundUri();
        if (defaultUri == null)
            return NO_DEFAULT_SOUND_ON_DEVICE;
        String defaultSoundIDString = defaultUri.getLastPathSegment();
        Integer defaultSoundIDInt = JavaUtil.tryParseInt(defaultSoundIDString);
        if (App.LogToConsole)
            Log.d(TAG, "getDefaultNotificationSoundID(): id = " + defaultSoundIDInt);

        return defaultSoundIDInt == null ? 0 : defaultSoundIDInt;
    }

    public static Uri getDefaultNotificationSoundUri()
    {
        return RingtoneManager.getActualDefaultRingtoneUri(App.AppContext, RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Scans the cursor rows in order and returns the first position whose column 0 equals soundID;
     * if ID 42 is on the third row the result is 2.
     */
    public static int getRingtonePosition(int soundID)
    {
        //Move to and return position for soundID.
        //If not found in cursor then return SOUND_NOT_FOUND.

        if (App.LogToConsole)
            Log.d(TAG, "getRingtonePosition(): systemSoundID = " + soundID);

        if (App.RingtoneManager == null)
        {
            LogUtil.logError(TAG, "getRingtonePosition(): Error - App.RingtoneManager is null - returning SOUND_NOT_FOUND");
            return SOUND_NOT_FOUND;
        }

        // Every lookup moves the shared cursor, so the cursor's current position is not kept
        // across calls.
        Cursor cursor = App.RingtoneManager.getCursor();
        int count = cursor.getCount();
        for (int i = 0; i < count; i++)
        {
            cursor.moveToPosition(i);
            int idInCursor = cursor.getInt(0);
            if (idInCursor == soundID)
                return i;
        }
        return SOUND_NOT_FOUND;
    }

    /**
     * Does the reverse of getRingtonePosition, turning a cursor position into the system sound ID
     * stored in column 0 of that row.
     */
    public static int getRingtoneSoundID(int soundPosition)
    {
        if (App.RingtoneManager == null)
        {
            LogUtil.logError(TAG, "getRingtoneSoundID(): Error - App.RingtoneManager is null - returning SOUND_NOT_FOUND");
            return SOUND_NOT_FOUND;
        }

        Cursor cursor = App.RingtoneManager.getCursor();
        // moveToPosition returns false when the position is outside the rows, including negative
        // positions.
        boolean success = cursor.moveToPosition(soundPosition);
        if (!success)
        {
            LogUtil.logError(TAG, "getRingtoneSoundID(): Error - Sound not found at position " + soundPosition);
            return SOUND_NOT_FOUND;
        }
        int soundID = cursor.getInt(0);
        return soundID;
    }

    /**
     * Uses the device default when no sound was chosen or when the chosen one has no URI. The
     * default itself may be null, as is the URI for "no sound".
     */
    public static Uri getChatNotificationSoundUri()
    {
        Uri soundUri;
        if (App.LogToConsole)
            Log.d(TAG, "getChatNotificationSoundUri(): App.ChatNotificationSoundID=" + App.ChatNotificationSoundID + ", ClientUniqueID=" + App.getClientUniqueID());

        if (App.ChatNotificationSoundID == SOUND_ID_NOT_CHOSEN)
        {
            soundUri = getDefaultNotificationSoundUri();
        }
        else if (App.ChatNotificationSoundID == SOUND_ID_NONE)
        {
            soundUri = null;
        }
        else
        {
            int soundPos = getRingtonePosition(App.ChatNotificationSoundID);
            soundUri = App.RingtoneManager.getRingtoneUri(soundPos);
            if (soundUri == null)
                soundUri = getDefaultNotificationSoundUri(); //Falls back to getDefaultNotificationSoundUri()
        }

        return soundUri;
    }

    public static Uri getRingtoneUri(int soundID)
    {
        //This method exists for app SoundPool, to get the ringtone sound file uri for a provided system soundID.
        //It exists in lieu of RingtoneManager.getRingtoneUri(position) which is used to get the ringtone
        // sound file uri based on a provided cursor position.

        if (App.RingtoneManager == null)
        {
            LogUtil.logError(TAG, "getRingtoneUri(): Error - App.RingtoneManager is null - returning null");
            return null;
        }

        Cursor cursor = App.RingtoneManager.getCursor();
        int count = cursor.getCount();

        Uri uri = null;
        for (int i = 0; i < count; i++)
        {
            boolean success = cursor.moveToPosition(i);
            if (!success)
            {
                if (App.LogToConsole)
                    Log.w(TAG, "getRingtoneUri(): Warning - failed to move to position " + i + " of cursor.");
                continue;
            }

            int id = cursor.getInt(0);
            if (id == soundID)
            {
                String title = cursor.getString(1);
                String uriString = cursor.getString(2);
                String soundIDString = Integer.toString(id);
                if (!uriString.endsWith(soundIDString))
                    uriString = String.format("%s/%s", uriString, soundIDString);
                uri = Uri.parse(uriString);

                if (App.LogToConsole)
                    Log.d(TAG, "getRingtoneUri(): Found systemSoundID " + soundID + " at cursor position " + i + ".  Sound title=" + title + ", combined uriString=" + uriString + ".  Returning Uri=" + uri);
                return uri;
            }
        }
        return uri;
    }

    //endregion

    //region Play Sound Methods

    public static void playSound(int soundPosition)
    {
        // Takes a cursor position, not a system sound ID, and plays the sound at it, loading it
        // into the pool on first use.
        if (App.LogToConsole)
            Log.d(TAG, "playSound(): soundPosition=" + soundPosition);
        if (App.RingtoneManager == null)
        {
            LogUtil.logWarning(TAG, "playSound(): Warning - App.RingtoneManager is null - no sound played");
            return;
        }

        //First, get the system soundID  to use in _soundMap lookup.
        int soundID = getRingtoneSoundID(soundPosition);
        if (soundID == SOUND_NOT_FOUND)
            return;

        // A cache hit means a load was already started, so the sound is played at once without
        // waiting on its status.
        Integer soundLoadID = _soundMap.get(soundID);
        if (soundLoadID == null) //Not already loaded to _soundPool
        {
            Uri uri = App.RingtoneManager.getRingtoneUri(soundPosition);
            if (uri == null)
            {
                LogUtil.logError(TAG, "playSound(): Error - uri is null for soundPosition " + soundPosition + ", systemSoundID " + soundID + " - no sound will be played");
                return;
            }

            String path = FileUtil.getRealPathFromContentUri(App.AppContext, uri);
            if (path == null)
            {
                LogUtil.logError(TAG, "playSound(): Error - path is null for soundPosition " + soundPosition + ", systemSoundID " + soundID + " - no sound will be played");
                return;
            }
            soundLoadID = _soundPool.load(path, 1);
            _soundMap.put(soundID, soundLoadID);
            // The status is set to pending so the poller in playSoundAfterItLoads waits until the
            // listener writes a result.
            _soundLoadStatus.put(soundLoadID, NOT_LOADED_YET);

            if (App.LogToConsole)
                Log.d(TAG, "playSound(): Added systemSoundID " + soundID + " to sound pool, soundLoadID=" + soundLoadID + ", uri=" + uri + ", path=" + path);

            playSoundAfterItLoads(soundLoadID, soundID, uri, path);
        }
        else
            playSoundNow(soundLoadID, soundID);
    }

    /**
     * Polls every 50 ms for up to 5000 ms, about 100 checks, then plays either way, so a slow load
     * still gets one play attempt at the time limit.
     */
    private static void playSoundAfterItLoads(final Integer soundLoadID, final int systemSoundID, final Uri uri, final String path)
    {
        //Polls the load status until the sound has loaded or the time limit is reached, then plays it.
        if (App.LogToConsole)
            Log.d(TAG, "playSoundAfterItLoads(): soundLoadID=" + soundLoadID + ", systemSoundID=" + systemSoundID + ", uri=" + uri + ", path=" + path);

        final long POLLING_INTERVAL_MS = 50;
        final long TIMEOUT_LIMIT_MS = 5000;
        final long timeLimit = System.currentTimeMillis() + TIMEOUT_LIMIT_MS;
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Integer loadStatus = _soundLoadStatus.get(soundLoadID);
                // Stops polling once the listener has written any status, success or failure, or
                // once the time limit has passed.
                if ((loadStatus != null && !loadStatus.equals(NOT_LOADED_YET)) || System.currentTimeMillis() >= timeLimit)
                {
                    if (loadStatus == null || loadStatus.equals(NOT_LOADED_YET))
                    {
                        LogUtil.logWarning(TAG, "playSoundAfterItLoads() -> run(): Warning - soundLoadID " + soundLoadID + " still loading after 5 seconds.  SystemSoundID=" + systemSoundID + ", uri=" + uri + ", path=" + path);
                    }
                    else if (App.LogToConsole)
                        Log.d(TAG, "playSoundAfterItLoads() -> run(): Load complete after " + (TIMEOUT_LIMIT_MS - (timeLimit - System.currentTimeMillis())) + " ms for soundLoadID " + soundLoadID + ", SystemSoundID=" + systemSoundID + ", uri=" + uri + ", path=" + path);

                    //Play after loaded successfully or after timeLimit exceeded.
                    playSoundNow(soundLoadID, systemSoundID);
                }
                else
                {
                    //Sound not loaded yet, so recall this method after the POLLING_INTERVAL_MS.
                    handler.postDelayed(this, POLLING_INTERVAL_MS);
                }
            }
        }, POLLING_INTERVAL_MS);
    }

    private static void playSoundNow(Integer soundLoadID, int systemSoundID)
    {
        if (App.LogToConsole)
            Log.d(TAG, "playSoundNow(): soundLoadID=" + soundLoadID + ", systemSoundID=" + systemSoundID);
        // Plays once at full left and right volume, priority 1, no looping (0) and normal rate
        // (1f); SoundPool returns 0 when the play fails.
        _streamID = _soundPool.play(soundLoadID, 1, 1, 1, 0, 1f);
        if (_streamID == 0)
            LogUtil.logError(TAG, "playSoundNow(): SoundPool failed for soundLoadID " + soundLoadID + ", systemSoundID " + systemSoundID);
    }

    public static void playNewUnreadChatSound()
    {
        // NONE means the user chose silence, so neither SoundPool nor the tone is used.
        if (App.ChatNotificationSoundID == SOUND_ID_NONE)
            return;
        if (_chatNotificationSound_LoadID != INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID)
        {
            //Try SoundPool first
            _streamID = _soundPool.play(_chatNotificationSound_LoadID, 1f, 1f, 1, 0, 1f);
            if (_streamID == 0)
            {
                LogUtil.logError(TAG, "playNewUnreadChatSound(): SoundPool failed - falling back to using ToneGenerator instead");
                playTone(); //Falls back to using ToneGenerator if a zero streamID (indicating failure) is returned from SoundPool.
            }
        }
        else
        {
            //No chat notification sound loaded in SoundPool, so fall back to ToneGenerator
            playTone();
        }
    }

    public static void playTone()
    {
        try
        {
            if (App.LogToConsole)
                Log.d(TAG, "playTone()");
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneGenerator.startTone(37);
        }
        catch (Exception ex)
        {
            LogUtil.logException(TAG, "playTone(): ERROR - " + ex.getMessage(), ex);
        }
    }
    /**
     * Created on the first playTone call and kept for later calls.
     */
    private static ToneGenerator toneGenerator;

    //endregion

    //region Clear Sounds Methods

    public static void clearTemporarySounds()
    {
        // Unloads cached sounds that loaded successfully, except the current chat sound. Sounds
        // still pending or failed stay in both maps.
        if (App.LogToConsole)
            Log.d(TAG, "clearTemporarySounds(): _chatNotificationSound_LoadID = " + _chatNotificationSound_LoadID + ", App.ChatNotificationSoundID = " + App.ChatNotificationSoundID);

        for (Iterator<Integer> iterator = _soundMap.keySet().iterator(); iterator.hasNext(); )
        {
            Integer key = iterator.next();
            Integer soundLoadID = _soundMap.get(key);
            // The Integer is unboxed here, so the comparison is by value.
            if (soundLoadID == _chatNotificationSound_LoadID)
                continue; //Don't remove current chat notification sound.

            Integer loadStatus = _soundLoadStatus.get(soundLoadID);
            if (loadStatus != null && loadStatus.equals(LOADED_SUCCESSFULLY))
            {
                if (App.LogToConsole)
                    Log.d(TAG, "clearTemporarySounds(): Unloading sound for soundLoadID " + soundLoadID + " from SoundPool.  systemSoundID=" + key);
                boolean success = _soundPool.unload(soundLoadID);
                if (!success)
                {
                    LogUtil.logDebug(MWLogSubType.Sound, TAG, "clearTemporarySounds(): Unload of sound for soundLoadID " + soundLoadID + " failed.  Already unloaded previously (by system?).  SystemSoundID=" + key);
                }

                _soundLoadStatus.remove(soundLoadID);

                // Removing through the key-set iterator also removes the entry from _soundMap, so
                // a later playSound for this ID loads it again.
                iterator.remove();
            }
        }
    }

    public static void clear()
    {
        LogUtil.logInformation(MWLogSubType.Sound, TAG, "clear()");

        // After release the pool is set to null so the next initSoundPool builds a new one; until
        // then the load and play methods cannot be used.
        if (_soundPool != null)
        {
            if (_streamID != 0)
                _soundPool.stop(_streamID);
            // Detaching the listener before release prevents status writes for a pool that is
            // going away.
            _soundPool.setOnLoadCompleteListener(null);
            _soundPool.release();
            _soundPool = null;
        }
        if (_soundMap != null)
            _soundMap.clear();
        if (_soundLoadStatus != null)
            _soundLoadStatus.clear();
        _chatNotificationSound_LoadID = INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID;
    }

    //endregion

}//end class
