/*
 * Keeps the shared state of the native extension in static fields: the FREContext, package and app
 * names, and a cached preferences file. Most helpers depend on setFREContext having been called
 * first. dispatchEvent sends string-coded events back to the AIR side. runOnTheUIThread posts work
 * to the activity's UI thread, and the toast helpers use it. getDialogBuilder and the string
 * settings helpers read the activity from that same context, so calling them without a context
 * fails or returns defaults.
 */
package com.galnefen.ane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import com.adobe.fre.FREContext;

public class AIR {
    
    private static String _packageName;
    private static String _appName;
    /**
     * Null until setFREContext and again after dispose; while null, events are dropped and UI work
     * is skipped.
     */
    private static FREContext mFreContext = null;

    public static int NOTIFICATION_ID = 101;
    /**
     * Applied only on API 22 and later, in getDialogBuilder.
     */
    public static int ALERT_DIALOG_THEME = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    private static SharedPreferences _settings;
    public static DBManager DbManager = null;

    public static void setFREContext(final FREContext ctx) {
        mFreContext = ctx;
    }

    public static FREContext getFREContext() {
        return mFreContext;
    }

    public static String getPackageName() {
        return _packageName;
    }
    public static void setPackageName(String packageName) {
        _packageName = packageName;
    }

    public static String getAppName() {
        return _appName;
    }
    public static void setAppName(String appName) {
        _appName = appName;
    }
    
    /**
     * Codes passed as the code argument of dispatchEvent; DBManager sends EVENT_TITLE_LIST_UPDATED
     * with empty data.
     */
    public static final String EVENT_RAW_DATA = "elibdata";
    public static final String EVENT_PROGRESS = "elibprog";
    public static final String EVENT_INFO = "elibinfo";
    public static final String EVENT_ERROR = "eliberror";
    public static final String EVENT_DOWNLOAD_STATE_CHANGE = "dlstate";
    public static final String EVENT_TITLE_LIST_UPDATED = "ttllstupdtd";
    public static final String EVENT_QR_SCAN_RESULT = "qrscan";
    public static final String EVENT_DIALOG_RESULT = "dldrslt";
    public static final String INPUTBOX_RESULT = "inbres";

    /**
     * Drops the event silently when no context is set, so events sent before setFREContext or
     * after dispose are lost.
     */
    public static void dispatchEvent(String code, String data) {
        if (mFreContext != null) {
            mFreContext.dispatchStatusEventAsync(code, data);
        }
    }

    /**
     * Clears only the context; the cached settings and the package and app names stay set.
     */
    public static void dispose() {
        mFreContext = null;
    }

    /**
     * Does nothing when the context or its activity is missing; an exception thrown while posting
     * is logged, not rethrown.
     */
    public static void runOnTheUIThread(Runnable runnable) {
        try {
            if (mFreContext != null && mFreContext.getActivity() != null) {
                mFreContext.getActivity().runOnUiThread(runnable);
            }
        }
        catch (Exception ex) {
            Logger.Write(AIR.class.getSimpleName(), ex);
        }
    }

    public static AlertDialog.Builder getDialogBuilder() {
	        // On API 22 and later the builder gets ALERT_DIALOG_THEME, and on older versions the
	        // activity's default theme. With no context set this throws instead of returning.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
	            return new AlertDialog.Builder(mFreContext.getActivity(), ALERT_DIALOG_THEME);
	        else
	        	return new AlertDialog.Builder(mFreContext.getActivity());
    }
    
    public static void showToast(final String text) {
        runOnTheUIThread(new Runnable() {
            public void run() {
                // Reads mFreContext when the runnable runs, not when showToast was called.
                Toast.makeText(mFreContext.getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    public static void showToast(final String text, final int duration) {
        runOnTheUIThread(new Runnable() {
            public void run() {
                // duration is passed straight to Toast, for example Toast.LENGTH_LONG.
                Toast.makeText(mFreContext.getActivity(), text, duration).show();
            }
        });
    }

    /**
     * Created on first use and then cached, so the first call needs a live context. The file is
     * private to the app.
     */
    private static SharedPreferences getSettings() {
        if (_settings == null) {
            _settings = mFreContext.getActivity().getApplicationContext().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        }
        return _settings;
    }
    /**
     * Returns null when the key is missing or the read fails; the failure is not logged.
     */
    public static String getSetting(String key) {
        String value = null;
        try {
            value = getSettings().getString(key, null);
        } catch (Exception ex) {

        }
        return value;
    }

    /**
     * Returns defaultValue when the key is missing or the read throws; unlike the one-argument
     * form, failures are logged.
     */
    public static String getSetting(String key, String defaultValue) {
        try {
            defaultValue = getSettings().getString(key, defaultValue);
        } catch (Exception ex) {
            Logger.Write("AIR.getSetting", ex);
        }
        return defaultValue;
    }

    /**
     * apply() writes asynchronously; a failure, such as having no context on first use, is
     * silently ignored.
     */
    public static void setSetting(String key, String value) {
        try {
            SharedPreferences.Editor editor = getSettings().edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception ex) {

        }
    }
    
    public static class DownloadState {
        public static final String START = "dlstrt";
        public static final String FINISH = "dlend";
        public static final String ERROR = "dlerr";
    }
}
