/*
 * Abstract base for the app's fragments. Subclasses call onCreateView with a layout id. The first
 * call inflates the view once and then runs four setup hooks in order. Every call schedules
 * postUiInit and attaches keyboard listeners. A receiver for app-local "UICALLBACKS" broadcasts
 * stays registered from the first view until onDestroy. Keyboard events are forwarded to the host
 * BaseActivity, menu visibility is tracked as fragment visibility, and a static loading dialog is
 * shared by all fragments.
 */
package com.bratanor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanor.custom.views.KeyboardDetectorLinearLayout;
import com.bratanor.custom.views.KeyboardDetectorRelativeLayout;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.LocaleUtils;
import com.bratanor.utils.SoftKeyboardUtils;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.Locale;

public abstract class BaseFragment extends Fragment implements KeyboardDetectorLinearLayout.IKeyboardChanged, KeyboardDetectorRelativeLayout.IKeyboardChanged {

    private static final String TAG = "BaseFragment";

    /**
     * Set in onAttach; the keyboard callbacks depend on it.
     */
    protected BaseActivity mActivityCallback;
    /**
     * Cached after the first inflation and returned again when the view is recreated, so setup and
     * receiver registration run only once per fragment.
     */
    public View thisView;
    private OnBackPressedCallback mBackCallback;
    private Locale mLocaleCurrent = LocaleUtils.getCurrentLocale();

    public static final String UI_RECEIVER_ACTION = "com.bratanor.UICALLBACKS";

    private final BroadcastReceiver UICallbacks = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped once the fragment is detached or its activity is finishing.
            if (getActivity() != null && getActivity().isFinishing() == false) {
                if (UI_RECEIVER_ACTION.equals(intent.getAction())) {
                    onNewIntentReceived(intent);
                }
            }
        }

    };

    protected abstract void onNewIntentReceived(Intent intent);

    /**
     * An overload with a layout id instead of a saved-state Bundle; subclasses call it from their
     * own view creation.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup rootViewGroup, int layoutID) {
        if (thisView == null) {
            thisView = inflater.inflate(layoutID, rootViewGroup, false);
            initUI();
            registerUICallbacksReceiver();
        }

        // Posted, so postUiInit runs later on the UI thread, on every call, including those that
        // reuse the cached view.
        thisView.post(new Runnable() {
            @Override
            public void run() {
                postUiInit();
            }
        });
        addKeyboardDetectorListener();
        return thisView;
    }

    private final void registerUICallbacksReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(UI_RECEIVER_ACTION);
        lbm.registerReceiver(UICallbacks, filter);
    }

    private final void unregisterUICallbacksReceiver() {
        // Uses getActivity(), so it runs in onDestroy while the fragment is still attached.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(UICallbacks);
    }

    // call backs after created
    public abstract void postUiInit();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private final void addKeyboardDetectorListener() {
        if (thisView instanceof KeyboardDetectorRelativeLayout) {
            KeyboardDetectorRelativeLayout layout = (KeyboardDetectorRelativeLayout) thisView;
            layout.addKeyboardStateChangedListener(this);
        } else if (thisView instanceof KeyboardDetectorLinearLayout) {
            KeyboardDetectorLinearLayout layout = (KeyboardDetectorLinearLayout) thisView;
            layout.addKeyboardStateChangedListener(this);
        }

    }

    private final void removeKeyboardDetectorListener() {
        if (thisView instanceof KeyboardDetectorRelativeLayout) {
            KeyboardDetectorRelativeLayout layout = (KeyboardDetectorRelativeLayout) thisView;
            layout.removeKeyboardStateChangedListener(this);
        } else if (thisView instanceof KeyboardDetectorLinearLayout) {
            KeyboardDetectorLinearLayout layout = (KeyboardDetectorLinearLayout) thisView;
            layout.removeKeyboardStateChangedListener(this);
        }
    }

    private final void initUI() {
        // The hooks run in this order: preUiInit, then views, then functionality, then looks.
        preUiInit();
        initUiViews();
        initUiFunctionality();
        initUILooks();
    }

    // call backs before ui init
    public abstract void preUiInit();

    public abstract void initUiViews();

    public abstract void initUiFunctionality();

    public abstract void initUILooks();

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            hideSoftKeyBoard();
        }
        super.onHiddenChanged(hidden);
    }

    public void hideSoftKeyBoard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SoftKeyboardUtils.hideSoftKeyboard(activity);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideSoftKeyBoard();
    }

    @Override
    public void onDestroy() {
        // Cleanup happens in onDestroy rather than onDestroyView, matching the cached view and
        // receiver, which outlive a single view.
        removeKeyboardDetectorListener();
        unregisterUICallbacksReceiver();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Locale locale = newConfig.locale;
        // mLocaleCurrent is refreshed and a toast is shown only when LocaleUtils reports a change.
        if(LocaleUtils.isLocaleChanged(locale)){
            mLocaleCurrent = LocaleUtils.getCurrentLocale();
            Toast.makeText(getActivity(), "Locale Changed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onKeyboardShown() {
        // Forwards to the host activity set in onAttach.
        mActivityCallback.onKeyboardShown();
    }

    @Override
    public void onKeyboardHidden() {
        mActivityCallback.onKeyboardHidden();
    }

    @Override
    public final void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // The flag is recorded even while detached, but onVisibilityChanged is called only when an
        // activity is present.
        mIsVisible = visible;
        if (getActivity() == null) {
            return;
        }

        onVisibilityChanged(visible);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // The host must be a BaseActivity; any other context throws ClassCastException.
            mActivityCallback = (BaseActivity) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement ParentActivityCallbacks");
        }
    }

    public void onVisibilityChanged(boolean visible) {
    }

    private boolean mIsVisible = false;

    public boolean isFragmentVisible() {
        return mIsVisible;
    }

    public void setOnBackPressedListener(OnBackPressedCallback callback) {
        mBackCallback = callback;
    }

    public boolean onBackPressed() {
        // Returns false by default, meaning the back press is not consumed.
        return false;
    }

    public interface OnBackPressedCallback {

        public boolean onBackPressed();

    }

    //Loading

    private static DialogFragment mLoadingDialogFragment;

    protected void showLoadingDialog(final CharSequence loadingMessage) {
        // Uses Fragment.isVisible(), not the menu-visibility flag, so the fragment must be added,
        // not hidden and have its view attached.
        if (!isVisible()) {
            return;
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SRDialogTheme) {

            @Override
            protected void onBuildDone(Dialog dialog) {
                super.onBuildDone(dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView textView = (TextView) dialog.findViewById(R.id.loading_view_text);
                textView.setText(loadingMessage);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

        };

        builder.contentView(R.layout.loading_view);
        // A dialog still showing is dismissed first, as only the newest one is kept to be hidden.
        hideLoadingDialog();
        mLoadingDialogFragment = DialogFragment.newInstance(builder);
        mLoadingDialogFragment.show(getFragmentManager(), null);
    }

    protected void hideLoadingDialog() {
        if (mLoadingDialogFragment != null) {
            mLoadingDialogFragment.dismissAllowingStateLoss();
            mLoadingDialogFragment = null;
        }
    }

    /**
     * A detached fragment counts as finishing.
     */
    protected boolean isFinishing() {
        return (getActivity() == null || getActivity().isFinishing());
    }

}
