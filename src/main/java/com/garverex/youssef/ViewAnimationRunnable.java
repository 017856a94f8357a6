/*
 * Runs the given animation on a view. The view is held weakly, so a pending run does not keep it
 * in memory.
 */
package com.garverex.youssef;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationRunnable implements Runnable {
    private final Animation animation;
    private final WeakReference<View> viewRef;

    public ViewAnimationRunnable(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        Animation anim = this.animation;
        // It skips the run when the view has been collected, the animation is null or the view is
        // GONE. An INVISIBLE view still animates.
        if (view != null && anim != null && view.getVisibility() != View.GONE) {
            view.startAnimation(anim);
        }
    }
}
