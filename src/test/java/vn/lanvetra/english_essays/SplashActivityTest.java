/*
 * Covers SplashActivity's start-up paths against the local API server. On the first run it stores
 * the categories and units in the DBAdapter database and starts MainActivity. When categories are
 * already stored it makes no request. When the API can't be reached or refuses, it shows the
 * no-internet layout, whose retry repeats the request. When the lists are empty, it warns and
 * stores nothing. The tests steer the app through the api.base_url system property and the static
 * Constant.API_KEY.
 */
package vn.lanvetra.english_essays;

import static host.AppStart.nextStarted;
import static host.AppStart.startApi;
import static host.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import api.ApiServer;
import vn.lanvetra.english_essays.dao.CategoryVO;
import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.other.Constant;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    // Nothing listens on this port, so the API can't be reached.
    static final String UNREACHABLE = "http://127.0.0.1:1/englishread/";
    // With another key the API refuses each request with a non-zero error_code.
    static final String KEY = Constant.API_KEY, REFUSED_KEY = "refused";
    private HttpServer server;

    @After
    public void stopApi() {
        // Constant.API_KEY is static and shared by every test in the run, so it is put back after
        // each one. The server is null when a test started none.
        Constant.API_KEY = KEY;
        if (server != null) {
            server.stop(0);
        }
    }

    private static DBAdapter db() {
        // Each call opens a new connection to the app's database, and the caller closes it.
        return new DBAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @Test
    public void firstRunStoresCategoriesAndUnitsAndOpensMain() throws Exception {
        server = startApi(ApiServer.CONTENT);
        // setup only starts the request, whose answer comes on another thread, so nextStarted
        // waits for MainActivity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        DBAdapter db = db();
        // ApiServer.CONTENT gives three categories; category 2's first unit is "By Train".
        assertEquals(3, db.getNumOfCategories());
        assertEquals("By Train", db.getUnits(2).get(0).title);
        db.close();
    }

    @Test
    public void storedDataOpensMainWithoutRequest() throws Exception {
        // Any request would fail here, so reaching MainActivity shows that the stored data was
        // enough and no request was made.
        System.setProperty("api.base_url", UNREACHABLE);
        DBAdapter db = db();
        // A single stored category is expected to count as data already present.
        db.insertCategory(new CategoryVO("Daily Life", 1, 1, 1));
        db.close();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(View.GONE, splash.findViewById(R.id.layout_no_internet).getVisibility());
    }

    @Test
    public void unreachableOrRefusingApiShowsRetryThatRepeatsTheRequest() throws Exception {
        System.setProperty("api.base_url", UNREACHABLE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup noInternet = splash.findViewById(R.id.layout_no_internet);
        // The failed request reports on another thread, so the test waits for the layout to
        // appear.
        waitFor(() -> noInternet.getVisibility() == View.VISIBLE);

        server = startApi(ApiServer.CONTENT);
        Constant.API_KEY = REFUSED_KEY;
        // Child 1 of the layout is taken as the retry button, so reordering the layout's children
        // breaks these clicks. The server is now reachable, but its hash check fails with the
        // wrong key, so it answers error_code 1 and null data.
        noInternet.getChildAt(1).performClick();
        waitFor(() -> noInternet.getVisibility() == View.VISIBLE);
        // A refusal gives the warning toast while the layout shows again.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warning_can_not_get_data),
                ShadowToast.getTextOfLatestToast());

        Constant.API_KEY = KEY;
        noInternet.getChildAt(1).performClick();
        // This is checked right after the click, without waiting, so the retry is expected to hide
        // the layout at once, before the answer arrives.
        assertEquals(View.GONE, noInternet.getVisibility());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void emptyListsShowWarningAndStoreNothing() throws Exception {
        File empty = File.createTempFile("content", ".json");
        // With three empty arrays, the server still answers loadcfg with error_code 0, but with no
        // categories or units.
        Files.write(empty.toPath(), "{\"categories\":[],\"units\":[],\"lessons\":[]}".getBytes());
        server = startApi(empty.getPath());
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warning_can_not_get_data),
                ShadowToast.getTextOfLatestToast());
        // No activity is started, and no rows are written to the database.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        DBAdapter db = db();
        assertEquals(0, db.getNumOfCategories());
        db.close();
    }
}
