package com.telrebex.litemessenger.facebook.util;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telrebex.litemessenger.facebook.FacebookLightApplication;
import com.telrebex.litemessenger.facebook.custome.Utils;

/**
 * The interstitial shown on taps in the bottom bar, while ads are on.
 */
public class AdsManager {
    private static AdsManager instance;
    private final InterstitialAd interstitialAd;

    private AdsManager() {
        interstitialAd = new InterstitialAd(Utils.applicationContext);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static synchronized AdsManager get() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /**
     * Shows the loaded ad, then loads the next one.
     */
    public void showAdsClick() {
        if (!FacebookLightApplication.isShowAds) {
            return;
        }
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
