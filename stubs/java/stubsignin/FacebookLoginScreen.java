// Stand-in for Facebook Login's own screen (FacebookActivity, the user's sign-in with Facebook),
// which can't run here. Given the intent that the SDK started for the login, result() is what the
// screen hands back when the user signs in and allows what was asked: the login's result with an
// AccessToken that holds the asked permissions (the picker asks for user_photos). Under
// Robolectric: shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result(intent)).
package stubsignin;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import java.util.UUID;

public final class FacebookLoginScreen {
    private FacebookLoginScreen() {
    }

    public static Intent result(Intent login) {
        LoginClient.Request request = login.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("FB" + UUID.randomUUID().toString().replace("-", ""), request.getApplicationId(),
                "1", request.getPermissions(), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }
}
