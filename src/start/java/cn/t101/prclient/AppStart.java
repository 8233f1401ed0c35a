package cn.t101.prclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stub.tvbox.TvBox;

/**
 * Starts the app as its host does: the phone's Wi-Fi is connected at 127.0.0.1, the launcher
 * activity is launched and the main looper runs in step with real time while the TV box stand-in
 * answers. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The third argument matches the tests' dtv flag; here the box offers DTV.
        TvBox box = new TvBox("livingroom", "box-1", true);
        box.start();
        try {
            setWifi(true);
            Activity main = launch().get();
            ListView devices = main.findViewById(R.id.device_list);
            // Discovery runs off the main thread, so the looper is pumped for up to 20 seconds
            // until the list gets a row.
            runUntil(() -> devices.getCount() > 0, 20000);
            // the user taps the box that is listed
            if (devices.getCount() > 0) {
                // This guard is needed because runUntil may time out. The run then goes on without
                // a tap and still prints and saves the screen.
                devices.performItemClick(devices.getChildAt(0), 0, 0);
            }
            // Gives the connection time to finish and the mode grid time to fill before the screen
            // is read.
            runFor(5000);
            System.out.println("Boxes listed: " + texts(devices));
            System.out.println("Modes: " + texts(main.findViewById(R.id.mode_grid)));
            System.out.println("Title: " + ((TextView) main.findViewById(R.id.mode_name)).getText()
                    + "  " + ((TextView) main.findViewById(R.id.version)).getText());
            System.out.println("Screenshot: " + screenshot(main, "target/main-screen.png"));
            main.finish();
            // Pumps the looper briefly so the finishing activity's lifecycle callbacks run while
            // the box is still up.
            runFor(200);
        } finally {
            // The box is stopped even when a step above throws, so its sockets don't outlive the
            // run.
            box.stop();
        }
    }

    /** Launches the manifest's launcher activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The returned intent's component names the manifest's launcher activity. setup() then
        // drives that activity through create, start, resume and visible.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /**
     * Connects the phone's Wi-Fi at 127.0.0.1, or disconnects it, and sends the network-state
     * broadcast that the system sends.
     */
    public static void setWifi(boolean connected) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A fresh WifiInfo is made on each call. When disconnected, SSID and address are left
        // unset.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connected) {
            shadowOf(info).setSSID("home");
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        }
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Intent broadcast = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        broadcast.putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
        // The broadcast is sticky, so a receiver registered later, such as one in an activity
        // launched after this call, still gets the latest state.
        app.sendStickyBroadcast(broadcast);
    }

    /** Runs the main looper, its clock in step with real time, for the given time. */
    public static void runFor(long millis) {
        // The condition never holds, so this always runs the whole time.
        runUntil(() -> false, millis);
    }

    /** Runs the main looper in step with real time until the condition holds or time is up. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Advances the looper's clock by 20 ms and runs the tasks that fall due. The condition
            // is checked after idling, so results posted back to the main thread are seen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The real sleep lets background threads, such as socket I/O to the box, make
                // progress. Pairing 20 ms idle with 20 ms sleep keeps the two clocks roughly in
                // step: a 5000 ms timeout gives at most about 250 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and reports the condition as unmet.
                return false;
            }
        }
        return false;
    }

    /**
     * Joins the text of every TextView under the view, depth first, each followed by a space. A
     * list adds "| " after its rows. For example, a list whose two rows hold "a" and "b" gives "a
     * b | ". Only children that currently exist are seen, so rows scrolled out of view are
     * missing.
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(texts(group.getChildAt(i)));
            }
            if (view instanceof AbsListView) {
                text.append("| ");
            }
        }
        return text.toString();
    }

    private static String screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since its current width and height size the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for lossless PNG. The target directory must
            // already exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
