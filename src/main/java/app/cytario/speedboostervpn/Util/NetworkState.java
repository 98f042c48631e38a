/*
 * Reports whether an active network is connected; with no active network, getActiveNetworkInfo
 * gives null and the result is false.
 */
package app.cytario.speedboostervpn.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.cytario.speedboostervpn.App;

public class NetworkState {
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
