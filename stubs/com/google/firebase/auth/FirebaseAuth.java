// Stand-in for Firebase Auth's FirebaseAuth: a local sign-in that accepts the credential it is given.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    // Sign-in state belongs to one app run, as the real one belongs to one install.
    private final Application app;
    private volatile FirebaseUser currentUser;
    private FirebaseAuthException nextSignInError;

    private FirebaseAuth(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (nextSignInError != null) {
            FirebaseAuthException error = nextSignInError;
            nextSignInError = null;
            return Tasks.forException(error);
        }
        // Any non-empty token signs in here without a server check, so an expired or invalid token
        // succeeds where Firebase fails the Task.
        final FirebaseUser user = new FirebaseUser(credential.userId());
        currentUser = user;
        return Tasks.forResult((AuthResult) () -> user);
    }

    public void signOut() {
        currentUser = null;
    }

    /** Test hook: the next signInWithCredential fails with this error, e.g.
     *  new FirebaseAuthException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL", message). */
    public synchronized void failNextSignIn(FirebaseAuthException error) {
        nextSignInError = error;
    }
}
