/*
 * Checks the background update chain without the main screen driving it. Enabling automatic
 * updates schedules two repeating alarms, one whose broadcast goes to the location poller and one
 * to the wakeful alarm receiver. Tests fire those alarms by sending their pending intents and then
 * run what Android would run next, such as the poller's location request or the light service.
 * They then check the saved location, the notification, the score rows and the next update date.
 * Other tests cover the boot and connectivity receivers, the main screen restarting missed
 * updates, and copying the alarm sound to shared storage.
 */
package nornelor.granizo.service;

import static nornelor.granizo.AppDriver.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.common.io.ByteStreams;

import hailapi.HailApiServer;

import nornelor.granizo.AppDriver;
import nornelor.granizo.FixedGeocoder;
import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.activity.MainActivity;
import nornelor.granizo.contentprovider.ScoreContentProvider;
import nornelor.granizo.preferences.PrefsHelper;
import nornelor.granizo.utils.SdCard;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedGeocoder.class)
public class BackgroundUpdatesTest {
    /**
     * The application context, shared by every helper here.
     */
    private final Context context = GranizoApp.getContext();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarm whose broadcast goes to the given receiver */
    private ScheduledAlarm alarmFor(String receiver) {
        // Matching on the class that each broadcast targets finds an alarm wherever it sits in the
        // scheduled list; with no match the test fails.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver)) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + receiver);
    }

    @Test
    public void locationPollSavesTheFixOrElseTheLastKnownLocation() throws Exception {
        // Schedules the two alarms, including the one for the location poller.
        AutomaticUpdates.enable(context);
        ShadowLocationManager locationManager = AppDriver.locationManager();
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // Sending the pending intent delivers the broadcast to the poller, which registers a
        // location listener for one fix.
        alarmFor("com.commonsware.cwac.locpoll.LocationPoller").operation.send();
        until(() -> !locationManager.getLocationUpdateListeners().isEmpty());
        locationManager.simulateLocation(AppDriver.fix(41.65, -0.88));
        // An unset last location reads as NaN, so this waits for the first saved fix.
        until(() -> !Double.isNaN(PrefsHelper.getLastLocation()[0]));
        assertArrayEquals(new double[] { 41.65, -0.88 }, PrefsHelper.getLastLocation(), 1e-9);
        // The first fix ends the poll and removes its listener.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());

        // No fix before the timeout
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, AppDriver.fix(40.0, -3.0));
        alarmFor("com.commonsware.cwac.locpoll.LocationPoller").operation.send();
        until(() -> !locationManager.getLocationUpdateListeners().isEmpty());
        // Advancing the main looper by two minutes reaches the poller's 120000 ms timeout, which
        // broadcasts the last known location instead of a fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        until(() -> PrefsHelper.getLastLocation()[0] == 40.0);
        assertEquals(-3.0, PrefsHelper.getLastLocation()[1], 1e-9);
    }

    /** Fires the LightService alarm and runs the service it starts, as Android would. */
    private void fireLightServiceAlarm() throws Exception {
        // Sending this alarm makes the receiver start LightService while it holds a wake lock.
        alarmFor("com.commonsware.cwac.wakeful.AlarmReceiver").operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(GranizoApp.getContext()).getNextStartedService();
        assertEquals(LightService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Robolectric records started services without running them, so the service is built here
        // and given the start command.
        Robolectric.buildService(LightService.class, started).create().startCommand(0, 1);
        // Release of the wake lock marks that the service has finished its update.
        until(() -> !lock.isHeld());
    }

    private Cursor scores() {
        Cursor c = context.getContentResolver().query(ScoreContentProvider.CONTENT_URI, null, null, null, null);
        // The newest row is the last one; callers close the cursor.
        assertTrue(c.moveToLast());
        return c;
    }

    @Test
    public void backgroundUpdateNotifiesAScoreAboveTheThreshold() throws Exception {
        HailApiServer server = new HailApiServer(HailApiServer.FOLDER);
        try {
            // A saved location lets the service score without asking for a fix.
            PrefsHelper.setLastLocation(41.65, -0.88);
            AutomaticUpdates.enable(context);
            long before = System.currentTimeMillis();
            fireLightServiceAlarm();

            // The next update must fall 480 minutes after the alarm, so between 28,800,000 and
            // 28,860,000 ms after the time recorded before it fired.
            long next = PrefsHelper.getNextUpdateDate().getTime() - before;
            assertTrue(next >= 480 * 60000L && next < 481 * 60000L);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            // 60% is at or above the default threshold of 50, so the user is notified and the row
            // is marked.
            assertEquals("Hail risk: 60%", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
            try (Cursor c = scores()) {
                assertEquals("LightService", c.getString(c.getColumnIndex("requester")));
                assertEquals(1, c.getInt(c.getColumnIndex("userNotified")));
                assertEquals("Zaragoza, Aragon, Spain", c.getString(c.getColumnIndex("place")));
            }

            // Below the threshold: stored, not notified
            nm.cancelAll();
            // At a threshold of 70 the same 60% score is stored but raises no notification; the
            // cancelAll above means an empty list shows that none was added.
            GranizoApp.getPrefs().edit().putString("notificationThreshold", "70").commit();
            fireLightServiceAlarm();
            assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
            try (Cursor c = scores()) {
                assertEquals(2, c.getCount());
                assertEquals(0, c.getInt(c.getColumnIndex("userNotified")));
            }

            // The main screen shows when the next one comes
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            TextView nextDate = activity.findViewById(R.id.nextDateText);
            // 480 minutes is shown as 8 hours.
            until(() -> nextDate.getText().toString().equals("Next automatic update 8 hours from now"));
        } finally {
            // Stopping in finally frees port 80 even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void bootAndNetworkReceiversFollowThePreference() {
        GranizoApp.getPrefs().edit().putString("automaticUpdatesInterval", "60").commit();
        // Boot puts the interval back to "480" in place of the stored "60" and schedules both
        // alarms at 480 minutes.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("480", GranizoApp.getPrefs().getString("automaticUpdatesInterval", null));
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(480 * 60000L, alarms().getScheduledAlarms().get(0).getIntervalMs());

        GranizoApp.getPrefs().edit().putBoolean("automaticUpdatesEnabled", false).commit();
        // With updates disabled, a boot cancels the alarms, clears the next update date and leaves
        // updates stopped.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(PrefsHelper.getNextUpdateDate());
        assertFalse(AutomaticUpdates.areRunning(context));

        GranizoApp.getPrefs().edit().putBoolean("automaticUpdatesEnabled", true).commit();
        // A connectivity change with updates enabled schedules them again.
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertTrue(AutomaticUpdates.areRunning(context));
    }

    @Test
    public void mainScreenRestartsMissedUpdates() {
        AutomaticUpdates.enable(context);
        // A next update date one minute in the past marks the update as missed.
        PrefsHelper.setNextUpdateDate(new Date(System.currentTimeMillis() - 60000));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView nextDate = controller.get().findViewById(R.id.nextDateText);
        // The main screen shows a missed update as coming soon.
        until(() -> nextDate.getText().toString().equals("Next automatic update soon"));
        // Seen missed again: restarted, so the next update is a minute away again
        controller.pause().resume();
        until(() -> PrefsHelper.getNextUpdateDate().after(new Date()));
    }

    @Test
    public void alarmSoundIsOffered() throws Exception {
        // The start found no writable storage: the system alarm is offered
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI.toString(),
                GranizoApp.getPrefs().getString("notificationSound", null));

        // Mounted external storage lets the alarm sound be copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SdCard.moveAlarmToSd();
        // The copy must match the raw alarm resource byte for byte.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "Nuclear Alarm.mp3");
        try (FileInputStream in = new FileInputStream(copy)) {
            assertArrayEquals(ByteStreams.toByteArray(context.getResources().openRawResource(R.raw.alarm)),
                    ByteStreams.toByteArray(in));
        }
        // The copied file's path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.toString()));
    }
}
