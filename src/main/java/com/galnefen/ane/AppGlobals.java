/*
 * Holds process-wide configuration and shared objects as public static fields that other classes
 * read and write directly. For example, CONTENT_DIRECTORY must be set before DBManager is first
 * built, because the database path is derived from it.
 */
package com.galnefen.ane;

import android.os.Environment;

import com.android.volley.RequestQueue;

public class AppGlobals {
    public static Object AppNotificationChannel;
    public static String NOTIFICATION_CHANNEL_ID;
    public static String NOTIFICATION_DESCRIPTION;

    public final class InfoStrings {
        public static final String err_no_content_dir = "Content directory not set.";
        public static final String err_no_locate_content_dir = "Could not locate the content directory to delete.";
        public static final String invalid_id = "Invalid Title Id.";
    }
    /**
     * Evaluated once, when this class is first loaded.
     */
    public static String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String INDEX_FILE = "index.lst";
    public static String ERROR_LOG_FILE = "errorlog.txt";
    public static String DEVICE_UUID = null;
    public static String DATA_KEY = null;
    public static String TITLE_INFO_URL = null;
    public static String CONTENT_DIRECTORY = null;
    public static String USER_AGENT_NAME = "elibapp";
    public static String TITLE_LIST_FILE = "booklist.xml";

    /**
     * Shared Volley request queue; null until some code assigns it.
     */
    public static RequestQueue volleyRequestQueue = null;
}
