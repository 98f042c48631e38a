/*
 * Each method deletes every row of one model's LitePal table with no condition and touches no
 * other table, so stored servers, ads, config entries and blocked apps can be cleared separately.
 */
package app.cytario.speedboostervpn.Database;

import app.cytario.speedboostervpn.Model.Ad;
import app.cytario.speedboostervpn.Model.BlockApp;
import app.cytario.speedboostervpn.Model.ConfigData;
import app.cytario.speedboostervpn.Model.Server;

import org.litepal.LitePal;

public class LitepalHelper {
    public static void clearServers() {
        LitePal.deleteAll(Server.class);
    }

    public static void clearAds() {
        LitePal.deleteAll(Ad.class);
    }

    public static void clearConfigDatas() {
        LitePal.deleteAll(ConfigData.class);
    }

    public static void clearBlockedApps() {
        LitePal.deleteAll(BlockApp.class);
    }
}
