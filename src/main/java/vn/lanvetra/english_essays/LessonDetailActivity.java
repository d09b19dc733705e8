/*
 * Loads the lesson named by the intent's lesson_id and marks an unstarted one READ in the
 * database. It stores the lesson in the static field before the reading fragment is attached.
 * Audio is prepared at once when a local copy exists; otherwise it is prepared only after
 * DownloaderManager reports success. The play and favorite buttons act on the shared PlayerControl
 * and the same lesson object, and status changes go straight to the database. finish() builds the
 * result for every exit, and onDestroy stops the audio and closes the database opened in onCreate.
 */
package vn.lanvetra.english_essays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.dao.LessonStatus;
import vn.lanvetra.english_essays.dao.LessonVO;
import vn.lanvetra.english_essays.fragments.FragmentReading;
import vn.lanvetra.english_essays.other.DownloaderManager;
import vn.lanvetra.english_essays.other.HandleDownload;
import vn.lanvetra.english_essays.other.PlayerControl;
import vn.lanvetra.english_essays.other.PlayerStatus;

/**
 * Shows one lesson's story, downloads and plays its audio and toggles it as a favorite. Leaving
 * hands the lesson's status and the whole seconds spent here back to the list screen.
 */
public class LessonDetailActivity extends AppCompatActivity {

    // Read by FragmentReading when it creates its view.
    public static LessonVO lesson;

    /**
     * Opened in onCreate and closed in onDestroy; every status write in this screen goes through
     * it.
     */
    private DBAdapter mDB;
    private PlayerControl playerManager;
    private ImageButton btplay, btn_favorite;
    /**
     * Elapsed-realtime stamp taken in onCreate; finish subtracts it to get the seconds spent here.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_detail);
        // elapsedRealtime is monotonic, so a change to the wall clock cannot skew the reported
        // time.
        startTime = SystemClock.elapsedRealtime();

        mDB = new DBAdapter(this);
        mDB.open();
        // getExtras() must be non-null here. The lesson is assigned before the fragment
        // transaction below, so FragmentReading finds it already set.
        lesson = mDB.getLesson(getIntent().getExtras().getInt("lesson_id"));
        // An opened lesson counts as started in its unit's completion.
        if (lesson.status == LessonStatus.UN_START) {
            lesson.status = LessonStatus.READ;
            // Stored at once, not only handed back in the result of finish.
            mDB.updateLesson(lesson);
        }

        getSupportActionBar().setTitle(lesson.title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // commit() is applied later on the main thread, so the fragment's view is built after
        // lesson has been assigned.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_reading, new FragmentReading()).commit();

        btplay = (ImageButton) findViewById(R.id.btn_play_audio);
        btn_favorite = (ImageButton) findViewById(R.id.btn_favorite);
        showFavorite();

        // One player per screen instance, stopped again in onDestroy.
        playerManager = new PlayerControl(new MediaPlayer());
        // A stored copy is prepared right away. Otherwise the file is fetched first, and
        // preparation waits for onSuccess.
        if (DownloaderManager.checkExisted(lesson.audio)) {
            playerManager.preparePlayer(lesson.audio);
        } else {
            DownloaderManager downloader = new DownloaderManager(this, lesson.audio);
            downloader.setHander(new HandleDownload() {
                @Override
                public void onSuccess() {
                    playerManager.preparePlayer(lesson.audio);
                }

                @Override
                public void onUnSuccess() {
                    // On failure only the warning is shown, and the player is never prepared for
                    // this lesson.
                    Toast.makeText(getBaseContext(), R.string.warning_can_not_get_data,
                            Toast.LENGTH_LONG).show();
                }
            });
            downloader.execute();
        }
    }

    // Plays a prepared or paused lesson, and pauses a playing one.
    public void onPlayAudio(View view) {
        // Any status other than the three checked below ignores the click. PlayerControl switches
        // the icon of the button passed to it.
        int status = playerManager.getStatus();
        if (status == PlayerStatus.PLAYING) {
            playerManager.pausePlayer(btplay);
        } else if (status == PlayerStatus.READY || status == PlayerStatus.PAUSED) {
            playerManager.startPlayer(btplay);
        }
    }

    public void onFavorite(View view) {
        // Toggles only between FAVORITE and READ. FAVORITE becomes READ and anything else becomes
        // FAVORITE, so un-favoriting never restores UN_START.
        lesson.status = lesson.status == LessonStatus.FAVORITE ? LessonStatus.READ : LessonStatus.FAVORITE;
        mDB.updateLesson(lesson);
        showFavorite();
    }

    private void showFavorite() {
        // Called after loading and after each toggle, so the icon always mirrors lesson.status.
        btn_favorite.setImageResource(lesson.status == LessonStatus.FAVORITE
                ? R.drawable.ic_action_favorite : R.drawable.ic_action_unfavorite);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow is consumed here and routed through finish.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Back and up both end here, so the list screen always gets the result.
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("lesson_status", lesson.status);
        // Whole seconds, truncated: 25.9 s after onCreate gives 25.
        data.putExtra("distance", (int) ((SystemClock.elapsedRealtime() - startTime) / 1000));
        // Must come before super.finish for the caller to receive it.
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Audio stops with the screen; the database closes after it.
        playerManager.stopAudio();
        mDB.close();
    }
}
