/*
 * Runs a score update end to end against a local HTTP server that answers with the hail reports
 * within 50 km of the requested point. It checks the shown score, the saved score and the row
 * written to the score content provider. Other tests cover each way an update stops early: no
 * location fix in time, no network, location service off, and error answers from the service. Each
 * test gets a fresh server from setUp, stopped in tearDown. The network location provider is on
 * unless a test turns it off.
 */
package nornelor.granizo.score;

import static nornelor.granizo.AppDriver.updateFromMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import hailapi.HailApiServer;

import nornelor.granizo.AppDriver;
import nornelor.granizo.FixedGeocoder;
import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.activity.MainActivity;
import nornelor.granizo.contentprovider.ScoreContentProvider;
import nornelor.granizo.score.evidence.DatedEvidenceLeaves;
import nornelor.granizo.score.evidence.ScoreSaver;
import nornelor.granizo.score.provider.ScoreProvider;
import nornelor.granizo.score.provider.ScoreProviderFactory;
import nornelor.granizo.utils.Exceptions;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedGeocoder.class)
public class UpdateScoreTest {
    /**
     * Bound to port 80; stopping it frees the port for the next server.
     */
    private HailApiServer server;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        server = new HailApiServer(HailApiServer.FOLDER);
        locationManager = AppDriver.locationManager();
        // Without an enabled provider, an update would take the location-settings path instead of
        // asking for a fix.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void updateShowsAndStoresTheScoreNearTheUser() {
        MainActivity activity = updateFromMainScreen(41.65, -0.88);
        AppDriver.until(() -> ScoreSaver.getLatestScore() != null);

        // The leaves add up to 0.6, shown as 60% on the first line.
        assertEquals("60%\nhail risk where you are", text(activity, R.id.scoreText));
        assertEquals("Updated moments ago", text(activity, R.id.dateText));
        DatedEvidenceLeaves latest = ScoreSaver.getLatestScore();
        assertEquals(4, latest.getLeaves().length);
        assertEquals(0.6, latest.getTotalScore(), 1e-9);
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor c = activity.getContentResolver().query(ScoreContentProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals("Zaragoza, Aragon, Spain", c.getString(c.getColumnIndex("place")));
            // Updates started from the main screen are logged under its name and are not notified.
            assertEquals("MainActivity", c.getString(c.getColumnIndex("requester")));
            assertEquals(0.6, c.getDouble(c.getColumnIndex("points")), 1e-9);
            assertEquals(0, c.getInt(c.getColumnIndex("userNotified")));
            // The saved date must be within a minute of now.
            assertTrue(Math.abs(c.getLong(c.getColumnIndex("date")) - System.currentTimeMillis()) < 60000);
        }
    }

    @Test
    public void aPointWithNoPlaceIsScoredByItsCoordinates() {
        // The assertions expect the geocoder to find no place for 0,0; the score is still saved,
        // with a null address.
        updateFromMainScreen(0, 0);
        AppDriver.until(() -> ScoreSaver.getLatestScore() != null);
        assertEquals(null, ScoreSaver.getLatestScore().getWhere().getAddress());
    }

    @Test
    public void noFixInTimeStopsListeningForOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.updateScoreButton).performClick();
        // No fix is ever simulated here, so the update can only end by the poll failing.
        AppDriver.until(() -> !locationManager.getLocationUpdateListeners().isEmpty());
        String message = activity.getString(R.string.error_failed_location_update);
        AppDriver.until(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the listener is removed, so the provider is no longer asked for fixes.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void startUpdatesWhenSetTo() {
        GranizoApp.getPrefs().edit().putBoolean("updateScoreOnStartup", true).commit();
        Robolectric.setupActivity(MainActivity.class);
        // With updateScoreOnStartup set, launching alone asks for a fix, without a click.
        AppDriver.until(() -> !locationManager.getLocationUpdateListeners().isEmpty());
        locationManager.simulateLocation(AppDriver.fix(41.65, -0.88));
        AppDriver.until(() -> ScoreSaver.getLatestScore() != null);
    }

    @Test
    public void offlineShowsTheNoInternetError() {
        ConnectivityManager cm = (ConnectivityManager) GranizoApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.updateScoreButton).performClick();
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
        // The connection check comes before any location request, so no listener was registered.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationServiceOffOffersTheLocationSettings() {
        GranizoApp.getPrefs().edit().putBoolean("automaticUpdatesEnabled", false).commit();
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.updateScoreButton).performClick();
        String offer = activity.getString(R.string.popup_show_location_settings);
        AppDriver.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && offer.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void serviceErrorsShowTheServiceMessage() throws Exception {
        String message = GranizoApp.getContext().getString(R.string.error_no_score_service);
        // An error field in the answer
        assertEquals(message, scoreError(Double.NaN));
        // A status other than 200: the service has no reports to read
        server.stop();
        // The empty folder has no reports.json, so the server's read fails and it answers 500.
        server = new HailApiServer(Files.createTempDirectory("empty").toFile());
        assertEquals(message, scoreError(41.65));
        // No service at all
        server.stop();
        // With the server stopped the request cannot connect at all, yet the same message comes
        // back.
        assertEquals(message, scoreError(41.65));

        // The main screen shows it
        updateFromMainScreen(41.65, -0.88);
        AppDriver.until(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // Started again so tearDown has a running server to stop.
        server = new HailApiServer(HailApiServer.FOLDER);
    }

    private static String scoreError(double lat) {
        // Sets the point, then asks for a score with a callback that ignores progress messages.
        ScoreProvider provider = ScoreProviderFactory.scoreProvider();
        provider.updateLocation(new nornelor.granizo.location.Location(lat, -0.88, null));
        try {
            provider.score(messages -> {});
        } catch (ScoreException e) {
            // Each of the three failures must be reported as the API kind.
            assertEquals(ScoreException.ScoreExceptionKind.API, e.kind);
            return Exceptions.getMessage(e);
        }
        // Reached only when score returned normally, which these inputs must not allow.
        throw new AssertionError("no error");
    }
}
