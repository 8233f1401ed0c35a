package cn.t101.prclient;

import static cn.t101.prclient.AppStart.runFor;
import static cn.t101.prclient.AppStart.runUntil;
import static cn.t101.prclient.Screens.assertSent;
import static cn.t101.prclient.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stub.tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class GamepadTouchTest {

    private TvBox box;
    private ActivityController<MainActivity> main;
    /**
     * The wildcard type lets this field hold either mode's screen.
     */
    private ActivityController<?> screen;

    @Before
    public void connect() throws Exception {
        box = new TvBox("livingroom", "box-1", true);
        box.start();
        // A connected main screen is needed before any mode can be opened from its grid.
        main = Screens.connectedMain();
    }

    @After
    public void tearDown() {
        Screens.closeAll(box, screen, main);
    }

    /** A touch at the middle of the view, given to the window as a finger gives it. */
    private static void tap(View window, View view, int action, float dx, float dy) {
        Rect rect = new Rect();
        // The rect is in screen coordinates, the same space the window's touch events use.
        view.getGlobalVisibleRect(rect);
        // The exact, unrounded centre plus the offset. An offset of 0, 0 hits the middle of the
        // view.
        touch(window, action, rect.exactCenterX() + dx, rect.exactCenterY() + dy);
    }

    @Test
    public void gamepadButtonsAndJoystickSendToTheBox() throws Exception {
        // Mode 1 on the main screen's grid opens the gamepad.
        Intent intent = Screens.openMode(main.get(), 1);
        ActivityController<GamepadActivity> gamepad =
                Screens.show(GamepadActivity.class, intent);
        screen = gamepad;
        GamepadActivity activity = gamepad.get();
        View window = activity.getWindow().getDecorView();

        View select = activity.findViewById(R.id.btn_select);
        tap(window, select, MotionEvent.ACTION_DOWN, 0, 0);
        tap(window, select, MotionEvent.ACTION_UP, 0, 0);
        assertSent(box, "{\"cmdtype\":5,\"scancode\":314,\"action\":0}");
        assertSent(box, "{\"cmdtype\":5,\"scancode\":314,\"action\":1}");

        // between the face buttons, nearer to B than to the others
        View layout = activity.findViewById(R.id.btn_layout);
        View buttonB = activity.findViewById(R.id.btn_b);
        Rect b = new Rect();
        buttonB.getGlobalVisibleRect(b);
        Rect area = new Rect();
        layout.getGlobalVisibleRect(area);
        // The point is 10 px left of B's left edge and 5 px below the middle of the button area,
        // inside no button. It is still expected to press B, the nearest one.
        touch(window, MotionEvent.ACTION_DOWN, b.left - 10, area.centerY() + 5);
        touch(window, MotionEvent.ACTION_UP, b.left - 10, area.centerY() + 5);
        assertSent(box, "{\"cmdtype\":5,\"scancode\":305,\"action\":0}");
        assertSent(box, "{\"cmdtype\":5,\"scancode\":305,\"action\":1}");

        View stick = activity.findViewById(R.id.joystick_touch);
        tap(window, stick, MotionEvent.ACTION_DOWN, 0, 0);
        // A move 500 px to the right, far past the stick's area, is expected to report x at its
        // top value of 255 while y stays at the centre value of 128.
        tap(window, stick, MotionEvent.ACTION_MOVE, 500, 0);
        assertSent(box, "{\"cmdtype\":6,\"x\":255,\"y\":128}");
        tap(window, stick, MotionEvent.ACTION_MOVE, 0, -500);
        // A move straight up reports y as 1 and returns x to 128.
        assertSent(box, "{\"cmdtype\":6,\"x\":128,\"y\":1}");
        int before = box.commands().size();
        tap(window, stick, MotionEvent.ACTION_UP, 0, -500);
        // Letting go recentres the stick at 128, 128. It may arrive later, so the test waits for
        // it among the commands sent after release.
        assertTrue(runUntil(() -> Screens.sentSince(box, before)
                .contains("{\"cmdtype\":6,\"x\":128,\"y\":128}"), 5000));
    }

    @Test
    public void touchScreenShowsScreenshotsSendsTouchesAndShakes() throws Exception {
        // the phone's accelerometer
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the screen opens, so the screen finds an accelerometer when
        // it starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        Intent intent = Screens.openMode(main.get(), 2);
        ActivityController<TouchActivity> touch =
                Screens.show(TouchActivity.class, intent);
        screen = touch;
        TouchActivity activity = touch.get();
        ImageView image = activity.findViewById(R.id.image_view);
        // The screen shows frames from the box; the first is waited for.
        assertTrue(runUntil(() -> image.getDrawable() instanceof BitmapDrawable, 10000));
        Object first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A different bitmap object in the view proves later frames keep arriving.
        assertTrue(runUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != first, 10000));
        // Frames are shown at the box's own width, not scaled.
        assertEquals(TvBox.WIDTH, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // frames keep coming after the screen pauses and resumes
        touch.pause().resume();
        runFor(1000);
        Object resumed = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(runUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != resumed, 5000));

        // the middle of the picture is the middle of the box's screen
        tap(activity.getWindow().getDecorView(), image, MotionEvent.ACTION_DOWN, 0, 0);
        // A press at the middle of the picture is sent as a touch-down at x 640, y 360.
        assertSent(box, "{\"cmdtype\":2,\"action\":0,\"x\":640,\"y\":360}");

        CheckBox shake = activity.findViewById(R.id.shake);
        CheckBox vibrate = activity.findViewById(R.id.vibrate);
        // The vibrate choice is hidden until shake is turned on.
        assertEquals(View.GONE, vibrate.getVisibility());
        shake.performClick();
        assertEquals(View.VISIBLE, vibrate.getVisibility());
        vibrate.performClick();
        // Lets the screen act on both choices before a sensor event is sent.
        runFor(200);

        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 0.5f, 1.5f, 9.75f }).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // The accelerometer's three values are sent exactly as read.
        assertSent(box, "{\"cmdtype\":3,\"x\":0.5,\"y\":1.5,\"z\":9.75}");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // With vibrate on, a sent shake vibrates the phone for 10 ms.
        assertEquals(10, shadowOf(vibrator).getMilliseconds());

        // both choices are still set when the screen opens again
        Screens.close(touch);
        // Reopening with the same intent must show both boxes still checked.
        screen = touch = Screens.show(TouchActivity.class, intent);
        assertTrue(((CheckBox) touch.get().findViewById(R.id.shake)).isChecked());
        assertTrue(((CheckBox) touch.get().findViewById(R.id.vibrate)).isChecked());
    }
}
