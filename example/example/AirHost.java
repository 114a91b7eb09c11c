package example;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.QRCodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the AIR runtime's part for the extension, under Robolectric as the Android host: reads the
 * initializer from extension.xml, creates the context, calls its functions by key and prints what
 * comes back. It also does what the OS and the user would do: it delivers started services and
 * the QR scanner, runs the main looper, taps dialog buttons, types into dialogs and shows the
 * camera a QR code.
 *
 * Run: AirHost SCRIPT. Each script line is a function key and its arguments ("text", 12, true),
 * or a host step: @tap TEXT, @type TEXT, @qr TEXT, @await TEXT (an event that contains TEXT),
 * @main CLASS. {ext} in a line stands for the external storage directory.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {
    private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public final List<Intent> startedActivities = new ArrayList<>();
    public ActivityController<Activity> air;
    public Activity activity, scanner;
    public FREContext context;
    private FREExtension extension;
    public Map<String, FREFunction> functions;
    private ServiceController<? extends Service> service;
    private int lastStartId;
    private int toastsSeen, dialogsSeen, eventsBeforeCall;
    private String qrText;

    public static void main(String[] args) {
        System.setProperty("airhost.script", args[0]);
        List<Failure> failures = new JUnitCore().run(Request.method(AirHost.class, "runScript")).getFailures();
        for (Failure f : failures) {
            System.out.println(f.getTrace());
        }
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void runScript() throws Exception {
        start();
        for (String line : Files.readAllLines(new File(System.getProperty("airhost.script")).toPath())) {
            line = line.trim().replace("{ext}", Environment.getExternalStorageDirectory().getAbsolutePath());
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] step = line.split(" ", 2);
            String arg = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                case "@tap": tap(arg); break;
                case "@type": type(arg); break;
                case "@qr": showQrCode(arg); break;
                case "@await": await(arg); break;
                case "@main": Class.forName(arg).getMethod("main", String[].class).invoke(null, (Object) new String[0]); break;
                default: call(step[0], parseArguments(arg));
            }
        }
        stop();
    }

    private static Object[] parseArguments(String text) {
        List<Object> args = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(text);
        while (m.find()) {
            String word = m.group(2);
            if (word == null) args.add(m.group(1));
            else if (word.equals("true") || word.equals("false")) args.add(Boolean.parseBoolean(word));
            else args.add(Integer.parseInt(word));
        }
        return args.toArray();
    }

    /** The runtime's start on a device on Wi-Fi: the AIR activity, the initializer named by the descriptor, the context. */
    public void start() throws Exception {
        air = Robolectric.buildActivity(Activity.class).setup();
        activity = air.get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b8c1d9e3a4760");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AndroidActivityWrapper.setActivity(activity);
        String initializer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("extension.xml"))
                .getElementsByTagName("initializer").item(0).getTextContent().trim();
        extension = (FREExtension) Class.forName(initializer).getDeclaredConstructor().newInstance();
        extension.initialize();
        context = extension.createContext("");
        context.setStatusEventListener((code, level) -> {
            events.add(code + " " + level);
            System.out.println("event: " + code + " " + level);
        });
        functions = context.getFunctions();
    }

    public void stop() {
        context.dispose();
        extension.dispose();
    }

    /** Calls a function by its key with typed arguments, prints what it returns, then lets the device run. */
    public FREObject call(String key, Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            objects[i] = a instanceof Integer ? FREObject.newObject((Integer) a)
                    : a instanceof Boolean ? FREObject.newObject((Boolean) a) : FREObject.newObject((String) a);
        }
        eventsBeforeCall = events.size();
        FREObject result = functions.get(key).call(context, objects);
        System.out.println("return: " + result);
        pump();
        return result;
    }

    /**
     * Runs the main looper and delivers started services and activities until nothing is left:
     * no intent waiting and the download service, if any, stopped and destroyed.
     */
    public void pump() throws Exception {
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            report();
            Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
            if (intent != null) {
                deliverService(intent);
                continue;
            }
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (started != null) {
                startedActivities.add(started);
                System.out.println("activity: " + started.getComponent() + " " + started.getAction() + " " + started.getDataString() + " " + started.getType());
                if (started.getComponent() != null && started.getComponent().getClassName().equals(QRCodeScanner.class.getName())) {
                    runScanner(started);
                }
                continue;
            }
            if (service == null) return;
            if (shadowOf(service.get()).getStopSelfId() == lastStartId) {
                service.destroy();
                service = null;
                continue;
            }
            Thread.sleep(10);
        }
    }

    /** As Android does: the first intent creates the service, every intent gets its own start id. */
    @SuppressWarnings("unchecked")
    private void deliverService(Intent intent) throws Exception {
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
        }
        service.get().onStartCommand(intent, 0, ++lastStartId);
    }

    /** Pumps until an event that contains the text has come since the last call, or a minute has passed. */
    public void await(String text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            pump();
            synchronized (events) {
                for (String e : events.subList(eventsBeforeCall, events.size())) if (e.contains(text)) return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No event with " + text);
    }

    private void report() {
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast t = toasts.get(toastsSeen);
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(t), "text") + (t.getDuration() == Toast.LENGTH_LONG ? " (long)" : ""));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog d = dialogs.get(dialogsSeen);
            StringBuilder s = new StringBuilder("dialog: " + ((ShadowDialog) Shadow.extract(d)).getTitle());
            if (d instanceof AlertDialog) {
                ShadowAlertDialog a = Shadow.extract(d);
                s.append(" | ").append(a.getMessage());
                for (int b : BUTTONS) {
                    Button button = ((AlertDialog) d).getButton(b);
                    if (button != null && button.getText().length() > 0) s.append(" [").append(button.getText()).append("]");
                }
                if (items(d) != null) s.append(" ").append(Arrays.toString(items(d)));
            }
            System.out.println(s);
        }
    }

    /** The newest dialog that still shows. */
    public Dialog showingDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        throw new AssertionError("No dialog shows");
    }

    private static CharSequence[] items(Dialog d) {
        boolean list = d instanceof AlertDialog && ((AlertDialog) d).getListView() != null;
        return list ? ((ShadowAlertDialog) Shadow.extract(d)).getItems() : null;
    }

    /** The user taps a button or list item of the showing dialog by its text. */
    public void tap(String text) throws Exception {
        Dialog d = showingDialog();
        CharSequence[] items = items(d);
        int item = items == null ? -1 : Arrays.asList(items).indexOf(text);
        if (item >= 0) {
            ((ShadowAlertDialog) Shadow.extract(d)).clickOnItem(item);
        } else {
            for (int b : BUTTONS) {
                Button button = ((AlertDialog) d).getButton(b);
                if (button != null && button.getText().toString().equals(text)) button.performClick();
            }
        }
        pump();
    }

    /** The user types into the showing dialog's text field. */
    public void type(String text) throws Exception {
        EditText field = (EditText) ((ShadowAlertDialog) Shadow.extract(showingDialog())).getView();
        field.setText(text);
        pump();
    }

    /** The user allows the camera when asked and holds a QR code of the text in front of it. */
    public void showQrCode(String text) {
        qrText = text;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Runs the scanner activity as Android would: create and resume it, let the camera show the
     * code, and destroy it once it finishes. When asked for the camera, the user allows it if a code
     * is shown and refuses it otherwise.
     */
    private void runScanner(Intent intent) throws Exception {
        ActivityController<QRCodeScanner> controller = Robolectric.buildActivity(QRCodeScanner.class, intent).setup();
        scanner = controller.get();
        String text = qrText;
        qrText = null;
        if (shadowOf(scanner).getLastRequestedPermission() != null) {
            // The permission dialog pauses the scanner; the answer resumes it.
            controller.pause();
            int answer = text == null ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (text != null) {
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            scanner.onRequestPermissionsResult(QRCodeScanner.CAMERA_PERMISSION_REQUEST_CODE,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{answer, answer});
            controller.resume();
        }
        if (text != null) {
            me.dm7.barcodescanner.zxing.ZXingScannerView view = (me.dm7.barcodescanner.zxing.ZXingScannerView)
                    ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
            Object wrapper = null;
            for (int i = 0; i < 500 && wrapper == null; i++) {
                Thread.sleep(10);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                wrapper = ReflectionHelpers.getField(view, "mCameraWrapper");
            }
            view.resumeCameraPreview(controller.get());
            Camera camera = ((me.dm7.barcodescanner.core.CameraWrapper) wrapper).mCamera;
            shadowOf(camera).invokePreviewCallback(qrFrame(text, 320, 240));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        if (scanner.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /** An NV21 preview frame with a 120 px QR code of the text in its middle. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        int left = (width - 120) / 2, top = (height - 120) / 2;
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 0;
            }
        }
        return frame;
    }
}
