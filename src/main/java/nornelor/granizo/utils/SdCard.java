/*
 * Copies the bundled alarm sound into the shared alarms directory on external storage if it is not
 * already there. The media scanner then indexes the file, and the scanned content URI is saved as
 * the notification sound preference. The preference is written only while it still holds the
 * "no-value" placeholder. When storage is not writable, the system default alarm URI is offered
 * under the same condition. canWriteToSd is true only for a mounted, writable state.
 */
package nornelor.granizo.utils;

import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SdCard {
	
	private static final String TAG = "SdCard";

	private SdCard() {
	}

	public static void moveAlarmToSd() {
		if (canWriteToSd()) {
			File d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
			File myAlarm = new File(d, "Nuclear Alarm.mp3");

			// Just making sure that the dir exists...
			d.mkdirs();

			// An existing file is left alone and nothing is scanned or stored, so the preference
			// can change only on the run that creates the file.
			if(!myAlarm.exists()) {
				// Both streams are closed whether the copy succeeds or fails.
				try (InputStream is = GranizoApp.getContext().getResources().openRawResource(R.raw.alarm);
				     OutputStream os = new FileOutputStream(myAlarm)) {
					Streams.copyStream(is, os);
				}
				catch(IOException e) {
					Log.e(TAG, "Something went wrong when moving to SD card", e);
					// Returning here skips the scan, so a failed copy never sets the preference.
					return;
				}
				
				// Scanning is asynchronous, so the preference is written in the callback, after
				// moveAlarmToSd has returned.
				MediaScannerConnection.scanFile(
					GranizoApp.getContext(), 
					new String[]{ myAlarm.toString() }, 
					null,
					new MediaScannerConnection.OnScanCompletedListener() {
	
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Log.i(TAG, "Scanned " + path + ":");
							Log.i(TAG, "-> uri=" + uri);
							
							storeNotificationSoundUnlessItWasOverwritten(uri);
						}
					}
				);
			}

		}
		else {
			storeNotificationSoundUnlessItWasOverwritten(Settings.System.DEFAULT_ALARM_ALERT_URI);
		}

	}
	
	private static boolean canWriteToSd() {
		// A read-only mount sets external but not extwritable, so only MEDIA_MOUNTED yields true.
		boolean external, extwritable;
		String state = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(state)) {
			external = extwritable = true;
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			external = true;
			extwritable = false;
		}
		else {
			extwritable = external = false;
		}
		
		return external && extwritable;
	}
	
	private static void storeNotificationSoundUnlessItWasOverwritten(Uri newAlarmUri) {
		// An unset key reads as the default and never matches, so only the explicit placeholder is
		// replaced and a sound the user chose is kept.
		if(GranizoApp.getPrefs().getString("notificationSound", "").equals("no-value")) {
			SharedPreferences.Editor ed = GranizoApp.getPrefs().edit();
			ed.putString("notificationSound", newAlarmUri.toString());
			ed.commit();
		}
	}
	
}
