/*
 * Turns accelerometer and magnetometer readings into a compass heading. start registers this
 * object for both sensors. Each event smooths the matching vector in place. Once the two vectors
 * give a rotation matrix, the yaw is converted to degrees, shifted by the declination, wrapped
 * into 0..360 and passed to the listener. stop unregisters both sensors at once.
 */
package welverix.namazawqaat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Low-pass–filtered accelerometer·magnetometer compass that reports the
 * azimuth in degrees (0..360) to an {@link OrientationListener}.
 */
public class CompassSensor implements SensorEventListener {
    /**
     * Weight given to the new reading in lowPass. At 0.97, a step from 0 to 10 moves the stored
     * value to 9.7, so the smoothing is light.
     */
    private static final float AZIMUTH_ROTATION_SPEED = 0.97f;

    private final SensorManager sensorManager;
    private final Sensor        accelerometer;
    private final Sensor        magnetometer;

    private float[] gravity   = new float[3];
    private float[] geomagnetic = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] inclinationMatrix = new float[9];

    private OrientationListener listener;
    private float declination = 0f;    // added to azimuth

    /* ────────────────────────── constructor & lifecycle ────────────────────────── */

    public CompassSensor(Context ctx) {
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer  = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Moves each stored component toward the new one by AZIMUTH_ROTATION_SPEED and returns the
     * stored array, which it updates in place; when there is no stored array it takes the new one
     * as it is.
     */
    private float[] lowPass(float[] newValues, float[] previousValues) {
        if (previousValues == null) return newValues;
        for (int i = 0; i < newValues.length; i++)
            previousValues[i] += AZIMUTH_ROTATION_SPEED * (newValues[i] - previousValues[i]);
        return previousValues;
    }
    
    public void setListener(OrientationListener l) { listener = l; }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer,  SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() { sensorManager.unregisterListener(this); }

    @Override public void onAccuracyChanged(Sensor s, int a) { /* no-op */ }

    @Override public void onSensorChanged(SensorEvent ev) {
        synchronized (this) {
            if (ev.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The values array is cloned because the framework may reuse the event's array for
                // later readings.
                gravity     = lowPass(ev.values.clone(), gravity);
            }
            else if (ev.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = lowPass(ev.values.clone(), geomagnetic);
            }

            // getRotationMatrix returns false when the two vectors give no usable frame, for
            // instance while either is still zeroed because its sensor has not reported yet; in
            // that case no heading is sent.
            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
                float[] orient = new float[3];
                SensorManager.getOrientation(rotationMatrix, orient);
                float deg = (float) Math.toDegrees(orient[0]);
                // The yaw arrives in -180..180, and adding 360 before the modulo keeps the result
                // non-negative: -30 becomes 330 and 30 stays 30.
                deg = (deg + declination + 360) % 360; // 0..360

                if (listener != null) listener.onAzimuthChanged(deg);
            }
        }
    }

    public interface OrientationListener { void onAzimuthChanged(float azimuthDeg); }
}
