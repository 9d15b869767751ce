/*
 * Shows a splash screen that tries to fill its container with a native ad and then opens
 * MainActivity. onCreate waits for the first layout pass so the container has a size, then initAds
 * requests an ad of that size. At the same time a 7-second timeout opens MainActivity if no ad has
 * loaded. When the ad loads, startCount marks it loaded, so the timeout does nothing, and
 * loopCount counts down from 7 once per second before opening MainActivity; onDestroy removes both
 * pending runnables.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.telrebex.litemessenger.facebook.R;

public class SplashActivity extends AppCompatActivity {


    private int count = 0;
    private FrameLayout adsContainer;
    private View countView;
    private TextView mCountText;
    private boolean isAdsLoaded = false;
    /**
     * Each field keeps the last runnable posted so onDestroy can cancel it; loopCount posts one
     * tick at a time, so at most one tick is pending.
     */
    private Runnable timeout, tick;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_layout);
        adsContainer = (FrameLayout) findViewById(R.id.ads_container);
        countView = findViewById(R.id.ad_tool_bar);
        mCountText = (TextView) findViewById(R.id.count_down_tv);
        adsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the ad view is built only on the first layout, when the
                // container's size is known; each later layout pass would otherwise add another ad
                // view.
                adsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initAds();
            }
        });
        // Go on without the ad if it has not loaded in time
        adsContainer.postDelayed(timeout = new Runnable() {
            @Override
            public void run() {
                if(!isAdsLoaded) {
                    startIntent();
                }
            }
        }, 7000);
    }

    private void initAds() {
        // AdSize takes dp, so pixels are divided by the density and truncated; for example 1080 px
        // at density 3.0 gives 360 dp.
        int width = (int) (adsContainer.getWidth() / getResources().getDisplayMetrics().density);
        int height = (int) (adsContainer.getHeight() / getResources().getDisplayMetrics().density);
        NativeExpressAdView mAdView = new NativeExpressAdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mAdView.setAdSize(new AdSize(width, height));
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Too late once the timeout or a back press has closed the splash.
                if (!isFinishing()) {
                    startCount();
                }
            }
        });
        adsContainer.addView(mAdView);
        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();
        mAdView.loadAd(adRequest);
    }

    private void startCount() {
        // Set before the countdown starts, so a timeout that fires after this point does nothing.
        isAdsLoaded = true;
        count = 7;
        countView.setVisibility(View.VISIBLE);
        mCountText.setText(count + "");
        loopCount();
    }

    private void loopCount() {
        // Starting from 7 this posts seven ticks, 1000 ms apart, showing 6 down to 0; the call
        // that sees 0 opens MainActivity, about 7 s after the ad loaded.
        if(count > 0) {
            countView.postDelayed(tick = new Runnable() {
                @Override
                public void run() {
                    count--;
                    mCountText.setText(count + "");
                    loopCount();
                }
            }, 1000);
        } else {
            startIntent();
        }
    }

    private void startIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * A pending timeout or countdown tick goes with the screen, so leaving it opens nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        adsContainer.removeCallbacks(timeout);
        countView.removeCallbacks(tick);
    }

}
