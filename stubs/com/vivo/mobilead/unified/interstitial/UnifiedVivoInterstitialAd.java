/*
 * Stand-in for the vivo ad SDK, which is not rebuilt here. A load for a position id is ready at
 * once; showing it is seen and closed straight away, since nothing is drawn.
 */
package com.vivo.mobilead.unified.interstitial;

import android.app.Activity;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.callback.MediaListener;

public class UnifiedVivoInterstitialAd {

    private final AdParams adParams;
    private final UnifiedVivoInterstitialAdListener listener;
    private boolean loaded;

    public UnifiedVivoInterstitialAd(Activity activity, AdParams adParams, UnifiedVivoInterstitialAdListener listener) {
        this.adParams = adParams;
        this.listener = listener;
    }

    public void setMediaListener(MediaListener mediaListener) {
    }

    public void loadAd() {
        AdParams.onMainThread(() -> {
            loaded = adParams.canFill();
            if (loaded) {
                listener.onAdReady();
            } else {
                listener.onAdFailed(AdParams.noFill());
            }
        });
    }

    public void showAd() {
        AdParams.onMainThread(() -> {
            if (loaded) {
                loaded = false;
                listener.onAdShow();
                listener.onAdClose();
            }
        });
    }
}
