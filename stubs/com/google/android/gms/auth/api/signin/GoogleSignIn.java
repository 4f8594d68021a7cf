// Stand-in for Google Sign-In's GoogleSignIn: the sign-in screen's result Intent carries the account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_ID = "googleSignInId";
    private static final String EXTRA_ID_TOKEN = "googleSignInIdToken";
    private static final String EXTRA_STATUS = "googleSignInStatus";
    // GoogleSignInStatusCodes.SIGN_IN_CANCELLED
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ID)) {
            return Tasks.forResult(new GoogleSignInAccount(
                    data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_ID_TOKEN)));
        }
        int code = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED);
        return Tasks.forException(new ApiException(new Status(code)));
    }

    /** Test hook: the result Intent of a sign-in that chose this account. */
    public static Intent resultIntent(String id, String idToken) {
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_ID_TOKEN, idToken);
    }

    /** Test hook: the result Intent of a sign-in that failed with this status code. */
    public static Intent errorIntent(int statusCode) {
        return new Intent().putExtra(EXTRA_STATUS, statusCode);
    }
}
