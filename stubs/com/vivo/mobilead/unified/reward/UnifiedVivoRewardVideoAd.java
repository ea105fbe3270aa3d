/*
 * Stand-in for the vivo ad SDK, which is not rebuilt here. A load for a position id is ready at
 * once; showing it is seen to the end, which earns the reward, and closed.
 */
package com.vivo.mobilead.unified.reward;

import android.app.Activity;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.callback.MediaListener;

public class UnifiedVivoRewardVideoAd {

    private final AdParams adParams;
    private final UnifiedVivoRewardVideoAdListener listener;
    private boolean loaded;

    public UnifiedVivoRewardVideoAd(Activity activity, AdParams adParams, UnifiedVivoRewardVideoAdListener listener) {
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

    public void showAd(Activity activity) {
        AdParams.onMainThread(() -> {
            if (loaded) {
                loaded = false;
                listener.onAdShow();
                listener.onRewardVerify();
                listener.onAdClose();
            }
        });
    }
}
