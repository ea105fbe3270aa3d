/*
 * Stand-in for the vivo ad SDK, which is not rebuilt here: the position id of an ad and the
 * settings that the plug-in gives it.
 */
package com.vivo.mobilead.unified.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.model.BackUrlInfo;

public class AdParams {

    public final String positionId;
    public final int refreshIntervalSeconds;
    public final int videoPolicy;
    public final int nativeExpressWidth;
    public final BackUrlInfo backUrlInfo;

    private AdParams(Builder builder) {
        positionId = builder.positionId;
        refreshIntervalSeconds = builder.refreshIntervalSeconds;
        videoPolicy = builder.videoPolicy;
        nativeExpressWidth = builder.nativeExpressWidth;
        backUrlInfo = builder.backUrlInfo;
    }

    /**
     * The stand-in ads fill every request for a position id, as a server would, and fail for an
     * empty one. Their callbacks come on the main thread, as the load's answer would.
     */
    public boolean canFill() {
        return positionId != null && !positionId.isEmpty();
    }

    public static VivoAdError noFill() {
        return new VivoAdError(40218, "no ad for an empty position id");
    }

    public static void onMainThread(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /**
     * dp to px on the activity's screen, for the sizes of the placeholder views.
     */
    public static int px(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final String positionId;
        private int refreshIntervalSeconds;
        private int videoPolicy;
        private int nativeExpressWidth;
        private BackUrlInfo backUrlInfo;

        public Builder(String positionId) {
            this.positionId = positionId;
        }

        public Builder setRefreshIntervalSeconds(int seconds) {
            refreshIntervalSeconds = seconds;
            return this;
        }

        public Builder setVideoPolicy(int videoPolicy) {
            this.videoPolicy = videoPolicy;
            return this;
        }

        public Builder setNativeExpressWidth(int widthDp) {
            nativeExpressWidth = widthDp;
            return this;
        }

        public Builder setBackUrlInfo(BackUrlInfo backUrlInfo) {
            this.backUrlInfo = backUrlInfo;
            return this;
        }

        public AdParams build() {
            return new AdParams(this);
        }
    }
}
