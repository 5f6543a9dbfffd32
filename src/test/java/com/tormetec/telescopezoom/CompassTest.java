/*
 * Feeds the camera screen fake accelerometer and magnetometer readings and checks that the heading
 * text and the compass strip follow them while the screen runs and stop once it is paused. Both
 * sensors must be registered before the screen starts. The strip's invalidation flag is cleared
 * before each redraw check.
 */
package com.tormetec.telescopezoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The heading strip and text follow the sensors while the camera screen runs. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private ShadowSensorManager sensors;

    // A flat phone in a field (x, y, -40), sent `times` times to settle Compass's low-pass filter.
    private void point(float x, float y, int times) {
        for (int i = 0; i < times; i++) {
            // Gravity along z alone means the phone lies face up, so only the field's x and y
            // decide the heading: the test expects (-30, 0) to read as east and (0, 30) as north.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{0, 0, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[]{x, y, -40}).build());
        }
    }

    @Test
    public void headingFollowsSensorsUntilPaused() {
        // The sensors are added before the screen starts so they already exist when it looks them
        // up.
        sensors = shadowOf((SensorManager) Screens.app().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
        ActivityController<MainActivity> controller = Screens.startCamera();
        TextView heading = controller.get().findViewById(R.id.txtHeading);
        View strip = controller.get().findViewById(R.id.compass);

        // Cleared so the check below only sees a redraw caused by this reading.
        shadowOf(strip).clearWasInvalidated();
        point(-30, 0, 1);
        assertEquals("90° E", heading.getText().toString());
        assertTrue(shadowOf(strip).wasInvalidated());
        point(0, 30, 200);
        assertEquals("0° N", heading.getText().toString());

        controller.pause();
        // Pausing must drop every listener, so later events reach nothing and the text keeps its
        // last value.
        assertTrue(sensors.getListeners().isEmpty());
        shadowOf(strip).clearWasInvalidated();
        point(-30, 0, 200);
        assertEquals("0° N", heading.getText().toString());
        assertFalse(shadowOf(strip).wasInvalidated());
    }
}
