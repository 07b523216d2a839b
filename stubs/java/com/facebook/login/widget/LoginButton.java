package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;

/**
 * Stand-in for the Facebook SDK's LoginButton: a plain Button. A click first runs the click listener the app set,
 * then signs in through the stand-in LoginManager, which reports to the callback registered on this button.
 */
public class LoginButton extends Button {

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;
    private OnClickListener externalOnClickListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(v -> {
            if (externalOnClickListener != null) {
                externalOnClickListener.onClick(v);
            }
            LoginManager.getInstance().registerCallback(callbackManager, callback);
            // the stand-in LoginManager opens no activity
            LoginManager.getInstance().logInWithReadPermissions(null, Collections.singletonList("public_profile"));
        });
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        externalOnClickListener = l;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }
}
