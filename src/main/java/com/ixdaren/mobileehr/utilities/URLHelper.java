package com.ixdaren.mobileehr.utilities;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.dataaccess.Store;

import java.net.URI;
import java.util.Locale;

/**
 * The addresses of the web service and of the files it serves, all derived from one setting: the
 * service URL (https://host[:port]/path/), kept in the preferences store (Store.getStore()) under
 * SERVICE_URL_KEY, with R.string.default_service_url as its default. Every connection is an
 * HttpsURLConnection, so the URL must be https.
 * <p>
 * The internet probe (WebServiceUtil.hasInternetConnection) is a setting the same way:
 * INTERNET_PROBE_HOST_KEY / INTERNET_PROBE_PORT_KEY, defaults R.string.default_internet_probe_host
 * and R.integer.default_internet_probe_port.
 */
public class URLHelper {

    /**
     * Store key of the service URL, e.g. "https://localhost:8443/Service.svc/".
     */
    public static final String SERVICE_URL_KEY = "ServiceURL";
    /**
     * Store key (String) of the host the internet probe connects to.
     */
    public static final String INTERNET_PROBE_HOST_KEY = "InternetProbeHost";
    /**
     * Store key (int) of the port the internet probe connects to.
     */
    public static final String INTERNET_PROBE_PORT_KEY = "InternetProbePort";

    private static final int DEFAULT_HTTPS_PORT = 443;

    /**
     * The service URL, always ending in "/": operations are appended to it directly.
     */
    public static String getMidwifeServiceURL() {
        String url = Store.getStore().getString(SERVICE_URL_KEY, null);
        if (TextUtils.isEmpty(url)) {
            url = App.AppContext.getString(R.string.default_service_url);
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    private static URI getServiceURI() {
        return URI.create(getMidwifeServiceURL());
    }

    /**
     * The site root of the service, "https://host[:port]", without a trailing "/".
     */
    public static String getBaseURL() {
        URI uri = getServiceURI();
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    /**
     * The service's host name alone: no scheme, port or path.
     */
    public static String getURLOnlyMinusPort() {
        return getServiceURI().getHost();
    }

    /**
     * The service's port: the one in the URL, or 443.
     */
    public static int getHttpPort() {
        int port = getServiceURI().getPort();
        return port > 0 ? port : DEFAULT_HTTPS_PORT;
    }

    public static String getInternetProbeHost() {
        String host = Store.getStore().getString(INTERNET_PROBE_HOST_KEY, null);
        return TextUtils.isEmpty(host) ? App.AppContext.getString(R.string.default_internet_probe_host) : host.trim();
    }

    public static int getInternetProbePort() {
        SharedPreferences store = Store.getStore();
        return store.contains(INTERNET_PROBE_PORT_KEY) ?
                store.getInt(INTERNET_PROBE_PORT_KEY, 0) :
                App.AppContext.getResources().getInteger(R.integer.default_internet_probe_port);
    }

    /**
     * The payers text file, one payer name a line, at the site root.
     */
    public static String getPayersFileURL() {
        return getBaseURL() + "/Payers.txt";
    }

    /**
     * The URL that a photo taken on this device gets once uploaded: the image handler with the file
     * name as its "file" parameter, e.g. https://host/GetImage.ashx?file=12-345.png.
     * getFilenameFromURL gives the file name back.
     */
    public static String getImageURL(String photoFilename) {
        return getBaseURL() + "/GetImage.ashx?file=" + photoFilename;
    }

    /**
     * True when the text holds an http or https URL. Null gives false.
     */
    public static boolean containsURL(String s) {
        if (s == null) {
            return false;
        }
        String lower = s.toLowerCase(Locale.US);
        return lower.contains("http://") || lower.contains("https://");
    }

    /**
     * The stored image URL in downloadable form: spaces trimmed, an http URL turned into https
     * (every download is an HttpsURLConnection), and a bare file name turned into getImageURL(name).
     * Null and empty are returned as they are.
     */
    public static String fixImageURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String fixed = url.trim();
        if (fixed.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + fixed.substring(7);
        }
        if (!containsURL(fixed) && !fixed.contains("/")) {
            return getImageURL(fixed);
        }
        return fixed;
    }

    /**
     * The URL of a PDF answer's file, taken from its dataBlob: the first http(s) URL in it, up to
     * white space or a quote, made https. Null when the blob holds no URL.
     */
    public static String fixPDFURLString(String dataBlob) {
        if (!containsURL(dataBlob)) {
            return null;
        }
        String lower = dataBlob.toLowerCase(Locale.US);
        int http = lower.indexOf("http://");
        int https = lower.indexOf("https://");
        int start = (http < 0) ? https : (https < 0) ? http : Math.min(http, https);
        int end = start;
        while (end < dataBlob.length() && " \t\r\n\"'<>".indexOf(dataBlob.charAt(end)) < 0) {
            end++;
        }
        return fixImageURL(dataBlob.substring(start, end));
    }

    /**
     * The local file name for a URL: the value of its "file" query parameter when it has one
     * (handler URLs such as .../GetImage.ashx?file=12-345.png), otherwise the last segment of its
     * path. Null for null or empty input, "" when the URL names no file.
     */
    public static String getFilenameFromURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String s = url.trim();
        int query = s.indexOf('?');
        if (query >= 0) {
            for (String parameter : s.substring(query + 1).split("&")) {
                int equals = parameter.indexOf('=');
                if (equals > 0 && parameter.substring(0, equals).equalsIgnoreCase("file")) {
                    return parameter.substring(equals + 1);
                }
            }
            s = s.substring(0, query);
        }
        int hash = s.indexOf('#');
        if (hash >= 0) {
            s = s.substring(0, hash);
        }
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            int pathStart = s.indexOf('/', scheme + 3);
            s = pathStart < 0 ? "" : s.substring(pathStart);
        }
        return s.substring(s.lastIndexOf('/') + 1);
    }

    /**
     * The file name of an answer's thumbnail image URL, or "" when it has none.
     */
    public static String getImageFilenameFromURL(String thumbNailImage) {
        String filename = getFilenameFromURL(thumbNailImage);
        return filename == null ? "" : filename;
    }
}
