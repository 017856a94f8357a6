/*
 * Restores the saved vertical scroll of the info view from Audio150265.scrollY, then resets that
 * field.
 */
package com.garverex.youssef;

import android.widget.ScrollView;

// Puts the info text back where it was scrolled to before a rotation.
final class ScrollAction implements Runnable {
    private final Audio150265 audio;
    private final ScrollView scrollView;

    ScrollAction(Audio150265 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Only the vertical offset is kept; x is always 0.
        scrollView.scrollTo(0, audio.scrollY);
        // Used once: the next track's info starts at the top.
        audio.scrollY = 0;
    }
}
