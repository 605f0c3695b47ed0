/*
 * Static wrappers that construct platform objects available only from certain API levels: a
 * notification channel, a fingerprint crypto object, a key-generation spec builder, and a
 * content-capture query on a WriteBox. Each is marked with @RequiresApi, so callers must check
 * Build.VERSION.SDK_INT before calling.
 */
package com.ixdaren.mobileehr.app;

import android.app.NotificationChannel;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import androidx.annotation.RequiresApi;

import com.ixdaren.mobileehr.components.WriteBox;

import java.security.Signature;

public final class ApiCompatHelper {

	public static void placeholder() {}

    @RequiresApi(Build.VERSION_CODES.O )
	public static NotificationChannel createNotificationChannel(
			String id,
			CharSequence name,
			int importance) {
		return new NotificationChannel(id, name, importance);

	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	public static FingerprintManager.CryptoObject createCryptoObject(Signature signature ) {
		return new FingerprintManager.CryptoObject( signature );
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	public static KeyGenParameterSpec.Builder createKeyGenParameterSpecBuilder(
			String keystoreAlias,
			int purposes) {
		// Returns the builder without calling build(), so the caller can add further settings
		// before building the spec.
		return new KeyGenParameterSpec.Builder( keystoreAlias, purposes );

	}

	public static void placeholderAgain() {}

	@RequiresApi(api = Build.VERSION_CODES.Q /* 29 */)
	public static boolean isWriteBoxImportantForContentCapture( WriteBox writeBox ) {
		return writeBox.isImportantForContentCapture();
	}

}
