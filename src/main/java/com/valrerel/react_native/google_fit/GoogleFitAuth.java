/*
 * Registers itself as an Activity-result listener on the React context when built, so that every
 * Activity result in the app reaches onActivityResult. signIn stores its promise in a field and
 * starts Google's sign-in screen from the current Activity. onActivityResult later settles that
 * promise and clears the field. Each client() call builds a sign-in client that asks for the Fit
 * scopes of GoogleFitManager.FITNESS_OPTIONS, so signIn and disconnect use the same sign-in
 * options.
 */
package com.valrerel.react_native.google_fit;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

/**
 * Signs the user in to Google with the Fit permissions. signIn opens the sign-in screen from the
 * current Activity and settles its promise when that screen returns its result.
 */
public class GoogleFitAuth extends BaseActivityEventListener {
    /**
     * Tags the sign-in Intent; onActivityResult ignores results with any other request code, since
     * those belong to other Activities or listeners.
     */
    private static final int SIGN_IN_REQUEST = 1;

    private final ReactApplicationContext reactContext;
    /**
     * Promise of the pending sign-in, or null when none is waiting; signIn sets it and
     * onActivityResult settles and clears it.
     */
    private Promise promise;

    public GoogleFitAuth(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(this);
    }

    public void signIn(Promise promise) {
        this.promise = promise;
        reactContext.getCurrentActivity().startActivityForResult(client().getSignInIntent(), SIGN_IN_REQUEST);
    }

    /** Signs the Google client out, clearing the stored sign-in. */
    public void disconnect() {
        client().signOut();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != SIGN_IN_REQUEST || promise == null) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        // A successful task is not enough: the account must also hold every Fit scope, so a
        // sign-in where the user refused the Fit permissions rejects.
        if (task.isSuccessful() && GoogleSignIn.hasPermissions(task.getResult(), GoogleFitManager.FITNESS_OPTIONS)) {
            promise.resolve(true);
        } else {
            promise.reject("E_SIGN_IN", "Google sign-in was cancelled or denied");
        }
        // Clearing turns a repeated or late result into a no-op instead of settling the same
        // promise twice.
        promise = null;
    }

    private GoogleSignInClient client() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .addExtension(GoogleFitManager.FITNESS_OPTIONS)
                .build();
        return GoogleSignIn.getClient(reactContext, options);
    }
}
