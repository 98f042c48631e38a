/*
 * Keeps the purchase token and SKU as strings in the subscription preferences file, each read back
 * with an empty default.
 */
package app.cytario.speedboostervpn.Util;

import android.content.Context;
import android.content.SharedPreferences;

import app.cytario.speedboostervpn.App;

/**
 * The stored subscription. Only a purchase (restored through the backend) sets a token.
 */
public class SubscriptionHandler {
    /**
     * Fetched again on every call through App.context, which must already be set.
     */
    private static SharedPreferences preferences() {
        return App.context.getSharedPreferences("subscription", Context.MODE_PRIVATE);
    }

    public static boolean isSubscribed() {
        // True only once a non-empty token has been stored; a fresh install reads the default and
        // is not subscribed.
        return !getPurchaseToken().equals("");
    }

    public static String getPurchaseToken() {
        return preferences().getString("purchase_token", "");
    }

    public static void setPurchaseToken(String purchaseToken) {
        preferences().edit().putString("purchase_token", purchaseToken).apply();
    }

    public static String getSku() {
        return preferences().getString("sku", "");
    }

    public static void setSku(String sku) {
        preferences().edit().putString("sku", sku).apply();
    }
}
