/*
 * Picks one ad network per setup call, at random with weights read from AppBrain's remote
 * settings, and later places that network's banner into the activity's ad layout. setup must run
 * before showAd, because showAd reads the activity reference and the adType and openAdWhen fields
 * that setup fills. showAd adds nothing unless activity.prefs.appUsedCount has reached openAdWhen,
 * and adds nothing when the pick was NONE.
 */
package com.calletor.tmgr.phoneusagetime.ads;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calletor.tmgr.phoneusagetime.activity.MainActivity;

import java.util.Random;

/**
 * Handles all advertising methods/concerns.
 */
public class AdLoader {


    /**
     * The weighted pick at the end of setup always overwrites this value before showAd can read
     * it.
     */
    public int adType = AdType.APPBRAIN;

    /**
     * Relative weights, not percentages: only each weight's share of the sum of all three matters,
     * so 1/1/0 behaves like 50/50/0.
     */
    int appBrainWeight = 50;
    int admobWeight = 50;
    int noAdWeight = 0;

    /**
     * Minimum value of activity.prefs.appUsedCount before showAd adds any ad; with the default 0,
     * any non-negative count passes.
     */
    int openAdWhen = 0;

    MainActivity activity;

    public void setup(MainActivity activity){
        this.activity = activity;


        try {
            AppBrain.init(this.activity);
        } catch (Exception e1) {
        }

        adType = AdType.ADMOB;


        String str_appBrainWeight = "50";
        String str_admobWeight = "50";
        String str_noAdWeight = "0";

        // The weight strings are fetched first and then parsed in order; if one parse throws, the
        // fields assigned before it keep their new values and the later ones, including
        // openAdWhen, keep their defaults.
        try {
            AppBrain.init(this.activity);

            str_appBrainWeight = AppBrain.getSettings().get("ad_appbrain_weight", "50");
            str_admobWeight = AppBrain.getSettings().get("ad_admob_weight", "50");
            str_noAdWeight = AppBrain.getSettings().get("ad_noad_weight", "0");

            appBrainWeight = Integer.valueOf(str_appBrainWeight);
            admobWeight = Integer.valueOf(str_admobWeight);
            noAdWeight = Integer.valueOf(str_noAdWeight);

            String openAdWhen_Str = AppBrain.getSettings().get("open_ad_when", "0");
            openAdWhen = Integer.valueOf(openAdWhen_Str);

            Integer.valueOf(AppBrain.getSettings().get("always_show_permit_dlg", "0"));

        }
        catch (Exception ex){
        }

        // When all three weights are 0, sum is 0.0 and both thresholds become NaN. Every
        // comparison below is then false, and adType ends as NONE.
        double sum = appBrainWeight + admobWeight + noAdWeight;


        // pick an ad network at random, weighted by the remote settings
        Random rand = new Random();
        // nextDouble returns a value in [0, 1), so with non-negative weights NONE is reached only
        // when noAdWeight is positive.
        double value = rand.nextDouble();

        // The thresholds split [0, 1) into consecutive bands sized by the weights. With 20/30/50
        // the sum is 100, appBrainThreshold is 0.2 and admobThreshold is 0.5, so 0.1 gives
        // APPBRAIN, 0.35 gives ADMOB and 0.8 gives NONE.
        double appBrainThreshold = appBrainWeight/sum;
        double admobThreshold = ( appBrainWeight + admobWeight )/sum;
            if (value >= 0 && value <= appBrainThreshold )
            {
                adType = AdType.APPBRAIN;
            }
            else if(value > appBrainThreshold && value <= admobThreshold)
            {
                adType = AdType.ADMOB;
            }
            else
            {
                adType = AdType.NONE;
            }
    }

    // If Android version is at least 3.2, we determine tablet vs phone based
    // on their smallest width.
    @SuppressLint("NewApi")
    public void showAd()
    {
            // Below the threshold, or when adType is NONE, the ad layout is left untouched.
            if (activity.prefs.appUsedCount >= openAdWhen) {
                // The AppBrain path shows the container at once. The AdMob path leaves visibility
                // unchanged until the listener's onAdLoaded callback runs.
                if (adType == AdType.APPBRAIN) {
                    activity.adLayout.setVisibility(View.VISIBLE);

                    AppBrainBanner banner = new AppBrainBanner(activity);
                    // add banner to view
                    activity.adLayout.addView(banner);

                } else if (adType == AdType.ADMOB) {

                    // Determine if we are running on a tablet or phone.
                    boolean isTablet = false;
                    // smallestScreenWidthDp only exists from API 13 (HONEYCOMB_MR2), which the
                    // SuppressLint annotation covers; older devices are always handled as phones.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        Configuration config = activity.getResources().getConfiguration();
                        if (config.smallestScreenWidthDp >= 600) {
                            isTablet = true;
                        }
                    }

                    AdView adView = new AdView(this.activity);

                    // Both branches request SMART_BANNER; only the ad unit id differs between
                    // tablet and phone.
                    if (isTablet) {
                        adView.setAdSize(AdSize.SMART_BANNER);
                        adView.setAdUnitId("YOUR_ADMOB_TABLET_AD_UNIT_ID");
                    } else {
                        adView.setAdSize(AdSize.SMART_BANNER);
                        adView.setAdUnitId("YOUR_ADMOB_PHONE_AD_UNIT_ID");
                    }

                    LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    activity.adLayout.addView(adView, adParams);

                    AdRequest adRequest = new AdRequest.Builder().build();


                    // Of these callbacks only onAdLoaded has a body; failures, closes and clicks
                    // through are ignored.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }

                        @Override
                        public void onAdClosed() {
                        }

                        @Override
                        public void onAdLeftApplication() {
                        }

                        @Override
                        public void onAdLoaded() {

                            // reveal the ad container
                            activity.adLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdOpened() {
                        }
                    });

                    adView.loadAd(adRequest);
                }
            }
        }


    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }


}
