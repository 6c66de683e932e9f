// Stand-in for Google's sign-in screen and account service: it answers the sign-in intent that an
// Activity started for a result, as that service does.
package com.valrerel.react_native.google_fit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;

import java.util.HashSet;

import org.robolectric.shadows.ShadowActivity;

public class SignInStandIn {
    /**
     * Approved: stores the account with the requested scopes granted and returns RESULT_OK with
     * it; else RESULT_CANCELED. Returns false when no sign-in was started.
     */
    public static boolean answer(ReactContext context, Activity activity, boolean approve) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        Intent data = null;
        if (approve) {
            SignInConfiguration config = request.intent.getBundleExtra("config").getParcelable("config");
            GoogleSignInOptions options = config.zba();
            GoogleSignInAccount account = GoogleSignInAccount.zaa("1", null, "user@example.com", "User", null,
                    null, null, System.currentTimeMillis() / 1000 + 3600, "1", new HashSet<>(options.getScopes()));
            // The last-account cache that GoogleSignIn reads; it saves to Play services' Storage too.
            zbn.zbc(context).zbe(options, account);
            data = new Intent().putExtra("googleSignInAccount", account);
        }
        context.onActivityResult(activity, request.requestCode, approve ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        return true;
    }
}
