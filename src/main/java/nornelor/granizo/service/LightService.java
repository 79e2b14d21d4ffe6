/*
 * Performs one scheduled update while WakefulIntentService holds a wake lock. It first records
 * when the next run is due. Only when a network is connected does it ask ScoreUpdater for
 * evidence, using the saved location and the factory's score provider. Non-null evidence is paired
 * with that location and passed to NotificationHelper. ScoreSaver then stores it together with
 * whether a notification was posted. Every exception is caught and logged, so none escapes
 * doWakefulWork.
 */
package nornelor.granizo.service;

import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.location.SavedAndroidLocationProvider;
import nornelor.granizo.notification.NotificationHelper;
import nornelor.granizo.preferences.PrefsHelper;
import nornelor.granizo.score.ScoreException;
import nornelor.granizo.score.ScoreUpdater;
import nornelor.granizo.score.evidence.DatedEvidenceLeaves;
import nornelor.granizo.score.evidence.Evidence;
import nornelor.granizo.score.evidence.ScoreSaver;
import nornelor.granizo.score.provider.ScoreProviderFactory;
import nornelor.granizo.utils.Network;

import java.util.Calendar;
import java.util.Date;

public class LightService extends WakefulIntentService {
    public static final String TAG = "LightService";

    public LightService() {
        super("LightService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        Log.i(TAG, "Got alarm call");

        // Fetch user's interval pref
        int intervalInMins = Integer.parseInt(GranizoApp.getPrefs().getString("automaticUpdatesInterval", "480"));

        // The next date is set before the network check, so it advances even when this run is
        // postponed or fails. At 10:00 with the default 480 it becomes 18:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, intervalInMins);
        Date nextUpdateDate = c.getTime();
        PrefsHelper.setNextUpdateDate(nextUpdateDate);

        Log.i(TAG, String.format("Next update is %1$tT at %1$tD", nextUpdateDate));

        try {
            if(Network.isOnline()) {
                ScoreUpdater su = new ScoreUpdater(new SavedAndroidLocationProvider(), ScoreProviderFactory.scoreProvider());
                Evidence ev = su.updateScore();
                if(ev != null) {
                    // The score is scaled by 100 for the log, so 0.734 is logged as "73.4/100".
                    Log.i(TAG, String.format("Got evidence: %.1f/100", ev.getScorePoints()*100.0));
                    DatedEvidenceLeaves del = new DatedEvidenceLeaves(ev, su.getLocation());
                    // The notification result is needed first because storeScore records whether
                    // one was posted.
                    boolean notified = NotificationHelper.postStatusNotificationIfNeeded(this, del);
                    ScoreSaver.storeScore(this, del, notified, TAG);
                }
                else {
                    Log.w(TAG, "Got null evidence");
                }
            }
            else {
                Log.i(TAG, "Update postponed since there is no network access");
            }
        }
        catch (ScoreException x) {
            // Only logged, the next alarm will try again
            Log.w(TAG, "Could not update score", x);
        }
        catch (Throwable x) {
            // Catching Throwable also absorbs runtime errors, so a bad run never propagates out of
            // the service.
            Log.e(TAG, "Something else happened during alarm work", x);
        }

    }
}
