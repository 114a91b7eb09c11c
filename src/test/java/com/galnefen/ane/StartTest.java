/*
 * Checks that the extension, started as AirHost does it, gives a LibHelperContext whose function
 * map holds working functions. It also checks that the log function reaches Android's log, as
 * ShadowLog records it, only while setLoggerEnabled has left the logger on.
 */
package com.galnefen.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnefen.ane.functions.ShowToastFunction;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends HostTestBase {

    @Test
    public void initializerFromDescriptorGivesContextWhoseFunctionsRun() throws Exception {
        assertTrue(host.context instanceof LibHelperContext);
        assertTrue(host.context.getFunctions().get("showToast") instanceof ShowToastFunction);
        String root = host.activity.getExternalFilesDir(null).getAbsolutePath();
        // An empty name must give the root external files directory, the one
        // getExternalFilesDir(null) returns.
        assertEquals(root, host.call("getContentDirectory", "").getAsString());
    }

    private boolean logged(String text) {
        // Matches a substring of any recorded message, whatever its tag.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void logWritesTextThroughLogger() throws Exception {
        host.call("log", "first words");
        assertTrue(logged("first words"));
    }

    @Test
    public void setLoggerEnabledTurnsLoggerOffAndOn() throws Exception {
        // HostTestBase turns the logger on before each test, so this test must switch it off
        // itself before checking that nothing is logged.
        host.call("setLoggerEnabled", false);
        host.call("log", "while off");
        assertFalse(logged("while off"));
        host.call("setLoggerEnabled", true);
        host.call("log", "while on");
        assertTrue(logged("while on"));
    }
}
