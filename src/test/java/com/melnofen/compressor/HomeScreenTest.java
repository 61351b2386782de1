/*
 * Robolectric tests of the home screen and the history screen: the guest greeting, the side menu
 * and back buttons, and the lists fed by the uploadedMediaHistory answer. tap delivers a real
 * touch, then steps the main looper and draws the window frame by frame, since ripple layouts and
 * the drawer animate before acting. The list tests wait for the adapter and let layout run. They
 * then read each row's texts and check the empty-list states.
 */
package com.melnofen.compressor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.melnofen.compressor.views.CompressedHistoryListActivity;
import com.melnofen.compressor.views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends ServerCase {

    @Test
    public void guestHomeGreetsGuestAndHidesLogout() {
        // No user is stored here, so the screen falls back to its guest greeting.
        MainActivity home = launch(MainActivity.class, new Intent());
        assertEquals("Hello Guest User", text(home.findViewById(R.id.drawer), R.id.user_name_txt));
        assertEquals(View.GONE, home.findViewById(R.id.logout_layout).getVisibility());
    }

    /** A ripple layout hands its click to its child only after a real touch and its ripple. */
    static void tap(View ripple) {
        // Down at time 0 and up at 100 ms, both at (10, 10) inside the view.
        ripple.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ripple.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
        // Drawing runs the animations that the ripple and the drawer step on each frame.
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            ripple.getRootView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void sideMenuOpensTheDrawerAndBackClosesTheHistoryScreen() {
        MainActivity home = launch(MainActivity.class, new Intent());
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        tap(home.findViewById(R.id.side_menu_layout));
        assertTrue(drawer.isDrawerOpen(home.findViewById(R.id.drawer)));

        CompressedHistoryListActivity history = launch(CompressedHistoryListActivity.class, new Intent());
        tap(history.findViewById(R.id.back_img_layout));
        assertTrue(history.isFinishing());
    }

    /** The list as its activity lays it out on screen, after a few frames: tall enough to show both rows. */
    static void showsTwoRows(RecyclerView list) {
        // 200 ms of looper time lets the list measure and bind; both rows must be attached as
        // children, not only counted by the adapter.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(list.getHeight() > 0);
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void homeListsTheUsersMediaAndHidesAnEmptyList() throws Exception {
        user("7", "Asha");
        answer("uploadedMediaHistory", TWO_ITEMS);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recyler_view);
        waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        // Dropping the script name leaves just the method and the user id of the stored user "7".
        assertEquals("/?method=uploadedMediaHistory&userId=7", server.takeRequest().getPath().replace("videoCompressor.php", ""));
        assertEquals(2, list.getAdapter().getItemCount());
        showsTwoRows(list);
        // The list ends above the select button rather than under it.
        assertTrue(screen.get().findViewById(R.id.select_btn_layout).getTop() >= list.getBottom());
        assertEquals("clip.mp4", text(row(list, 0), R.id.file_name_txt));
        assertEquals("video", text(row(list, 0), R.id.file_type_txt));
        // Sizes come from the TWO_ITEMS answer as given.
        assertEquals("1MB", text(row(list, 0), R.id.file_sixe_tzt));
        assertEquals("cat.jpg", text(row(list, 1), R.id.file_name_txt));
        assertEquals("300KB", text(row(list, 1), R.id.file_sixe_tzt));

        answer("uploadedMediaHistory", "{\"data\":[]}");
        // Pausing and resuming is expected to fetch again; the empty data array then hides the
        // list.
        screen.pause().resume();
        waitFor(() -> list.getVisibility() == View.GONE);
    }

    @Test
    public void historyScreenShowsItsRowsOrItsNoRecordText() throws Exception {
        user("7", "Asha");
        answer("uploadedMediaHistory", TWO_ITEMS);
        CompressedHistoryListActivity history = launch(CompressedHistoryListActivity.class, new Intent());
        RecyclerView list = history.findViewById(R.id.recyler_view);
        waitFor(() -> list.getAdapter() != null);
        showsTwoRows(list);
        assertEquals("cat.jpg", text(row(list, 1), R.id.file_name_txt));
        assertEquals(View.GONE, history.findViewById(R.id.no_record_found_txt).getVisibility());

        answer("uploadedMediaHistory", "{\"data\":[]}");
        // A fresh screen picks up the new empty answer and shows its no-record text instead of the
        // list.
        CompressedHistoryListActivity empty = launch(CompressedHistoryListActivity.class, new Intent());
        waitFor(() -> empty.findViewById(R.id.no_record_found_txt).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.recyler_view).getVisibility());
    }
}
