/*
 * Answers questions about the device from system services, display metrics, settings and Build
 * constants. Most methods go through the static App.AppContext, so it must be set before they are
 * called; the screen methods that take an Activity or Context read from it instead. The class
 * keeps no state besides its log tag, and its methods can be called in any order. Several reads
 * that can fail (memory, fingerprint) log the problem and return null or false instead of
 * throwing.
 */
package com.ixdaren.mobileehr.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixdaren.mobileehr.app.App;

/**
 * Facts about the device: network, screen sizes, memory, identity and hardware.
 */
public class DeviceUtil {

    private static final String TAG = LogUtil.makeTag(DeviceUtil.class);

    /**
     * True when the active network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        // getSystemService may return null; that is treated as being offline.
        ConnectivityManager cm = (ConnectivityManager) App.AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetworkInfo is null when there is no default network, which also gives false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static float getAppScreenWidthInDip(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density give dip: 1080 px at density 2.75 is about 392.7 dip.
        return metrics.widthPixels / metrics.density;
    }

    public static float getAppScreenHeightInDip(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }

    public static int getAppScreenWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getAppScreenHeightInPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The size available to the app's windows (the screen less the system bars that are always
     * shown, such as the navigation bar).
     */
    @SuppressWarnings("deprecation")
    public static Point getAppScreenSizeInPixels(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getStatusBarHeightInPixels(Activity activity) {
        // Looks up the framework's own dimension by name; getIdentifier returns 0 when it is not
        // found, and the height is then 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The whole physical screen, system bars included.
     */
    @SuppressWarnings("deprecation")
    public static Point getFullScreenSizeInPixels(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * The screen's diagonal from its pixel size and the display's physical pixel densities.
     */
    @SuppressWarnings("deprecation")
    public static double getFullScreenDiagonalInInches(Activity activity, Point fullScreenSizeInPixels) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // getRealMetrics supplies xdpi and ydpi, the physical pixel densities along each axis,
        // which can differ from each other.
        display.getRealMetrics(metrics);
        double widthInches = fullScreenSizeInPixels.x / (double) metrics.xdpi;
        double heightInches = fullScreenSizeInPixels.y / (double) metrics.ydpi;
        // Pythagoras on the two sides: 1080 x 2340 px at 400 dpi gives 2.7 and 5.85 inches, so
        // sqrt(7.29 + 34.2225) ≈ 6.44 inches.
        return Math.sqrt(widthInches * widthInches + heightInches * heightInches);
    }

    /**
     * App.FullScreenSizeInPixels as "width x height", or null before it is known.
     */
    public static String getFullScreenSizeFormatted() {
        Point size = App.FullScreenSizeInPixels;
        return size == null ? null : size.x + " x " + size.y;
    }

    public static String getAvailableScreenSizeFormatted() {
        // These metrics come from the app's resources, so the size can be smaller than
        // getFullScreenSizeFormatted when system bars are excluded.
        DisplayMetrics metrics = App.AppContext.getResources().getDisplayMetrics();
        return metrics.widthPixels + " x " + metrics.heightPixels;
    }

    /**
     * The device's total RAM in bytes, or null when it cannot be read.
     */
    public static String getTotalSystemMemoryAsString() {
        try {
            ActivityManager am = (ActivityManager) App.AppContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // A totalMem of 0 is read as unknown; otherwise the byte count is returned as a
            // decimal string.
            return memoryInfo.totalMem > 0 ? String.valueOf(memoryInfo.totalMem) : null;
        } catch (Exception e) {
            LogUtil.logException(TAG, "getTotalSystemMemoryAsString(): Error - " + e.getMessage(), e);
            return null;
        }
    }

    public static long getCurrentTotalMemoryOfVM() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getCurrentFreeMemoryOfVM() {
        return Runtime.getRuntime().freeMemory();
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(App.AppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * "SUCCESS", or the name of the problem (e.g. "SERVICE_MISSING").
     */
    public static String getGooglePlayServicesAvailabilityDescription() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // The result is a ConnectionResult code; getErrorString turns any code other than SUCCESS
        // into its constant name.
        int result = availability.isGooglePlayServicesAvailable(App.AppContext);
        return result == ConnectionResult.SUCCESS ? "SUCCESS" : availability.getErrorString(result);
    }

    /**
     * The name the user gave the device, or its manufacturer and model when there is none.
     */
    public static String getFriendlyName() {
        String name = null;
        if (App.AppContext != null) {
            // Settings.Global.DEVICE_NAME exists only from API 25 (N_MR1), so older devices go
            // straight to the Bluetooth name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                name = Settings.Global.getString(App.AppContext.getContentResolver(), Settings.Global.DEVICE_NAME);
            }
            if (TextUtils.isEmpty(name)) {
                name = Settings.Secure.getString(App.AppContext.getContentResolver(), "bluetooth_name");
            }
        }
        // This fallback also covers a null App.AppContext, so the result is never null.
        if (TextUtils.isEmpty(name)) {
            name = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return name;
    }

    @SuppressWarnings("deprecation")
    private static FingerprintManager getFingerprintManager() {
        // FingerprintManager was added in API 23 (M). The null returned below that makes both
        // fingerprint checks report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return (FingerprintManager) App.AppContext.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public static boolean isFingerprintHardwareDetected() {
        try {
            FingerprintManager fm = getFingerprintManager();
            return fm != null && fm.isHardwareDetected();
        } catch (SecurityException e) {
            LogUtil.logException(TAG, "isFingerprintHardwareDetected(): Error - " + e.getMessage(), e);
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean hasEnrolledFingerprints() {
        try {
            FingerprintManager fm = getFingerprintManager();
            return fm != null && fm.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            LogUtil.logException(TAG, "hasEnrolledFingerprints(): Error - " + e.getMessage(), e);
            return false;
        }
    }

    public static boolean hasCamera() {
        // FEATURE_CAMERA_ANY is true for a front, back or external camera.
        return App.AppContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isLG() {
        // A prefix test, so a manufacturer string such as "LGE" also matches.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toUpperCase().startsWith("LG");
    }
}
