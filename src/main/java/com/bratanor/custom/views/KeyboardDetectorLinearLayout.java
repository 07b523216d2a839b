/*
 * A LinearLayout that forwards each of its measure passes to a KeyboardDetector, and passes
 * listener adds and removes straight through to that detector.
 */
package com.bratanor.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Reports the soft keyboard showing or hiding by comparing the last laid-out height with the
 * height offered in each new measure pass (see KeyboardDetector).
 */
public class KeyboardDetectorLinearLayout extends LinearLayout {

    /**
     * One detector per layout instance, so the listeners it holds belong to this layout alone.
     */
    private final KeyboardDetector mKeyboardDetector = new KeyboardDetector();

    public KeyboardDetectorLinearLayout(Context context) {
        super(context);
    }

    public KeyboardDetectorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDetectorLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        mKeyboardDetector.addKeyboardStateChangedListener(listener);
    }

    public void removeKeyboardStateChangedListener(IKeyboardChanged listener) {
        mKeyboardDetector.removeKeyboardStateChangedListener(listener);
    }

    public interface IKeyboardChanged {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getHeight() is the height from the last layout, so it is 0 before the first layout,
        // while heightMeasureSpec carries the height offered in this pass.
        mKeyboardDetector.onMeasure(getHeight(), heightMeasureSpec);
        // Measuring again after the detector call means the final measured size comes from a pass
        // made after the detector has seen this spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
