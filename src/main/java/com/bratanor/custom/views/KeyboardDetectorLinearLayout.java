package com.bratanor.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Reports the soft keyboard showing or hiding by comparing the last laid-out height with the
 * height offered in each new measure pass.
 */
public class KeyboardDetectorLinearLayout extends LinearLayout {

    private ArrayList<IKeyboardChanged> keyboardListener = new ArrayList<>();
    private int SoftKeyboardMaxHeight;

    public KeyboardDetectorLinearLayout(Context context) {
        super(context);
    }

    public KeyboardDetectorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDetectorLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Duplicate registrations are ignored, so each listener gets one call per change.
     */
    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        if (!keyboardListener.contains(listener)) {
            keyboardListener.add(listener);
        }
    }

    public void removeKeyboardStateChangedListener(IKeyboardChanged listener) {
        keyboardListener.remove(listener);
    }

    public interface IKeyboardChanged {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int HeightMeasureSize = View.MeasureSpec.getSize(heightMeasureSpec);
        final int currentHeight = getHeight();

        // Positive when the view is being shrunk. Example: laid out at 1800, offered 1000, diff
        // 800.
        int heightDiff = currentHeight - HeightMeasureSize;

        // Remember the largest shrink seen so far as the soft keyboard height
        if (heightDiff > SoftKeyboardMaxHeight) {
            SoftKeyboardMaxHeight = heightDiff;
        }

        // The threshold starts at 0, so the first shrink counts as shown. Growing back from 1000
        // to 1800 gives -800, whose size meets 800 and reports hidden. Equal heights report
        // nothing.
        if (currentHeight > HeightMeasureSize && (Math.abs(heightDiff) >= SoftKeyboardMaxHeight)) {
            notifyKeyboardShown();
        } else if (currentHeight < HeightMeasureSize && (Math.abs(heightDiff) >= SoftKeyboardMaxHeight)) {
            notifyKeyboardHidden();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void notifyKeyboardHidden() {
        for (IKeyboardChanged listener : keyboardListener) {
            listener.onKeyboardHidden();
        }
    }

    private void notifyKeyboardShown() {
        for (IKeyboardChanged listener : keyboardListener) {
            listener.onKeyboardShown();
        }
    }
}
