/*
 * Turns a file extension into a MIME type, checking a fixed table first and falling back to
 * Android's MimeTypeMap for anything it lacks.
 */
package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MIMEUtil {

    /**
     * Keys are lowercase and carry no dot, matching the normalised extension built below.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("png", "image/png");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("gif", "image/gif");
        TYPES.put("bmp", "image/bmp");
        TYPES.put("webp", "image/webp");
        TYPES.put("heic", "image/heic");
        TYPES.put("pdf", "application/pdf");
        TYPES.put("txt", "text/plain");
    }

    /**
     * The content type for a file extension, with or without its leading dot (".png" or "png").
     * Null when unknown.
     */
    public static String getContentTypeForExtension(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        // Only one leading dot is dropped, so "..png" becomes ".png" and misses the table.
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        // Locale.US keeps case folding independent of the device locale, so "GIF" becomes "gif"
        // even under a Turkish locale.
        ext = ext.toLowerCase(Locale.US);
        String type = TYPES.get(ext);
        if (type == null) {
            // This may still be null for extensions the platform does not know.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type;
    }
}
