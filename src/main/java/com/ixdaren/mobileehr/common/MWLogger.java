package com.ixdaren.mobileehr.common;

import android.util.Log;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * An instance logger. Every message goes to the app's log through LogUtil. A logger made with
 * keepLogBuffer true (the process-wide one from WebServiceUtil.getLogger()) also appends each line to
 * a log buffer, which is uploaded as the "LogMessage" transaction and sent with error reports.
 * <p>
 * The trailing boolean of some overloads (alwaysToConsole) also writes the line to the console when
 * App.LogToConsole is off.
 */
public class MWLogger
{
    private final boolean _keepLogBuffer;
    private final StringBuilder _logBuffer = new StringBuilder();

    public MWLogger(boolean keepLogBuffer)
    {
        _keepLogBuffer = keepLogBuffer;
    }

    // ** Logging **

    public void logDebug(MWLogSubType subType, String tag, String msg)
    {
        logDebug(subType, tag, msg, false);
    }

    public void logDebug(MWLogSubType subType, String tag, String msg, boolean alwaysToConsole)
    {
        LogUtil.logDebug(subType, tag, msg);
        record("D", tag, msg, true, alwaysToConsole);
    }

    public void logDebug(String tag, String msg)
    {
        logDebug(tag, msg, false);
    }

    public void logDebug(String tag, String msg, boolean alwaysToConsole)
    {
        LogUtil.logDebug(tag, msg);
        record("D", tag, msg, true, alwaysToConsole);
    }

    public void logInfo(MWLogSubType subType, String tag, String msg)
    {
        logInfo(subType, tag, msg, false);
    }

    public void logInfo(MWLogSubType subType, String tag, String msg, boolean alwaysToConsole)
    {
        LogUtil.logInformation(subType, tag, msg);
        record("I", tag, msg, true, alwaysToConsole);
    }

    public void logInfo(String tag, String msg)
    {
        logInfo(tag, msg, false);
    }

    public void logInfo(String tag, String msg, boolean alwaysToConsole)
    {
        LogUtil.logInformation(tag, msg);
        record("I", tag, msg, true, alwaysToConsole);
    }

    /**
     * Logs the message whatever the verbosity switch of its sub type says.
     */
    public void logAll(MWLogSubType subType, String tag, String msg)
    {
        logAll(subType, tag, msg, false);
    }

    public void logAll(MWLogSubType subType, String tag, String msg, boolean alwaysToConsole)
    {
        LogUtil.logInformation(tag, subType + ": " + msg);
        record("I", tag, msg, true, alwaysToConsole);
    }

    public void logWarning(String tag, String msg)
    {
        logWarning(tag, msg, false);
    }

    public void logWarning(String tag, String msg, boolean alwaysToConsole)
    {
        LogUtil.logWarning(tag, msg);
        record("W", tag, msg, true, alwaysToConsole);
    }

    public void logError(String tag, String msg)
    {
        logError(tag, msg, false);
    }

    public void logError(String tag, String msg, boolean alwaysToConsole)
    {
        LogUtil.logError(tag, msg);
        record("E", tag, msg, true, alwaysToConsole);
    }

    public void logException(String tag, String msg, Throwable e)
    {
        logException(tag, msg, e, true, false);
    }

    public void logException(String tag, String msg, Throwable e, boolean alwaysToConsole)
    {
        logException(tag, msg, e, true, alwaysToConsole);
    }

    /**
     * toBuffer false keeps the exception out of the log buffer (it still reaches the app's log).
     */
    public void logException(String tag, String msg, Throwable e, boolean toBuffer, boolean alwaysToConsole)
    {
        LogUtil.logException(tag, msg, e);
        record("E", tag, msg + (e != null ? " - " + e : ""), toBuffer, alwaysToConsole);
    }

    /**
     * Writes the message to the log buffer only.
     */
    public void logToBuffer(String tag, String msg)
    {
        record("I", tag, msg, true, false);
    }

    /**
     * Logs the body of a failed connection's error stream. The connection may be null, e.g. when the
     * request failed before it was opened.
     */
    public void logErrorStreamOfConnection(HttpsURLConnection urlConnection)
    {
        if (urlConnection == null)
            return;

        logErrorFromErrorStream(getStringFromErrorStream(urlConnection.getErrorStream()));
    }

    /**
     * Reads a connection's error stream as text. A null stream, or one that cannot be read, gives null.
     */
    public String getStringFromErrorStream(InputStream errorStream)
    {
        if (errorStream == null)
            return null;

        StringBuilder text = new StringBuilder();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null)
                text.append(line).append('\n');
            reader.close();
        }
        catch (IOException e)
        {
            logWarning("MWLogger", "getStringFromErrorStream(): error reading the error stream - " + e.getMessage());
        }
        finally
        {
            try
            {
                errorStream.close();
            }
            catch (IOException ignored)
            {
            }
        }
        return text.toString();
    }

    public void logErrorFromErrorStream(String errorStreamText)
    {
        if (errorStreamText != null && !errorStreamText.isEmpty())
            logError("MWLogger", "Error stream: " + errorStreamText);
    }

    // ** Log buffer **

    /**
     * The live buffer, not a copy: callers consume it with delete().
     */
    public StringBuilder getLogBuffer()
    {
        return _logBuffer;
    }

    public void clearLogBuffer()
    {
        synchronized (_logBuffer) {
            _logBuffer.setLength(0);
        }
    }

    public void insert(int offset, String s)
    {
        synchronized (_logBuffer) {
            _logBuffer.insert(offset, s);
        }
    }

    public int indexOf(String s)
    {
        synchronized (_logBuffer) {
            return _logBuffer.indexOf(s);
        }
    }

    private void record(String level, String tag, String msg, boolean toBuffer, boolean alwaysToConsole)
    {
        if (alwaysToConsole && !App.LogToConsole)
            Log.println("E".equals(level) ? Log.ERROR : "W".equals(level) ? Log.WARN : Log.INFO, tag, msg);

        if (!_keepLogBuffer || !toBuffer)
            return;

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (_logBuffer) {
            _logBuffer.append(time).append(' ').append(level).append(' ').append(tag).append(": ").append(msg).append('\n');
        }
    }
}
