/*
 * An ImageView that acts as a checkbox. The checked flag and the on/off drawable change together
 * in performCheckChange. toggle() flips the state and notifies the listener. setChecked() reaches
 * the requested state through the same flip but does not notify.
 */
package com.bratanor.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bratanor.socialreminder.R;

public class SRCheckBox extends ImageView {
    private boolean mIsChecked = false;
    private SRCheckboxListener mListener;

    public SRCheckBox(Context context) {
        super(context);
        initCheckbox();
    }

    public SRCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCheckbox();
    }

    public SRCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCheckbox();
    }

    private void initCheckbox() {
        // Starts on the off drawable, matching mIsChecked's initial false.
        setImageResource(R.drawable.apptheme_btn_check_off_holo_light);
        setFocusableInTouchMode(false);
    }

    /**
     * Flips mIsChecked and swaps in the matching drawable, then calls the listener only when one
     * is set and shouldCallListener is true; returns the new state.
     */
    private boolean performCheckChange(boolean shouldCallListener) {
        if (mIsChecked) {
            mIsChecked = false;
            setImageResource(R.drawable.apptheme_btn_check_off_holo_light);
        } else {
            mIsChecked = true;
            setImageResource(R.drawable.apptheme_btn_check_on_holo_light);
        }

        if (mListener != null && shouldCallListener) {
            mListener.onCheckedChanged(mIsChecked);
        }

        return mIsChecked;
    }

    public void toggle() {
        performCheckChange(true);
    }

    public void setChecked(boolean checked) {
        // Set the opposite state so the toggle lands on the requested one
        mIsChecked = !checked;
        // Example: setChecked(true) first stores false, the flip turns it to true and shows the on
        // drawable, and no listener call is made.
        performCheckChange(false);
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setOnCheckChangedListener(SRCheckboxListener listener) {
        this.mListener = listener;
    }

    public interface SRCheckboxListener {
        void onCheckedChanged(boolean isChecked);
    }
}
