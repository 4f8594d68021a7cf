// Stand-in for the Facebook SDK's LoginButton: a Button that starts a Facebook login when clicked.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {
    private Fragment fragment;
    private List<String> permissions = Collections.emptyList();
    private OnClickListener externalOnClickListener;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // A click runs the app's own listener first, then the login.
    private void init() {
        super.setOnClickListener(v -> {
            if (externalOnClickListener != null) {
                externalOnClickListener.onClick(v);
            }
            performLogin();
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalOnClickListener = listener;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    /**
     * Every click logs in here, even with a user already logged in, where the SDK's button offers
     * a log-out instead; it also draws none of the SDK button's Facebook styling or label.
     */
    private void performLogin() {
        if (fragment != null) {
            LoginManager.getInstance().logInWithReadPermissions(fragment, permissions);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissions);
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        throw new FacebookException("Unable to get Activity.");
    }
}
