// Stands in for a device: runs the app in Robolectric, its host here, from SplashActivity against
// the API stand-in, and prints what MainActivity shows. The tests share its host helpers.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiServer;
import vn.lanvetra.english_essays.MainActivity;
import vn.lanvetra.english_essays.R;
import vn.lanvetra.english_essays.SplashActivity;
import vn.lanvetra.english_essays.dao.CategoryVO;
import vn.lanvetra.english_essays.dao.UnitVO;
import vn.lanvetra.english_essays.other.Constant;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the API stand-in on a free port and points the app at it. */
    public static HttpServer startApi(String contentFile) throws IOException {
        HttpServer server = ApiServer.start(0, contentFile);
        System.setProperty("api.base_url", ApiServer.baseUrl(server));
        return server;
    }

    /** The MediaPlayers that the app has made since hostMedia, oldest first. */
    public static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Empties the app's audio folder, which outlives one test in the host, and has Robolectric's
     * MediaPlayer know the audio files that the app downloads and, as a device's does, refuse
     * calls in the wrong state.
     */
    public static void hostMedia() {
        File[] left = new File(Constant.PATH_DIRECTORY).listFiles();
        for (File file : left == null ? new File[0] : left) {
            file.delete();
        }
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File[] files = new File(Constant.PATH_DIRECTORY).listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (source.equals(DataSource.toDataSource(file.getPath()))) {
                    return new ShadowMediaPlayer.MediaInfo(2000, 0);
                }
            }
            return null;
        });
    }

    /** Runs the main looper until done holds, so that answers from other threads arrive. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 1500) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the next activity that the app starts. */
    public static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the app from SplashActivity to MainActivity, as a reader's first start does. */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
    }

    @Test
    public void start() throws Exception {
        HttpServer server = startApi(ApiServer.CONTENT);
        hostMedia();
        MainActivity main = launch().get();
        CharSequence selected = main.getSupportActionBar().getTitle();
        System.out.println("MainActivity, category " + selected);
        ListAdapter categories = ((ListView) main.findViewById(R.id.list_view_categories)).getAdapter();
        for (int i = 0; i < categories.getCount(); i++) {
            String title = ((CategoryVO) categories.getItem(i)).title;
            System.out.println((title.equals(selected) ? " * " : "   ") + title);
        }
        System.out.println("Units of " + selected + ":");
        ListAdapter units = ((ListView) main.findViewById(R.id.list_view_units)).getAdapter();
        for (int i = 0; i < units.getCount(); i++) {
            UnitVO unit = (UnitVO) units.getItem(i);
            System.out.println("   " + unit.title + ": " + Math.round(unit.per_comp * 100) + "% complete");
        }
        server.stop(0);
    }
}
