/*
 * Static logging gate: when Enabled is off nothing is logged. Exceptions go to logcat and, while
 * WriteErrorLog is on, are appended with a timestamp to the error log file; any other value is
 * written to logcat with a marker.
 */
package com.galnefen.ane;

import android.text.format.DateFormat;
import android.util.Log;

import com.galnefen.ane.utils.FileUtils;

import java.util.Calendar;
import java.util.Locale;

public class Logger {

    public static boolean Enabled = true;
    public static boolean WriteErrorLog = true;
    private static final String APP_PREFIX = "[Elib App] ";

    public static void Write(Object classObject, Object value) {

        if (!Enabled)
            return;

        // Both branches pass a String, so the call resolves to the String overload below instead
        // of recursing; a non-String object logs under its class's simple name.
        if(!(classObject instanceof String))
            Write(classObject.getClass().getSimpleName(), value);
        else
            Write(String.valueOf(classObject), value);
    }

    /**
     * Writes the value to logcat under the given tag; exceptions are also appended to the error log file.
     * @param className Tag to log under
     * @param value Value to log to Logcat
     */
    public static void Write(String className, Object value) {
        if (!Enabled)
            return;

        if (value instanceof Exception)
        {

            Exception e = (Exception) value;
            e.printStackTrace();
            // Logcat gets only the message; the stack trace goes out through printStackTrace
            // above.
            Log.w(className, APP_PREFIX + e.getMessage());

            if (WriteErrorLog) {
                // File line format: "[timestamp] Class: message -> exception.toString()".
                String log = "[" + getFormatedDate(System.currentTimeMillis()) + "] " + className + ": " + e.getMessage() + " -> " + e.toString();
                FileUtils.WriteLogFile(log);
            }
        }
        else
        {
            Log.w(className, APP_PREFIX + "#============# " + value);
        }
    }

    private static String getFormatedDate(long timeStamp)
    {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timeStamp);
        // "hh" is the 12-hour hour with "aa" giving the AM/PM marker, both formatted under
        // Locale.ENGLISH.
        return DateFormat.format("dd-MM-yyyy hh:mm:ss aa", cal).toString();
    }
}
