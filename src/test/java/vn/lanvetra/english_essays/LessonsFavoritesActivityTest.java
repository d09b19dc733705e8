/*
 * Robolectric tests of a category's favorites screen. The first test builds favorites through the
 * real path, from MainActivity to LessonsActivity to two detail screens. It then drives the audio
 * bar, a long press, phone calls and a returned result. The other tests seed the database
 * directly. They check the star toggle against returned statuses, and how the bar handles a lesson
 * with no stored audio and a destroyed screen. list() idles the main looper before rows are read,
 * and the player checked is the last one AppStart recorded.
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
import static vn.lanvetra.english_essays.LessonDetailActivityTest.imageOf;
import static vn.lanvetra.english_essays.StoredLessons.download;
import static vn.lanvetra.english_essays.StoredLessons.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import api.ApiServer;
import host.AppStart;
import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.dao.LessonStatus;
import vn.lanvetra.english_essays.dao.LessonVO;
import vn.lanvetra.english_essays.dao.UnitVO;
import vn.lanvetra.english_essays.other.DownloaderManager;

@RunWith(RobolectricTestRunner.class)
public class LessonsFavoritesActivityTest {

    private static ListView list(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) activity.findViewById(R.id.list_view_lessons_favorite);
    }

    private static LessonsFavoritesActivity openFavorites(Intent intent) {
        return Robolectric.buildActivity(LessonsFavoritesActivity.class, intent).setup().get();
    }

    @Test
    public void favoritesMadeInLessonsPlayFromTheBar() throws Exception {
        HttpServer server = startApi(ApiServer.CONTENT);
        hostMedia();
        MainActivity main = launch().get();
        shadowOf((ListView) main.findViewById(R.id.list_view_units)).performItemClick(0);
        LessonsActivity lessons = Robolectric.buildActivity(LessonsActivity.class, nextStarted()).setup().get();
        ListView lessonList = (ListView) lessons.findViewById(R.id.list_view_lessons);
        // The served content gives the first unit four lessons.
        waitFor(() -> lessonList.getChildCount() == 4);
        // Rows 0 and 2 are favorited, each through its own detail screen once its download
        // finishes.
        for (int row : new int[] {0, 2}) {
            shadowOf(lessonList).performItemClick(row);
            LessonDetailActivity detail = Robolectric.buildActivity(LessonDetailActivity.class, nextStarted()).setup().get();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            detail.findViewById(R.id.btn_favorite).performClick();
            // The status is already in the database; this result is not delivered to the list.
            detail.finish();
        }

        // The menu opens favorites for MainActivity's current category.
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        LessonsFavoritesActivity favorites = openFavorites(nextStarted());
        MediaPlayer player = AppStart.players.get(AppStart.players.size() - 1);
        ListView list = list(favorites);
        TextView title = (TextView) favorites.findViewById(R.id.txt_title_lesson);
        ImageButton play = (ImageButton) favorites.findViewById(R.id.btn_play_audio);
        // Two favorites in list order, Morning Tea then Sunday Soup, with the bar starting on the
        // first.
        assertEquals(2, list.getChildCount());
        assertEquals("Sunday Soup", ((TextView) list.getChildAt(1).findViewById(R.id.title_lesson_favorite)).getText().toString());
        assertEquals("Morning Tea", title.getText().toString());

        // Two nexts from the first of two stop on the second, which plays from its downloaded
        // local file.
        favorites.findViewById(R.id.btn_next_audio).performClick();
        favorites.findViewById(R.id.btn_next_audio).performClick();
        assertEquals("Sunday Soup", title.getText().toString());
        assertEquals(DataSource.toDataSource(DownloaderManager.getPath(ApiServer.baseUrl(server) + "audio/103.mp3")),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        play.performClick();
        assertFalse(player.isPlaying());
        // Two prevs return to the first one, and moving resumes playback even after the pause.
        favorites.findViewById(R.id.btn_prev_audio).performClick();
        favorites.findViewById(R.id.btn_prev_audio).performClick();
        assertEquals("Morning Tea", title.getText().toString());
        assertTrue(player.isPlaying());

        // A long press on a row switches the bar to that lesson and plays it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        assertEquals("Sunday Soup", title.getText().toString());
        assertEquals(R.drawable.ic_action_pause, imageOf(play));
        TelephonyManager phone = (TelephonyManager) favorites.getSystemService(Context.TELEPHONY_SERVICE);
        // An answered call pauses playback and restores the play icon.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_action_play_over_video_press, imageOf(play));

        play.performClick();
        shadowOf(list).performItemClick(1);
        Intent opened = nextStarted();
        // A FAVORITE result keeps the lesson in the list, and the next press is expected to leave
        // the player playing.
        shadowOf(favorites).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("lesson_status", LessonStatus.FAVORITE));
        play.performClick();
        assertTrue(player.isPlaying());
        server.stop(0);
    }

    @Test
    public void starTogglesBetweenFavoriteAndReadAndFollowsReturns() throws Exception {
        hostMedia();
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insertUnit(new UnitVO("At Home", 1, 11, 1));
        store(db, 1, 11, LessonStatus.FAVORITE, false);
        store(db, 2, 11, LessonStatus.READ, false);
        // Lesson 3 is in unit 21, outside category 1, and lesson 2 is only READ, so one row
        // remains.
        store(db, 3, 21, LessonStatus.FAVORITE, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonsFavoritesActivity.class);
        LessonsFavoritesActivity favorites = openFavorites(intent.putExtra("cate_id", 1));
        ListView list = list(favorites);
        assertEquals(1, list.getChildCount());
        ImageView star = (ImageView) list.getChildAt(0).findViewById(R.id.img_lesson_favorite);

        // The star toggles between FAVORITE and READ, in both the icon and the database.
        star.performClick();
        assertEquals(R.drawable.ic_action_unfavorite, imageOf(star));
        assertEquals(LessonStatus.READ, db.getLesson(1).status);
        star.performClick();
        assertEquals(R.drawable.ic_action_favorite, imageOf(star));
        assertEquals(LessonStatus.FAVORITE, db.getLesson(1).status);

        shadowOf(list).performItemClick(0);
        Intent result = new Intent().putExtra("lesson_status", LessonStatus.READ);
        // A READ result turns off the row's star without removing the row. Pressing it then stores
        // FAVORITE again.
        shadowOf(favorites).receiveResult(nextStarted(), Activity.RESULT_OK, result);
        assertEquals(R.drawable.ic_action_unfavorite, imageOf(star));
        star.performClick();
        assertEquals(R.drawable.ic_action_favorite, imageOf(star));
        assertEquals(LessonStatus.FAVORITE, db.getLesson(1).status);
        db.close();
    }

    @Test
    public void barStopsOnAudioNotDownloadedAndClosedScreenNoLongerHearsCalls() throws Exception {
        hostMedia();
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insertUnit(new UnitVO("At Home", 1, 11, 1));
        // Lesson 1 has stored audio; lesson 2 does not yet.
        store(db, 1, 11, LessonStatus.FAVORITE, true);
        LessonVO second = store(db, 2, 11, LessonStatus.FAVORITE, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonsFavoritesActivity.class);
        ActivityController<LessonsFavoritesActivity> controller =
                Robolectric.buildActivity(LessonsFavoritesActivity.class, intent.putExtra("cate_id", 1)).setup();
        LessonsFavoritesActivity favorites = controller.get();
        MediaPlayer player = AppStart.players.get(AppStart.players.size() - 1);
        ImageButton play = (ImageButton) favorites.findViewById(R.id.btn_play_audio);
        TelephonyManager phone = (TelephonyManager) favorites.getSystemService(Context.TELEPHONY_SERVICE);

        // Play starts lesson 1, and moving next to lesson 2, which has no audio, stops the player.
        play.performClick();
        favorites.findViewById(R.id.btn_next_audio).performClick();
        assertEquals("Lesson 2", ((TextView) favorites.findViewById(R.id.txt_title_lesson)).getText().toString());
        assertFalse(player.isPlaying());
        // A call while stopped has nothing to pause.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Downloaded meanwhile, the stopped lesson has nothing prepared to resume.
        download(second);
        // Play after the file arrives still leaves the player IDLE.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

        // Moving back to lesson 1 plays again.
        favorites.findViewById(R.id.btn_prev_audio).performClick();
        assertTrue(player.isPlaying());
        controller.destroy();
        // A call after destroy must not reach the closed screen; the test passes if this raises
        // nothing.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        db.close();
    }
}
