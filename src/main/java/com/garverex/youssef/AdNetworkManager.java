/*
 * Keeps one static slot per ad network plus a shared fallback cursor, so every manager instance
 * and activity sees the same state. The static lifecycle methods pass onCreate, onStart and
 * onResume to each slot that is not null. They all use the same fixed order, which differs from
 * the order the fields are declared in. When a network fails, the manager acts as its
 * FallbackNetworkListener: it moves the cursor forward, may pick a next network, marks that
 * network as a fallback that reports back here, and shows it in the matching ad view.
 * resetFallbackIndex rewinds the cursor so the chain starts over.
 */
package com.garverex.youssef;

import android.app.Activity;
import android.view.View;

public final class AdNetworkManager implements FallbackNetworkListener {
    /**
     * Each network slot starts null and is skipped by the lifecycle forwarders until it is set. In
     * this class only leadboltFallback is ever assigned, and that happens lazily in
     * loadNextNetwork.
     */
    private static AdMobNetwork admobNetwork = null;
    private static FifteenthAdNetwork fifteenthNetwork = null;
    private static DisabledNetworkD disabledNetworkD = null;
    private static DisabledNetworkC disabledNetworkC = null;
    private static DisabledNetworkB disabledNetworkB = null;
    private static TenthAdNetwork tenthNetwork = null;
    private static LeadboltNetwork leadboltNetwork = null;
    private static ThirdAdNetwork thirdNetwork = null;
    private static FourthAdNetwork fourthNetwork = null;
    private static DisabledNetworkA disabledNetworkA = null;
    private static SixthAdNetwork sixthNetwork = null;
    private static LeadboltFallbackNetwork leadboltFallback = null;
    private static EighthAdNetwork eighthNetwork = null;
    private static TwelfthAdNetwork twelfthNetwork = null;
    private static DisabledNetworkE disabledNetworkE = null;
    /**
     * testMode and debugMode are compile-time false. With testMode false, maxIndex works out to 9
     * and the test-only branch in loadNextNetwork is not taken.
     */
    private static final boolean testMode = false;
    private static final boolean debugMode = false;
    /**
     * Shared position in the fallback chain. 0 means no fallback has been tried yet.
     * loadNextNetwork raises it by one per call, and resetFallbackIndex sets it back to 0.
     */
    private static int fallbackIndex = 0;
    private static int firstFallbackPosition = -1;
    private static int secondFallbackPosition = -1;
    private static int thirdFallbackPosition = -1;
    private static int fourthFallbackPosition = -1;
    private static int fifthFallbackPosition = -1;
    private static int sixthFallbackPosition = -1;
    private static int seventhFallbackPosition = 0;
    private static int eighthFallbackPosition = -1;
    private static int ninthFallbackPosition = -1;
    private static int tenthFallbackPosition = -1;
    private static int eleventhFallbackPosition = -1;
    private static int twelfthFallbackPosition = -1;
    private static int thirteenthFallbackPosition = -1;
    private static int fourteenthFallbackPosition = -1;
    private static int fifteenthFallbackPosition = -1;
    private static int sixteenthFallbackPosition = -1;
    private static int seventeenthFallbackPosition = -1;
    private static int eighteenthFallbackPosition = -1;
    private static int nineteenthFallbackPosition = -1;
    private static int twentiethFallbackPosition = -1;
    private static int twentyFirstFallbackPosition = -1;
    private static int twentySecondFallbackPosition = -1;
    private static int twentyThirdFallbackPosition = -1;
    private static int twentyFourthFallbackPosition = -1;
    private static int twentyFifthFallbackPosition = -1;
    private static int twentySixthFallbackPosition = -1;
    private static int twentySeventhFallbackPosition = -1;
    private static int twentyEighthFallbackPosition = -1;
    private static int twentyNinthFallbackPosition = -1;
    private static int thirtiethFallbackPosition = -1;
    private static boolean initialized = false;
    /**
     * Worked value: with testMode false this is max(0, 9) = 9. With testMode true it is max(1, 9),
     * still 9, so the scan bound does not change.
     */
    private static final int maxIndex = Math.max(testMode ? 1 : 0, 9);

    /**
     * prepareNetworks, checkNetworks and releaseNetworks have empty bodies, so calling them
     * changes no network slot.
     */
    static void prepareNetworks() {
    }

    /**
     * Passes onCreate to each created network in a fixed order: AdMob, LeadBolt, third, fourth, A,
     * sixth, LeadBolt fallback, eighth, D, tenth, E, twelfth, C, B, fifteenth. Null slots are
     * skipped, so calling this before any network exists does nothing.
     */
    static void onCreateNetworks(Activity activity) {
        if (admobNetwork != null) {
            admobNetwork.onCreate(activity);
        }
        if (leadboltNetwork != null) {
            leadboltNetwork.onCreate(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onCreate(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onCreate(activity);
        }
        if (disabledNetworkA != null) {
            disabledNetworkA.onCreate(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onCreate(activity);
        }
        if (leadboltFallback != null) {
            leadboltFallback.onCreate(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onCreate(activity);
        }
        if (disabledNetworkD != null) {
            disabledNetworkD.onCreate(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onCreate(activity);
        }
        if (disabledNetworkE != null) {
            disabledNetworkE.onCreate(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onCreate(activity);
        }
        if (disabledNetworkC != null) {
            disabledNetworkC.onCreate(activity);
        }
        if (disabledNetworkB != null) {
            disabledNetworkB.onCreate(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onCreate(activity);
        }
    }

    /**
     * Same order and null checks as onCreateNetworks, so each network receives onStart in the same
     * sequence in which it received onCreate.
     */
    static void startNetworks(Activity activity) {
        if (admobNetwork != null) {
            admobNetwork.onStart(activity);
        }
        if (leadboltNetwork != null) {
            leadboltNetwork.onStart(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onStart(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onStart(activity);
        }
        if (disabledNetworkA != null) {
            disabledNetworkA.onStart(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onStart(activity);
        }
        if (leadboltFallback != null) {
            leadboltFallback.onStart(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onStart(activity);
        }
        if (disabledNetworkD != null) {
            disabledNetworkD.onStart(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onStart(activity);
        }
        if (disabledNetworkE != null) {
            disabledNetworkE.onStart(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onStart(activity);
        }
        if (disabledNetworkC != null) {
            disabledNetworkC.onStart(activity);
        }
        if (disabledNetworkB != null) {
            disabledNetworkB.onStart(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onStart(activity);
        }
    }

    static void checkNetworks() {
    }

    /**
     * Passes onResume in the same fixed order. A slot assigned after onCreateNetworks has run
     * still gets this call, even though it never got onCreate.
     */
    static void resumeNetworks(Activity activity) {
        if (admobNetwork != null) {
            admobNetwork.onResume(activity);
        }
        if (leadboltNetwork != null) {
            leadboltNetwork.onResume(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onResume(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onResume(activity);
        }
        if (disabledNetworkA != null) {
            disabledNetworkA.onResume(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onResume(activity);
        }
        if (leadboltFallback != null) {
            leadboltFallback.onResume(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onResume(activity);
        }
        if (disabledNetworkD != null) {
            disabledNetworkD.onResume(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onResume(activity);
        }
        if (disabledNetworkE != null) {
            disabledNetworkE.onResume(activity);
        }
        if (twelfthNetwork != null) {
            twelfthNetwork.onResume(activity);
        }
        if (disabledNetworkC != null) {
            disabledNetworkC.onResume(activity);
        }
        if (disabledNetworkB != null) {
            disabledNetworkB.onResume(activity);
        }
        if (fifteenthNetwork != null) {
            fifteenthNetwork.onResume(activity);
        }
    }

    static void releaseNetworks() {
    }

    /**
     * Raises fallbackIndex by one before scanning, so each call uses up one step of the chain even
     * when nothing is found. It scans from the new index up to maxIndex and returns null when no
     * branch matches. With testMode false it always returns null: from fallbackIndex 0 it scans 1
     * to 9 and ends at the final return.
     */
    private AdNetworkBase loadNextNetwork(Activity activity) {
        int i = fallbackIndex + 1;
        fallbackIndex = i;
        // Only the LeadBolt fallback can be chosen, and only in test mode.
        for (; i <= maxIndex; i++) {
            if (testMode && i == -1) {
                // Stores the matched position so the next call resumes the scan after it.
                fallbackIndex = i;
                // The LeadBolt fallback is created once and the same instance is returned on later
                // matches.
                if (leadboltFallback == null) {
                    leadboltFallback = new LeadboltFallbackNetwork();
                }
                return leadboltFallback;
            }
        }
        return null;
    }

    @Override
    public final void resetFallbackIndex() {
        // After this, the next getNextFallbackNetwork call scans from index 1 again.
        fallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View view) {
        // With a null view, nothing happens and the cursor is not advanced.
        if (view != null) {
            AdNetworkBase nextNetwork = loadNextNetwork(activity);
            if (nextNetwork != null) {
                // The network's fallbackListener and isFallback are set before it is shown, so
                // they are in place whatever showInView then does.
                nextNetwork.fallbackListener = this;
                nextNetwork.isFallback = true;
            }
            if (nextNetwork != null) {
                // The network's ad view id is looked up inside the given view. If no such child is
                // found, nothing is shown, but the cursor stays advanced.
                View nextAdView = AdViewFinder.find(view, nextNetwork.getAdViewId());
                if (nextAdView != null) {
                    nextNetwork.showInView(activity, nextAdView);
                }
            }
        }
    }
}
