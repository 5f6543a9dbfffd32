/*
 * Turns accelerometer and magnetometer readings into a compass heading and pushes it to an
 * optional CompassView and TextView. start registers this listener for both sensors and stop
 * unregisters it. Each reading is smoothed into gravity or geomagnetic. Once both arrays exist, a
 * rotation matrix gives the azimuth, kept between 0 and 360 degrees. The views are set through the
 * two setters and updated from onSensorChanged.
 */
package com.tormetec.telescopezoom.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

// Heading from the accelerometer and magnetic field sensors, shown on a CompassView and a TextView
public class Compass implements SensorEventListener {

    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    /**
     * Worked example: with a previous value of 10 and a reading of 20, the value becomes 10 + 0.03
     * × 10 = 10.3.
     */
    private static final float ALPHA = 0.97f; // low-pass filter: share of the previous value kept

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    /**
     * Both arrays are null until their sensor's first reading. No heading is computed before both
     * exist.
     */
    private float[] gravity;
    private float[] geomagnetic;
    /**
     * These arrays are reused on every event; getRotationMatrix and getOrientation write into
     * them.
     */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private float azimuth;
    private CompassView compassView;
    private TextView azimuthTextView;
    private boolean showPoint;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setArrowImageView(CompassView view) {
        compassView = view;
    }

    public void setAzimuthTextView(TextView view, boolean showPoint) {
        azimuthTextView = view;
        this.showPoint = showPoint;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER)
            gravity = filter(gravity, event.values);
        else if (type == Sensor.TYPE_MAGNETIC_FIELD)
            geomagnetic = filter(geomagnetic, event.values);
        else
            return;
        // When getRotationMatrix returns false, the readings give no usable matrix. The event is
        // then dropped and the previous azimuth stays on screen.
        if (gravity == null || geomagnetic == null
                || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
            return;
        SensorManager.getOrientation(rotation, orientation);
        // getOrientation gives the azimuth in radians from -pi to pi. Adding 360 and taking % 360
        // maps it to 0..360, so -90 degrees becomes 270.
        azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;

        if (compassView != null)
            compassView.setDegrees(azimuth);
        if (azimuthTextView != null) {
            // A heading of 359.6 rounds to 360, and % 360 shows it as 0.
            int degrees = Math.round(azimuth) % 360;
            String text = degrees + "\u00B0";
            // The index is degrees/45 rounded: 22 gives 0 (N) and 23 gives 1 (NE). The % 8 wraps
            // 338..359 back to N.
            if (showPoint)
                text += " " + POINTS[Math.round(degrees / 45f) % 8];
            azimuthTextView.setText(text);
        }
    }

    // The first reading seeds the filter; later ones move it a little towards the new value
    private float[] filter(float[] previous, float[] values) {
        // The first reading is copied into a new array of its first three values rather than kept
        // as event.values.
        if (previous == null)
            return new float[]{values[0], values[1], values[2]};
        // Each axis moves (1 - ALPHA) of the remaining gap towards the new value, in place.
        for (int i = 0; i < 3; i++)
            previous[i] += (1 - ALPHA) * (values[i] - previous[i]);
        return previous;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
