/*
 * Hosts a full-screen WebView that serves the bundled web app through an asset loader and gives
 * the page a JavaScript bridge for native text-to-speech, device orientation, magnetic
 * declination, and saving or sharing images. Sensor events become a rotation matrix, which is
 * remapped to the current display rotation, turned by the declination and pushed to the page
 * through sendJs as calls to optional window functions, at most once every 30 ms. A default
 * uncaught-exception handler and the renderer-loss handler append reports to a crash file. If that
 * file exists at the next launch, the app starts in safe mode, adds a query flag to the page URL
 * and shows the report. Permission prompts raised by the page are parked in fields and finished in
 * onRequestPermissionsResult.
 */
package uk.belrezo.sky;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The activity is itself the sensor listener, so every registerListener call uses this one object,
 * and a single unregisterListener(this) removes all of its sensors.
 */
public class MainActivity extends Activity implements SensorEventListener {

    /**
     * The asset loader serves this domain, and shouldOverrideUrlLoading uses the same value to
     * decide which navigations stay inside the WebView.
     */
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * Each request code pairs with one parked field that onRequestPermissionsResult completes:
     * pendingWebRequest, geoCallback or pendingSaveB64.
     */
    private static final int REQ_CAMERA = 1, REQ_LOCATION = 2, REQ_STORAGE = 3;

    private WebView web;
    private WebViewAssetLoader loader;
    private TextToSpeech tts;
    /**
     * Becomes true only inside the init callback, and only when the Thai locale was set without
     * missing-data or not-supported results; Bridge.speak checks it before speaking.
     */
    private boolean ttsReady = false;

    // crash guard / safe mode
    private boolean safeMode = false;
    /**
     * The file lives in app-private storage, and its presence when onCreate runs is what switches
     * on safe mode.
     */
    private File crashFile() { return new File(getFilesDir(), "crash.txt"); }
    private void writeCrash(String s) {
        // Opens in append mode, so several reports from one run pile up, each followed by a blank
        // line; write errors are swallowed because this runs inside the crash handler.
        try (FileOutputStream f = new FileOutputStream(crashFile(), true)) { f.write((s + "\n\n").getBytes(StandardCharsets.UTF_8)); }
        catch (Exception ignored) {}
    }

    // pending permission-prompt callbacks
    private PermissionRequest pendingWebRequest;
    /**
     * The callback and origin are set together while the location prompt is open, then invoked and
     * cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    // sensors: orientation is computed natively and sent to the page,
    // together with the sensor mode in use
    private SensorManager sm;
    /**
     * useRotVec is cleared only in modes 3 and 5, where raw accelerometer data (and magnetometer
     * data in mode 3) drive onSensorChanged.
     */
    private boolean sensorOn = false, useRotVec = true;
    private int smode = 0; // 0 none,1 RotVec+Mag,2 GeomagRotVec,3 Accel+Mag,4 GameRotVec or RotVec without mag,5 Accel-only(tiltmode)
    /**
     * rotM holds the device rotation matrix and outM its display-remapped copy; both are reused
     * across events instead of being allocated each time.
     */
    private final float[] rotM = new float[9], outM = new float[9];
    private final float[] acc = new float[3], mag = new float[3];
    /**
     * haveMag keeps mode 3 from building a matrix until the first magnetometer reading has
     * arrived.
     */
    private boolean haveAcc = false, haveMag = false;
    /**
     * Declination in degrees, used to turn magnetic north into true north; Bridge.setLocation
     * replaces it.
     */
    private float declination = -0.5f; // fallback; refined by setLocation()
    /**
     * Both the tilt path and the matrix path use this throttle timestamp. For example, events at
     * 0, 10, 25 and 31 ms send only at 0 and 31, and the initial 0 lets the first event through.
     */
    private long lastSend = 0L;
    /**
     * onPause sets this when sensors were running so that onResume restarts them;
     * Bridge.sensor(false) clears it so a switch-off from the page is not undone when the app
     * resumes.
     */
    private boolean resumeSensors = false;

    /**
     * Registers the first sensor setup that exists, in a fixed order of preference, then reports
     * the chosen mode to the page. If nothing fits, it calls gzNoSensor and returns without
     * changing sensorOn or smode.
     */
    private void startSensors() {
        // The SensorManager is looked up once and cached for later restarts.
        if (sm == null) sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) { sendJs("window.gzNoSensor&&gzNoSensor()"); return; }
        Sensor rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor geoRv = sm.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mg = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gameRv = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);

        // Rotation-vector handling is the default, and only the accelerometer-based modes clear
        // it.
        useRotVec = true;
        // In mode 1 the magnetometer is registered at UI rate next to the rotation vector; its
        // readings only refresh mag, and its accuracy changes reach onAccuracyChanged.
        if (rv != null && mg != null) {
            smode = 1;                                    // best: absolute, with compass
            sm.registerListener(this, rv, SensorManager.SENSOR_DELAY_GAME);
            sm.registerListener(this, mg, SensorManager.SENSOR_DELAY_UI);
        } else if (geoRv != null) {
            smode = 2;                                    // accel+mag rotation vector, no gyro
            sm.registerListener(this, geoRv, SensorManager.SENSOR_DELAY_GAME);
        } else if (accel != null && mg != null) {
            smode = 3;                                    // old phones: accel+mag rotation
            useRotVec = false;
            sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
            sm.registerListener(this, mg, SensorManager.SENSOR_DELAY_GAME);
        } else if (gameRv != null) {
            smode = 4;                                    // game rotation vector: relative yaw, no compass
            sm.registerListener(this, gameRv, SensorManager.SENSOR_DELAY_GAME);
        } else if (rv != null) {                          // magless phone fallback
            // A rotation vector with no magnetometer reports the same mode code as the game
            // rotation vector.
            smode = 4;
            sm.registerListener(this, rv, SensorManager.SENSOR_DELAY_GAME);
        } else if (accel != null) {                       // absolute worst: manual tilt mode
            smode = 5;
            useRotVec = false;
            sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
        } else { sendJs("window.gzNoSensor&&gzNoSensor()"); return; }

        // The mode is sent only after a setup was registered, and sensorOn is set only then.
        sendJs("window.gzSensorMode&&gzSensorMode(" + smode + ")");
        sensorOn = true;
    }
    private void stopSensors() {
        if (sm != null) sm.unregisterListener(this);
        sensorOn = false;
    }
    private void sendJs(String js) {
        // evaluateJavascript runs on the WebView's thread, so calls from sensor callbacks or
        // bridge threads are posted there. Each script is written as window.fn&&fn(...) so that a
        // function the page lacks is a no-op, and with no WebView the call is dropped.
        if (web != null) web.post(() -> { try { web.evaluateJavascript(js, null); } catch (Exception ignored) {} });
    }

    /**
     * Rotation-vector events build rotM directly, accelerometer events either drive tilt mode or
     * build rotM together with the last magnetometer reading, and other sensor types return early.
     * A magnetometer event only stores its values and returns, so nothing is sent for it.
     */
    @Override public void onSensorChanged(SensorEvent e) {
        int t = e.sensor.getType();
        if (t != Sensor.TYPE_ROTATION_VECTOR && t != Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR && t != Sensor.TYPE_GAME_ROTATION_VECTOR) {
            if (t == Sensor.TYPE_MAGNETIC_FIELD) { System.arraycopy(e.values, 0, mag, 0, 3); haveMag = true; return; }
            else if (t == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(e.values, 0, acc, 0, 3); haveAcc = true;
                // Tilt mode sends raw accelerometer x and y, swapped to screen axes, with z
                // unchanged, and skips the matrix path entirely.
                if (smode == 5) {                                   // manual tilt mode
                    long now = System.currentTimeMillis();
                    // The return comes before lastSend is updated, so dropped events do not push
                    // the next allowed send further out.
                    if (now - lastSend < 30) return; lastSend = now;
                    int rot = 0;
                    // API 30 and newer read the activity's display, and older versions use the
                    // window manager's default display; any exception leaves rot at 0, the natural
                    // orientation.
                    try { rot = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() : getWindowManager().getDefaultDisplay()).getRotation(); } catch (Exception ig) {}
                    float ax = acc[0], ay = acc[1];
                    // For example, at ROTATION_90 a reading of (2, 5) becomes ax=5, ay=-2.
                    if (rot == Surface.ROTATION_90) { float t2 = ax; ax = ay; ay = -t2; }
                    else if (rot == Surface.ROTATION_180) { ax = -ax; ay = -ay; }
                    else if (rot == Surface.ROTATION_270) { float t2 = ax; ax = -ay; ay = t2; }
                    sendJs("window.gzTilt&&gzTilt(" + ax + "," + ay + "," + acc[2] + ")");
                    return;
                }
                // Rotation-vector modes do not use accelerometer events here, and mode 3 waits
                // until a magnetometer reading exists.
                if (useRotVec || !haveMag) return;
                // getRotationMatrix returns false when gravity and field give no usable matrix, as
                // in free fall, and that event is skipped.
                if (!SensorManager.getRotationMatrix(rotM, null, acc, mag)) return;
            } else return;
        } else {
            SensorManager.getRotationMatrixFromVector(rotM, e.values);
        }
        // Remap to the current display rotation so the page gets
        // screen-aligned axes without manual orientation switching.
        long now = System.currentTimeMillis();
        // This uses the same 30 ms throttle as tilt mode.
        if (now - lastSend < 30) return; lastSend = now;
        int rot = 0;
        try { rot = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() : getWindowManager().getDefaultDisplay()).getRotation(); } catch (Exception ig) {}
        // Each rotation has its own axis remap into outM, so the page gets screen-aligned axes;
        // ROTATION_0 and any unknown value copy rotM as is.
        switch (rot) {
            case Surface.ROTATION_90:  SensorManager.remapCoordinateSystem(rotM, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outM); break;
            case Surface.ROTATION_180: SensorManager.remapCoordinateSystem(rotM, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, outM); break;
            case Surface.ROTATION_270: SensorManager.remapCoordinateSystem(rotM, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, outM); break;
            default: System.arraycopy(rotM, 0, outM, 0, 9);
        }
        // Column i of the row-major outM is (outM[i], outM[i+3], outM[i+6]). Its x and y parts are
        // rotated about the vertical axis by the declination, and the nine values go to gzRot
        // column by column. With a declination of 0 the matrix is unchanged; with 90 degrees, x' =
        // y and y' = -x.
        double d = Math.toRadians(declination); // magnetic -> true north
        double cd = Math.cos(d), sd = Math.sin(d);
        StringBuilder sb = new StringBuilder("window.gzRot&&gzRot([");
        for (int i = 0; i < 3; i++) {
            double x = outM[i], y = outM[i + 3], z = outM[i + 6];
            sb.append(i == 0 ? "" : ",").append((float) (cd * x + sd * y)).append(',')
              .append((float) (-sd * x + cd * y)).append(',').append((float) z);
        }
        sb.append("])");
        sendJs(sb.toString());
    }
    @Override public void onAccuracyChanged(Sensor s, int accuracy) {
        // Only accuracy changes for the magnetometer and the rotation vector reach the page, as
        // compass accuracy.
        if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD || s.getType() == Sensor.TYPE_ROTATION_VECTOR)
            sendJs("window.gzCompassAcc&&gzCompassAcc(" + accuracy + ")");
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The handler is installed first so that failures during the rest of setup are recorded
        // too. It then hands off to the previous handler, so normal process termination still
        // follows.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> {
            StringWriter sw = new StringWriter(); ex.printStackTrace(new PrintWriter(sw));
            writeCrash("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") "
                       + Build.MANUFACTURER + " " + Build.MODEL + "\n" + sw);
            if (prev != null) prev.uncaughtException(t, ex);
        });
        String prevCrash = null;
        try {
            if (crashFile().exists()) {
                // The file is read in full and then deleted, so one crash gives one safe-mode
                // launch. safeMode is set whether or not delete reports success, as long as it
                // does not throw.
                prevCrash = new String(Files.readAllBytes(crashFile().toPath()), StandardCharsets.UTF_8);
                try { crashFile().delete(); safeMode = true; } catch (Exception ig) {}   // crashed last time -> start in safe mode
            }
        } catch (Exception ignored) {}
        try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Exception e) {}

        // Maps the /assets/ path on HOST to the packaged assets, so the page loads from an https
        // origin; the loader must exist before buildWebView because request interception uses it.
        loader = new WebViewAssetLoader.Builder()
            .setDomain(HOST)
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
        buildWebView();
        try { hideSystemBars(); } catch (Exception e) {}
        initTts();
        // The dialog comes last, once the content view exists.
        if (prevCrash != null) showCrash(prevCrash);   // last run crashed -> show it (copyable for debugging)
    }

    /**
     * The dialog shows at most the first 1500 characters, while the copy button puts the full
     * report on the clipboard.
     */
    private void showCrash(String s) {
        new AlertDialog.Builder(this)
            .setTitle("GZ Sky ปิดตัวไปครั้งก่อน")
            .setMessage("เปิดใหม่ในโหมดประหยัดแล้ว กด \"คัดลอก\" แล้วส่งข้อความนี้ให้ผู้พัฒนาเพื่อแก้ไข\n\n"
                + (s.length() > 1500 ? s.substring(0, 1500) : s))
            .setPositiveButton("คัดลอก", (d, w) -> {
                try { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("GZ Sky crash", s));
                    Toast.makeText(this, "คัดลอกแล้ว", Toast.LENGTH_SHORT).show();
                } catch (Exception ig) {}
            })
            .setNegativeButton("ปิด", null)
            .show();
    }

    /**
     * Creates a new WebView, makes it the content view, configures it and loads the page. onCreate
     * calls it, and onRenderProcessGone calls it again to rebuild; safeMode is read when the URL
     * is built.
     */
    private void buildWebView() {
        web = new WebView(this);
        web.setBackgroundColor(0xFF03060F);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        // File and content URL access are turned off; the page's files arrive through the asset
        // loader instead.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);

        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // The loader returns null for URLs outside its domain and path, which lets the
                // WebView load them normally.
                return loader.shouldInterceptRequest(r.getUrl());
            }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Writing to the crash file also means the next launch starts in safe mode and
                // shows this report.
                writeCrash("WebView renderer gone, crashed=" + d.didCrash() + " priority=" + d.rendererPriorityAtExit());
                safeMode = true;
                // The dead view is detached and destroyed before buildWebView creates a new one
                // and sets it as content.
                try { ((ViewGroup) web.getParent()).removeView(web); } catch (Exception e) {}
                try { web.destroy(); } catch (Exception e) {}
                buildWebView();   // rebuild in safe mode
                Toast.makeText(MainActivity.this, "เปิดใหม่ในโหมดประหยัดหน่วยความจำ", Toast.LENGTH_LONG).show();
                // Returning true tells the system the loss was handled, so the app process is not
                // killed.
                return true;      // handled; keep the app alive
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning false keeps navigation to the asset host in the WebView, and any other
                // URL is handed to an external viewer activity.
                if (HOST.equals(u.getHost())) return false; // internal
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest req) {
                // The check and the prompt run on the UI thread. Every requested resource is
                // granted at once unless the camera is wanted and not yet allowed; only one parked
                // request is held at a time.
                runOnUiThread(() -> {
                    boolean wantCam = false;
                    for (String r : req.getResources())
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) wantCam = true;
                    if (wantCam && checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        pendingWebRequest = req;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                    } else {
                        req.grant(req.getResources());
                    }
                });
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Either fine or coarse location is enough. The false retain flag means the
                // WebView does not remember the decision for the origin.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    cb.invoke(origin, true, false);
                } else {
                    geoCallback = cb; geoOrigin = origin;
                    requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
                }
            }
        });

        // Bridge methods are reachable from page script as GZAndroid, and they run on a WebView
        // background thread rather than the UI thread.
        web.addJavascriptInterface(new Bridge(), "GZAndroid");
        // The safe flag is added to the URL only when safeMode is on.
        web.loadUrl("https://" + HOST + "/assets/www/index.html" + (safeMode ? "?safe=1" : ""));
    }

    /**
     * TextToSpeech starts asynchronously, and its callback sets the Thai locale, speech rate and
     * progress listener. If the constructor throws, tts stays null and Bridge.speak takes its
     * fallback path.
     */
    private void initTts() {
        try {
            tts = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    int r = tts.setLanguage(new Locale("th", "TH"));
                    ttsReady = !(r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED);
                    tts.setSpeechRate(0.95f);
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) {}
                        // Both finish and error call speakDone, so the page hears about the end of
                        // an utterance either way.
                        @Override public void onDone(String id) { speakDone(); }
                        @Override public void onError(String id) { speakDone(); }
                    });
                }
            });
        } catch (Exception e) { tts = null; }
    }
    private void speakDone() {
        // Utterance callbacks arrive off the UI thread, so the notice to the page is posted to the
        // WebView.
        web.post(() -> web.evaluateJavascript("window.gzSpeakDone&&gzSpeakDone()", null));
    }

    /**
     * API 30 and newer hide both bar types through the insets controller and let a swipe reveal
     * them briefly; older versions use the sticky immersive visibility flags.
     */
    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again whenever focus returns, for example after a dialog or permission
        // prompt closes.
        if (hasFocus) hideSystemBars();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Camera and storage results look only at the first entry. Location, below, counts a grant
        // for either permission; for example, fine denied and coarse granted still passes true.
        boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (code == REQ_CAMERA && pendingWebRequest != null) {
            if (granted) pendingWebRequest.grant(pendingWebRequest.getResources());
            else pendingWebRequest.deny();
            pendingWebRequest = null;
        } else if (code == REQ_LOCATION && geoCallback != null) {
            boolean ok = false; for (int r : res) if (r == PackageManager.PERMISSION_GRANTED) ok = true;
            geoCallback.invoke(geoOrigin, ok, false);
            geoCallback = null;
        } else if (code == REQ_STORAGE && pendingSaveB64 != null) {
            // The parked image is cleared before saving, so a later result cannot save it a second
            // time; a denial drops it without a message, and a parked share goes on to the chooser.
            String b64 = pendingSaveB64; pendingSaveB64 = null;
            if (granted && pendingShare) new Bridge().shareImage(b64);
            else if (granted) {
                Uri u = saveToGallery(b64);
                Toast.makeText(this, u != null ? "Saved to Pictures (บันทึกแล้ว)" : "Save failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override public void onBackPressed() {
        // Let the page handle back navigation; if it declines, fall back to the default.
        web.evaluateJavascript("window.gzBack?gzBack():false", v -> {
            if (!"true".equals(v)) MainActivity.super.onBackPressed();
        });
    }

    @Override protected void onPause() {
        super.onPause();
        web.onPause();
        if (tts != null) tts.stop();
        // Sensors are unregistered while paused, and resumeSensors marks them for a restart in
        // onResume.
        if (sensorOn) { stopSensors(); sensorOn = true; resumeSensors = true; }
    }
    @Override protected void onResume() {
        super.onResume();
        web.onResume();
        if (resumeSensors) { resumeSensors = false; startSensors(); }
    }
    @Override protected void onDestroy() {
        // Releases the speech engine and the WebView before the activity goes away.
        try { if (tts != null) tts.shutdown(); web.destroy(); } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Only devices below API 29 need the legacy write permission, since newer ones save through
     * MediaStore with a relative path.
     */
    private boolean needsStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Holds one Base64 image while the storage prompt is open, and saveImage and shareImage both
     * fill it; pendingShare tells which of them asked.
     */
    private String pendingSaveB64;
    private boolean pendingShare;

    /**
     * Decodes the Base64 text and, on API 29 and newer, inserts a MediaStore row in a Pictures
     * subfolder and writes the raw bytes into it. Older versions decode the bytes to a Bitmap and
     * let insertImage store it. Any failure, including bad Base64, returns null.
     */
    private Uri saveToGallery(String b64) {
        try {
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            // The millisecond timestamp gives each save its own file name.
            String name = "gz-sky-" + System.currentTimeMillis() + ".jpg";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GZ Sky");
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return null;
                try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(bytes); }
                return uri;
            } else {
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                String url = MediaStore.Images.Media.insertImage(getContentResolver(), bm, name, "GZ Sky");
                return url != null ? Uri.parse(url) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    class Bridge {
        @JavascriptInterface public boolean speak(String text) {
            if (ttsReady && tts != null) {
                // QUEUE_FLUSH drops any speech still queued, so the new text replaces it at once.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "gz");
                return true;
            }
            runOnUiThread(() -> {
                Toast.makeText(MainActivity.this,
                    "ไม่มีเสียงภาษาไทยในเครื่อง — ติดตั้งได้ในการตั้งค่า Text-to-speech",
                    Toast.LENGTH_LONG).show();
                // speakDone still runs here so the page is not left waiting for speech that never
                // started; the TTS settings screen then opens if an activity handles that action.
                speakDone();
                try { startActivity(new Intent("com.android.settings.TTS_SETTINGS")); } catch (Exception e) {}
            });
            return false;
        }
        @JavascriptInterface public void stop() { if (tts != null) tts.stop(); }
        @JavascriptInterface public void sensor(boolean on) {
            // Switching off also clears resumeSensors, so a later onResume does not bring the
            // sensors back.
            runOnUiThread(() -> { if (on) startSensors(); else { stopSensors(); resumeSensors = false; } });
        }
        @JavascriptInterface public String sensorInfo() {
            // Lets the web app diagnose sensor problems.
            SensorManager s = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (s == null) return "{}";
            String ver = "?";
            try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) {}
            // The JSON is built by hand, and quotes are removed from the device model so that
            // string stays well-formed.
            return "{\"mag\":" + (s.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null)
                 + ",\"acc\":" + (s.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
                 + ",\"gyro\":" + (s.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
                 + ",\"rv\":" + (s.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null)
                 + ",\"mode\":" + smode
                 + ",\"ver\":\"" + ver + "\""
                 + ",\"model\":\"" + (Build.MANUFACTURER + " " + Build.MODEL).replace("\"","") + "\""
                 + ",\"android\":\"" + Build.VERSION.RELEASE + "\"}";
        }
        @JavascriptInterface public void setLocation(double lat, double lng) {
            // Uses altitude 0 and the current time; an exception keeps the previous declination,
            // and a new value affects the next matrix that is sent.
            try { declination = new GeomagneticField((float) lat, (float) lng, 0f,
                    System.currentTimeMillis()).getDeclination(); } catch (Exception e) {}
        }
        /**
         * Returns false both when a permission prompt was started and when saving fails. In the
         * prompt case the save happens later, in onRequestPermissionsResult.
         */
        @JavascriptInterface public boolean saveImage(String base64) {
            if (needsStoragePermission()) {
                pendingSaveB64 = base64; pendingShare = false;
                runOnUiThread(() -> requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE));
                return false;
            }
            return saveToGallery(base64) != null;
        }
        /**
         * The image is saved first to get a content Uri, which the chooser intent then shares with
         * read permission granted to the receiving app.
         */
        @JavascriptInterface public void shareImage(String base64) {
            runOnUiThread(() -> {
                if (needsStoragePermission()) {
                    pendingSaveB64 = base64; pendingShare = true;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
                    return;
                }
                Uri u = saveToGallery(base64);
                if (u == null) { Toast.makeText(MainActivity.this, "Share failed", Toast.LENGTH_SHORT).show(); return; }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, u);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share (แชร์)"));
            });
        }
    }
}
