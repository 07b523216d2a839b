/*
 * Wraps a ViewAnimator so it steps forward with an entering animation and back with an exiting
 * one. mIsOnFirstScreen is set by whichever method ran last, not read from the displayed child.
 * Callbacks given to showNext or showPrevious fire about 500 ms after the step starts, through a
 * CountDownTimer, not at the animation's own end.
 */
package com.bratanor.custom.views;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ViewAnimator;

import com.bratanor.utils.AnimUtils;

public class ViewAnimatorWrapper {
    ViewAnimator mViewAnimator;
    boolean mIsOnFirstScreen = true;

    public ViewAnimatorWrapper(ViewAnimator viewAnimator) {
        this.mViewAnimator = viewAnimator;
    }

    public void showNext(final ViewAnimatorCallbacks callbacks) {
        mIsOnFirstScreen = false;
        mViewAnimator.setInAnimation(AnimUtils.getInAnimation());
        mViewAnimator.setOutAnimation(AnimUtils.getNoAnimation());
        mViewAnimator.showNext();
        if (callbacks != null) {
            // The fixed 500 ms does not follow the animation's real duration, and onTick has
            // nothing to do.
            new CountDownTimer(500, 500) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    callbacks.onAnimationEnd();
                }
            }.start();
        }
    }

    public void showPrevious(final ViewAnimatorCallbacks callbacks) {
        mIsOnFirstScreen = true;
        // Going back sets no in animation, so the earlier view appears at once while the current
        // one runs the out animation.
        mViewAnimator.setInAnimation(null);
        mViewAnimator.setOutAnimation(AnimUtils.getOutAnimation());
        mViewAnimator.showPrevious();
        if (callbacks != null) {
            new CountDownTimer(500, 500) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    callbacks.onAnimationEnd();
                }
            }.start();
        }
    }

    public void showFirstScreenWithoutAnimation() {
        mIsOnFirstScreen = true;
        // Both animations are cleared, so the jump to child 0 is instant; they stay cleared until
        // the next showNext or showPrevious sets them again.
        mViewAnimator.setInAnimation(null);
        mViewAnimator.setOutAnimation(null);
        mViewAnimator.setDisplayedChild(0);
    }

    public View getChildAt(int i) {
        return mViewAnimator.getChildAt(i);
    }

    public View getCurrentView() {
        return mViewAnimator.getCurrentView();
    }

    public boolean isOnFirstScreen() {
        return mIsOnFirstScreen;
    }

    public interface ViewAnimatorCallbacks {
        public void onAnimationEnd();
    }
}
