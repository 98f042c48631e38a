/*
 * Shows a short toast on the application context, or writes an error-level log line under the tag
 * TST.
 */
package app.cytario.speedboostervpn.Util;

import android.util.Log;
import android.widget.Toast;

import app.cytario.speedboostervpn.App;

public class TST {
    public static void normal(String message) {
        Toast.makeText(App.context, message, Toast.LENGTH_SHORT).show();
    }

    public static void log(String message) {
        Log.e("TST", message);
    }
}
