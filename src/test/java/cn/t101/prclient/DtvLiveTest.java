package cn.t101.prclient;

import static cn.t101.prclient.AppStart.runFor;
import static cn.t101.prclient.AppStart.runUntil;
import static cn.t101.prclient.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class DtvLiveTest {

    private TvBox box;
    private ActivityController<MainActivity> main;
    private ActivityController<DtvLiveActivity> live;

    @After
    public void tearDown() {
        Screens.closeAll(box, live, main);
    }

    @Test
    public void playsTheStreamFollowsChannelChangesAndShowsLocks() throws Exception {
        box = new TvBox("livingroom", "box-1", true);
        box.start();
        main = Screens.connectedMain();
        Intent intent = Screens.openMode(main.get(), 3);
        live = Screens.show(DtvLiveActivity.class, intent);
        DtvLiveActivity activity = live.get();
        ListView list = activity.findViewById(R.id.list_view);
        View surface = activity.findViewById(R.id.surface);
        View exit = activity.findViewById(R.id.exit);
        View lock = activity.findViewById(R.id.lock_msg);

        assertTrue(runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5, 10000));
        assertTrue("stream read", runUntil(() -> box.streamReaders() == 1, 5000));

        // a tap on the video shows the channel list, another hides it
        surface.performClick();
        runFor(400);
        assertTrue(list.isShown());
        assertEquals(View.VISIBLE, exit.getVisibility());
        surface.performClick();
        runFor(400);
        assertFalse(list.isShown());
        assertEquals(View.INVISIBLE, exit.getVisibility());

        // a tapped channel plays on the box, which reports it back
        surface.performClick();
        runFor(400);
        list.performItemClick(null, 3, 3);
        assertTrue(runUntil(() -> box.currentProgram() == 4, 5000));
        assertEquals("", row(list, 3, R.id.number));
        assertEquals("001", row(list, 0, R.id.number));
        assertEquals(View.INVISIBLE, lock.getVisibility());

        // the box changes to a locked channel
        box.sendToApp("{\"cmdtype\":0,\"id\":3}");
        assertTrue(runUntil(() -> lock.getVisibility() == View.VISIBLE, 5000));
        assertEquals("", row(list, 2, R.id.number));
        assertEquals("004", row(list, 3, R.id.number));
        assertTrue("player restarted", runUntil(() -> box.streamReaders() == 1, 5000));
        runFor(1000);
        assertEquals(View.VISIBLE, lock.getVisibility());

        // then to an unlocked one: the message goes once the video shows
        box.sendToApp("{\"cmdtype\":0,\"id\":2}");
        assertTrue(runUntil(() -> lock.getVisibility() == View.INVISIBLE, 5000));

        // the player reports the video's size: 720x576 is fitted to the window's shape
        activity.onNewLayout(null, 720, 576, 720, 576, 1, 1);
        ViewGroup.LayoutParams size = surface.getLayoutParams();
        assertEquals(1.25f, size.width / (float) size.height, 0.01f);

        // the box stops the player
        box.sendToApp("{\"cmdtype\":1}");
        assertTrue(runUntil(() -> box.streamReaders() == 0, 5000));
        // a second stop finds no player; the next channel change still plays
        box.sendToApp("{\"cmdtype\":1}");
        box.sendToApp("{\"cmdtype\":0,\"id\":4}");
        assertTrue("player restarted", runUntil(() -> box.streamReaders() == 1, 5000));

        // back closes the open list first, then the screen
        activity.onBackPressed();
        runFor(400);
        assertFalse(list.isShown());
        assertFalse(activity.isFinishing());
        surface.performClick();
        runFor(400);
        exit.performClick();
        assertTrue(activity.isFinishing());
    }
}
