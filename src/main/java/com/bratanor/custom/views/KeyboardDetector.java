package com.bratanor.custom.views;

import android.view.View;

import com.bratanor.custom.views.KeyboardDetectorLinearLayout.IKeyboardChanged;

import java.util.ArrayList;

/**
 * The keyboard detection shared by the KeyboardDetector layouts: compares the last laid-out height
 * with the height offered in each new measure pass.
 */
class KeyboardDetector {

    private ArrayList<IKeyboardChanged> keyboardListener = new ArrayList<>();
    private int SoftKeyboardMaxHeight;

    /**
     * Duplicate registrations are ignored, so each listener gets one call per change.
     */
    void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        if (!keyboardListener.contains(listener)) {
            keyboardListener.add(listener);
        }
    }

    void removeKeyboardStateChangedListener(IKeyboardChanged listener) {
        keyboardListener.remove(listener);
    }

    /**
     * Called from the layout's onMeasure with its current height and the offered height spec.
     */
    void onMeasure(int currentHeight, int heightMeasureSpec) {
        final int HeightMeasureSize = View.MeasureSpec.getSize(heightMeasureSpec);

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
