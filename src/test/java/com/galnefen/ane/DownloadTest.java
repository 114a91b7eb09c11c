/*
 * Tests title downloads from start to finish. Each test lays out titles in a temporary folder,
 * serves that folder over HTTP on a free local port, and points the extension at that server
 * through setGlobalVars. It then calls functions by key and waits for a status event such as
 * dlstate dlend|ID or dlerr|ID. Assertions check the files under AppGlobals.CONTENT_DIRECTORY, the
 * title list XML, toasts and dialogs. The before hook has to run first so every download sees the
 * server URL, and the after hook stops the server.
 */
package com.galnefen.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.adobe.fre.FREObject;
import com.galnefen.ane.utils.GenericUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import titleserver.TitleServer;

public class DownloadTest extends HostTestBase {
    /**
     * TemporaryFolder gives each test a fresh server root, which JUnit deletes afterwards, so
     * titles from one test never reach another.
     */
    @Rule
    public TemporaryFolder titles = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and the next line reads the real port back from the
        // bound address.
        server = TitleServer.start(0, titles.getRoot());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/titleinfo";
        // The second argument is the title info URL on the test server, and the call must return
        // true before any download test can run.
        assertTrue(host.call("setGlobalVars", "elib", url, "elibapp").getAsBool());
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
    }

    /** A title on the server: its info file and its files, given as path and content pairs. */
    private void serverTitle(String id, Object... pathsAndContents) throws Exception {
        // Every title folder is named by its id and gets a title.properties with name "Title ID",
        // isbn 111 and cover.png as image, and the tests look for these values in the XML and the
        // toasts.
        File folder = titles.newFolder(id);
        Files.write(new File(folder, "title.properties").toPath(), ("name=Title " + id + "\nisbn=111\ntotalpages=3\nimage=cover.png\n").getBytes());
        // Arguments alternate between a path and its content, so index i is a relative path and i
        // + 1 its bytes; an odd count throws on the last path.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            write(new File(folder, (String) pathsAndContents[i]), (byte[]) pathsAndContents[i + 1]);
        }
    }

    private static void write(File file, byte[] data) throws Exception {
        // Missing parent folders are created so nested paths such as pages/b.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        // Seeding Random with the length makes the content repeat, so bytes(10000) gives the same
        // 10000 bytes on every run and copies built from it compare equal.
        new Random(length).nextBytes(data);
        return data;
    }

    private File local(String path) {
        // Local paths resolve against the content directory, where downloaded titles are expected
        // to land.
        return new File(AppGlobals.CONTENT_DIRECTORY, path);
    }

    private void download(String id, String endEvent) throws Exception {
        host.call("downloadNewTitle", id);
        // The awaited text is the end event and the id joined by a bar, so download("SB-1",
        // "dlend") waits for an event that contains dlend|SB-1.
        host.await(endEvent + "|" + id);
    }

    private List<Integer> progress() {
        List<Integer> values = new ArrayList<>();
        // Progress events look like "elibprog 40", and substring(9) drops the nine-character
        // prefix "elibprog " to leave 40; every event in host.events is scanned.
        for (String e : host.events) if (e.startsWith("elibprog ")) values.add(Integer.parseInt(e.substring(9)));
        return values;
    }

    @Test
    public void titleDownloadsToDiskDatabaseAndEvents() throws Exception {
        // The space in "my pages" is expected to become an underscore on disk, as the next
        // assertion checks.
        serverTitle("SB-1", "a.txt", "alpha".getBytes(), "pages/b.txt", "beta page".getBytes(), "my pages/c.txt", "gamma".getBytes());
        download("SB-1", "dlend");
        assertEquals("gamma", new String(Files.readAllBytes(local("SB-1/my_pages/c.txt").toPath())));

        // The MD5 of the server's file and the downloaded copy must be equal, which proves the
        // bytes match without comparing them directly.
        assertEquals(GenericUtils.getMD5File(new File(titles.getRoot(), "SB-1/a.txt").getPath()), GenericUtils.getMD5File(local("SB-1/a.txt").getPath()));
        assertEquals("beta page", new String(Files.readAllBytes(local("SB-1/pages/b.txt").toPath()), StandardCharsets.UTF_8));
        String xml = host.call("getTitleListXml").getAsString();
        assertTrue(xml, xml.contains("titleid=\"SB-1\" name=\"Title SB-1\" folder=\"SB-1\" isbn=\"111\""));
        assertTrue(xml, xml.contains("image=\"cover.png\""));
        String events = String.join(",", host.events);
        // The regex needs this order: dlstrt for the title, a progress of 100, the title list
        // update, and then dlend directly after that update.
        assertTrue(events, events.matches(".*dlstate dlstrt\\|SB-1,.*elibprog 100,.*ttllstupdtd Title SB-1,dlstate dlend\\|SB-1.*"));
    }

    @Test
    public void partialFileIsResumedWithRange() throws Exception {
        byte[] data = bytes(10000);
        serverTitle("PART-1", "book.bin", data);
        // Only the first 4000 of the 10000 bytes are on disk before the download starts.
        write(local("PART-1/book.bin"), Arrays.copyOf(data, 4000));
        download("PART-1", "dlend");

        assertArrayEquals(data, Files.readAllBytes(local("PART-1/book.bin").toPath()));
        // Progress counts the bytes on disk first; a full fetch would have gone past 100.
        List<Integer> progress = progress();
        // This line expects at least one progress event, because progress.get(0) throws on an
        // empty list.
        assertTrue(progress.toString(), progress.get(0) >= 40);
        assertEquals(100, (int) progress.get(progress.size() - 1));

        // A server that ignores Range sends the whole file with 200: it replaces the partial bytes.
        server.createContext("/whole", exchange -> {
            // The handler sends status 200 with the full length, as a server that ignores Range
            // does.
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        File partial = local("PART-1/whole.bin");
        write(partial, Arrays.copyOf(data, 4000));
        // The download is built here directly, with no listener.
        HttpDownload whole = new HttpDownload("PART-1", "http://127.0.0.1:" + server.getAddress().getPort() + "/whole", partial.getPath(), null);
        // Position 4000 matches the 4000 bytes already on disk.
        whole.setPosition(4000);
        // The assertion right after this line only holds if Start finishes the transfer before it
        // returns.
        whole.Start();
        assertArrayEquals(data, Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void fileFailingItsMd5IsFetchedAgainFromZero() throws Exception {
        byte[] data = bytes(10000);
        serverTitle("BAD-1", "book.bin", data);
        // 4000 zero bytes differ from the server's file, so the MD5 check fails and the file must
        // be fetched again from zero.
        write(local("BAD-1/book.bin"), new byte[4000]);
        download("BAD-1", "dlend");

        assertArrayEquals(data, Files.readAllBytes(local("BAD-1/book.bin").toPath()));
    }

    @Test
    public void updateFetchesOnlyChangedFiles() throws Exception {
        serverTitle("UPD-1", "a.txt", "same".getBytes(), "b.txt", "old".getBytes());
        download("UPD-1", "dlend");
        // A fixed modification time marks a.txt, so if the update rewrote that file, lastModified
        // would no longer be 1000.
        assertTrue(local("UPD-1/a.txt").setLastModified(1000));
        // Only b.txt changes on the server.
        write(new File(titles.getRoot(), "UPD-1/b.txt"), "new text".getBytes());

        download("UPD-1", "dlend");
        assertEquals(1000, local("UPD-1/a.txt").lastModified());
        assertEquals("new text", new String(Files.readAllBytes(local("UPD-1/b.txt").toPath())));
        assertTrue(ShadowToast.showedToast("Title UPD-1 updated."));

        // A third download with nothing changed on the server should only show the no-updates
        // toast.
        download("UPD-1", "dlend");
        assertEquals("No updates are available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void titleWithoutDownloadLocationLeavesTheQueueFree() throws Exception {
        serverTitle("NEXT-1", "a.txt", "next".getBytes());
        // The title queued here has only the content directory and no download location, and it
        // sits ahead of NEXT-1, so NEXT-1 finishing shows the queue moves past it.
        assertTrue(HttpDownloadService.addToTitleQueue(new Title(host.activity, "NOLOC-1", AppGlobals.CONTENT_DIRECTORY + File.separator)));
        download("NEXT-1", "dlend");
        assertEquals("next", new String(Files.readAllBytes(local("NEXT-1/a.txt").toPath())));
    }

    @Test
    public void unknownIdGivesDownloadErrorAndServerText() throws Exception {
        // No folder named NONE exists on the server, so this download is expected to end with
        // dlerr and an alert.
        download("NONE", "dlerr");

        ShadowAlertDialog dialog = shownAlert();
        assertEquals("Error!", dialog.getTitle());
        assertEquals("No title has the id NONE.[351]", dialog.getMessage());
    }

    @Test
    public void abortDownloadStopsTheRunningDownload() throws Exception {
        serverTitle("BIG-1", "big.bin", bytes(1 << 20));
        // This listener replaces the host's listener, so it records events itself and calls
        // abortDownload from inside an event.
        host.context.setStatusEventListener((code, level) -> {
            host.events.add(code + " " + level);
            // progress().size() is 1 only during the first elibprog event, so abortDownload is
            // called once.
            if (code.equals("elibprog") && progress().size() == 1) {
                host.functions.get("abortDownload").call(host.context, new FREObject[0]);
            }
        });
        // The abort should end in dlerr, and dlend must never come.
        download("BIG-1", "dlerr");

        assertTrue(ShadowToast.showedToast("Download aborted: Title BIG-1"));
        assertFalse(host.events.contains("dlstate dlend|BIG-1"));
        assertTrue(local("BIG-1/big.bin").length() < (1 << 20));
    }

    @Test
    public void qrScannedIdIsDownloaded() throws Exception {
        serverTitle("QR-5", "a.txt", "scanned".getBytes());
        // The QR code of QR-5 has to be in place before the call that opens the scanner.
        host.showQrCode("QR-5");
        // An empty id makes the awaited text "dlend|", which dlend|QR-5 contains, and the next
        // line checks the id.
        download("", "dlend");
        assertTrue(host.events.contains("dlstate dlend|QR-5"));
        assertEquals("scanned", new String(Files.readAllBytes(local("QR-5/a.txt").toPath())));
    }

    @Test
    public void deleteTitleAsksThenRemovesFolderAndRow() throws Exception {
        serverTitle("DEL-1", "a.txt", "to delete".getBytes());
        download("DEL-1", "dlend");
        host.call("deleteTitle", "DEL-1");
        assertEquals("Confirm Delete", shownAlert().getTitle());
        // Tapping No must leave the title's files in place.
        host.tap("No");
        assertTrue(local("DEL-1/a.txt").exists());

        host.call("deleteTitle", "DEL-1");
        // The deletion waits for the database while the UI thread holds it: the progress dialog shows.
        Dialog deleting;
        // The test thread holds the DBManager class lock only while it taps and checks the dialog,
        // and the lock is released before await so the delete can finish.
        synchronized (DBManager.class) {
            host.tap("Yes");
            deleting = host.showingDialog();
            assertTrue(deleting instanceof ProgressDialog);
        }
        // The delete is done when the title list update for DEL-1 arrives, and the progress dialog
        // must be gone by then.
        host.await("ttllstupdtd DEL-1");
        assertFalse(deleting.isShowing());
        assertFalse(local("DEL-1").exists());
        assertEquals("<list></list>", host.call("getTitleListXml").getAsString());
        assertEquals("Deleted Successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.events.contains("ttllstupdtd DEL-1"));

        // An empty id is expected to raise an eliberror event instead of a confirm dialog.
        host.call("deleteTitle", "");
        assertTrue(host.events.contains("eliberror Invalid Title Id."));
    }

    @Test
    public void titleInfoRequestGivesResponseOrError() throws Exception {
        serverTitle("INF-1", "a.txt", "x".getBytes());
        List<String> results = new ArrayList<>();
        TitleInfoRequest.TitleInfoRequestListener listener = new TitleInfoRequest.TitleInfoRequestListener() {
            public void onTitleInfoRequestResult(String responseData) {
                results.add(responseData);
            }

            public void onTitleInfoRequestError(int state, String message) {
                results.add("error: " + message);
            }
        };
        // Two requests are sent, one for an id the server knows and one it does not.
        for (String id : new String[]{"INF-1", "NONE"}) {
            HashMap<String, String> params = new HashMap<>();
            params.put("title_id", id);
            new TitleInfoRequest(host.activity, params).addTitleInfoRequestListener(listener).start();
        }
        // The loop polls up to 500 times at 10 ms each, about five seconds, and idles the main
        // looper so results posted there get delivered.
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // remove returns true only if the error was in the list, and removing it leaves the single
        // response at index 0.
        assertTrue(results.toString(), results.remove("error: Invalid title id."));
        assertTrue(results.toString(), results.get(0).startsWith("{\"totalsize\":1,\"title\":{\"titleid\":\"INF-1\""));
    }

    private long dialogsTitled(String title) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
    }

    @Test
    public void noNetworkRefusesAndOffWifiAsksFirst() throws Exception {
        serverTitle("WIFI-1", "a.txt", "w".getBytes());
        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi network set up at start is saved so it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.call("downloadNewTitle", "WIFI-1");
        assertEquals(1, dialogsTitled("Network Error"));
        host.tap("OK");

        // Wi-Fi is on but mobile data is the active network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        host.call("downloadNewTitle", "WIFI-1");
        // Declining the prompt must start nothing, so no progress dialog may appear.
        host.tap("No.");
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));

        // With Wi-Fi restored as the active network but Wi-Fi itself turned off, the prompt should
        // appear again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ((WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

        host.call("downloadNewTitle", "WIFI-1");
        host.tap("Always continue.");
        host.await("dlend|WIFI-1");
        assertTrue(local("WIFI-1/a.txt").exists());
        download("WIFI-1", "dlend");
        // Two prompts are counted, one from the mobile-data call and one from the Wi-Fi-off call,
        // so the download after "Always continue." added none.
        assertEquals(2, dialogsTitled("Wi-Fi not connected. Continue?"));
        assertEquals("No updates are available.", ShadowToast.getTextOfLatestToast());
    }
}
