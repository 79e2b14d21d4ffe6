package nornelor.granizo.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.activity.MainActivity;
import nornelor.granizo.score.evidence.DatedEvidenceLeaves;

/**
 * Tells the user about a score that reaches the threshold set in the preferences.
 */
public class NotificationHelper {
    private static final int STATUS_NOTIFICATION_ID = 1;

    private NotificationHelper() {
    }

    /**
     * @return true iff a notification was posted
     */
    public static boolean postStatusNotificationIfNeeded(Context context, DatedEvidenceLeaves del) {
        SharedPreferences prefs = GranizoApp.getPrefs();
        double score = del.getTotalScore() * 100.0;
        if (score < Integer.parseInt(prefs.getString("notificationThreshold", "50"))) {
            return false;
        }

        Intent intent = new Intent(context, MainActivity.class);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setTicker(context.getString(R.string.notification_score_ticker))
                .setContentTitle(context.getString(R.string.notification_score_title))
                .setContentText(String.format(context.getString(R.string.notification_score_text), score))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .setWhen(del.getWhen().getTime())
                .setAutoCancel(true);
        String sound = prefs.getString("notificationSound", "no-value");
        if (sound.length() > 0 && !sound.equals("no-value")) {
            builder.setSound(Uri.parse(sound));
        }
        Notification notification = builder.build();
        if (prefs.getBoolean("notificationInsistent", false)) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(STATUS_NOTIFICATION_ID, notification);
        return true;
    }
}
