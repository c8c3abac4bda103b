/*
 * Drives the controller screens under Robolectric with synthetic key and joystick events and a
 * shadow gyroscope, then checks what they write to Settings. key() sends a press and a release,
 * and stick() builds one joystick move event carrying both sticks' axes. The tests bind a button,
 * check that a held stick stops moving focus once its screen is paused, calibrate both sticks from
 * a centre reading and four edge readings, and calibrate the gyroscope from repeated identical
 * readings.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The controller's buttons, the sticks' and the gyroscope's calibration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class InputTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private static void key(android.app.Activity a, int code) {
        // Down then up through the activity's own dispatch, so its key handling sees a complete
        // press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void aButtonIsBoundAndSaved() {
        ControllerSettingsActivity buttons = Robolectric.buildActivity(ControllerSettingsActivity.class).setup().get();
        View decor = buttons.getWindow().getDecorView();
        // Choosing a row makes the screen wait for a controller button, with a prompt naming that
        // row.
        Screen.find(decor, "Y  (first person)").performClick();
        assertTrue(Screen.starting(decor, "Press a button on your controller for\n\nY  (first person)") != null);
        // BUTTON_X pressed for the Y row; the saved map then holds Y=b2.
        key(buttons, KeyEvent.KEYCODE_BUTTON_X);
        Screen.find(decor, "💾 Save").performClick();
        assertEquals("Controller settings saved.", ShadowToast.getTextOfLatestToast());
        // The leading space lets " Y=b2" match even when it is the map's first entry; the
        // assertion message shows the whole map.
        assertTrue(Settings.read(c).get("SMS_PAD_MAP"), (" " + Settings.read(c).get("SMS_PAD_MAP")).contains(" Y=b2"));
        assertTrue(buttons.isFinishing());
    }

    /**
     * One ACTION_MOVE event from SOURCE_JOYSTICK with one pointer: X and Y carry the left stick,
     * RX and RY the right. The values after the arrays are meta and button state 0, x and y
     * precision 1, device id 0, edge flags 0 and flags 0.
     */
    private static MotionEvent stick(float lx, float ly, float rx, float ry) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        MotionEvent.PointerCoords xy = new MotionEvent.PointerCoords();
        xy.setAxisValue(MotionEvent.AXIS_X, lx);
        xy.setAxisValue(MotionEvent.AXIS_Y, ly);
        xy.setAxisValue(MotionEvent.AXIS_RX, rx);
        xy.setAxisValue(MotionEvent.AXIS_RY, ry);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {xy}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void aHeldStickStepsNoMoreOnceTheScreenIsLeft() {
        ActivityController<SaveStatesActivity> screen = Robolectric.buildActivity(SaveStatesActivity.class).setup();
        // The left stick is held down (Y = 1) with no release, and then the screen is paused.
        screen.get().dispatchGenericMotionEvent(stick(0, 1, 0, 0));
        screen.pause();
        // The screen is left with the stick still held: its focus stays where it is.
        View slot = screen.get().padItems().get(3);
        slot.requestFocusFromTouch();
        // Two seconds of main-looper time give a held-stick repeat room to move focus; the test
        // requires the slot to stay focused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(slot.isFocused());
    }

    @Test
    public void theSticksAreCalibratedFromCentreAndEdges() {
        StickCalibrationActivity sticks = Robolectric.buildActivity(StickCalibrationActivity.class).setup().get();
        // Small off-centre readings at rest become each stick's centre once A is pressed.
        sticks.dispatchGenericMotionEvent(stick(0.05f, -0.05f, 0.02f, 0.01f));
        key(sticks, KeyEvent.KEYCODE_BUTTON_A);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Each edge event pushes the two sticks to opposite extremes, so across the four events
        // every axis of both sticks reaches both -1 and 1.
        for (float[] edge : new float[][] {{1, 0, -1, 0}, {-1, 0, 1, 0}, {0, 1, 0, -1}, {0, -1, 0, 1}})
            sticks.dispatchGenericMotionEvent(stick(edge[0], edge[1], edge[2], edge[3]));
        key(sticks, KeyEvent.KEYCODE_BUTTON_A);
        // Saved as centre x and y, then -1 and 1 for x, then -1 and 1 for y, each to four
        // decimals.
        assertEquals("0.0500,-0.0500,-1.0000,1.0000,-1.0000,1.0000", Settings.read(c).get("SMS_CAL_LEFT"));
        assertEquals("0.0200,0.0100,-1.0000,1.0000,-1.0000,1.0000", Settings.read(c).get("SMS_CAL_RIGHT"));
        assertTrue(Screen.texts(sticks.getWindow().getDecorView()).contains("Left stick calibrated. Right stick calibrated."));
    }

    @Test
    public void theGyroscopeIsMeasuredWhileThePhoneLiesStill() {
        SensorManager sensors = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope is added to the sensor manager before the activity is built, so the
        // activity can find it.
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        GyroCalibrateActivity calibrate = Robolectric.buildActivity(GyroCalibrateActivity.class).setup().get();
        View decor = calibrate.getWindow().getDecorView();
        // Three taps on Next reach the "Calibrate now" button.
        for (int i = 0; i < 3; i++) Screen.find(decor, "Next").performClick();
        Screen.find(decor, "Calibrate now").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds with no sensor events still leave the screen waiting.
        assertTrue(Screen.find(decor, "Please wait") != null);
        // All twenty readings are the same, so the expected offset is that one reading, saved to
        // five decimals.
        for (int i = 0; i < 20; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyro).setValues(new float[] {0.001f, -0.002f, 0.003f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0.00100,-0.00200,0.00300", Settings.read(c).get("SMS_GYRO_OFFSET"));
        assertTrue(Screen.find(decor, "Gyro calibrated.") != null);
    }
}
