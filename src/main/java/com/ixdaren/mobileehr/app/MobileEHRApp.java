/*
 * Sets up process-wide state when the application starts, before any activity runs. onCreate
 * installs the uncaught exception handler, configures Realm, fills the static App fields, picks a
 * theme from the Store, registers the connectivity receiver, and adds the LG-specific cleanup on
 * each activity destruction. The remaining overrides call the superclass first and then only log.
 */
package com.ixdaren.mobileehr.app;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWUncaughtExceptionHandler;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.model.realm.MWRealmMigration;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LeakUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.SoundUtil;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class MobileEHRApp extends MultiDexApplication {
  private final String TAG = LogUtil.makeTag(getClass());

  @Override
  public void onCreate() {
    super.onCreate();

    if (App.LogToConsole)
      Log.d(TAG, "onCreate()");

    // Install the uncaught exception handler and initialize Realm when the application starts.
    Thread.setDefaultUncaughtExceptionHandler(new MWUncaughtExceptionHandler());
    // Realm.init must run before the RealmConfiguration is built and set as the default, so this
    // order cannot be swapped.
    Realm.init(this);

    // Set the current schema version so version-controlled model changes are tracked.
    RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().schemaVersion(8L).migration(new MWRealmMigration()).build();
    // When the stored database has a lower schema version than 8, Realm runs MWRealmMigration on
    // open, so any model change needs a higher number here and a matching migration step.
    Realm.setDefaultConfiguration(realmConfiguration);

    LogUtil.logInformation(TAG, "onCreate(): Realm initialized.");


    App.AppContext      = this;
    App.FilesDir        = App.AppContext.getFilesDir();
    App.CacheDir        = App.AppContext.getCacheDir();
    App.IsMaia          = true;

    // A null default means no theme has been saved yet. Then App.IsMHealthCare picks BlueTheme or
    // AppTheme.
    String colorTheme = Store.getStore().getString("ColorThemeName", null);
    if (colorTheme == null) {

      // Set the default theme.
      if (App.IsMHealthCare) { colorTheme = "BlueTheme"; }
      else                   { colorTheme = "AppTheme";  }
    }
    App.ThemeName = colorTheme;

    // Set the theme.
    if (App.ThemeName.equals("BlueTheme")) { App.ThemeResID = R.style.BlueTheme; }
    else                                   { App.ThemeResID = R.style.AppTheme;  }
    this.setTheme(App.ThemeResID);

    if (App.LogToConsole)
      Log.d(TAG, "onCreate(): App.ThemeName=" + App.ThemeName + ", App.ThemeResID=" + App.ThemeResID);

    // Create a RingtoneManager for notification sounds.
    App.RingtoneManager = SoundUtil.createRingtoneManagerForNotifications();

    // Register the broadcast receiver that detects connectivity changes.
    WebServiceUtil.registerConnectivityBroadcastReceiver();

    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

      /**
       * Called when an activity is destroyed.
       */
      @Override
      public void onActivityDestroyed(Activity activity) {
        // The callback runs for every destroyed activity, but the cleanup is limited to LG
        // devices.
        if (DeviceUtil.isLG()) {
          LeakUtil.clearLGBubblePopupHelper();
        }
      }

      @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
      @Override public void onActivityStarted(Activity activity) {}
      @Override public void onActivityResumed(Activity activity) {}
      @Override public void onActivityPaused(Activity activity) {}
      @Override public void onActivityStopped(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    });

    // Set up an empty FingerprintManager AuthenticationCallback.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
      App.EmptyAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {};

  } // end - onCreate()


  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    LogUtil.logInformation(TAG, "onConfigurationChanged()");
  }


  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);

    // The raw trim level is logged without any action, so memory release depends on the rest of
    // the app.
    LogUtil.logInformation(MWLogSubType.Memory, TAG, "onTrimMemory(): level = " + level);
  }


  @Override
  public void onLowMemory() {
    super.onLowMemory();

    LogUtil.logInformation(MWLogSubType.Memory, TAG, "onLowMemory()");
  }


  @Override
  public void onTerminate() {
    super.onTerminate();

    LogUtil.logInformation(TAG, "onTerminate()");
  }

} // end - class MobileEHRApp
