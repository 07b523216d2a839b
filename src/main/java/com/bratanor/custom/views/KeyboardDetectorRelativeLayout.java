/*
 * Wraps one KeyboardDetector per layout instance. The listener methods pass straight through to
 * it. Each measure pass hands it the height from the last layout, so listeners hear about the
 * keyboard from inside onMeasure, before the new size is applied.
 */
package com.bratanor.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The RelativeLayout form of KeyboardDetectorLinearLayout, with the same detection (see
 * KeyboardDetector).
 */
public class KeyboardDetectorRelativeLayout extends RelativeLayout {

    /**
     * Owned by this instance alone, so the listeners and the largest shrink seen so far are kept
     * separately for each layout.
     */
    private final KeyboardDetector mKeyboardDetector = new KeyboardDetector();

    public KeyboardDetectorRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Duplicate registrations are ignored, so each listener gets one call per change.
     */
    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        mKeyboardDetector.addKeyboardStateChangedListener(listener);
    }

    public void removeKeyboardStateChangedListener(IKeyboardChanged listener) {
        mKeyboardDetector.removeKeyboardStateChangedListener(listener);
    }

    /**
     * The same callbacks as KeyboardDetectorLinearLayout.IKeyboardChanged.
     */
    public interface IKeyboardChanged extends KeyboardDetectorLinearLayout.IKeyboardChanged {
    }

    /**
     * The first super pass measures the children. The detector then compares getHeight(), which is
     * still the previous layout's size, with the new spec, and may call listeners. The second pass
     * measures again, so this layout can take in view changes a listener made in the same pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mKeyboardDetector.onMeasure(getHeight(), heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
