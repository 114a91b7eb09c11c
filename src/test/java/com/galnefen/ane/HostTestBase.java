/*
 * Before each test, turns logging on, clears the AppGlobals fields and stops the Volley queue
 * before dropping it. It also nulls the singleton statics by reflection and resets
 * DBManager.isNewDatabase, and only then starts the AirHost. shownAlert gives the shadow of the
 * dialog currently on screen.
 */
package com.galnefen.ane;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import example.AirHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the extension as the example host does. Robolectric keeps static fields between tests,
 * so the extension's globals are set back first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own AirHost.
     */
    protected AirHost host = new AirHost();

    @Before
    public void startHost() throws Exception {
        Logger.Enabled = true;
        AppGlobals.CONTENT_DIRECTORY = null;
        AppGlobals.TITLE_INFO_URL = null;
        AppGlobals.DEVICE_UUID = null;
        AppGlobals.DATA_KEY = null;
        if (AppGlobals.volleyRequestQueue != null) {
            // Stopping the queue before dropping it keeps its dispatcher threads from the previous
            // test from running on.
            AppGlobals.volleyRequestQueue.stop();
            AppGlobals.volleyRequestQueue = null;
        }
        // These fields are private, so they are reset through ReflectionHelpers.
        ReflectionHelpers.setStaticField(HttpDownloadService.class, "currentTitle", null);
        ReflectionHelpers.setStaticField(AIR.class, "_settings", null);
        ReflectionHelpers.setStaticField(DBManager.class, "instance", null);
        DBManager.isNewDatabase = false;
        host.start();
    }

    protected ShadowAlertDialog shownAlert() {
        // Throws ClassCastException when the dialog on screen is not an AlertDialog.
        return shadowOf((AlertDialog) host.showingDialog());
    }
}
