package cn.t101.prclient;

import static cn.t101.prclient.AppStart.runFor;
import static cn.t101.prclient.AppStart.runUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.tvbox.TvBox;

/** Steps of the main screen that the tests of every screen take, as a user would. */
final class Screens {

    private Screens() {
    }

    /** Launches the app with Wi-Fi at 127.0.0.1 and connects the box that it lists first. */
    static ActivityController<MainActivity> connectedMain() throws Exception {
        AppStart.setWifi(true);
        ActivityController<MainActivity> main = AppStart.launch();
        ListView devices = main.get().findViewById(R.id.device_list);
        assertTrue("box listed", runUntil(() -> devices.getCount() > 0, 20000));
        devices.performItemClick(null, 0, 0);
        GridView modes = main.get().findViewById(R.id.mode_grid);
        assertTrue("connected", runUntil(() -> modes.getCount() > 0
                && !main.get().findViewById(R.id.scan_layout).isShown(), 10000));
        return main;
    }

    /** Taps a mode on the connected main screen and returns the intent that it starts. */
    static Intent openMode(MainActivity main, int position) {
        GridView modes = main.findViewById(R.id.mode_grid);
        modes.performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Opens a screen as the system does: its window gains focus once it is laid out, which is when
     * the screens measure their views.
     */
    static <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        runFor(100);
        return screen.windowFocusChanged(true);
    }

    /** Waits until the box has received the command. */
    static void assertSent(TvBox box, String command) {
        assertTrue("box received " + command, runUntil(() -> box.commands().contains(command), 5000));
    }

    /** The commands that the box received after the first given number of them. */
    static List<String> sentSince(TvBox box, int index) {
        List<String> all = box.commands();
        return all.subList(index, all.size());
    }

    /** The text of a view in a row of the list, as the list's adapter draws the row. */
    static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Sends one touch event of the given action at (x, y) to the view. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
    }

    /** Closes the screens that were opened, in the order given, then stops the box if it started. */
    static void closeAll(TvBox box, ActivityController<?>... screens) {
        for (ActivityController<?> screen : screens) {
            if (screen != null) {
                close(screen);
            }
        }
        if (box != null) {
            box.stop();
        }
    }
}
