/*
 * Stand-in for the vivo ad SDK, which is not rebuilt here. A load for a position id gives a
 * placeholder banner: a blue 320 x 50 dp box that reads "Banner ad"; a tap on it is the ad's click.
 */
package com.vivo.mobilead.unified.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vivo.mobilead.unified.base.AdParams;

public class UnifiedVivoBannerAd {

    private final Activity activity;
    private final AdParams adParams;
    private final UnifiedVivoBannerAdListener listener;
    private TextView view;

    public UnifiedVivoBannerAd(Activity activity, AdParams adParams, UnifiedVivoBannerAdListener listener) {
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
            view = new TextView(activity);
            view.setText("Banner ad");
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.rgb(21, 101, 192));
            view.setGravity(Gravity.CENTER);
            view.setLayoutParams(new ViewGroup.LayoutParams(AdParams.px(activity, 320), AdParams.px(activity, 50)));
            view.setOnClickListener(v -> listener.onAdClick());
            listener.onAdReady(view);
        });
    }

    public void destroy() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
