package cn.t101.prclient;

import static cn.t101.prclient.AppStart.runFor;
import static cn.t101.prclient.AppStart.runUntil;
import static cn.t101.prclient.Screens.assertSent;
import static cn.t101.prclient.Screens.row;
import static cn.t101.prclient.Screens.sentSince;
import static cn.t101.prclient.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

    private TvBox box;
    private ActivityController<MainActivity> main;
    private ActivityController<CommonCtrlActivity> control;

    /** Opens the control screen from the main screen's keypad mode and turns to the page. */
    private CommonCtrlActivity open(boolean dtv, int page) throws Exception {
        // The first two arguments name the box; dtv decides whether the box offers a program list.
        box = new TvBox("livingroom", "box-1", dtv);
        box.start();
        main = Screens.connectedMain();
        // Mode 0 on the main screen's grid is the keypad mode. The returned intent is what that
        // tap would start.
        Intent intent = Screens.openMode(main.get(), 0);
        control = Screens.show(CommonCtrlActivity.class, intent);
        ViewPager pager = control.get().findViewById(R.id.pager);
        // Turns the page without smooth scrolling, so no scroll animation is left running.
        pager.setCurrentItem(page, false);
        // Lets the new page's setup and any loading it posts run on the looper.
        runFor(300);
        return control.get();
    }

    private static String title(CommonCtrlActivity activity) {
        return ((TextView) activity.findViewById(R.id.mode_name)).getText().toString();
    }

    private static View page(CommonCtrlActivity activity, int id) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The lookup is limited to the pager, so ids resolve within its pages.
        return pager.findViewById(id);
    }

    @After
    public void tearDown() {
        // Shuts the box and both screens after every test, including failed ones.
        Screens.closeAll(box, control, main);
    }

    @Test
    public void keypadKeysSendPressReleaseAndRepeatWhenHeld() throws Exception {
        CommonCtrlActivity activity = open(true, 0);
        assertEquals(activity.getString(R.string.keypad), title(activity));
        View up = page(activity, R.id.up);
        // A press and release with no move between them gives one press command (action 0) and one
        // release command (action 1), both with longpress 0.
        touch(up, MotionEvent.ACTION_DOWN, 5, 5);
        touch(up, MotionEvent.ACTION_UP, 5, 5);
        assertSent(box, "{\"cmdtype\":0,\"keycode\":19,\"action\":0,\"longpress\":0}");
        assertSent(box, "{\"cmdtype\":0,\"keycode\":19,\"action\":1,\"longpress\":0}");

        View ok = page(activity, R.id.ok);
        touch(ok, MotionEvent.ACTION_DOWN, 5, 5);
        // A one-pixel move, then holding for 700 ms, still counts as a held key; the small move
        // does not cancel the hold.
        touch(ok, MotionEvent.ACTION_MOVE, 6, 5);
        runFor(700);
        touch(ok, MotionEvent.ACTION_MOVE, 5, 5);
        touch(ok, MotionEvent.ACTION_UP, 5, 5);
        assertSent(box, "{\"cmdtype\":0,\"keycode\":23,\"action\":0,\"longpress\":1}");
        // The count must be exactly one. Holding and the later moves must give one long-press
        // command, not one per event.
        assertEquals(1, box.commands().stream().filter(c -> c.contains("\"longpress\":1")).count());
    }

    @Test
    public void mousePadMovesClicksAndScrollsWithoutTurningThePage() throws Exception {
        CommonCtrlActivity activity = open(true, 1);
        assertEquals(activity.getString(R.string.mouse), title(activity));
        ViewGroup indicator = activity.findViewById(R.id.indicator);
        // There are four marks, one per page. The mark at index 1, the current page, must differ
        // in colour from the mark at index 0.
        assertEquals(4, indicator.getChildCount());
        int current = ((ColorDrawable) indicator.getChildAt(1).getBackground()).getColor();
        assertFalse(current == ((ColorDrawable) indicator.getChildAt(0).getBackground()).getColor());

        // a long horizontal drag on the pad, through the window as a finger gives it
        View pad = page(activity, R.id.touch_pad);
        Rect rect = new Rect();
        assertTrue(pad.getGlobalVisibleRect(rect));
        // The drag goes through the decor view rather than the pad, so the pager has the same
        // chance to intercept it that it would have with a finger.
        View window = activity.getWindow().getDecorView();
        float y = rect.centerY();
        touch(window, MotionEvent.ACTION_DOWN, rect.left + 10, y);
        for (int i = 1; i <= 10; i++) {
            // Ten moves step right by a twelfth of the pad's width each. On a 600 px pad the
            // finger goes from left+10 to left+510 in 50 px steps.
            touch(window, MotionEvent.ACTION_MOVE, rect.left + 10 + i * rect.width() / 12f, y);
        }
        runFor(300);
        touch(window, MotionEvent.ACTION_UP, rect.right - 10, y);
        runFor(300);
        ViewPager pager = activity.findViewById(R.id.pager);
        // The page is still 1, so the drag moved the pointer and did not turn the page.
        assertEquals(1, pager.getCurrentItem());
        // Moves reach the box through a background path, so the test waits for at least ten move
        // commands (action 2), one per move event.
        assertTrue(runUntil(() -> box.commands().stream()
                .filter(c -> c.startsWith("{\"cmdtype\":1,\"action\":2,")).count() >= 10, 5000));
        assertSent(box, "{\"cmdtype\":1,\"action\":1,\"dx\":0,\"dy\":0}");

        // a tap clicks
        int before = box.commands().size();
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        touch(pad, MotionEvent.ACTION_UP, 50, 50);
        // Gives the tap time to be recognised and sent before the log is polled.
        runFor(400);
        assertTrue(runUntil(() -> sentSince(box, before).contains("{\"cmdtype\":1,\"action\":0,\"dx\":0,\"dy\":0}")
                && sentSince(box, before).contains("{\"cmdtype\":1,\"action\":1,\"dx\":0,\"dy\":0}"), 5000));

        // two fingers scroll
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        // A second pointer, index 1, goes down at the same point, so the next move is read as a
        // two-finger scroll.
        touch(pad, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50);
        // A 130 px move down is expected to arrive as a scroll with dy 2.
        touch(pad, MotionEvent.ACTION_MOVE, 50, 180);
        assertSent(box, "{\"cmdtype\":1,\"action\":3,\"dx\":0,\"dy\":2}");

        // the keys of this page
        View volumeUp = page(activity, R.id.vol_up);
        // The press alone is enough to send the volume-up key's press command.
        touch(volumeUp, MotionEvent.ACTION_DOWN, 5, 5);
        assertSent(box, "{\"cmdtype\":0,\"keycode\":24,\"action\":0,\"longpress\":0}");
    }

    @Test
    public void textPageSendsTextDeleteAndEnterAndClears() throws Exception {
        CommonCtrlActivity activity = open(true, 2);
        assertEquals(activity.getString(R.string.send_txt), title(activity));
        EditText edit = (EditText) page(activity, R.id.edit_text);
        View clear = page(activity, R.id.clear);
        View send = page(activity, R.id.send);
        // The clear button is hidden while the field is empty.
        assertEquals(View.INVISIBLE, clear.getVisibility());

        // Sending with an empty field must send nothing; the count check below proves only one
        // text command went out.
        send.performClick();
        edit.setText("hello box");
        assertEquals(View.VISIBLE, clear.getVisibility());
        send.performClick();
        assertSent(box, "{\"cmdtype\":4,\"text\":\"hello box\"}");
        // A successful send empties the field.
        assertEquals("", edit.getText().toString());
        assertEquals(1, box.commands().stream().filter(c -> c.startsWith("{\"cmdtype\":4")).count());

        // Delete and enter each send a full press and release with their own key codes.
        page(activity, R.id.delete).performClick();
        page(activity, R.id.enter).performClick();
        assertSent(box, "{\"cmdtype\":0,\"keycode\":67,\"action\":0,\"longpress\":0}");
        assertSent(box, "{\"cmdtype\":0,\"keycode\":67,\"action\":1,\"longpress\":0}");
        assertSent(box, "{\"cmdtype\":0,\"keycode\":66,\"action\":0,\"longpress\":0}");
        assertSent(box, "{\"cmdtype\":0,\"keycode\":66,\"action\":1,\"longpress\":0}");

        edit.setText("typo");
        clear.performClick();
        assertEquals("", edit.getText().toString());
        // Clearing the field hides the clear button again.
        assertEquals(View.INVISIBLE, clear.getVisibility());
    }

    @Test
    public void programListLoadsFiltersPlaysAndShowsNowTitles() throws Exception {
        CommonCtrlActivity activity = open(true, 3);
        assertEquals(activity.getString(R.string.programlist), title(activity));
        ListView list = (ListView) page(activity, R.id.list_view);
        // The program list loads from the box in the background. Five programs are expected.
        assertTrue(runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5, 10000));
        assertEquals("News", row(list, 0, R.id.name));
        // The row of the program now playing shows an empty number. At first that is row 0, News;
        // other rows show a three-digit number such as "002".
        assertEquals("", row(list, 0, R.id.number));
        assertEquals("002", row(list, 1, R.id.number));
        // Now-showing titles arrive after the list, so the test waits for row 1's.
        assertTrue(runUntil(() -> row(list, 1, R.id.epg).equals("Now on Sports"), 10000));

        activity.findViewById(R.id.find).performClick();
        EditText find = (EditText) page(activity, R.id.find_input);
        assertTrue(find.isShown());
        // "sPo" matches only "Sports", so the filter ignores case.
        find.setText("sPo");
        assertTrue(runUntil(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals("Sports", row(list, 0, R.id.name));

        // The row view is null; the click is handled by position alone.
        list.performItemClick(null, 0, 0);
        assertTrue(runUntil(() -> box.currentProgram() == 2, 5000));
        // After playing it, Sports is the current program, so its row shows no number.
        assertEquals("", row(list, 0, R.id.number));
        find.setText("");
        // Emptying the filter restores all five rows at once, with no wait. News, no longer
        // playing, shows "001".
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("001", row(list, 0, R.id.number));
    }

    @Test
    public void boxWithoutDtvShowsNoDtvNoticeAndFindDoesNothing() throws Exception {
        // Opens the program list page on a box without DTV.
        CommonCtrlActivity activity = open(false, 3);
        assertTrue(page(activity, R.id.no_dtv).isShown());
        activity.findViewById(R.id.find).performClick();
        // With no DTV, the find button does not open the search field.
        assertFalse(page(activity, R.id.find_input).isShown());
        runFor(1000);
        // Even after a second of looper time, no program is listed.
        assertEquals(0, ((ListView) page(activity, R.id.list_view)).getCount());
    }
}
