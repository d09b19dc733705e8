/*
 * Robolectric tests of a unit's lesson list. They cover loading from the API once and then from
 * the database, and the no-internet retry. They also cover playback from rows and from the audio
 * bar, with pauses for phone calls, and when the rate prompt appears. unit() and openUnit() build
 * the screen for a unit id and are reused by other test classes. list() idles the main looper
 * first, so posted UI updates are applied before rows are read. Constant.API_KEY is a static
 * field, so @After restores it after the tests that change it.
 */
package vn.lanvetra.english_essays;

import static host.AppStart.hostMedia;
import static host.AppStart.nextStarted;
import static host.AppStart.startApi;
import static host.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanvetra.english_essays.LessonDetailActivityTest.imageOf;
import static vn.lanvetra.english_essays.SplashActivityTest.UNREACHABLE;
import static vn.lanvetra.english_essays.StoredLessons.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import api.ApiServer;
import host.AppStart;
import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.dao.LessonStatus;
import vn.lanvetra.english_essays.other.Constant;

@RunWith(RobolectricTestRunner.class)
public class LessonsActivityTest {

    private HttpServer server;
    private DBAdapter db;

    @Before
    public void openDatabase() {
        hostMedia();
        db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void stop() {
        Constant.API_KEY = SplashActivityTest.KEY;
        db.close();
        // Only some tests start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Returns the controller so a test can destroy the screen later.
     */
    static ActivityController<LessonsActivity> unit(int unit_id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonsActivity.class);
        return Robolectric.buildActivity(LessonsActivity.class, intent.putExtra("unit_id", unit_id).putExtra("title", "Unit")).setup();
    }

    static LessonsActivity openUnit(int unit_id) {
        return unit(unit_id).get();
    }

    private static ListView list(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) activity.findViewById(R.id.list_view_lessons);
    }

    @Test
    public void lessonsComeFromApiOnceAndThenFromDatabase() throws Exception {
        server = startApi(ApiServer.CONTENT);
        LessonsActivity first = openUnit(12);
        // waitFor polls until the three served lessons are shown.
        waitFor(() -> list(first).getChildCount() == 3);
        assertEquals(View.GONE, first.findViewById(R.id.layout_loading).getVisibility());
        // The fetched lessons are now stored in the database.
        assertEquals(3, db.getLessons(12).size());
        View row = list(first).getChildAt(0);
        assertEquals("Working Late", ((TextView) list(first).getChildAt(2).findViewById(R.id.title_lesson)).getText().toString());
        // Freshly fetched rows show no status icon and no favorite star.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.img_lesson_status).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.img_lesson_favorite).getVisibility());
        assertEquals(View.GONE, ((ViewGroup) first.findViewById(R.id.layout_banner)).getChildAt(0).getVisibility());

        // With the API unreachable, the reopened screen still shows all three lessons, so it reads
        // them from the database.
        System.setProperty("api.base_url", UNREACHABLE);
        LessonsActivity again = openUnit(12);
        assertEquals(3, list(again).getChildCount());
        assertEquals(View.GONE, again.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void unreachableOrRefusingApiShowsRetryThatRepeatsTheRequest() throws Exception {
        System.setProperty("api.base_url", UNREACHABLE);
        LessonsActivity lessons = openUnit(12);
        ViewGroup noInternet = (ViewGroup) lessons.findViewById(R.id.layout_no_internet);
        // An unreachable API brings up the no-internet layout and hides loading.
        waitFor(() -> noInternet.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lessons.findViewById(R.id.layout_loading).getVisibility());

        server = startApi(ApiServer.CONTENT);
        // The server now answers but refuses the key. That again shows the no-internet layout,
        // together with the warning toast.
        Constant.API_KEY = SplashActivityTest.REFUSED_KEY;
        // The layout's second child is pressed as the retry button.
        noInternet.getChildAt(1).performClick();
        waitFor(() -> noInternet.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lessons.findViewById(R.id.layout_loading).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warning_can_not_get_data),
                ShadowToast.getTextOfLatestToast());

        Constant.API_KEY = SplashActivityTest.KEY;
        noInternet.getChildAt(1).performClick();
        // Retrying hides the layout at once, before the response arrives.
        assertEquals(View.GONE, noInternet.getVisibility());
        waitFor(() -> list(lessons).getChildCount() == 3);
    }

    @Test
    public void rowAndBarPlayDownloadedAudioOfReadLessonsAndCallsPauseIt() throws Exception {
        // Lessons 1 and 2 are stored with their audio present, lesson 3 without.
        store(db, 1, 11, LessonStatus.READ, true);
        store(db, 2, 11, LessonStatus.FAVORITE, true);
        store(db, 3, 11, LessonStatus.UN_START, false);
        ActivityController<LessonsActivity> controller = unit(11);
        LessonsActivity lessons = controller.get();
        // First player recorded by AppStart; its state is checked after calls and after destroy.
        MediaPlayer player = AppStart.players.get(0);
        ListView list = list(lessons);
        View bar = lessons.findViewById(R.id.layout_audios_control);
        ImageButton play = (ImageButton) lessons.findViewById(R.id.btn_play_audio);
        TextView title = (TextView) lessons.findViewById(R.id.txt_title_lesson);
        // The bar stays hidden until a lesson plays.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.img_lesson_favorite).getVisibility());

        ImageView rowButton = (ImageView) list.getChildAt(0).findViewById(R.id.img_lesson_status);
        // A row button plays its lesson: the bar shows, play turns to pause and the row gets the
        // speaker icon. A second press pauses both.
        rowButton.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(R.drawable.ic_action_pause, imageOf(play));
        assertEquals(R.drawable.ic_action_volume_on, imageOf(rowButton));
        rowButton.performClick();
        assertEquals(R.drawable.ic_action_play_over_video_press, imageOf(play));
        assertEquals(R.drawable.ic_action_volume, imageOf(rowButton));
        play.performClick();
        assertEquals(R.drawable.ic_action_pause, imageOf(play));

        // Previous on lesson 1 stays on lesson 1. Next then moves to lesson 2 and keeps playing.
        lessons.findViewById(R.id.btn_prev_audio).performClick();
        assertEquals("Lesson 1", title.getText().toString());
        lessons.findViewById(R.id.btn_next_audio).performClick();
        assertEquals("Lesson 2", title.getText().toString());
        assertEquals(R.drawable.ic_action_pause, imageOf(play));
        TelephonyManager phone = (TelephonyManager) lessons.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback and restores the play icon.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(R.drawable.ic_action_play_over_video_press, imageOf(play));

        play.performClick();
        // From lesson 2 the first next reaches lesson 3, and the second stays there because it is
        // the last.
        lessons.findViewById(R.id.btn_next_audio).performClick();
        lessons.findViewById(R.id.btn_next_audio).performClick();
        assertEquals("Lesson 3", title.getText().toString());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Lesson 3 has no stored audio, so the player is left IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
        // Play on a lesson without audio opens its detail screen instead, passing lesson_id 3.
        play.performClick();
        Intent detail = nextStarted();
        assertEquals(LessonDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("lesson_id", 0));

        // A closed screen no longer hears calls.
        rowButton.performClick();
        // Destroy stops the player, and the later ringing call must leave it STOPPED.
        controller.destroy();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    // Returns from a lesson until the count is reached, answering each prompt with the button.
    private static List<Integer> promptsOver(LessonsActivity lessons, int returns, int button) throws Exception {
        List<Integer> prompts = new ArrayList<>();
        // Each return reports READ, the status the detail screen sends back.
        Intent result = new Intent().putExtra("lesson_status", LessonStatus.READ);
        for (int i = 1; i <= returns; i++) {
            shadowOf(list(lessons)).performItemClick(0);
            shadowOf(lessons).receiveResult(nextStarted(), Activity.RESULT_OK, result);
            // Only a dialog that is showing counts as a prompt.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                prompts.add(i);
                // The fifth return is always answered with later, so the prompt comes back. Every
                // other prompt gets the given button.
                dialog.findViewById(i == 5 ? R.id.btn_to_later : button).performClick();
                assertTrue(!dialog.isShowing());
            }
        }
        return prompts;
    }

    @Test
    public void ratePromptShowsOnFifthAndEveryTenthReturnUntilRejected() throws Exception {
        store(db, 1, 11, LessonStatus.UN_START, false);
        // Prompts come at 5 and 10. Rejecting at 10 keeps returns 11 to 30 silent, including 20
        // and 30.
        assertEquals(Arrays.asList(5, 10), promptsOver(openUnit(11), 30, R.id.btn_reject));
    }

    @Test
    public void acceptingTheRatePromptOpensTheStoreAndEndsIt() throws Exception {
        store(db, 1, 11, LessonStatus.UN_START, false);
        LessonsActivity lessons = openUnit(11);
        assertEquals(Arrays.asList(5, 10), promptsOver(lessons, 10, R.id.btn_accept));
        // Accepting at 10 opens the store page for the app's package.
        Intent store = nextStarted();
        assertEquals("market://details?id=vn.lanvetra.english_essays", store.getDataString());
        // Twenty more returns bring no prompt once it has been accepted.
        assertEquals(Arrays.asList(), promptsOver(lessons, 20, R.id.btn_accept));
    }
}
