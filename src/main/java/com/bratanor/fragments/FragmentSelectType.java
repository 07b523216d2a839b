/*
 * A screen with no behaviour of its own: every lifecycle, visibility, intent and keyboard hook is
 * empty, and onCreateView only passes the fragment_select_type layout to the base class's
 * three-argument onCreateView. Nothing is wired or stored, so no order of calls matters here.
 */
package com.bratanor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratanor.base.BaseFragment;
import com.bratanor.socialreminder.R;

public class FragmentSelectType extends BaseFragment {

    @Override
    public void preUiInit() {}

    @Override public void initUiViews(){}
    @Override public void initUILooks() {}
    @Override public void postUiInit() {}
    @Override
    public void initUiFunctionality(){}
    @Override public void onVisibilityChanged(boolean isVisible) {}
    @Override protected void onNewIntentReceived(Intent newIntent) {}

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {return onCreateView(inflater, container, R.layout.fragment_select_type);}
    @Override public void onKeyboardHidden() { }
    @Override public void onKeyboardShown() { }
}
