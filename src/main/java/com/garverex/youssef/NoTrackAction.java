/*
 * Removes the progress dialog when run, instead of leaving it open with nothing to fetch.
 */
package com.garverex.youssef;

// The progress dialog came back with no track to fetch (e.g. restored after the fetch ended).
final class NoTrackAction implements Runnable {
    private final Audio150265 audio;

    NoTrackAction(Audio150265 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
    }
}
