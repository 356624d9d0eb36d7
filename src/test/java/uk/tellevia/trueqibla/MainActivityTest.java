/*
 * Tests the app's Compass plugin end to end under Robolectric, driving it the way the web layer
 * would. Each test registers shadow sensors, launches MainActivity from the package's launch
 * intent, and posts JSON messages to the bridge's androidBridge JavaScript interface. Replies and
 * heading events are read back from the last JavaScript the bridge evaluated on the WebView, and
 * matched by callback id. Sensor readings go through the shadow SensorManager after the clock
 * moves on by gap, so the plugin's rate limit can be tested. launch must run first, because it
 * sets app and web for every other helper.
 */
package uk.tellevia.trueqibla;

import static android.hardware.Sensor.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rotation-vector values x, y, z, w of 0, 0, 0, 1: the identity rotation, which the tests
     * expect to give heading 0 with the device flat.
     */
    private static final float[] FLAT_NORTH = {0, 0, 0, 1};
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private ActivityController<MainActivity> app;
    private WebView web;
    /**
     * Counts posted messages so that each call gets its own id (c1, c2, …), which reply compares
     * against.
     */
    private int calls;
    /**
     * Milliseconds the clock advances before each reading in sense; tests lower it to probe the 60
     * ms limit.
     */
    private long gap = 60;

    /** Adds the device's sensors, then starts the app from the manifest's launcher, as Android does. */
    private void launch(int... sensors) {
        // Sensors stay registered across launches in one test, so a later launch sees the earlier
        // sensors as well.
        for (int type : sensors) shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        app = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        web = app.get().getBridge().getWebView();
    }

    /** Launches, adds the web layer's "heading" listener and starts; returns the listener's call id. */
    private String started(int... sensors) throws Exception {
        launch(sensors);
        String listener = post("addListener", "{eventName:'heading'}");
        call("start", "{}");
        return listener;
    }

    /** Calls the plugin as the web layer does, through the bridge's JavaScript interface. */
    private String post(String method, String options) {
        // Pre-increment, so the first id is c1 and no id is ever empty.
        String id = "c" + ++calls;
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage("{type:'message',callbackId:'"
                + id + "',pluginId:'Compass',methodName:'" + method + "',options:" + options + "}");
        // Runs queued work on every looper, so the plugin call has finished before its reply is
        // read.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        return id;
    }

    /**
     * Returns null when the bridge's last message answers some other call.
     */
    private JSONObject call(String method, String options) throws Exception {
        return reply(post(method, options));
    }

    /** The bridge's last message to the web layer, if it answers the given call. */
    private JSONObject reply(String id) throws Exception {
        // Runs anything posted to the main looper, so the bridge's answer has been evaluated
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Takes the text between the first '(' and the final character, so a call such as f({...})
        // yields its JSON argument.
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        return reply.getString("callbackId").equals(id) ? reply : null;
    }

    /** One sensor reading, gap ms after the last; returns the heading event it gave, or null. */
    private JSONObject sense(String listener, int type, float... values) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(gap));
        // Leaves a placeholder whose id matches no call id; if the reading sends no event, reply
        // then returns null instead of an older event.
        web.evaluateJavascript("({callbackId:''})", null);
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type)).setValues(values).build());
        JSONObject event = reply(listener);
        return event == null ? null : event.getJSONObject("data");
    }

    /**
     * Heading tolerance is a hundredth of a degree.
     */
    private static void assertHeading(double magnetic, boolean flat, JSONObject event) throws Exception {
        assertEquals(magnetic, event.getDouble("magnetic"), 0.01);
        assertEquals(flat, event.getBoolean("flat"));
    }

    /**
     * Expected values come from Android's own GeomagneticField for the same inputs.
     */
    private static void assertField(GeomagneticField field, JSONObject reply) throws Exception {
        JSONObject data = reply.getJSONObject("data");
        assertEquals(field.getDeclination(), data.getDouble("declination"), 1e-4);
        assertEquals(field.getInclination(), data.getDouble("inclination"), 1e-4);
        assertEquals(field.getFieldStrength(), data.getDouble("fieldStrength"), 0.01);
    }

    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void launchesFromTheManifestWithCompassOnTheBridge() {
        launch();
        assertTrue(app.get().getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(app.get().getBridge().getPlugin("Compass").getInstance() instanceof Compass);
        assertTrue(shadowOf(web).getJavascriptInterface("androidBridge") instanceof MessageHandler);
    }

    @Test
    public void declinationComesFromTheMagneticModelAndNeedsBothCoordinates() throws Exception {
        launch();
        // Every option is given, so the reply must match the model exactly.
        assertField(new GeomagneticField(21.4f, 39.8f, 300f, 1735689600000L),
                call("declination", "{latitude:21.4,longitude:39.8,altitude:300,time:1735689600000}"));
        // Altitude defaults to sea level, time to now.
        assertField(new GeomagneticField(21.4f, 39.8f, 0f, System.currentTimeMillis()),
                call("declination", "{latitude:21.4,longitude:39.8}"));
        // Latitude alone is rejected: both coordinates are required.
        assertEquals("latitude/longitude required", error(call("declination", "{latitude:21.4}")));
    }

    @Test
    public void startPrefersTheRotationVectorAndFallsBackToAccelerometerAndMagnetometer() throws Exception {
        // A magnetometer alone fails; the second launch adds an accelerometer to it, which enables
        // the fallback.
        launch(TYPE_MAGNETIC_FIELD);
        assertEquals("no compass sensor", error(call("start", "{}")));
        launch(TYPE_ACCELEROMETER);
        assertTrue(call("start", "{}").getJSONObject("data").getBoolean("fallback"));
        launch(TYPE_ROTATION_VECTOR);
        assertFalse(call("start", "{}").getJSONObject("data").getBoolean("fallback"));
    }

    @Test
    public void rotationVectorHeadingsFlatAndUprightAtMostEvery60ms() throws Exception {
        String listener = started(TYPE_ROTATION_VECTOR, TYPE_MAGNETIC_FIELD);
        // A magnetometer reading sends no event, even with the rotation vector running.
        assertNull(sense(listener, TYPE_MAGNETIC_FIELD, 0, 20, -40)); // read for its accuracy alone
        assertHeading(0, true, sense(listener, TYPE_ROTATION_VECTOR, FLAT_NORTH));
        // A quarter turn about the vertical axis (z and w both √½) gives heading 270.
        assertHeading(270, true, sense(listener, TYPE_ROTATION_VECTOR, 0, 0, 0.7071068f, 0.7071068f));
        // A half turn about y puts the screen down, yet the heading stays 0 and the device still
        // counts as flat.
        assertHeading(0, true, sense(listener, TYPE_ROTATION_VECTOR, 0, 1, 0, 0)); // face down
        // Upright, with the back of the device to the east.
        assertHeading(90, false, sense(listener, TYPE_ROTATION_VECTOR, 0.5f, -0.5f, -0.5f, 0.5f));
        // 59 ms after the last event is too soon. Adding 1 ms more reaches 60, so the limit is
        // measured from the last event sent.
        gap = 59;
        assertNull(sense(listener, TYPE_ROTATION_VECTOR, FLAT_NORTH));
        gap = 1;
        assertHeading(0, true, sense(listener, TYPE_ROTATION_VECTOR, FLAT_NORTH));
    }

    @Test
    public void fallbackHeadingsNeedFreshAccelerometerAndMagnetometerReadings() throws Exception {
        String listener = started(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD);
        // Gravity alone, with no magnetometer reading yet, gives nothing.
        assertNull(sense(listener, TYPE_ACCELEROMETER, 0, 0, 9.81f));
        // Gravity along +z with this field gives heading 270, flat.
        assertHeading(270, true, sense(listener, TYPE_MAGNETIC_FIELD, 20, 0, -40));
        assertNull(sense(listener, TYPE_ACCELEROMETER, 0, 0, 0)); // free fall
        // Upright, with the back of the device to the east.
        assertNull(sense(listener, TYPE_MAGNETIC_FIELD, -20, -40, 0));
        assertHeading(90, false, sense(listener, TYPE_ACCELEROMETER, 0, 9.81f, 0));
        // Starting again clears the stored readings, so the next magnetometer reading has no
        // accelerometer reading to pair with.
        call("start", "{}");
        assertNull(sense(listener, TYPE_MAGNETIC_FIELD, 20, 0, -40));
    }

    @Test
    public void magnetometerAccuracyWinsOverTheRotationVectors() throws Exception {
        String listener = started(TYPE_ROTATION_VECTOR, TYPE_MAGNETIC_FIELD);
        // Accuracy is -1 until some sensor reports one.
        assertEquals(-1, sense(listener, TYPE_ROTATION_VECTOR, FLAT_NORTH).getInt("accuracy"));
        // The first registered listener is the plugin's, which lets the test report accuracy
        // changes directly.
        SensorEventListener compass = shadowOf(sm).getListeners().get(0);
        compass.onAccuracyChanged(sm.getDefaultSensor(TYPE_ROTATION_VECTOR), 1);
        assertEquals(1, sense(listener, TYPE_ROTATION_VECTOR, FLAT_NORTH).getInt("accuracy"));
        // Once the magnetometer has reported, its accuracy (3) is used even though the rotation
        // vector reports 2 afterwards.
        compass.onAccuracyChanged(sm.getDefaultSensor(TYPE_MAGNETIC_FIELD), 3);
        compass.onAccuracyChanged(sm.getDefaultSensor(TYPE_ROTATION_VECTOR), 2);
        assertEquals(3, sense(listener, TYPE_ROTATION_VECTOR, FLAT_NORTH).getInt("accuracy"));
    }

    @Test
    public void stopReleasesTheSensors() throws Exception {
        String listener = started(TYPE_ROTATION_VECTOR);
        // stop answers with success at the top level of the reply, not inside data.
        assertTrue(call("stop", "{}").getBoolean("success"));
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertNull(sense(listener, TYPE_ROTATION_VECTOR, FLAT_NORTH));
    }

    @Test
    public void resumeListensAgainOnlyWhileStarted() throws Exception {
        started(TYPE_ROTATION_VECTOR);
        // Pausing the activity unregisters the sensors; resuming registers them again, because
        // start was called.
        app.pause();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        app.resume();
        assertFalse(shadowOf(sm).getListeners().isEmpty());
        call("stop", "{}");
        // After stop, resuming leaves the sensors unregistered.
        app.pause().resume();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }
}
