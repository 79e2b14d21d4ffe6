/*
 * Reports whether the active network is connected, using the application context's
 * ConnectivityManager. Having no active network counts as offline.
 */
package nornelor.granizo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import nornelor.granizo.GranizoApp;

public class Network {
    private Network() {

    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) GranizoApp.getContext().getSystemService(
            Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

}
