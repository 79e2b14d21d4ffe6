/*
 * Stand-in for cwac-wakeful's WakefulIntentService, which no package registry serves. It holds a
 * partial wake lock from sendWakefulWork until doWakefulWork ends, and schedules the alarm of an
 * AlarmListener: AlarmReceiver, fired by that alarm, hands on to the listener.
 */
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Holds one shared, reference-counted partial wake lock from sendWakefulWork until doWakefulWork
 * returns, and schedules listener alarms that fire AlarmReceiver.
 */
public abstract class WakefulIntentService extends IntentService {

    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);

        void sendWakefulWork(Context ctxt);

        long getMaxAge();
    }

    static final String EXTRA_LISTENER = "com.commonsware.cwac.wakeful.EXTRA_LISTENER";
    private static PowerManager.WakeLock lock;

    public WakefulIntentService(String name) {
        super(name);
    }

    private static synchronized PowerManager.WakeLock getLock(Context ctxt) {
        if (lock == null) {
            PowerManager mgr = (PowerManager) ctxt.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
            lock.setReferenceCounted(true);
        }
        return lock;
    }

    public static void sendWakefulWork(Context ctxt, Class<?> clsService) {
        getLock(ctxt).acquire();
        ctxt.startService(new Intent(ctxt, clsService));
    }

    /**
     * Schedules the listener's alarms; unless forced, only when they are not scheduled yet.
     */
    public static void scheduleAlarms(AlarmListener listener, Context ctxt, boolean force) {
        // Only an existing broadcast PendingIntent blocks rescheduling here; getMaxAge is never
        // read, unlike the library, which also reschedules once the last alarm is older than that
        // age.
        if (force || alarmIntent(ctxt, PendingIntent.FLAG_NO_CREATE) == null) {
            Intent i = new Intent(ctxt, AlarmReceiver.class).putExtra(EXTRA_LISTENER, listener.getClass().getName());
            PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            listener.scheduleAlarms((AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE), pi, ctxt);
        }
    }

    public static void cancelAlarms(Context ctxt) {
        PendingIntent pi = alarmIntent(ctxt, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            ((AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            pi.cancel();
        }
    }

    private static PendingIntent alarmIntent(Context ctxt, int flags) {
        return PendingIntent.getBroadcast(ctxt, 0, new Intent(ctxt, AlarmReceiver.class), flags);
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock wakeLock = getLock(this);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
