/*
 * Stand-in for the Unity Ads SDK, which no registry here serves. It fetches no ad: it is
 * initialised after initialize(), ready once a placement is loaded, and show() puts up a plain
 * dialog naming the placement in place of the interstitial.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.app.AlertDialog;

public final class UnityAds {

    private static boolean initialized;
    private static String loaded;

    private UnityAds() {
    }

    /**
     * gameId and testMode are ignored here; the real SDK uses the game ID to reach its ad service.
     */
    public static void initialize(Activity activity, String gameId, boolean testMode) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(String placementId) {
        if (initialized) loaded = placementId;
    }

    public static boolean isReady() {
        return loaded != null;
    }

    public static void show(Activity activity, String placementId) {
        if (!placementId.equals(loaded)) return;
        loaded = null;
        new AlertDialog.Builder(activity)
                .setTitle("Ad")
                .setMessage("Interstitial ad: " + placementId)
                .setPositiveButton("Close", null)
                .show();
    }
}
