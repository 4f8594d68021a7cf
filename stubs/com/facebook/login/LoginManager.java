// Stand-in for the Facebook SDK's LoginManager: starts the login screen for a result and reads that
// result back (token, cancel or error).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    // CallbackManagerImpl.RequestCodeOffset.Login: 0xface plus 0
    static final int REQUEST_CODE = 0xface;
    private static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_TOKEN = "access_token";
    private static final String EXTRA_ERROR = "error_message";
    private static LoginManager instance;

    private AccessToken accessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Only this manager's token is cleared; the SDK's logOut also clears the current AccessToken
     * and Profile.
     */
    public void logOut() {
        accessToken = null;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(permissions), REQUEST_CODE);
    }

    /**
     * Builds a plain com.facebook.LOGIN intent instead of the SDK's own login activity intent.
     */
    private static Intent loginIntent(Collection<String> permissions) {
        return new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
    }

    /**
     * The result is read from plain extras, with an error taking precedence over a token, not from
     * the SDK's login result format.
     */
    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            accessToken = new AccessToken(token);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
        return true;
    }

    /** Test hook: the result Intent (with RESULT_OK) of a login that returned this access token. */
    public static Intent resultIntent(String token) {
        return new Intent().putExtra(EXTRA_TOKEN, token);
    }

    /** Test hook: the result Intent of a login that failed with this message. */
    public static Intent errorIntent(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }
}
