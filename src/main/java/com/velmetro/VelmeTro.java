/*
 * Connects a Unity game to the ad SDK. Unity sends JSON strings to showAd and hideAd with an
 * adType (0 banner, 1 interstitial, 2 rewarded video, 4 native), and this class loads, attaches
 * and removes the matching views on the activity's UI thread. Results go back to Unity as JSON
 * with a msgType (0 load status, 1 reward, 2 play status, 10 buyResult) through SendMessage2u3d.
 * One instance from getInstance holds every ad object and flag, and a five-thread scheduler runs
 * banner refreshes, fixed-delay reloads and exponential-backoff retries. getInstance must run
 * first because later calls read its stored activity.
 */
package com.velmetro;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gameanalytics.sdk.GameAnalytics;
import com.unity3d.player.Logger;
import com.unity3d.player.MyApplication;
import com.unity3d.player.R;
import com.unity3d.player.SharedPreferencesUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.Utils;
import com.vivo.mobilead.model.BackUrlInfo;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAd;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAdListener;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAdListener;
import com.vivo.mobilead.unified.nativead.UnifiedVivoNativeExpressAd;
import com.vivo.mobilead.unified.nativead.UnifiedVivoNativeExpressAdListener;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VelmeTro {

    /**
     * FuncName is only carried along and never used. Every message goes to the same Unity
     * GameObject and method, whatever name the caller passes, so Unity has to tell messages apart
     * by the msgType field inside Msg.
     */
    public static void SendMessage2u3d(String FuncName, String Msg) {
        Logger.d("", "SendMessage2u3d " + Msg);
        UnityPlayer.UnitySendMessage("SDKSupervisorDemo", "ReceiveMessage", Msg);
    }

    Activity activity;
    /**
     * Wall-clock milliseconds when the single instance was constructed, returned unchanged by
     * getTimestamp.
     */
    long timestamp = System.currentTimeMillis();
    /**
     * Delayed reloads, refreshes and retries run on these pool threads, not the UI thread. The
     * methods they call therefore post their view and SDK work through runOnUiThread themselves.
     */
    public ScheduledExecutorService service = Executors.newScheduledThreadPool(5);
    boolean consentFlag = true;

    public void consent() {
        consentFlag = true;
    }

    /**
     * Synchronized so that two first calls can't build two instances. Only the activity from the
     * very first call is stored, and later calls ignore their argument. Several methods read
     * instance.activity, so this must run before any of them.
     */
    public static synchronized VelmeTro getInstance(Activity activity) {
        if (instance == null) {
            instance = new VelmeTro();
            instance.activity = activity;

        }
        return instance;
    }

    /**
     * Holds the singleton VelmeTro.
     */
    private static VelmeTro instance;


    /**
     * pIndex must be a decimal integer string. For "abc", Integer.parseInt throws, the catch
     * prints the trace, and Unity gets no message at all.
     */
    public void buyResult( String pIndex, int pStatus) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msgType", 10);
            jsonObject.put("adType", 0);
            jsonObject.put("payId", Integer.parseInt(pIndex));
            jsonObject.put("payStatus", pStatus);
            jsonObject.put("function", "receivedAdMsg");
            VelmeTro.SendMessage2u3d("ReceiveMessage", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a positive reward is sent, and zero or negative values are dropped silently. For
     * example, onRewardVerify calls adReward(2, 1), which sends
     * {"msgType":1,"adType":2,"reward":1,"function":"receivedAdMsg"}.
     */
    public void adReward(int adType, int reward) {
        if (reward > 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("msgType", 1);
                jsonObject.put("adType", adType);
                jsonObject.put("reward", reward);
                jsonObject.put("function", "receivedAdMsg");
                VelmeTro.SendMessage2u3d("receivedAdMsg", jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Play-status message with an explicit platform. The callbacks in this class use the
     * two-argument overload, sending 1 when an ad shows and 0 when it closes.
     */
    public void adStatus(int adType, int adPlatform, int adPlayStatus) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msgType", 2);
            jsonObject.put("adType", adType);
            jsonObject.put("adPlatform", adPlatform);
            jsonObject.put("adPlayStatus", adPlayStatus);
            jsonObject.put("function", "receivedAdMsg");
            VelmeTro.SendMessage2u3d("ReceiveMessage", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean paramFlag = false;
    ScheduledFuture initSf = null;
    /**
     * Last "adPlace" received by showAd. It is kept when a later request omits the key, and the
     * rewarded onAdShow handler reads it to name its analytics event.
     */
    String placement = "";
    int nativePos = -1;
    int nextInterId = 1;
    DecimalFormat df = new DecimalFormat("0.00");


    /**
     * Load-status message, where hasAd 1 is sent from the interstitial and rewarded onAdReady
     * handlers.
     */
    public void adLoadStatus(int adType, int adLoadStatus) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msgType", 0);
            jsonObject.put("adType", adType);
            jsonObject.put("hasAd", adLoadStatus);
            jsonObject.put("function", "receivedAdMsg");
            VelmeTro.SendMessage2u3d("ReceiveMessage", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or non-integer adType makes getInt throw, and the catch leaves everything
     * untouched. adType 0 only logs, because banners attach themselves from their load callbacks.
     * Any other unlisted adType does nothing.
     */
    public void showAd(String jsonStr) {
        try {
            Logger.d(this, "showAds " + jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);
            int adType = jsonObject.getInt("adType");
            if (jsonObject.has("adPlace")) {
                placement = jsonObject.getString("adPlace");
            }

            if (adType == 0) {
                Logger.d("", "showBanner");
            } else if (adType == 1) {
                // The stored preference is read only while the cached value is false. Once it is
                // true it stays true for this instance, so the read is skipped on every later
                // call.
                if (!isPremium) {
                    isPremium = SharedPreferencesUtils.getBoolean(instance.activity, "ffyyinfo", "isPremium");
                }

                // For a premium user, play status 0 is reported for the interstitial right away
                // and no ad is shown.
                if (isPremium) {
                    adStatus(1, 0);
                    return;
                }
                // Shows only an interstitial that reached onAdReady. The flag is cleared first, so
                // a second request before the next load finishes does nothing, and nothing is
                // reported to Unity in that case.
                if (isVivoInterstitialAdLoaded) {
                    isVivoInterstitialAdLoaded = false;
                    vivoInterstitialAd.showAd();
                    Logger.d(this, "show vivoInterstitialAd");
                }
            }
            else if (adType == 2) {
                // The reward object exists from the first initReward call onward, even while its
                // load is pending or after it failed, so showAd is called without checking whether
                // onAdReady has fired.
                if (vivoRewardVideoAd != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vivoRewardVideoAd.showAd(activity);
                        }
                    });
                } else {
                    // Reached only when initReward has never run. It starts a background load
                    // (with retries on failure) and tells the player there is no ad.
                    initReward(false);
                    showToast("No Ads");
                }
            }
            else if (adType == 4) {
                // isNativeShowing is set before showNativeAd so that addBanner and
                // showNativeBannerAd refuse to attach a banner while the native ad is up. A second
                // adType 4 request while it is showing is ignored.
                if (!isNativeShowing) {
                    if (vivoNativeExpressView != null) {
                        isNativeShowing = true;
                        showNativeAd();
                        // Uses the adType 0 branch of hideAd to take down whichever banner kind
                        // showingIndex records and to stop its refresh timer.
                        hideAd("{\"adType\":0}");
                    } else {
                        Logger.d(this, "No Native Ads");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void logEvent(String jsonStr) {
        try {
            Logger.d(this,"logEvent " + jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void logGlb() {
        Logger.d(this,"glb");
    }


    public void submitScore(int lbId, long score) {
        try {
            Logger.d(this,"lb");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Construction time of the instance in milliseconds since the epoch, not the time of this
     * call.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Same message as the three-argument overload, with adPlatform fixed at 0.
     */
    public void adStatus(int adType, int adPlayStatus) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msgType", 2);
            jsonObject.put("adType", adType);
            jsonObject.put("adPlatform", 0);
            jsonObject.put("adPlayStatus", adPlayStatus);
            jsonObject.put("function", "receivedAdMsg");
            VelmeTro.SendMessage2u3d("ReceiveMessage", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Becomes true at the end of the first initAds call and makes every later call return at once.
     */
    public boolean isAdsInit = false;

    /**
     * Cached premium flag read through SharedPreferencesUtils. refreshBanner re-reads it on every
     * run, so a purchase made mid-session stops the banner cycle at its next refresh.
     */
    boolean isPremium = false;

    /**
     * Premium users skip the banner and interstitial, but native and rewarded ads still load. The
     * banner starts 5 seconds later on a pool thread, while the other loads start right away.
     */
    public void initAds() {
        if (isAdsInit) {
            return;
        }

        if (!isPremium) {
            isPremium = SharedPreferencesUtils.getBoolean(instance.activity, "ffyyinfo", "isPremium");
        }

        Logger.d(this, "huawei ad params bannerId "+ bannerId + " interstitialId " + interstitialId + " rewardVideoId " + rewardVideoId
                + " nativeId " + nativeId + " " + nativeBannerSmallId + " isPremium " + isPremium);

        if (!isPremium) {
            service.schedule(new Runnable() {
                @Override
                public void run() {
                    initBanner();
                }
            }, 5, TimeUnit.SECONDS);

            initInterstitialAd(false);
        }
        initNativeAd();
        initReward(false);

        // Set after all loads have only been started, so true means initialization ran once, not
        // that any ad is ready.
        isAdsInit = true;
    }

    /**
     * The one pending banner refresh. Each refreshBannerTask call replaces it, and the click and
     * close handlers schedule refreshes that are not stored here.
     */
    ScheduledFuture refreshBannerTaskSF = null;
    /**
     * The previous pending refresh is cancelled first, so at most one stored refresh waits.
     * Example: addBanner calls this with 15, and 15 seconds later refreshBanner removes the banner
     * and loads a new one. That banner's onAdReady calls addBanner, which schedules the next
     * 15-second refresh, so the cycle repeats every 15 seconds plus load time.
     */
    public void refreshBannerTask(int second) {
        Logger.d("", "refreshBannerTask second " + second + " ad now " + showingIndex);
        cancelRefreshBannerTask();
        refreshBannerTaskSF = service.schedule(new Runnable() {
            @Override
            public void run() {
                refreshBanner();
            }
        }, second, TimeUnit.SECONDS);
    }

    /**
     * cancel(true) may interrupt a refresh that is already running. Cancelling a future that has
     * already finished returns false and changes nothing.
     */
    public void cancelRefreshBannerTask() {
        if (refreshBannerTaskSF != null) {
            if (!refreshBannerTaskSF.isCancelled()) {
                refreshBannerTaskSF.cancel(true);
            }
        }
    }

    /**
     * Brings back the last banner kind recorded in showingIndex, for example after a native ad
     * closes. If none was recorded, or no show was attempted, it requests a fresh banner instead.
     */
    public void onlyShowBanner() {
        if (hasBannerShow) {
            return;
        }

        if (showingIndex == 1) {
            addBanner();
        } else if (showingIndex == 3) {
            showNativeBannerAd(nativeBannerSmallId);
        }

        // addBanner sets hasBannerShow before its UI-thread work, so after it runs this check
        // stays true even if the posted step later returns early. The check is false only when no
        // show was tried, such as showingIndex 0 or a native banner missing from the banners map.
        if (!hasBannerShow) {
            Logger.d(this, "now no banner init now");
            refreshBanner();
        }
    }

    // 1: banner ad shown, 3: small native banner shown
    int showingIndex = 0;
    /**
     * Premium is re-read every time. When it is set, this returns before loading, so no onAdReady
     * follows and no further refresh is scheduled, which ends the cycle.
     */
    public void refreshBanner() {
        isPremium = SharedPreferencesUtils.getBoolean(instance.activity, "ffyyinfo", "isPremium");
        if (isPremium) {
            return;
        }
        removeBanner();
        initBanner();
    }

    /**
     * Ad unit ids passed to AdParams.Builder. Each load reads the field when it runs, so changing
     * a field affects only the next load.
     */
    String bannerId = "YOUR_BANNER_AD_ID";
    String interstitialId = "YOUR_INTERSTITIAL_AD_ID";
    String rewardVideoId = "YOUR_REWARD_VIDEO_AD_ID";
    String nativeId = "YOUR_NATIVE_AD_ID";
    String nativeBannerSmallId = "";

    /**
     * AdParams are built on the calling thread, often a pool thread, while the banner object is
     * created and loaded on the UI thread. Each call replaces vivoBannerAd, and failed loads retry
     * every 10 seconds with no cap.
     */
    public void initBanner() {
        Logger.d(this, "initBanner");
        final AdParams.Builder builder = new AdParams.Builder(bannerId);
        // Asks for the same 15-second refresh interval that refreshBannerTask uses for its own
        // reloads.
        builder.setRefreshIntervalSeconds(15);
        final AdParams adParams = builder.build();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The old banner is destroyed before the field is overwritten, because
                    // afterward no reference to it would remain to destroy it.
                    if (vivoBannerAd!= null) {
                        vivoBannerAd.destroy();
                        bannerLoadedStatus = 0;
                    }

                    vivoBannerAd = new UnifiedVivoBannerAd(activity
                            , adParams, new UnifiedVivoBannerAdListener() {
                        @Override
                        public void onAdShow() {
                            Logger.d("Banner", "execute");
                        }


                        @Override
                        public void onAdFailed(VivoAdError vivoAdError) {
                            Logger.d("Banner", "execute " + vivoAdError.toString());
                            logDesignEvent("Load_Ads_Fail_Banner", "");

                            // A fixed 10-second retry, unlike the growing backoff used for
                            // interstitial and rewarded loads.
                            service.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    initBanner();
                                }
                            }, 10, TimeUnit.SECONDS);

                        }

                        @Override
                        public void onAdReady(View view) {
                            Logger.d("Banner", "execute");
                            // Bit 0x01 of bannerLoadedStatus marks a loaded banner. addBanner then
                            // attaches the stored view and schedules the next refresh.
                            vivoBannerAdView = view;
                            bannerLoadedStatus |= 0x01;
                            addBanner();
                        }

                        @Override
                        public void onAdClick() {
                            Logger.d("Banner", "execute");

                            // After a click, the 15-second refresh is replaced by one 5 seconds
                            // later. That future is not stored, so hideAd's
                            // cancelRefreshBannerTask cannot stop it.
                            cancelRefreshBannerTask();

                            service.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d("Banner", "after 5s refreshBanner");
                                    refreshBanner();
                                }
                            }, 5, TimeUnit.SECONDS );

                        }

                        @Override
                        public void onAdClose() {
                            Logger.d("Banner", "execute");

                            // Closing the banner uses the same unstored 5-second reload as a
                            // click.
                            cancelRefreshBannerTask();
                            service.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d("Banner", "after 5s refreshBanner");
                                    refreshBanner();
                                }
                            }, 5, TimeUnit.SECONDS );
                        }
                    });
                    // Exceptions thrown while creating or loading are only logged. Only onAdFailed
                    // schedules a retry, so a thrown exception ends the banner cycle until
                    // something else calls initBanner.
                    vivoBannerAd.loadAd();
                } catch (Exception e) {
                    Logger.d(this, "error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The view from the latest banner onAdReady. addBanner reuses it until the next load replaces
     * it.
     */
    View vivoBannerAdView = null;
    UnifiedVivoBannerAd vivoBannerAd = null;
    int bannerLoadedStatus = 0;

    /**
     * True from the moment a banner show is requested until hideAd, or until the UI step finds a
     * native ad showing. It is set before any view is actually attached.
     */
    boolean hasBannerShow = false;

    /**
     * The flag is set and the 15-second refresh scheduled on the calling thread, even when the
     * posted UI step finds no loaded banner or a native ad up.
     */
    public void addBanner() {

        hasBannerShow = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Nothing is attached until initBanner's onAdReady has stored both the ad object
                // and its view.
                if (vivoBannerAd == null || vivoBannerAdView == null) {
                    return;
                }

                showingIndex = 1;

                if (!isNativeShowing) {
                    Logger.d("banner", "add banner to view");
                    // Each call adds a new wrapper FrameLayout to the activity content, centred at
                    // the top and pushed down by MyApplication's notchHeight.
                    FrameLayout adContainer = new FrameLayout(activity);

                    adContainer.addView(vivoBannerAdView);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP;
                    params.topMargin = MyApplication.myApplication.notchHeight;
                    activity.addContentView(adContainer, params);
                } else {
                    // While a native ad is up, the banner is not attached and the flag is reset,
                    // so onlyShowBanner can show it once the native ad is hidden.
                    Logger.d(this, "show banner isNativeShowing " + isNativeShowing);
                    hasBannerShow = false;
                }
            }
        });

        refreshBannerTask(15);
    }

    /**
     * Returns early when no banner show is recorded. It detaches the ad view and takes its wrapper
     * off the content, so wrappers do not build up, and leaves hasBannerShow as it is, because
     * hideAd clears that flag and refreshBanner loads a replacement right after.
     */
    public void removeBanner() {
        if (!hasBannerShow) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (vivoBannerAdView != null) {
                        ViewGroup parent = (ViewGroup) vivoBannerAdView.getParent();
                        if (parent != null) {
                            parent.removeView(vivoBannerAdView);
                            if (parent.getParent() != null) {
                                ((ViewGroup) parent.getParent()).removeView(parent);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * adType 0 hides the banner. Any other value closes the native ad only if one is showing, then
     * brings a banner back. Example: {"adType":4} while native is up removes it, starts a new
     * native load and calls onlyShowBanner.
     */
    public void hideAd(String jsonStr) {
        try {
            Logger.d(this,"dd " + jsonStr);

            JSONObject jsonObject = new JSONObject(jsonStr);
            int adType = jsonObject.getInt("adType");
            if (adType == 0) {
                if (showingIndex == 1) {
                    removeBanner();
                } else if (showingIndex == 3) {
                    removeNativeBannerAd();
                }
                // Both steps are needed: clearing the flag lets onlyShowBanner show again, and
                // cancelling the timer stops a pending refresh from loading a banner whose
                // onAdReady would attach it again.
                hasBannerShow = false;

                cancelRefreshBannerTask();
            } else {
                Logger.d(this, "isNativeShowing " + isNativeShowing);

                if (isNativeShowing) {
                    isNativeShowing = false;
                    isNativeAdAutoShow = false;
                    removeNativeAd();
                    onlyShowBanner();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only eventId reaches GameAnalytics.addDesignEvent. Any exception from it is printed and
     * swallowed, so analytics never interrupts ad handling.
     */
    public void logDesignEvent(String eventId, String eventValue) {
        try {
            GameAnalytics.addDesignEvent(eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Native banner views and their loader objects, keyed by ad unit id, so several ids can each
     * keep their latest load.
     */
    Map<String, VivoNativeExpressView> banners = new HashMap<>();
    Map<String, UnifiedVivoNativeExpressAd> bannersAd = new HashMap<>();
    /**
     * The wrapper currently added to the activity content for a native banner, or null when none
     * is attached.
     */
    FrameLayout nativeBannerFrameLayout = null;

    /**
     * Runs on the UI thread. It destroys any earlier view for this id, drops the earlier loader
     * from the map, then builds and loads a new express ad 300 wide. onAdReady stores the view and
     * shows it at once.
     */
    private void initNativeBannerAd(final String adId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    VivoNativeExpressView nativeExpressView = banners.remove(adId);

                    if (nativeExpressView != null) {
                        nativeExpressView.destroy();
                    }

                    UnifiedVivoNativeExpressAd unifiedVivoNativeExpressAd = bannersAd.remove(adId);


                    final AdParams.Builder builder = new AdParams.Builder(adId);
                    builder.setVideoPolicy(1);
                    builder.setNativeExpressWidth(300);

                    AdParams params = builder.build();
                    unifiedVivoNativeExpressAd = new UnifiedVivoNativeExpressAd(activity,
                            params, new UnifiedVivoNativeExpressAdListener() {
                        @Override
                        public void onAdReady(VivoNativeExpressView vivoNativeExpressView) {
                            vivoNativeExpressView.setMediaListener(new MediaListener() {
                                @Override
                                public void onVideoStart() {
                                    Logger.d("NativeExpressBannerAd", "execute");
                                }

                                @Override
                                public void onVideoPause() {
                                    Logger.d("NativeExpressBannerAd", "execute");
                                }

                                @Override
                                public void onVideoPlay() {
                                    Logger.d("NativeExpressBannerAd", "execute");
                                }

                                @Override
                                public void onVideoError(VivoAdError vivoAdError) {
                                    Logger.d("NativeExpressBannerAd", "execute");
                                }

                                @Override
                                public void onVideoCompletion() {
                                    Logger.d("NativeExpressBannerAd", "execute");
                                }

                                @Override
                                public void onVideoCached() {
                                    Logger.d("NativeExpressBannerAd", "execute");
                                }
                            });

                            // Stored before showing, because showNativeBannerAd looks the view up
                            // by id and returns if it is missing.
                            banners.put(adId, vivoNativeExpressView);
                            showNativeBannerAd(adId);
                        }

                        @Override
                        public void onAdFailed(VivoAdError vivoAdError) {
                            Logger.d("NativeExpressBannerAd", "execute " + vivoAdError.toString() + " " + adId);



                            // After a failure, a regular banner load is scheduled in 10 seconds
                            // rather than another native banner load.
                            service.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    initBanner();
                                }
                            }, 10, TimeUnit.SECONDS);

                        }

                        @Override
                        public void onAdClick(VivoNativeExpressView vivoNativeExpressView) {
                            Logger.d("NativeExpressBannerAd", "execute");
                            cancelRefreshBannerTask();

                            service.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d("NativeExpressBannerAd", "after 5s refreshBanner");
                                    refreshBanner();
                                }
                            }, 5, TimeUnit.SECONDS);
                        }

                        @Override
                        public void onAdShow(VivoNativeExpressView vivoNativeExpressView) {
                            Logger.d("NativeExpressBannerAd", "execute");
                        }

                        @Override
                        public void onAdClose(VivoNativeExpressView vivoNativeExpressView) {
                            // On close the wrapper is detached, the stored refresh cancelled, and
                            // a reload runs 5 seconds later.
                            Logger.d("NativeExpressBannerAd", "execute");
                            removeNativeBannerAd();
                            cancelRefreshBannerTask();
                            service.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d("Banner", "after 5s refreshBanner");
                                    refreshBanner();
                                }
                            }, 5, TimeUnit.SECONDS );
                        }
                    });
                    unifiedVivoNativeExpressAd.loadAd();
                    // Recorded after loadAd so that the next call for the same id finds it.
                    bannersAd.put(adId, unifiedVivoNativeExpressAd);
                } catch (Exception e) {
                    Logger.d(this, "initNativeAd error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Detaches the wrapper and drops the reference. The view stays in the banners map, so
     * showNativeBannerAd can look it up again.
     */
    public void removeNativeBannerAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (nativeBannerFrameLayout != null) {
                        ViewGroup parent = (ViewGroup) nativeBannerFrameLayout.getParent();
                        if (parent != null) {
                            parent.removeView(nativeBannerFrameLayout);
                        }
                        nativeBannerFrameLayout = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * Returns without touching any flag when no view is stored for adId. showingIndex becomes 3
     * only for nativeBannerSmallId. Any previous wrapper is replaced by a new one at the bottom
     * centre, and a 15-second refresh is always scheduled.
     */
    public void showNativeBannerAd(final String adId) {

        final VivoNativeExpressView nativeExpressView = banners.get(adId);
        if (nativeExpressView == null) {
            return;
        }

        hasBannerShow = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (nativeBannerSmallId.equals(adId)) {
                        showingIndex = 3;
                    }

                    if (!isNativeShowing) {
                        if (nativeBannerFrameLayout != null) {
                            ViewGroup parent = (ViewGroup) nativeBannerFrameLayout.getParent();
                            if (parent != null) {
                                parent.removeView(nativeBannerFrameLayout);
                            }
                            nativeBannerFrameLayout = null;
                        }

                        nativeBannerFrameLayout = new FrameLayout(activity);
                        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        params.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.BOTTOM;
                        activity.addContentView(nativeBannerFrameLayout, params);

                        nativeBannerFrameLayout.removeAllViews();
                        nativeBannerFrameLayout.addView(nativeExpressView);
                    } else {
                        // Same rule as addBanner: no native banner is attached over a showing
                        // native ad, and the flag is reset so it can be shown later.
                        Logger.d(this, "show nativeNanner isNativeShowing " + isNativeShowing);
                        hasBannerShow = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        refreshBannerTask(15);
    }


    /**
     * Ready flag is true only between onAdReady and the next show. The retry counter counts
     * consecutive load failures and drives the backoff.
     */
    UnifiedVivoInterstitialAd vivoInterstitialAd = null;
    boolean isVivoInterstitialAdLoaded = false;
    int interstitialRetryAttempt = 0;
    /**
     * With initFromShow true, the ad shows as soon as it loads, and a failure or close does not
     * trigger another load. With false, it is a background preload that retries with backoff and
     * reloads after every close. The object is built on the calling thread and loaded on the UI
     * thread.
     */
    public void initInterstitialAd(final boolean initFromShow) {
        Logger.d(this, "initInterstitialAd"    );
        if (vivoInterstitialAd != null) {
            vivoInterstitialAd = null;
        }


        final AdParams.Builder builder = new AdParams.Builder(interstitialId);
        builder.setBackUrlInfo(new BackUrlInfo("vivobrowser://browser.vivo.com", "go"));
        final AdParams adParams = builder.build();
        vivoInterstitialAd = new UnifiedVivoInterstitialAd(activity, adParams, new UnifiedVivoInterstitialAdListener() {

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                Logger.d(this, "UnifiedVivoInterstitialAd " + vivoAdError.toString());
                if (initFromShow) {
                    return;
                }
                // Delay is 2^min(6, attempts) seconds: the first failure waits 2 s, the second 4
                // s, the third 8 s, and from the sixth on it stays at 64 s. The int cast is exact
                // for these powers of two.
                interstitialRetryAttempt++;
                double retryDelay = Math.pow(2, Math.min(6, interstitialRetryAttempt));

                service.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            initInterstitialAd(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, (int)retryDelay, TimeUnit.SECONDS);
                logDesignEvent("Load_Ads_Fail_Inter", "");
            }

            @Override
            public void onAdClick() {
                Logger.d(this, "UnifiedVivoInterstitialAd execute");
                logDesignEvent("Click_Inter", "");
            }


            @Override
            public void onAdShow() {
                Logger.d(this, "UnifiedVivoInterstitialAd execute");
                logDesignEvent("Huawei_Show_Inter", "");
                // Play status 1 tells Unity the interstitial is on screen.
                adStatus(1, 1);
            }

            @Override
            public void onAdClose() {
                Logger.d(this, "UnifiedVivoInterstitialAd execute");
                // Reports status 0, preloads the next interstitial in background mode, and stamps
                // MyApplication.lastSplashShowTs with the current time, as the rewarded and native
                // close handlers also do.
                adStatus(1, 0);

                if (!initFromShow) {
                    initInterstitialAd(initFromShow);
                }

                MyApplication.lastSplashShowTs = System.currentTimeMillis();
            }

            @Override
            public void onAdReady() {
                Logger.d(this, "UnifiedVivoInterstitialAd execute");
                // Reports hasAd 1, marks the ad ready for showAd, and resets the backoff so the
                // next failure starts again at 2 seconds.
                adLoadStatus(1, 1);
                isVivoInterstitialAdLoaded = true;
                interstitialRetryAttempt = 0;
                if (initFromShow) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The ready flag is cleared before showing, so a later showAd with
                            // adType 1 cannot show this same ad a second time.
                            isVivoInterstitialAdLoaded = false;
                            vivoInterstitialAd.showAd();
                        }
                    });
                }
            }

        });
        vivoInterstitialAd.setMediaListener(new MediaListener() {
            @Override
            public void onVideoStart() {

            }

            @Override
            public void onVideoPause() {

            }

            @Override
            public void onVideoPlay() {

            }

            @Override
            public void onVideoError(VivoAdError vivoAdError) {
                Logger.d("UnifiedVivoInterstitialAd ", "execute " + vivoAdError.toString());
            }

            @Override
            public void onVideoCompletion() {

            }

            @Override
            public void onVideoCached() {

            }
        });

        // Loading is posted to the UI thread even when the object was built on a pool thread
        // during a retry.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vivoInterstitialAd.loadAd();
            }
        });
    }

    /**
     * Latest rewarded ad object, replaced by every initReward call, plus its count of consecutive
     * load failures.
     */
    UnifiedVivoRewardVideoAd vivoRewardVideoAd = null;
    int rewardedRetryAttempt = 0;
    /**
     * Mirrors initInterstitialAd: initFromShow true shows the ad on load and only toasts on
     * failure, while false preloads, retries with the same 2^min(6, n) second backoff and reloads
     * after each close.
     */
    public void initReward(final boolean initFromShow) {
        Logger.d(this, "initReward");
        if (vivoRewardVideoAd != null) {
            vivoRewardVideoAd = null;
        }

        final AdParams.Builder builder = new AdParams.Builder(rewardVideoId);
        builder.setBackUrlInfo(new BackUrlInfo("vivobrowser://browser.vivo.com", "go"));
        final AdParams adParams = builder.build();
        vivoRewardVideoAd = new UnifiedVivoRewardVideoAd(activity, adParams, new UnifiedVivoRewardVideoAdListener() {
            @Override
            public void onAdReady() {
                Logger.d("vivoRewardVideoAd", "execute");
                adLoadStatus(2, 1);
                rewardedRetryAttempt = 0;
                if (initFromShow) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vivoRewardVideoAd.showAd(activity);
                        }
                    });
                }
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                Logger.d("vivoRewardVideoAd", "execute " + vivoAdError.toString());
                logDesignEvent("Huawei_Load_Ads_Fail_Reward", "");
                if (initFromShow) {
                    showToast("No Ads");
                    adLoadStatus(2, 1);
                } else {

                    rewardedRetryAttempt++;
                    // Example: a third consecutive failure gives 2^3 = 8 seconds, and the seventh
                    // is capped at 2^6 = 64 seconds.
                    double retryDelay = Math.pow(2, Math.min(6, rewardedRetryAttempt));
                    Logger.d("vivoRewardVideoAd", "retryDelay " + retryDelay + " " + rewardedRetryAttempt);
                    service.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                initReward(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, (int)retryDelay, TimeUnit.SECONDS);
                }
            }

            @Override
            public void onAdShow() {
                Logger.d("vivoRewardVideoAd", "execute");
                // The analytics event name is a fixed prefix followed by the last adPlace sent
                // through showAd.
                logDesignEvent("Huawei_RewardPos_" + placement, "");
                adStatus(2, 1);
            }

            @Override
            public void onAdClick() {
                Logger.d("vivoRewardVideoAd", "execute");
            }

            @Override
            public void onAdClose() {
                Logger.d("vivoRewardVideoAd", "execute");
                // Status 0 goes to Unity at close, separately from the reward message, which comes
                // only from onRewardVerify.
                adStatus(2, 0);
                if (!initFromShow) {
                    initReward(initFromShow);
                }
                MyApplication.lastSplashShowTs = System.currentTimeMillis();
            }

            @Override
            public void onRewardVerify() {
                Logger.d("vivoRewardVideoAd", "execute");
                adReward(2, 1);
            }
        });

        vivoRewardVideoAd.setMediaListener(new MediaListener() {
            @Override
            public void onVideoStart() {
                Logger.d("vivoRewardVideoAd", "execute");
            }

            @Override
            public void onVideoPause() {
                Logger.d("vivoRewardVideoAd", "execute");
            }

            @Override
            public void onVideoPlay() {
                Logger.d("vivoRewardVideoAd", "execute");
            }

            @Override
            public void onVideoError(VivoAdError vivoAdError) {
                Logger.d("vivoRewardVideoAd", "execute");
            }

            @Override
            public void onVideoCompletion() {
                Logger.d("vivoRewardVideoAd", "execute");
            }

            @Override
            public void onVideoCached() {
                Logger.d("vivoRewardVideoAd", "execute");
            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vivoRewardVideoAd.loadAd();
            }
        });
    }

    /**
     * Latest loaded native view (null when none is ready), its loader, and its wrapper in the
     * content view. isNativeShowing stays true from showAd with adType 4 until hideAd receives a
     * non-zero adType or the ad is closed with its own control.
     */
    VivoNativeExpressView vivoNativeExpressView = null;
    UnifiedVivoNativeExpressAd nativeExpressAd = null;
    FrameLayout nativeFrameLayout = null;
    boolean isNativeShowing = false;
    String lastOrderId = null;
    /**
     * Runs on the UI thread. It drops the old loader, destroys any previous view, and loads a new
     * express ad. Failures retry every 10 seconds with no cap, and onAdReady stores the view,
     * showing it only when auto-show is flagged.
     */
    private void initNativeAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d(this, "initNativeAd");
                    final AdParams.Builder builder = new AdParams.Builder(nativeId);
                    builder.setVideoPolicy(1);
                    // Width is 80 percent of the screen width from Utils.getScreenWidthDpi,
                    // truncated. For example, 360 gives 288.
                    builder.setNativeExpressWidth((int) (Utils.getScreenWidthDpi(activity) * 0.8f));

                    if (nativeExpressAd != null) {
                        nativeExpressAd = null;
                    }
                    if (vivoNativeExpressView != null) {
                        vivoNativeExpressView.destroy();
                        vivoNativeExpressView = null;
                        Logger.d(this, "destroy vivoNativeExpressView");
                    }
                    nativeExpressAd = new UnifiedVivoNativeExpressAd(activity, builder.build(), new UnifiedVivoNativeExpressAdListener() {
                        @Override
                        public void onAdFailed(VivoAdError vivoAdError) {
                            Logger.d("NativeExpressAd", "execute " + vivoAdError.toString());
                            service.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    initNativeAd();
                                }
                            }, 10, TimeUnit.SECONDS);
                        }

                        @Override
                        public void onAdReady(VivoNativeExpressView vivoNativeExpressView) {
                            Logger.d("NativeExpressAd", "execute");

                            vivoNativeExpressView.setMediaListener(new MediaListener() {
                                @Override
                                public void onVideoStart() {
                                    Logger.d("NativeExpressAd", "execute");
                                }

                                @Override
                                public void onVideoPause() {
                                    Logger.d("NativeExpressAd", "execute");
                                }

                                @Override
                                public void onVideoPlay() {
                                    Logger.d("NativeExpressAd", "execute");
                                }

                                @Override
                                public void onVideoError(VivoAdError vivoAdError) {
                                    Logger.d("NativeExpressAd", "execute");
                                }

                                @Override
                                public void onVideoCompletion() {
                                    Logger.d("NativeExpressAd", "execute");
                                }

                                @Override
                                public void onVideoCached() {
                                    Logger.d("NativeExpressAd", "execute");
                                }
                            });

                            // The qualified name is needed because the callback parameter shadows
                            // the field of the same name.
                            VelmeTro.this.vivoNativeExpressView = vivoNativeExpressView;

                            // Without auto-show, the view waits for showAd with adType 4.
                            if (isNativeAdAutoShow) {
                                showNativeAd();
                            }
                        }

                        @Override
                        public void onAdClick(VivoNativeExpressView vivoNativeExpressView) {
                            Logger.d("NativeExpressAd", "execute");
                        }

                        @Override
                        public void onAdShow(VivoNativeExpressView vivoNativeExpressView) {
                            Logger.d("NativeExpressAd", "execute");
                        }

                        @Override
                        public void onAdClose(VivoNativeExpressView vivoNativeExpressView) {
                            Logger.d("NativeExpressAd", "execute");
                            // Removes the closed ad's wrapper, requests a fresh native ad and,
                            // as hideAd does, lets banners and native shows back in.
                            isNativeShowing = false;
                            removeNativeAd();
                            initNativeAd();
                            onlyShowBanner();
                            MyApplication.lastSplashShowTs = System.currentTimeMillis();
                        }
                    });
                    nativeExpressAd.loadAd();
                    Logger.d(this, "NativeExpressAd loadAd");
                } catch (Exception e) {
                    Logger.d(this, "initNativeAd error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * The view is destroyed and its reference cleared only when the wrapper was attached to a
     * parent. A new native load always starts afterward, even when nothing was shown.
     */
    public void removeNativeAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (nativeFrameLayout != null) {
                        nativeFrameLayout.removeAllViews();
                        ViewGroup parent = (ViewGroup) nativeFrameLayout.getParent();
                        if (parent != null) {
                            parent.removeView(nativeFrameLayout);

                            if (vivoNativeExpressView != null) {
                                vivoNativeExpressView.destroy();
                            }
                            vivoNativeExpressView = null;
                        }
                        nativeFrameLayout = null;
                    }
                    initNativeAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    boolean isNativeAdAutoShow = false;

    /**
     * Needs a loaded view, otherwise returns. It clears auto-show so a later onAdReady does not
     * show again, and captures the view in a final local for the posted step. It never sets
     * isNativeShowing, which showAd does.
     */
    public void showNativeAd() {
        if (vivoNativeExpressView == null) {
            return;
        }

        isNativeAdAutoShow = false;

        final VivoNativeExpressView nativeExpressView = vivoNativeExpressView;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (nativeFrameLayout != null) {
                        ViewGroup parent = (ViewGroup) nativeFrameLayout.getParent();
                        if (parent != null) {
                            parent.removeView(nativeFrameLayout);
                        }
                        nativeFrameLayout = null;
                    }

                    // A fresh wrapper at the bottom centre replaces any earlier one, so repeated
                    // calls never stack native wrappers.
                    nativeFrameLayout = new FrameLayout(activity);
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.BOTTOM;
                    activity.addContentView(nativeFrameLayout, params);

                    nativeFrameLayout.removeAllViews();
                    nativeFrameLayout.addView(nativeExpressView);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds a 20dp close box with a white "X" near the container's top-right, inset 5dp from the
     * top and 10dp from the right. The listener is set on the TextView, not the box, so only taps
     * on the text trigger it.
     */
    public void bindDislike(FrameLayout containerFrameLayout, View.OnClickListener listener) {
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                Utils.dip2px(activity, 20),
                Utils.dip2px(activity, 20));
        closeParams.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP | android.view.Gravity.RIGHT;
        closeParams.topMargin = Utils.dip2px(activity,5);
        closeParams.rightMargin = Utils.dip2px(activity, 10);

        TextView textView = new TextView(activity);
        textView.setText("X");
        textView.setTextSize(13);
        textView.setTextColor(Color.WHITE);
        textView.setOnClickListener(listener);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = android.view.Gravity.CENTER;
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.addView(textView, textParams);
        //设置背景装饰
        frameLayout.setBackgroundResource(R.drawable.native_close_rounded_corners_shape);

        containerFrameLayout.addView(frameLayout, closeParams);
    }


    public void logPlacement(String id) {
        Logger.d(this, "id " + id);
    }

    /**
     * Can be called from pool threads, because the Toast is created inside runOnUiThread on the
     * singleton's stored activity.
     */
    public void showToast(final String str) {
        instance.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance.activity, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public boolean isPaused() {
        return false;
    }

    public void clearState() {

    }

    public int getStatusCode() {
        return 0;
    }

    public boolean isAvailable(Activity activity) {
        return true;
    }
}
