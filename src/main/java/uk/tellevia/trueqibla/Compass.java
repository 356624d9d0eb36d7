package uk.tellevia.trueqibla;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native compass: streams MAGNETIC heading + magnetometer accuracy to the web layer,
 * and computes geomagnetic declination so magnetic heading can be turned to true.
 *
 * Heading is taken from the fused rotation vector (TYPE_ROTATION_VECTOR) when the
 * device has one, otherwise from accelerometer + magnetometer.
 */
@CapacitorPlugin(name = "Compass")
public class Compass extends Plugin implements SensorEventListener {

    private SensorManager sm;
    private Sensor rotation, accel, magnet;
    private boolean useFallback = false;
    private boolean wanted = false;       // did the web layer ask to listen?
    private int headingAccuracy = -1;
    private long lastEmit = 0;

    /**
     * Shared by both sensor paths and overwritten on every event that yields a matrix, so only the
     * latest reading is kept.
     */
    private final float[] R = new float[9];
    private final float[] remapped = new float[9];
    private final float[] orient = new float[3];
    private float[] gAcc = null, gMag = null;

    @Override
    public void load() {
        sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            rotation = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnet = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    private boolean listen() {
        if (sm == null) return false;
        // Unregistering first keeps repeated start or resume calls from registering twice, and
        // clearing the samples keeps the fallback from fusing an old reading.
        sm.unregisterListener(this);
        gAcc = null; gMag = null;
        // Prefer the fused rotation vector.
        if (rotation != null) {
            useFallback = false;
            sm.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
            // Register magnetometer too so we still get its accuracy.
            if (magnet != null) sm.registerListener(this, magnet, SensorManager.SENSOR_DELAY_UI);
            return true;
        }
        // Fallback: fuse accelerometer + magnetometer manually.
        if (accel != null && magnet != null) {
            useFallback = true;
            sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
            sm.registerListener(this, magnet, SensorManager.SENSOR_DELAY_GAME);
            return true;
        }
        return false;
    }

    @PluginMethod
    public void start(PluginCall call) {
        wanted = true;
        if (!listen()) { call.reject("no compass sensor"); return; }
        JSObject r = new JSObject();
        r.put("fallback", useFallback);
        call.resolve(r);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        wanted = false;
        if (sm != null) sm.unregisterListener(this);
        call.resolve();
    }

    /**
     * Geomagnetic declination at a location & time (WMM). Used to convert magnetic
     * heading to true heading: trueHeading = magneticHeading + declination.
     */
    @PluginMethod
    public void declination(PluginCall call) {
        Double lat = call.getDouble("latitude");
        Double lon = call.getDouble("longitude");
        if (lat == null || lon == null) { call.reject("latitude/longitude required"); return; }
        Double alt = call.getDouble("altitude", 0.0);
        Long time = call.getLong("time");
        // Milliseconds since the epoch; defaults to now.
        long when = (time != null) ? time : System.currentTimeMillis();

        GeomagneticField field = new GeomagneticField(
                lat.floatValue(), lon.floatValue(), alt == null ? 0f : alt.floatValue(), when);

        JSObject r = new JSObject();
        r.put("declination", field.getDeclination()); // degrees, +east
        r.put("inclination", field.getInclination());
        r.put("fieldStrength", field.getFieldStrength());
        call.resolve(r);
    }

    @Override
    protected void handleOnPause() {
        // Release the sensor while in the background.
        if (sm != null) sm.unregisterListener(this);
        super.handleOnPause();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (wanted) listen();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Runs even in fallback mode, so this sensor's events always update the matrix.
            SensorManager.getRotationMatrixFromVector(R, event.values);
        } else if (useFallback) {
            // Copied because the event's array may be reused for later events.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) gAcc = event.values.clone();
            else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) gMag = event.values.clone();
            if (gAcc == null || gMag == null) return;
            // Returns false when the readings cannot give a valid matrix, such as in free fall, so
            // nothing is emitted.
            if (!SensorManager.getRotationMatrix(R, null, gAcc, gMag)) return;
        } else {
            return; // magnetometer is registered here only for its accuracy
        }

        long now = SystemClock.elapsedRealtime();
        // The throttle applies only after a matrix is computed, so at most one heading is sent
        // every 60 ms.
        if (now - lastEmit < 60) return; // ~16 Hz
        lastEmit = now;

        // R[8] is the cosine of the tilt between the screen normal and vertical, so above 0.5
        // means within about 60 degrees of flat.
        float magnetic;
        // Guard gimbal lock: if the device is held upright (|R[8]| <= 0.5) use the remapped path.
        boolean flat = Math.abs(R[8]) > 0.5f;
        if (flat) {
            SensorManager.getOrientation(R, orient);
            magnetic = (float) Math.toDegrees(orient[0]);
        } else {
            // When upright, azimuth should follow the axis out of the back of the device, not its
            // top edge.
            SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
            SensorManager.getOrientation(remapped, orient);
            magnetic = (float) Math.toDegrees(orient[0]);
        }
        // The azimuth lies in -180..180 degrees; for example, -90 becomes 270.
        magnetic = (magnetic + 360f) % 360f;

        // Send the MAGNETIC heading; declination is applied separately.
        JSObject out = new JSObject();
        out.put("magnetic", magnetic);
        out.put("accuracy", headingAccuracy);
        out.put("flat", flat);
        notifyListeners("heading", out);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Magnetometer accuracy always wins; rotation-vector accuracy fills in only until it
        // reports, and -1 means neither has.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) headingAccuracy = accuracy;
        else if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && headingAccuracy < 0) headingAccuracy = accuracy;
    }
}
