/*
 * Robolectric tests of the lesson screen against a local HTTP API that is started before each test
 * and stopped after it, with a fresh DBAdapter each time. The main test goes from a
 * LessonsActivity row through reading, download, play and pause, favoriting and a timed stay, then
 * feeds the result back to the list. open() stores a lesson with a chosen status and an audio path
 * on the test server and builds the screen directly; the failure and favorite cases use it.
 * imageOf lets this and other test classes compare button icons by resource id.
 */
package vn.lanvetra.english_essays;

import static host.AppStart.hostMedia;
import static host.AppStart.nextStarted;
import static host.AppStart.startApi;
import static host.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import api.ApiServer;
import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.dao.LessonStatus;
import vn.lanvetra.english_essays.dao.LessonVO;
import vn.lanvetra.english_essays.other.DownloaderManager;

@RunWith(RobolectricTestRunner.class)
public class LessonDetailActivityTest {

    private HttpServer server;
    private DBAdapter db;

    @Before
    public void startApiAndDatabase() throws Exception {
        server = startApi(ApiServer.CONTENT);
        hostMedia();
        db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void stop() {
        db.close();
        server.stop(0);
    }

    /**
     * Resource id the view's drawable was created from, used to compare icons.
     */
    static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The lesson goes into unit 11 with its audio URL on the running server, so the screen
     * downloads from there.
     */
    private LessonDetailActivity open(int id, int status, String audio) {
        LessonVO lesson = new LessonVO(id, 11, "Lesson " + id, "Story " + id, 1);
        lesson.status = status;
        lesson.audio = ApiServer.baseUrl(server) + audio;
        db.insertLesson(lesson);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonDetailActivity.class);
        // setup() drives create, start and resume, so the download starts inside this call.
        return Robolectric.buildActivity(LessonDetailActivity.class, intent.putExtra("lesson_id", id)).setup().get();
    }

    @Test
    public void readsDownloadsPlaysTogglesFavoriteAndHandsStatusBack() throws Exception {
        LessonsActivity lessons = LessonsActivityTest.openUnit(11);
        ListView list = (ListView) lessons.findViewById(R.id.list_view_lessons);
        // The served content gives unit 11 four lessons.
        waitFor(() -> list.getChildCount() == 4);
        shadowOf(list).performItemClick(0);
        // The started intent is kept both to build the detail screen and to route its result back.
        Intent opened = nextStarted();
        LessonDetailActivity detail = Robolectric.buildActivity(LessonDetailActivity.class, opened).setup().get();

        assertEquals("Every morning Lan boils water for tea. She drinks it by the window and watches the street wake up. The first bus always passes at six.",
                ((TextView) detail.findViewById(R.id.txt_dialog)).getText().toString());
        // Opening the first row's lesson, id 101 in the served content, turned it READ in the
        // database.
        assertEquals(LessonStatus.READ, db.getLesson(101).status);
        // Waits for the latest dialog to close before the stored file is checked.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The stored file must have the same length as the served stub.
        assertEquals(new File("stubs/audio.wav").length(),
                new File(DownloaderManager.getPath(LessonDetailActivity.lesson.audio)).length());

        ImageButton play = (ImageButton) detail.findViewById(R.id.btn_play_audio);
        play.performClick();
        // Playing shows the pause icon; pausing restores the play icon.
        assertEquals(R.drawable.ic_action_pause, imageOf(play));
        play.performClick();
        assertEquals(R.drawable.ic_action_play_over_video_press, imageOf(play));

        detail.findViewById(R.id.btn_favorite).performClick();
        assertEquals(LessonStatus.FAVORITE, db.getLesson(101).status);
        // Advances the main looper clock by 25 seconds, which elapsedRealtime follows, so the
        // reported distance is exactly 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        ShadowActivity result = shadowOf(detail);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(25, result.getResultIntent().getIntExtra("distance", -1));
        // After the result is delivered and the looper idles, the list shows the favorite star on
        // row 0.
        shadowOf(lessons).receiveResult(opened, result.getResultCode(), result.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.img_lesson_favorite).getVisibility());
    }

    @Test
    public void failedDownloadShowsWarningAndLeavesNoFile() throws Exception {
        // The path is not served, so the download fails.
        open(201, LessonStatus.UN_START, "audio/none.mp3");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warning_can_not_get_data),
                ShadowToast.getTextOfLatestToast());
        // A failed download must not leave a partial file at the audio's local path.
        assertFalse(new File(DownloaderManager.getPath(LessonDetailActivity.lesson.audio)).exists());
    }

    @Test
    public void favoriteLessonStaysFavoriteUntilToggledToRead() throws Exception {
        // A FAVORITE lesson is not touched by the UN_START check and opens with the filled star.
        LessonDetailActivity detail = open(202, LessonStatus.FAVORITE, "audio/102.mp3");
        ImageButton favorite = (ImageButton) detail.findViewById(R.id.btn_favorite);
        assertEquals(R.drawable.ic_action_favorite, imageOf(favorite));
        favorite.performClick();
        assertEquals(R.drawable.ic_action_unfavorite, imageOf(favorite));
        assertEquals(LessonStatus.READ, db.getLesson(202).status);
        // Calling finish directly still builds the result with the toggled status.
        detail.finish();
        assertEquals(LessonStatus.READ, shadowOf(detail).getResultIntent().getIntExtra("lesson_status", -1));
    }
}
