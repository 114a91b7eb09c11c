/*
 * Calls the extension's functions by name through the AirHost harness. It then checks what each
 * call leaves behind, as Robolectric's shadows record it: toasts, dialogs and taps on their
 * buttons, started intents, status events collected in host.events, files in the content directory
 * and camera opens. Every test starts from the state that HostTestBase resets. Several tests rely
 * on the order of calls within them, such as a dialog being shown before it is tapped, or
 * setGlobalVars coming before the title-list and download calls.
 */
package com.galnefen.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import com.adobe.fre.FREObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import air.com.sbbooks.mars.mylib.GetVersionCode;

public class FunctionsTest extends HostTestBase {

    @Test
    public void showToastIsShortForZeroAndLongOtherwise() throws Exception {
        // Only durations 0 and 2 are tried: 0 must give Toast.LENGTH_SHORT and 2 must give
        // Toast.LENGTH_LONG.
        host.call("showToast", "Short one", 0);
        assertEquals("Short one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        host.call("showToast", "Long one", 2);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void getContentDirectorySetsAndReturnsTheNamedFilesDir() throws Exception {
        // The expected path is read from the activity itself, so the test holds wherever
        // Robolectric places external storage; the function must both return that path and store
        // it in AppGlobals.
        String books = host.activity.getExternalFilesDir("books").getAbsolutePath();
        assertEquals(books, host.call("getContentDirectory", "books").getAsString());
        assertEquals(books, AppGlobals.CONTENT_DIRECTORY);
    }

    @Test
    public void getExternalStorageDirectoryReturnsThePath() throws Exception {
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                host.call("getExternalStorageDirectory").getAsString());
    }

    @Test
    public void getTitleListXmlImportsBooklistOnNewDatabase() throws Exception {
        host.call("setGlobalVars", "elib", "http://127.0.0.1:1/titleinfo", "elibapp");
        // The booklist is written to AppGlobals.CONTENT_DIRECTORY as it stands after
        // setGlobalVars, which is where the import must find it.
        File booklist = new File(AppGlobals.CONTENT_DIRECTORY, "booklist.xml");
        // The import must rename productid to titleid, put external before totalpages, and turn a
        // sizetotal of 2048 into "2.0 KB" (2048 / 1024 = 2.0).
        Files.write(booklist.toPath(), ("<titles><title productid=\"OLD-7\" name=\"Old Book\" folder=\"old7\" isbn=\"42\""
                + " image=\"old.png\" totalpages=\"12\" sizetotal=\"2048\" external=\"false\" /></titles>").getBytes());

        String xml = host.call("getTitleListXml").getAsString();
        // Passing xml as the message shows the whole list when the prefix does not match.
        assertTrue(xml, xml.startsWith("<list><title titleid=\"OLD-7\" name=\"Old Book\" folder=\"old7\" isbn=\"42\""));
        assertTrue(xml, xml.contains("image=\"old.png\" external=\"false\" totalpages=\"12\" sizetotal=\"2.0 KB\""));
        // After the import the booklist file must no longer exist.
        assertFalse(booklist.exists());
    }

    @Test
    public void getTitleListXmlWithoutBooklistIsEmptyList() throws Exception {
        host.call("setGlobalVars", "elib", "http://127.0.0.1:1/titleinfo", "elibapp");
        assertEquals("<list></list>", host.call("getTitleListXml").getAsString());
    }

    @Test
    public void getTitleListXmlWithBrokenBooklistIsEmptyList() throws Exception {
        host.call("setGlobalVars", "elib", "http://127.0.0.1:1/titleinfo", "elibapp");
        // The trailing "<" makes the XML malformed, yet the call must still answer with an empty
        // list.
        Files.write(new File(AppGlobals.CONTENT_DIRECTORY, "booklist.xml").toPath(), "<titles><title productid=\"A\" /><".getBytes());
        // A one-element array lets the lambda hand its result back to the test thread.
        String[] xml = new String[1];
        // The call runs on a daemon thread that is joined for at most 20 seconds, so a hanging
        // parse fails the test instead of blocking the run; an exception inside also leaves xml[0]
        // null and fails the assert.
        Thread call = new Thread(() -> {
            try {
                xml[0] = host.functions.get("getTitleListXml").call(host.context, new FREObject[0]).getAsString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        call.setDaemon(true);
        call.start();
        call.join(20000);
        assertEquals("<list></list>", xml[0]);
    }

    @Test
    public void showDialogTypes() throws Exception {
        // Arguments after the name are dialog type, dialog id, title, message, the two button
        // texts and progress; type 0 is a plain message.
        host.call("showDialog", 0, 1, "Note", "Saved.", "", "", 0);
        assertEquals("Saved.", shownAlert().getMessage());

        host.call("showDialog", 1, 7, "Sure?", "Remove it?", "Yes", "No", 0);
        // Tapping Yes answers the first question; the question is then shown again so that No can
        // be tapped after the progress steps.
        host.tap("Yes");
        host.call("showDialog", 1, 7, "Sure?", "Remove it?", "Yes", "No", 0);

        host.call("showDialog", 2, 3, "Copying", "Wait", "", "", 10);
        ProgressDialog progress = (ProgressDialog) host.showingDialog();
        // A later call with the same type and id must update the dialog already showing, not open
        // another one; at 100 that dialog closes.
        host.call("showDialog", 2, 3, "Copying", "Wait", "", "", 60);
        assertTrue(progress == host.showingDialog() && progress.isShowing());
        host.call("showDialog", 2, 3, "Copying", "Wait", "", "", 100);
        assertFalse(progress.isShowing());
        // The answer carries the id of the question, not that of the later progress calls.
        host.tap("No");
        // Both answers to question 7 must arrive, even though progress calls with id 3 came in
        // between.
        assertTrue(host.events.toString(), host.events.contains("dldrslt 7|yes") && host.events.contains("dldrslt 7|no"));

        host.call("showDialog", 3, 4, "Loading", "Wait", "", "", 0);
        // Type 3 gives an indeterminate progress dialog.
        ProgressDialog indeterminate = (ProgressDialog) host.showingDialog();
        assertTrue(indeterminate.isIndeterminate());
        host.call("showDialog", 0, 1, "Note", "Also open", "", "", 0);
        Dialog info = host.showingDialog();
        // Type -1 must close the indeterminate dialog and also the message dialog opened over it.
        host.call("showDialog", -1, 0, "", "", "", "", 0);
        assertFalse(indeterminate.isShowing() || info.isShowing());
    }

    @Test
    public void openFileViewsWithMimeTypeOrTellsWhy() throws Exception {
        File pdf = new File(host.activity.getFilesDir(), "book.pdf");
        // One byte is enough, since the files only need to exist.
        Files.write(pdf.toPath(), new byte[]{1});
        host.call("openFile", pdf.getPath());
        Intent view = host.startedActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(pdf.getPath(), view.getData().getPath());
        File spaced = new File(host.activity.getFilesDir(), "my book.pdf");
        Files.write(spaced.toPath(), new byte[]{1});
        // A space in the file name must not stop the type from being found from the extension.
        host.call("openFile", spaced.getPath());
        assertEquals("application/pdf", host.startedActivities.get(1).getType());
        File unknownType = new File(host.activity.getFilesDir(), "notes.qqq");
        Files.write(unknownType.toPath(), new byte[]{1});
        host.call("openFile", unknownType.getPath());
        // An unknown extension still starts a view of the file; only its data path is checked.
        assertEquals(unknownType.getPath(), host.startedActivities.get(2).getData().getPath());

        host.call("openFile", pdf.getPath() + ".gone");
        assertEquals("Cannot locate the file. It may have been moved or deleted.", ShadowToast.getTextOfLatestToast());
        File noExtension = new File(host.activity.getFilesDir(), "book");
        Files.write(noExtension.toPath(), new byte[]{1});
        // An existing file with no extension is refused with its own toast.
        host.call("openFile", noExtension.getPath());
        assertEquals("Invalid file type.", ShadowToast.getTextOfLatestToast());

        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // when no activity matches the intent, and this must surface as a "No Application Found"
        // alert.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        host.call("openFile", pdf.getPath());
        assertEquals("No Application Found", shownAlert().getTitle());
    }

    @Test
    public void dataKeyIsAndroidIdAndUuidIsBuiltFromItAndCached() throws Exception {
        // The data key comes back in lower case and must reappear upper-cased before the "|" of
        // the URL-safe Base64 UUID.
        assertEquals("5f2b8c1d9e3a4760", host.call("GetDataKey").getAsString());
        String uuid = host.call("GetDeviceUuid").getAsString();
        assertTrue(new String(Base64.decode(uuid, Base64.URL_SAFE)).startsWith("5F2B8C1D9E3A4760|"));
        // With the in-memory UUID cleared, the next call must still return the same string.
        AppGlobals.DEVICE_UUID = null;
        assertEquals(uuid, host.call("GetDeviceUuid").getAsString());
    }

    @Test
    public void getDeviceDetailsGivesStatusBarHeight() throws Exception {
        JSONObject details = new JSONObject(host.call("GetDeviceDetails").getAsString());
        // Only a positive status bar height is checked.
        assertTrue(details.getInt("statusbarheight") > 0);
    }

    @Test
    public void inputBoxSendsTheCodeUppercased() throws Exception {
        host.call("setGlobalVars", "elib", "http://127.0.0.1:1/titleinfo", "elibapp");
        // The id "inputbox" must open the "Add New" prompt.
        host.call("downloadNewTitle", "inputbox");
        assertEquals("Add New", shownAlert().getTitle());
        // Typing "-x" must leave the field empty, while "ab12" is accepted and sent back
        // upper-cased in an "inbres" event.
        host.type("-x");
        assertEquals("", ((EditText) shownAlert().getView()).getText().toString());
        host.type("ab12");
        host.tap("Add");
        assertTrue(host.events.toString(), host.events.contains("inbres AB12"));
    }

    @Test
    public void getVersionCodePrintsTheVersion() {
        // System.out is swapped for a buffer and restored in finally, so later tests print
        // normally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            GetVersionCode.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("0.0.9", printed.toString().trim());
    }

    @Test
    public void registerStartsRegisterActivity() throws Exception {
        assertEquals("OK", host.call("register").getAsString());
        // The call returns "OK", and the first started intent must target RegisterActivity.
        assertEquals(RegisterActivity.class.getName(), host.startedActivities.get(0).getComponent().getClassName());
    }

    @Test
    public void destroyingAirActivityDismissesPleaseWait() throws Exception {
        // A bound ServerSocket that never accepts leaves the title-info request unanswered, so the
        // please-wait dialog stays up; try-with-resources closes the socket afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            host.call("setGlobalVars", "elib", "http://127.0.0.1:" + silent.getLocalPort() + "/titleinfo", "elibapp");
            host.call("downloadNewTitle", "SB-1");
            Dialog wait = host.showingDialog();
            assertTrue(wait.isShowing());
            // Taking the AIR activity through pause, stop and destroy must dismiss that dialog.
            host.air.pause().stop().destroy();
            assertFalse(wait.isShowing());
        }
    }

    @Test
    public void noStatusEventReachesHostAfterDispose() throws Exception {
        host.call("showDialog", 1, 7, "Sure?", "Remove it?", "Yes", "No", 0);
        // After dispose, a tap on the open question must not send any status event.
        host.context.dispose();
        host.tap("Yes");
        assertTrue(host.events.toString(), host.events.isEmpty());
    }

    /** Counts the cameras opened. */
    @Implements(Camera.class)
    public static class CountingCamera extends ShadowCamera {
        /**
         * The counter is static, so its value outlives a test; the qrscan test sets it to 0 before
         * use.
         */
        static int opened;

        @Implementation
        protected static Camera open(int cameraId) {
            opened++;
            // Delegates to ShadowCamera, so the usual shadow camera is still returned.
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = CountingCamera.class)
    public void qrScanSendsTheScannedText() throws Exception {
        CountingCamera.opened = 0;
        host.showQrCode("T-100");
        host.call("scaneQRcode");
        assertEquals("[qrscan T-100]", host.events.toString());
        // After the scan the scanner activity must be finished, and exactly one camera must have
        // been opened.
        assertTrue(host.scanner.isDestroyed());
        assertEquals("camera opened once after the grant", 1, CountingCamera.opened);
    }

    @Test
    public void refusedCameraClosesScannerWithoutResult() throws Exception {
        // Without the showQrCode step that the previous test makes, the scanner must close and
        // send no event.
        host.call("scaneQRcode");
        assertTrue(host.scanner.isDestroyed());
        assertTrue(host.events.toString(), host.events.isEmpty());
    }
}
