/*
 * Stand-in for cwac-wakeful's alarm receiver, which no package registry serves. The alarm that
 * WakefulIntentService.scheduleAlarms sets fires it; it creates the AlarmListener named in the
 * intent and has it send the wakeful work.
 */
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctxt, Intent intent) {
        try {
            String name = intent.getStringExtra(WakefulIntentService.EXTRA_LISTENER);
            WakefulIntentService.AlarmListener listener =
                    (WakefulIntentService.AlarmListener) Class.forName(name).getDeclaredConstructor().newInstance();
            listener.sendWakefulWork(ctxt);
        } catch (ReflectiveOperationException e) {
            Log.e("AlarmReceiver", "Cannot create the alarm listener", e);
        }
    }
}
