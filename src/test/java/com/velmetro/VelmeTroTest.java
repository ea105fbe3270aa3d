/*
 * Drives the VelmeTro ad plug-in under Robolectric and checks what it sends to Unity, the
 * analytics events it logs, the views it adds to the activity's content and the tasks it queues on
 * its scheduler. UnityPlayer.UnitySendMessage prints each message, so every test captures standard
 * output and reads it back through toUnity, which filters the output and then clears it. Ad
 * callbacks are posted to the main looper, so a test calls idle after a plug-in call before it
 * checks anything. tearDown shuts the scheduler down and clears the static instance field by
 * reflection, so the next test's getInstance starts from an empty singleton field.
 */
package com.velmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VelmeTroTest {

    /**
     * The prefix that UnityPlayer.UnitySendMessage prints before each message for the game object
     * and method these tests expect; toUnity strips it and keeps the JSON that follows.
     */
    private static final String TO_UNITY = "UnitySendMessage SDKSupervisorDemo.ReceiveMessage ";
    /**
     * Load reports for a ready interstitial (adType 1) and a ready rewarded ad (adType 2): msgType
     * 0 with hasAd 1.
     */
    private static final String INTER_READY = "{\"msgType\":0,\"adType\":1,\"hasAd\":1,\"function\":\"receivedAdMsg\"}";
    private static final String REWARD_READY = "{\"msgType\":0,\"adType\":2,\"hasAd\":1,\"function\":\"receivedAdMsg\"}";

    /**
     * Holds everything printed during one test; the PrintStream is created with autoflush, so each
     * read sees the latest output.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Activity activity;
    private VelmeTro ads;

    @Before
    public void setUp() {
        stdout = System.out;
        // Output is redirected before getInstance, so messages sent while the plug-in is being set
        // up are captured too.
        System.setOut(new PrintStream(printed, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ads = VelmeTro.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        // shutdownNow drops queued retries and banner refreshes, so no task from this test can run
        // during the next one.
        ads.service.shutdownNow();
        // With the singleton field cleared, the next test's getInstance receives that test's own
        // activity rather than finding a plug-in already stored from this one.
        Field instance = VelmeTro.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** What reached UnityPlayer.UnitySendMessage, and clears it. */
    private List<String> toUnity() {
        // Keeps only the lines that carry the Unity prefix, so log lines and other printed output
        // are ignored.
        List<String> sent = Arrays.stream(printed.toString().split("\n"))
                .filter(line -> line.startsWith(TO_UNITY))
                .map(line -> line.substring(TO_UNITY.length()))
                .collect(Collectors.toList());
        // The reset makes each call return only what was sent since the previous call, which lets
        // tests assert exact, ordered lists.
        printed.reset();
        return sent;
    }

    /**
     * Builds the msgType 2 play-status message for adPlatform 0. For example, playStatus(1, 1)
     * followed by playStatus(1, 0) is the sequence expected while an interstitial plays.
     */
    private static String playStatus(int adType, int status) {
        return "{\"msgType\":2,\"adType\":" + adType + ",\"adPlatform\":0,\"adPlayStatus\":" + status
                + ",\"function\":\"receivedAdMsg\"}";
    }

    /**
     * Design events exactly as GameAnalytics.addDesignEvent logs them, each prefixed with
     * "addDesignEvent ".
     */
    private static List<String> events() {
        return ShadowLog.getLogsForTag("GameAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * True if any tag logged exactly msg; used for plug-in log lines that send nothing to Unity.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogs().stream().anyMatch(log -> msg.equals(log.msg));
    }

    /**
     * Runs every task already posted to the main looper; without it the ad callbacks posted by
     * loadAd and showAd would not have run by the time the assertions are checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 3 seconds of real time, for work posted from another thread that may not be
     * queued yet at the first idle; it fails with "timed out" once the deadline passes.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /** Seconds until each task that waits on the plug-in's scheduler. */
    private List<Long> scheduledSeconds() {
        List<Long> seconds = new ArrayList<>();
        // Reads the executor's queue directly, so this helper requires service to be a
        // ScheduledThreadPoolExecutor.
        for (Runnable task : ((ScheduledThreadPoolExecutor) ads.service).getQueue()) {
            // Rounds up to whole seconds: a 5000 ms task read 3 ms later has 4997 ms left, and
            // (4997 + 999) / 1000 gives 5.
            seconds.add((((Delayed) task).getDelay(TimeUnit.MILLISECONDS) + 999) / 1000);
        }
        return seconds;
    }

    /**
     * Drops the queued tasks so that a later scheduledSeconds sees only what the next step
     * schedules.
     */
    private void clearScheduled() {
        ((ScheduledThreadPoolExecutor) ads.service).getQueue().clear();
    }

    /**
     * commit writes synchronously, unlike apply, so a read of isPremium in ffyyinfo right after
     * this call sees true.
     */
    private void setPremium() {
        activity.getSharedPreferences("ffyyinfo", Context.MODE_PRIVATE).edit().putBoolean("isPremium", true).commit();
    }

    /**
     * Expects both full-screen ads to report ready, a native ad to be loaded, no banner object
     * yet, and exactly one scheduled task, due in about 5 seconds.
     */
    @Test
    public void initAdsLoadsAtOnceAndBannerAfterFiveSeconds() {
        ads.initAds();
        idle();
        List<String> sent = toUnity();
        assertTrue(sent.contains(INTER_READY));
        assertTrue(sent.contains(REWARD_READY));
        assertNotNull(ads.vivoNativeExpressView);
        assertNull(ads.vivoBannerAd);
        assertEquals(Arrays.asList(5L), scheduledSeconds());
    }

    /**
     * Checks that the banner is centred at the top with a top margin of notchHeight, that a
     * refresh replaces both the view and its wrapper, and that hiding the banner cancels the
     * pending refresh.
     */
    @Test
    public void bannerAttachesAtTopRefreshesAndHides() {
        ads.initBanner();
        idle();
        View first = ads.vivoBannerAdView;
        FrameLayout wrapper = (FrameLayout) first.getParent();
        assertSame(content(), wrapper.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, params.gravity);
        assertEquals(MyApplication.myApplication.notchHeight, params.topMargin);
        assertEquals("Banner ad", ((TextView) first).getText().toString());
        // The third argument is a tolerance, so any remaining delay from 14 to 16 seconds passes.
        assertEquals(15, ads.refreshBannerTaskSF.getDelay(TimeUnit.SECONDS), 1);

        ads.refreshBanner();
        idle();
        View second = ads.vivoBannerAdView;
        assertNotSame(first, second);
        assertNull(first.getParent());
        assertNull(wrapper.getParent());
        assertSame(content(), second.getParent().getParent());

        ads.hideAd("{\"adType\":0}");
        idle();
        assertNull(second.getParent());
        assertTrue(ads.refreshBannerTaskSF.isCancelled());
    }

    /**
     * The first show finds nothing loaded and only produces a ready report; the second show plays
     * the ad, reporting status 1 and then 0, and is followed by a fresh ready report and the
     * Show_Inter event.
     */
    @Test
    public void interstitialShowsReportsAndReloads() {
        ads.initInterstitialAd(false);
        ads.showAd("{\"adType\":1}");
        idle();
        assertEquals(Arrays.asList(INTER_READY), toUnity());

        ads.showAd("{\"adType\":1}");
        idle();
        assertEquals(Arrays.asList(playStatus(1, 1), playStatus(1, 0), INTER_READY), toUnity());
        assertTrue(events().contains("addDesignEvent Huawei_Show_Inter"));
        assertTrue(ads.isVivoInterstitialAdLoaded);
    }

    @Test
    public void rewardedVideoLoadsOnFirstAskThenRewards() {
        // With no rewarded ad loaded, expects the "No Ads" toast and then the ready report of the
        // load that the request set off.
        ads.showAd("{\"adType\":2,\"adPlace\":\"shop\"}");
        idle();
        assertEquals("No Ads", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(REWARD_READY), toUnity());

        ads.showAd("{\"adType\":2}");
        idle();
        // The reward message (msgType 1, reward 1) comes between the two play statuses; the event
        // carries the shop placement even though only the first call passed an adPlace.
        assertEquals(Arrays.asList(playStatus(2, 1), "{\"msgType\":1,\"adType\":2,\"reward\":1,\"function\":\"receivedAdMsg\"}",
                playStatus(2, 0), REWARD_READY), toUnity());
        assertTrue(events().contains("addDesignEvent Huawei_RewardPos_shop"));
    }

    @Test
    public void nativeAdShowsAtBottomThenGivesWayToBanner() {
        ads.initAds();
        // Removes the 5 s banner task queued by initAds, so only showAd and hideAd can bring a
        // banner up in this test.
        clearScheduled();
        ads.showAd("{\"adType\":4}");
        // Asserted before idle, so the empty case is logged synchronously and sends nothing to
        // Unity.
        assertTrue(logged("No Native Ads"));
        idle();

        ads.showAd("{\"adType\":4}");
        View nativeView = ads.vivoNativeExpressView;
        FrameLayout wrapper = (FrameLayout) nativeView.getParent();
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) wrapper.getLayoutParams()).gravity);
        // The placeholder width is px(activity, nativeExpressWidth), so this value ties the
        // requested dp width to the test screen's density.
        assertEquals(256, nativeView.getLayoutParams().width);
        assertEquals("Native ad", ((TextView) nativeView).getText().toString());

        ads.hideAd("{\"adType\":4}");
        idle();
        assertNull(wrapper.getParent());
        // After hideAd, a new native view is already loaded to replace the one removed, and the
        // banner has been attached under the content.
        assertNotNull(ads.vivoNativeExpressView);
        assertNotSame(nativeView, ads.vivoNativeExpressView);
        assertSame(content(), ads.vivoBannerAdView.getParent().getParent());

        // Closed with the ad's own control instead of hideAd.
        ads.showAd("{\"adType\":4}");
        idle();
        // A long press acts as the ad's own close control; it must clear isNativeShowing and
        // restore the banner just as hideAd does, and the next showAd must attach the native ad
        // again.
        ads.vivoNativeExpressView.performLongClick();
        idle();
        assertFalse(ads.isNativeShowing);
        assertSame(content(), ads.vivoBannerAdView.getParent().getParent());
        ads.showAd("{\"adType\":4}");
        idle();
        assertSame(content(), ads.vivoNativeExpressView.getParent().getParent());
    }

    @Test
    public void buyResultSendsPurchase() {
        // The id arrives as the string "7" and is sent as the number payId 7.
        ads.buyResult("7", 1);
        assertEquals(Arrays.asList("{\"msgType\":10,\"adType\":0,\"payId\":7,\"payStatus\":1,\"function\":\"receivedAdMsg\"}"), toUnity());
    }

    @Test
    public void directMessagesReachUnity() {
        // Two-argument adStatus sends adPlatform 0; the three-argument form takes the platform
        // second, so (1, 2, 0) sends adPlatform 2 with adPlayStatus 0. SendMessage2u3d forwards
        // its second argument unchanged.
        ads.adReward(2, 3);
        ads.adStatus(1, 1);
        ads.adStatus(1, 2, 0);
        ads.adLoadStatus(4, 0);
        VelmeTro.SendMessage2u3d("anything", "hello");
        assertEquals(Arrays.asList("{\"msgType\":1,\"adType\":2,\"reward\":3,\"function\":\"receivedAdMsg\"}",
                playStatus(1, 1),
                "{\"msgType\":2,\"adType\":1,\"adPlatform\":2,\"adPlayStatus\":0,\"function\":\"receivedAdMsg\"}",
                "{\"msgType\":0,\"adType\":4,\"hasAd\":0,\"function\":\"receivedAdMsg\"}",
                "hello"), toUnity());
    }

    @Test
    public void closeBoxIsRoundedDarkWithWhiteX() {
        FrameLayout container = new FrameLayout(activity);
        AtomicBoolean closed = new AtomicBoolean();
        ads.bindDislike(container, v -> closed.set(true));

        FrameLayout box = (FrameLayout) container.getChildAt(0);
        // Uses the same rounding as Utils.dip2px, so the expected 20 dp size holds at any density.
        int px20 = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        assertEquals(px20, box.getLayoutParams().width);
        assertEquals(px20, box.getLayoutParams().height);
        GradientDrawable background = (GradientDrawable) box.getBackground();
        assertTrue(background.getCornerRadius() > 0);
        // A luminance below 0.2 checks that the background is dark without pinning an exact
        // colour.
        assertTrue(Color.luminance(background.getColor().getDefaultColor()) < 0.2f);
        TextView x = (TextView) box.getChildAt(0);
        assertEquals("X", x.getText().toString());
        assertEquals(Color.WHITE, x.getCurrentTextColor());

        x.performClick();
        assertTrue(closed.get());
    }

    @Test
    public void toastFromAnotherThread() throws Exception {
        // The worker thread has no looper, so the toast must reach the main thread some other way,
        // which is why idleUntil polls for it.
        Thread worker = new Thread(() -> ads.showToast("Saved"));
        worker.start();
        worker.join();
        idleUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * With isPremium set, only the rewarded ad reports ready, no interstitial is created and
     * nothing is scheduled; a request to show an interstitial is answered at once, with no idle,
     * by play status 0.
     */
    @Test
    public void premiumPlayerGetsNoBannerNorInterstitial() {
        setPremium();
        ads.initAds();
        idle();
        assertEquals(Arrays.asList(REWARD_READY), toUnity());
        assertNotNull(ads.vivoNativeExpressView);
        assertNull(ads.vivoInterstitialAd);
        assertTrue(scheduledSeconds().isEmpty());

        ads.showAd("{\"adType\":1}");
        assertEquals(Arrays.asList(playStatus(1, 0)), toUnity());
    }

    @Test
    public void premiumBoughtMidSessionEndsBannerCycle() {
        ads.initBanner();
        idle();
        View banner = ads.vivoBannerAdView;
        setPremium();
        // A refresh after premium is bought must keep the current banner attached rather than
        // loading a new one.
        ads.refreshBanner();
        idle();
        assertSame(banner, ads.vivoBannerAdView);
        assertNotNull(banner.getParent());
    }

    /**
     * Empty position ids make loads fail. A failure from attempt 0 waits 2 s, two reward failures
     * wait 2 then 4 s, a failure from interstitial attempt 6 waits 64 s, a banner failure waits 10
     * s, and each success resets its attempt count to 0.
     */
    @Test
    public void failedLoadsBackOffAndResetOnSuccess() {
        ads.interstitialId = "";
        ads.initInterstitialAd(false);
        idle();
        assertEquals(Arrays.asList(2L), scheduledSeconds());
        assertTrue(events().contains("addDesignEvent Load_Ads_Fail_Inter"));
        clearScheduled();
        ads.interstitialRetryAttempt = 6;
        ads.initInterstitialAd(false);
        idle();
        assertEquals(Arrays.asList(64L), scheduledSeconds());
        clearScheduled();
        ads.interstitialId = "inter";
        ads.initInterstitialAd(false);
        idle();
        assertEquals(0, ads.interstitialRetryAttempt);

        ads.rewardVideoId = "";
        ads.initReward(false);
        ads.initReward(false);
        idle();
        assertEquals(Arrays.asList(2L, 4L), scheduledSeconds());
        assertTrue(events().contains("addDesignEvent Huawei_Load_Ads_Fail_Reward"));
        clearScheduled();
        ads.rewardVideoId = "reward";
        ads.initReward(false);
        idle();
        assertEquals(0, ads.rewardedRetryAttempt);

        ads.bannerId = "";
        ads.initBanner();
        idle();
        assertEquals(Arrays.asList(10L), scheduledSeconds());
        assertTrue(events().contains("addDesignEvent Load_Ads_Fail_Banner"));
    }

    /**
     * A banner that loads while the native ad is showing stays detached with hasBannerShow false,
     * and it is attached only once hideAd removes the native ad.
     */
    @Test
    public void bannerWaitsWhileNativeAdShows() {
        ads.initAds();
        clearScheduled();
        idle();
        ads.showAd("{\"adType\":4}");
        ads.initBanner();
        idle();
        assertNull(ads.vivoBannerAdView.getParent());
        assertFalse(ads.hasBannerShow);

        ads.hideAd("{\"adType\":4}");
        idle();
        assertSame(content(), ads.vivoBannerAdView.getParent().getParent());
        assertTrue(ads.hasBannerShow);
    }

    /**
     * A repeated initAds must keep the same rewarded ad and add no task. showAd without an adType,
     * adReward with a reward of 0 and buyResult with a non-numeric id must send nothing, and an
     * adPlace given without an adType must leave placement empty.
     */
    @Test
    public void guardsSendNothing() {
        ads.initAds();
        idle();
        toUnity();
        Object reward = ads.vivoRewardVideoAd;
        ads.initAds();
        ads.showAd("{\"adPlace\":\"shop\"}");
        ads.adReward(2, 0);
        ads.buyResult("abc", 1);
        idle();
        assertTrue(toUnity().isEmpty());
        assertSame(reward, ads.vivoRewardVideoAd);
        assertEquals("", ads.placement);
        assertEquals(Arrays.asList(5L), scheduledSeconds());
    }
}
