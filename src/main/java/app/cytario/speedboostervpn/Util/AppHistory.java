/*
 * Keeps a session counter in the app_history preferences file, read through App.context.
 */
package app.cytario.speedboostervpn.Util;

import android.content.Context;
import android.content.SharedPreferences;

import app.cytario.speedboostervpn.App;

public class AppHistory {
    /**
     * The number of app sessions; true counts this start first.
     */
    public static int getSession(boolean count) {
        SharedPreferences preferences = App.context.getSharedPreferences("app_history", Context.MODE_PRIVATE);
        // The count is 0 when nothing is stored yet, so the first counting call returns 1.
        int session = preferences.getInt("session", 0);
        if (count) {
            session++;
            // apply writes in the background, but the value returned is already the new one.
            preferences.edit().putInt("session", session).apply();
        }
        return session;
    }
}
