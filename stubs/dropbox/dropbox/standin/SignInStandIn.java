/*
 * STAND-IN for Dropbox's web sign-in page, which cannot be reached here. Given the app that
 * started a sign-in, it runs the Dropbox SDK's AuthActivity as the system would, reads the state
 * that AuthActivity sends to the sign-in page, has the server stand-in issue a token, and hands
 * AuthActivity the redirect with that token, a uid and the state. It asks no password.
 */
package dropbox.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignInStandIn {

    public static void complete(Activity app, DropboxServerStandIn server) {
        Intent signIn = shadowOf(app).getNextStartedActivity();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        Uri redirect = Uri.parse("db-" + page.getQueryParameter("k") + "://1/connect").buildUpon()
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", server.issueToken())
                .appendQueryParameter("uid", server.uid())
                .appendQueryParameter("state", page.getQueryParameter("state"))
                .build();
        auth.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
