package cn.t101.prclient;

import static cn.t101.prclient.AppStart.runFor;
import static cn.t101.prclient.AppStart.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private TvBox box;
    private ActivityController<MainActivity> main;

    /**
     * The flag decides whether the box offers DTV, which adds a fourth mode on the main screen.
     */
    private void startBox(boolean dtv) throws Exception {
        box = new TvBox("livingroom", "box-1", dtv);
        box.start();
    }

    @After
    public void tearDown() {
        Screens.closeAll(box, main);
    }

    @Test
    public void boxIsListedAndTappingConnectsIt() throws Exception {
        AppStart.setWifi(true);
        main = AppStart.launch();
        MainActivity activity = main.get();
        ListView devices = activity.findViewById(R.id.device_list);
        // No box is running yet, so the scanning text shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanning_txt).getVisibility());
        assertEquals("V1.0(1)", ((TextView) activity.findViewById(R.id.version)).getText().toString());

        // The box starts after launch, so it must be found by scanning that is already under way.
        startBox(true);
        assertTrue(runUntil(() -> devices.getCount() > 0, 20000));
        assertEquals("box-1", Screens.row(devices, 0, R.id.dev_name));
        assertEquals("127.0.0.1", Screens.row(devices, 0, R.id.dev_ip));
        // Once a box is listed, the scanning text hides.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scanning_txt).getVisibility());

        devices.performItemClick(null, 0, 0);
        GridView modes = activity.findViewById(R.id.mode_grid);
        // A box with DTV gives four modes once connected.
        assertTrue(runUntil(() -> modes.getCount() == 4, 10000));
        assertEquals("box-1", ((TextView) activity.findViewById(R.id.mode_name)).getText().toString());
        // Connecting saves the box's first constructor argument, not its listed name, under
        // "server" in the activity's preferences.
        assertEquals("livingroom",
                activity.getPreferences(Context.MODE_PRIVATE).getString("server", ""));
        // The box must also have received the command sent on connect.
        Screens.assertSent(box, "{\"cmdtype\":100}");
    }

    @Test
    public void savedBoxWithoutDtvConnectsByItselfWithThreeModes() throws Exception {
        startBox(false);
        main = Screens.connectedMain();
        GridView modes = main.get().findViewById(R.id.mode_grid);
        assertEquals(3, modes.getCount());
        // Closing the first screen leaves the saved box in the preferences for the next start.
        Screens.close(main);

        // the next start: the saved box connects without a tap
        main = Robolectric.buildActivity(MainActivity.class).setup();
        GridView next = main.get().findViewById(R.id.mode_grid);
        assertTrue(runUntil(() -> next.getCount() == 3, 20000));
    }

    private void assertConnectionClosedShown() {
        // Waits for any toast, then checks that it is the connection-closed text.
        assertTrue(runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(main.get().getString(R.string.conn_close), ShadowToast.getTextOfLatestToast());
        runFor(500);
        // After the toast, the main screen is back on its scan panel.
        assertTrue(main.get().findViewById(R.id.scan_layout).isShown());
    }

    @Test
    public void silentBoxGivesConnectionClosedAndScanPanel() throws Exception {
        startBox(true);
        main = Screens.connectedMain();
        // The connection stays open but the box stops replying, which must still be treated as
        // closed.
        box.setAnswering(false);
        assertConnectionClosedShown();
    }

    @Test
    public void boxThatClosesTheConnectionGivesConnectionClosedAndScanPanel() throws Exception {
        startBox(true);
        main = Screens.connectedMain();
        box.stop();
        // Cleared so tearDown is not handed the box that was already stopped.
        box = null;
        assertConnectionClosedShown();
    }

    @Test
    public void boxThatLeavesIsRemovedFromTheList() throws Exception {
        startBox(true);
        AppStart.setWifi(true);
        main = AppStart.launch();
        ListView devices = main.get().findViewById(R.id.device_list);
        assertTrue(runUntil(() -> devices.getCount() > 0, 20000));
        box.stop();
        box = null;
        // A box that stops is dropped from the list within 15 seconds, and scanning shows again.
        assertTrue(runUntil(() -> devices.getCount() == 0, 15000));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.scanning_txt).getVisibility());
    }

    @Test
    public void wifiBackScansAgainAndWifiLostShowsDialog() throws Exception {
        startBox(true);
        // With Wi-Fi off at launch, the screen opens with the Wi-Fi dialog showing.
        AppStart.setWifi(false);
        main = AppStart.launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.get().getString(R.string.conn_msg), shadowOf(dialog).getMessage().toString());

        AppStart.setWifi(true);
        ListView devices = main.get().findViewById(R.id.device_list);
        // Wi-Fi coming back closes the dialog and starts scanning, which finds the box.
        assertTrue(runUntil(() -> devices.getCount() > 0, 20000));
        assertFalse(dialog.isShowing());

        AppStart.setWifi(false);
        runFor(200);
        // Losing Wi-Fi again reopens the same dialog object.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void optionsButtonOpensSettingsFromPreferencesXml() throws Exception {
        main = AppStart.launch();
        main.get().findViewById(R.id.options).performClick();
        // The button starts the settings screen; the intent is taken rather than run.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<SettingActivity> settings =
                Robolectric.buildActivity(SettingActivity.class, started).setup();
        ListView list = settings.get().findViewById(android.R.id.list);
        // The settings screen is built from that intent, and its list has a single preference
        // entry.
        assertEquals(1, list.getAdapter().getCount());
        Screens.close(settings);
    }
}
