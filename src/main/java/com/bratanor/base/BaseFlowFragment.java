/*
 * Base for fragments in a step-by-step flow. It wires the next and back buttons found in the
 * inflated layout to two abstract handlers and lets callers enable, disable or relabel those
 * buttons. The setters ignore calls made before the view exists.
 */
package com.bratanor.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bratanor.socialreminder.R;

abstract public class BaseFlowFragment extends BaseFragment {

    private Button mNextButton;
    private Button mBackButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, int layoutID) {
        View fragmentView = super.onCreateView(inflater, container, layoutID);

        // The layout must contain both far_button_next and far_button_back, because the listeners
        // below are attached without null checks.
        mNextButton = (Button) fragmentView.findViewById(R.id.far_button_next);
        mBackButton = (Button) fragmentView.findViewById(R.id.far_button_back);

        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNextButtonClicked(v);
            }

        });

        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackButtonClicked(v);
            }

        });

        return fragmentView;

    }

    abstract protected void onNextButtonClicked(View v);

    abstract protected void onBackButtonClicked(View v);

    /**
     * The null check makes calls before onCreateView do nothing.
     */
    public void enableNextButton(boolean enable) {
        if (mNextButton != null) {
            mNextButton.setEnabled(enable);
        }
    }

    public void enableBackButton(boolean enable) {
        if (mBackButton != null) {
            mBackButton.setEnabled(enable);
        }
    }

    public void setNextButtonText(String text) {
        if (mNextButton != null) {
            mNextButton.setText(text);
        }
    }

}
