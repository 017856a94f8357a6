/*
 * Robolectric tests of ActivityLauncher's launch-by-name and of InterstitialAdListener's close
 * handling. The first test hands launchActivityByName three kinds of name: an activity class,
 * which must start an intent with FLAG_ACTIVITY_CLEAR_TOP; the nested Runner class, whose
 * runIntent must be called with the caller and which reports through the static ran list; and an
 * unknown name, which must start nothing. The second test seeds static fields of
 * InterstitialHelperBase before each onAdClosed call, then checks the service intent that was sent
 * and that those fields were cleared.
 */
package com.garverex.youssef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * Static because the launcher, not the test, creates the Runner instance, so this list is the
     * only way that instance can report back.
     */
    static final List<Activity> ran = new ArrayList<>();

    // A class of the app package with runIntent methods, which ActivityLauncher runs by name.
    public static class Runner {
        public void runIntent(Activity activity) {
            ran.add(activity);
        }
    }

    @Test
    public void launchesByNameThroughTheLifecycle() {
        Audio150265 activity = Device.launch();
        ActivityLauncher.launchActivityByName(activity, "Audio150265", "Home");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio150265.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Emptied first so that only the call on the next line can satisfy the exact-list check.
        ran.clear();
        // The nested class is named in binary form, with '$', and without a package, so the
        // launcher must resolve the name against the app package.
        ActivityLauncher.launchActivityByName(activity, "LifecycleTest$Runner", "Runner");
        // Exactly one entry, and it is the calling activity itself, so runIntent ran once and
        // received the caller.
        assertEquals(List.of(activity), ran);

        ActivityLauncher.launchActivityByName(activity, "NoSuchScreen", "None");
        // The intent from the first launch was already taken off the queue by the earlier
        // getNextStartedActivity call, so null here means neither the Runner launch nor the
        // unknown name started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The remaining lifecycle steps, with every ad network unset.
        Device.controller.pause().stop().restart().resume().pause().stop().destroy();
    }

    @Test
    public void adCloseResumesAudioPausedForIt() {
        Application app = RuntimeEnvironment.getApplication();
        AudioItem item = new AudioItem(TrackType.ASSET, "a.mp3", "A", "", "", "", "");
        // A one-element array, because the anonymous class can only capture effectively final
        // locals but still needs to write a result.
        boolean[] adGoneOnClose = {false};
        AdCallbackOwner owner = new AdCallbackOwner() {
            @Override
            void onClosed() {
                // Records whether the listener had already cleared interstitialAd at the moment it
                // called onClosed.
                adGoneOnClose[0] = interstitialAd == null;
            }

            @Override
            void onLoadFinished() {
            }

            @Override
            void onLoadFailed() {
            }
        };
        // Non-null, so the flag recorded in onClosed shows that the listener itself cleared it.
        owner.interstitialAd = new Object();
        InterstitialHelperBase.adContext = app;
        InterstitialHelperBase.pausedAudioForAd = true;
        InterstitialHelperBase.audioItemToResume = item;
        new InterstitialAdListener(owner).onAdClosed();

        // The listener must have started AudioService with the PLAY_IF_PAUSED action, carrying the
        // same item in the AUDIO_ITEM extra.
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("com.garverex.youssef.audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertEquals(AudioService.class.getName(), resume.getComponent().getClassName());
        assertTrue(AudioItem.isSame(item, resume.getParcelableExtra("com.garverex.youssef.extra.AUDIO_ITEM")));
        assertTrue(adGoneOnClose[0]);
        assertNull(InterstitialHelperBase.adContext);
        assertNull(InterstitialHelperBase.audioItemToResume);

        // Audio the ad did not pause is left alone.
        InterstitialHelperBase.adContext = app;
        // With pausedAudioForAd false, closing the ad must start no service even though an item to
        // resume is set.
        InterstitialHelperBase.pausedAudioForAd = false;
        InterstitialHelperBase.audioItemToResume = item;
        new InterstitialAdListener(owner).onAdClosed();
        assertNull(shadowOf(app).getNextStartedService());
        // Cleared by hand because this path leaves the static in place, and later tests would
        // otherwise see it.
        InterstitialHelperBase.audioItemToResume = null;
    }
}
