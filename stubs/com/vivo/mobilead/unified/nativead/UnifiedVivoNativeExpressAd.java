/*
 * Stand-in for the vivo ad SDK, which is not rebuilt here. A load for a position id gives a
 * placeholder view as wide as the params ask, in dp, and half as high; a tap on it is the ad's click,
 * a long press the ad's own close control.
 */
package com.vivo.mobilead.unified.nativead;

import android.app.Activity;
import android.view.ViewGroup;

import com.vivo.mobilead.unified.base.AdParams;

public class UnifiedVivoNativeExpressAd {

    private final Activity activity;
    private final AdParams adParams;
    private final UnifiedVivoNativeExpressAdListener listener;

    public UnifiedVivoNativeExpressAd(Activity activity, AdParams adParams, UnifiedVivoNativeExpressAdListener listener) {
        this.activity = activity;
        this.adParams = adParams;
        this.listener = listener;
    }

    public void loadAd() {
        AdParams.onMainThread(() -> {
            if (!adParams.canFill()) {
                listener.onAdFailed(AdParams.noFill());
                return;
            }
            VivoNativeExpressView view = new VivoNativeExpressView(activity);
            int width = adParams.nativeExpressWidth;
            view.setLayoutParams(new ViewGroup.LayoutParams(AdParams.px(activity, width), AdParams.px(activity, width / 2)));
            view.setOnClickListener(v -> listener.onAdClick(view));
            view.setOnLongClickListener(v -> {
                listener.onAdClose(view);
                return true;
            });
            listener.onAdReady(view);
        });
    }
}
