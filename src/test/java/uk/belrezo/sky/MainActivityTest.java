/*
 * Drives the real activity under Robolectric and checks it through the shadows of its WebView,
 * sensor manager, speech engine, content resolver and dialogs. Each test calls launch first, and
 * the helpers read the live activity, WebView and sensor manager that launch stores in shared
 * fields. Page-bound calls are read back as the last evaluated script only after the main looper
 * is idled. Runtime-permission prompts are answered with answer, and tests that fake an older SDK
 * restore SDK_INT in a finally block so later tests see the real value.
 */
package uk.belrezo.sky;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Address the activity is expected to load; safe-mode tests expect it with a safe query flag
     * appended.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/www/index.html";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SensorManager sm;

    /**
     * Runs create, start and resume in one call; tests that relaunch overwrite all three fields,
     * so the helpers then see only the newest activity.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        sm = activity.getSystemService(SensorManager.class);
    }
    /**
     * The WebView is taken as the first child of the content frame. After a renderer rebuild this
     * returns the new view, not the old one.
     */
    private WebView web() { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    /**
     * Fetches the object the activity exposes to page script under the name GZAndroid, so tests
     * call it exactly as the page would.
     */
    private MainActivity.Bridge bridge() { return (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("GZAndroid"); }
    /** The last script sent to the page, once the calls posted to the WebView have run. */
    private String js() { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(web()).getLastEvaluatedJavascript(); }
    private File crashFile() { return new File(activity.getFilesDir(), "crash.txt"); }
    /**
     * The proxy answers every method with the parsed Uri, so only getUrl may be called on it; any
     * method with another return type would fail with a ClassCastException. Start reuses it for
     * the same purpose.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }
    /**
     * Registering the shadow sensor makes it the default sensor of its type, which is what the
     * activity finds when it picks a mode.
     */
    private Sensor sensor(int type) { Sensor s = ShadowSensor.newInstance(type); shadowOf(sm).addSensor(s); return s; }
    /**
     * Every event carries timestamp 1, so the only time that passes between events is real time
     * from Thread.sleep in the tests.
     */
    private void send(Sensor s, float... values) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values).setTimestamp(1).build());
    }
    /**
     * Parses the first bracketed, comma-separated list in a script into floats. For example, a
     * script holding [1,0,0,0,1,0,0,0,1] yields nine values, a row-major 3×3 matrix in which index
     * 8 is the bottom-right entry.
     */
    private static float[] rot(String js) {
        String[] p = js.substring(js.indexOf('[') + 1, js.indexOf(']')).split(",");
        float[] m = new float[p.length];
        for (int i = 0; i < p.length; i++) m[i] = Float.parseFloat(p[i]);
        return m;
    }
    /** Answers the open runtime-permission prompt as the system does, and returns what it asked for. */
    private String[] answer(int... results) {
        // Robolectric records a permission request as an activity started for result, with the
        // requested names in this extra.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Results are matched to names by position, so the caller passes one result per asked
        // permission in request order. For example, the location prompt is answered with denied
        // for the first name and granted for the second.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return asked;
    }
    /**
     * A 4×4 black JPEG is encoded without line breaks; the encoding is deterministic, so two calls
     * give equal strings, which the byte comparison in the save test relies on.
     */
    private static String jpegBase64() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Fake page permission request: granted stays null until the activity answers, then holds true
     * for grant or false for deny.
     */
    static class Request extends PermissionRequest {
        final String[] resources; Boolean granted;
        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(PAGE); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = true; }
        @Override public void deny() { granted = false; }
    }

    @Test public void launchShowsTheServedPageFullScreen() throws Exception {
        launch();
        WebView w = web();
        WebSettings s = w.getSettings();
        // Exact opaque background color expected behind the page before it draws.
        assertEquals(0xFF03060F, shadowOf(w).getBackgroundColor());
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals(PAGE, shadowOf(w).getLastLoadedUrl());
        // Reads the body the activity's own request interceptor serves for the page address,
        // proving the page comes from bundled assets and calls the sensor bridge.
        String page = new String(shadowOf(w).getWebViewClient().shouldInterceptRequest(w, request(PAGE)).getData().readAllBytes(), UTF_8);
        assertTrue(page.contains("GZAndroid.sensor("));
    }

    @Test public void crashReportStartsSafeModeAndIsCopiedWhole() {
        // Clearing the handler means the one fetched after launch is the handler the activity
        // installs, not one left by an earlier test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        launch();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(crashFile().exists());
        // The second launch must consume the crash file, so it no longer exists, and must load the
        // safe-mode address.
        launch();
        assertFalse(crashFile().exists());
        assertEquals(PAGE + "?safe=1", shadowOf(web()).getLastLoadedUrl());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String report = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied report must exceed 1500 characters while the dialog shows only its first
        // 1500, so the report is both truncated on screen and copied whole.
        assertTrue(report.startsWith("Android 15 (API 35)") && report.contains("IllegalStateException: boom") && report.length() > 1500);
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().endsWith("\n\n" + report.substring(0, 1500)));
        assertEquals("คัดลอกแล้ว", ShadowToast.getTextOfLatestToast());
    }

    @Test public void lostRendererRebuildsInSafeMode() throws Exception {
        launch();
        WebView old = web();
        // Returning true tells WebView the app handled the lost renderer; otherwise the process
        // would be killed.
        assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNotSame(old, web());
        assertEquals(PAGE + "?safe=1", shadowOf(web()).getLastLoadedUrl());
        assertTrue(Files.readString(crashFile().toPath()).contains("renderer gone, crashed=true"));
        assertEquals("เปิดใหม่ในโหมดประหยัดหน่วยความจำ", ShadowToast.getTextOfLatestToast());
    }

    @Test public void onlyAssetHostLinksStayInTheWebView() {
        launch();
        // A fragment on the asset host stays in the WebView (false); any other host is handed to
        // the system as an ACTION_VIEW intent (true).
        assertFalse(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), request(PAGE + "#x")));
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), request("https://example.org/")));
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/", i.getDataString());
    }

    @Test public void sensorsSendRotationAccuracyAndStop() {
        launch();
        Sensor rv = sensor(Sensor.TYPE_ROTATION_VECTOR), mag = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        bridge().sensor(true);
        // With a rotation vector present, enabling sensors reports mode 1 before any event
        // arrives.
        assertEquals("window.gzSensorMode&&gzSensorMode(1)", js());
        send(rv, 0, 0, 0);
        assertEquals(9, rot(js()).length);
        // Accuracy is reported only from the magnetometer here, passed through as its raw value 2.
        activity.onAccuracyChanged(mag, 2);
        assertEquals("window.gzCompassAcc&&gzCompassAcc(2)", js());
        bridge().sensor(false);
        assertFalse(shadowOf(sm).hasListener(activity));
    }

    /**
     * Each step adds sensors and re-enables, expecting the mode for the new set. No sensors gives
     * gzNoSensor; an accelerometer alone gives 5; with a rotation vector it gives 4; swapping that
     * for a game rotation vector still gives 4; adding a magnetometer gives 3; a geomagnetic
     * rotation vector gives 2; a plain rotation vector again gives 1.
     */
    @Test public void sensorModeIsTheBestSetPresent() {
        launch();
        bridge().sensor(true);
        assertEquals("window.gzNoSensor&&gzNoSensor()", js());
        sensor(Sensor.TYPE_ACCELEROMETER);
        String[] modes = {"5", "4", "4", "3", "2", "1"};
        Runnable[] add = {() -> {}, () -> sensor(Sensor.TYPE_ROTATION_VECTOR),
            () -> { shadowOf(sm).removeSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)); sensor(Sensor.TYPE_GAME_ROTATION_VECTOR); },
            () -> sensor(Sensor.TYPE_MAGNETIC_FIELD), () -> sensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR),
            () -> sensor(Sensor.TYPE_ROTATION_VECTOR)};
        for (int i = 0; i < modes.length; i++) {
            add[i].run();
            bridge().sensor(true);
            assertEquals("window.gzSensorMode&&gzSensorMode(" + modes[i] + ")", js());
        }
    }

    @Test public void accelerometerModeWaitsForTheMagnetometer() throws Exception {
        launch();
        Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER), mag = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        bridge().sensor(true);
        // In accelerometer-plus-magnetometer mode, no rotation is sent until both sensors have
        // reported, so the last script is still the mode message.
        send(acc, 0, 0, 9.81f);
        assertEquals("window.gzSensorMode&&gzSensorMode(3)", js());
        send(mag, 0, 30, -40);
        assertEquals("window.gzSensorMode&&gzSensorMode(3)", js());
        // Waits past the 30 ms send interval so the next event may produce a rotation; gravity
        // along +z (a flat device) gives 1 in the bottom-right matrix entry.
        Thread.sleep(40);
        send(acc, 0, 0, 9.81f);
        assertEquals(1f, rot(js())[8], 1e-4);
    }

    @Test public void sendsAtMostOnceIn30ms() throws Exception {
        launch();
        Sensor game = sensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        bridge().sensor(true);
        send(game, 0, 0, 0);
        String first = js();
        // A changed reading within 30 ms of the last send must not produce a new script.
        send(game, 0.5f, 0, 0);
        assertEquals(first, js());
        Thread.sleep(40);
        send(game, 0.5f, 0, 0);
        assertFalse(first.equals(js()));
    }

    @Test public void tiltFollowsTheDisplayRotation() {
        launch();
        Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER);
        bridge().sensor(true);
        // At 90° display rotation, accelerometer (x, y, z) = (2, 5, 9) is remapped to (y, -x, z) =
        // (5, -2, 9) before being sent as tilt.
        shadowOf(activity.getDisplay()).setRotation(Surface.ROTATION_90);
        send(acc, 2, 5, 9);
        assertEquals("window.gzTilt&&gzTilt(5.0,-2.0,9.0)", js());
    }

    @Test public void pauseAndResumeRestartOnlyRunningSensors() {
        launch();
        Sensor game = sensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        bridge().sensor(true);
        // Pausing must unregister the listener; resuming re-registers only because sensors were
        // enabled when paused.
        controller.pause();
        assertFalse(shadowOf(sm).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(sm).hasListener(activity, game));
        controller.pause();
        // Disabling sensors while paused must keep the next resume from registering anything.
        bridge().sensor(false);
        controller.resume();
        assertFalse(shadowOf(sm).hasListener(activity));
    }

    @Test public void sensorInfoDescribesTheDevice() throws Exception {
        launch();
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Mode is 0 here because sensors were never enabled, even though a magnetometer exists.
        JSONObject info = new JSONObject(bridge().sensorInfo());
        assertTrue(info.getBoolean("mag"));
        assertFalse(info.getBoolean("acc") || info.getBoolean("gyro") || info.getBoolean("rv"));
        assertEquals(0, info.getInt("mode"));
        assertEquals("1.0", info.getString("ver"));
        assertEquals(Build.VERSION.RELEASE, info.getString("android"));
        assertTrue(info.getString("model").endsWith(Build.MODEL));
    }

    @Test public void locationTurnsTheNextRotationByTheDeclination() {
        launch();
        Sensor game = sensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        bridge().sensor(true);
        // This location has a declination above 0.1 rad, so the turn is large enough to detect
        // within the tolerances used.
        bridge().setLocation(61.2, -149.9);
        double d = Math.toRadians(new GeomagneticField(61.2f, -149.9f, 0f, System.currentTimeMillis()).getDeclination());
        assertTrue(Math.abs(d) > 0.1);
        // An identity game rotation, turned about the vertical axis by declination d, gives cos d
        // at index 0, -sin d at index 1 and sin d at index 3.
        send(game, 0, 0, 0);
        float[] m = rot(js());
        assertEquals(Math.cos(d), m[0], 1e-5);
        assertEquals(-Math.sin(d), m[1], 1e-5);
        assertEquals(Math.sin(d), m[3], 1e-5);
    }

    @Test public void speechWithoutThaiFallsBackToSettings() {
        launch();
        // Speech initialisation succeeds, but no Thai voice is registered, so speak must refuse.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertFalse(bridge().speak("สวัสดี"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ไม่มีเสียงภาษาไทย"));
        // The end callback fires even when nothing is spoken, so the page does not wait for speech
        // that never starts.
        assertEquals("window.gzSpeakDone&&gzSpeakDone()", js());
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void speechInThaiSpeaksStopsAndReportsTheEnd() {
        // Thai must be marked available before launch, since the activity checks the language once
        // the engine initialises.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("th", "TH"));
        launch();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(bridge().speak("สวัสดี"));
        assertEquals("สวัสดี", shadowOf(tts).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        bridge().stop();
        assertTrue(shadowOf(tts).isStopped());
        UtteranceProgressListener l = shadowOf(tts).getUtteranceProgressListener();
        l.onDone("gz");
        assertEquals("window.gzSpeakDone&&gzSpeakDone()", js());
        // Enabling sensors with none present replaces the last script with gzNoSensor, so the next
        // check proves onError sends a fresh gzSpeakDone rather than leaving the earlier one in
        // place.
        bridge().sensor(true);
        assertEquals("window.gzNoSensor&&gzNoSensor()", js());
        l.onError("gz");
        assertEquals("window.gzSpeakDone&&gzSpeakDone()", js());
    }

    @Test public void saveImageWritesTheJpegIntoPictures() throws Exception {
        launch();
        ShadowContentResolver cr = shadowOf(activity.getContentResolver());
        // Invalid base64 must fail before any MediaStore row is inserted.
        assertFalse(bridge().saveImage("not base64!"));
        assertTrue(cr.getInsertStatements().isEmpty());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures the bytes written to the URI the first insert is expected to return.
        cr.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), out);
        assertTrue(bridge().saveImage(jpegBase64()));
        ShadowContentResolver.InsertStatement row = cr.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals("Pictures/GZ Sky", row.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/jpeg", row.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(jpegBase64(), Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }

    @Test public void saveImageBelowApi29AsksForStorageFirst() throws Exception {
        launch();
        int sdk = Build.VERSION.SDK_INT;
        // Faking an SDK below 29 makes the save ask for storage permission and return false while
        // the prompt is open.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertFalse(bridge().saveImage(jpegBase64()));
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answer(PackageManager.PERMISSION_GRANTED)[0]);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // After the grant the save goes ahead, showing the saved toast and inserting exactly one
        // row.
        assertEquals("Saved to Pictures (บันทึกแล้ว)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test public void shareImageSendsTheSavedUri() throws Exception {
        launch();
        bridge().shareImage("not base64!");
        assertEquals("Share failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge().shareImage(jpegBase64());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri(),
                Uri.parse(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString().replaceAll("/\\d+$", "")));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        int sdk = Build.VERSION.SDK_INT;
        // Below SDK 29, sharing also waits for the storage prompt; the chooser appears only after
        // the prompt is answered.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            bridge().shareImage(jpegBase64());
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            answer(PackageManager.PERMISSION_GRANTED);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void pagePermissionsFollowTheAppsOwn() {
        launch();
        Request mic = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE), cam = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Audio capture is granted straight away, while camera access stays unanswered until the
        // system prompt returns.
        shadowOf(web()).getWebChromeClient().onPermissionRequest(mic);
        assertEquals(Boolean.TRUE, mic.granted);
        shadowOf(web()).getWebChromeClient().onPermissionRequest(cam);
        assertNull(cam.granted);
        assertEquals(Manifest.permission.CAMERA, answer(PackageManager.PERMISSION_DENIED)[0]);
        assertEquals(Boolean.FALSE, cam.granted);
        // Asking again after a grant from the prompt lets the page through.
        shadowOf(web()).getWebChromeClient().onPermissionRequest(cam);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Boolean.TRUE, cam.granted);

        Boolean[] allowed = new Boolean[1];
        shadowOf(web()).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, (o, allow, retain) -> allowed[0] = allow);
        assertNull(allowed[0]);
        // The location prompt asks for fine then coarse; coarse alone being granted is enough to
        // allow the page.
        String[] location = answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, location[1]);
        assertEquals(Boolean.TRUE, allowed[0]);
        // Once the app holds coarse location, the next page prompt is answered at once with no
        // system prompt.
        shadowOf(activity.getApplication()).grantPermissions(location[1]);
        allowed[0] = null;
        shadowOf(web()).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, (o, allow, retain) -> allowed[0] = allow);
        assertEquals(Boolean.TRUE, allowed[0]);
    }

    @Test public void backAsksThePageFirst() {
        launch();
        // Both the down and up events are sent, as a real back press produces both.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("window.gzBack?gzBack():false", shadowOf(web()).getLastEvaluatedJavascript());
        // A reply of "true" means the page handled back; any other reply, here "null", must finish
        // the activity.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test public void lifecyclePausesResumesAndReleases() {
        launch();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        WebView w = web();
        controller.pause();
        assertTrue(shadowOf(w).wasOnPauseCalled() && shadowOf(tts).isStopped());
        controller.resume();
        assertTrue(shadowOf(w).wasOnResumeCalled());
        // Destroy must release both the WebView and the speech engine, not just stop them.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(w).wasDestroyCalled() && shadowOf(tts).isShutdown());
    }
}
