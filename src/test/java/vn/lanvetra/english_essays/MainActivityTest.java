/*
 * Drives one whole session of the app in Robolectric against the local API server that startApi
 * starts with ApiServer.CONTENT, reaching MainActivity through SplashActivity by way of launch.
 * The single test opens the drawer, switches category, checks the title and highlight colours,
 * opens favourites and then a unit. It then opens a lesson through LessonsActivity and
 * LessonDetailActivity and hands the result back by hand. Last, it restarts MainActivity and
 * checks the unit's completion value. The steps must keep their order, because each nextStarted
 * call takes the next Intent the app has started.
 */
package vn.lanvetra.english_essays;

import static host.AppStart.hostMedia;
import static host.AppStart.launch;
import static host.AppStart.nextStarted;
import static host.AppStart.startApi;
import static host.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import api.ApiServer;
import vn.lanvetra.english_essays.dao.UnitVO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Robolectric draws nothing, so the drawer's slide is stepped here as drawing would.
    private static void settle(DrawerLayout drawer) {
        // Fifty steps of 20 ms give one second of clock time. The isDrawerOpen assertions after
        // settle rely on the slide having ended within those steps.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerChoosesCategoryOpensUnitAndFavoritesAndPieShowsCompletion() throws Exception {
        HttpServer server = startApi(ApiServer.CONTENT);
        // Must run before any lesson screen makes a MediaPlayer, so that the players get the state
        // checks and see the downloaded audio files.
        hostMedia();
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView categories = (ListView) main.findViewById(R.id.list_view_categories);
        ListView units = (ListView) main.findViewById(R.id.list_view_units);

        // The home item is expected to open the drawer, as the action bar's home button does on a
        // device.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(3, categories.getChildCount());
        // Orange marks the selected category, which is the first one at launch.
        assertEquals(main.getResources().getColor(R.color.orange), ((TextView) categories.getChildAt(0)).getCurrentTextColor());

        // Clicking the second row should close the drawer, retitle the screen and move the
        // highlight from row 0 to row 1. It should also reload the unit list.
        shadowOf(categories).performItemClick(1);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Travel", main.getSupportActionBar().getTitle());
        assertEquals(main.getResources().getColor(R.color.orange), ((TextView) categories.getChildAt(1)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.white), ((TextView) categories.getChildAt(0)).getCurrentTextColor());
        assertEquals("By Train", ((UnitVO) units.getAdapter().getItem(0)).title);

        shadowOf(main).clickMenuItem(R.id.action_favorites);
        Intent favorites = nextStarted();
        assertEquals(LessonsFavoritesActivity.class.getName(), favorites.getComponent().getClassName());
        // The extra is the current category's id. It is 2 for Travel, the same id whose units
        // SplashActivityTest reads with getUnits(2). The default of 0 makes a missing extra fail.
        assertEquals(2, favorites.getIntExtra("cate_id", 0));

        shadowOf(categories).performItemClick(0);
        // Back in the first category, its first unit has id 11 and the title "At Home".
        shadowOf(units).performItemClick(0);
        Intent unit = nextStarted();
        assertEquals(11, unit.getIntExtra("unit_id", 0));
        assertEquals("At Home", unit.getStringExtra("title"));
        // Robolectric records started activities but does not create them, so the test builds
        // LessonsActivity from the captured Intent.
        LessonsActivity lessons = Robolectric.buildActivity(LessonsActivity.class, unit).setup().get();
        ListView list = (ListView) lessons.findViewById(R.id.list_view_lessons);
        // The lessons arrive from another thread; unit 11 is expected to hold four.
        waitFor(() -> list.getChildCount() == 4);
        shadowOf(list).performItemClick(0);
        Intent opened = nextStarted();
        LessonDetailActivity detail = Robolectric.buildActivity(LessonDetailActivity.class, opened).setup().get();
        // The test waits until the latest dialog has closed before it finishes the detail screen.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        detail.finish();
        ShadowActivity result = shadowOf(detail);
        // Robolectric does not pass results between activities, so the detail screen's result code
        // and Intent are delivered to LessonsActivity here, as a return would deliver them.
        shadowOf(lessons).receiveResult(opened, result.getResultCode(), result.getResultIntent());

        controller.pause().stop().restart().resume();
        // Going through stop and restart should make MainActivity reload its units. With one of
        // unit 11's four lessons opened, 1 / 4 gives 0.25; the third argument is the float
        // tolerance.
        assertEquals(0.25f, ((UnitVO) units.getAdapter().getItem(0)).per_comp, 0.001f);
        server.stop(0);
    }
}
