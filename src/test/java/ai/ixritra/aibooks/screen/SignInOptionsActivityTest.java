/*
 * Builds the sign-in choices screen, checks that it did not finish during setup, then clicks the
 * e-mail login button and the sign-up button in turn. After each click it checks which activity
 * class the started intent targets.
 */
package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.puppibook.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing in: with nobody signed in the choices stay open and lead to the e-mail login and to
 * sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInOptionsActivityTest {

    @Test
    public void choicesOpenLoginAndSignUp() {
        SignInOptionsActivity activity = Robolectric.buildActivity(SignInOptionsActivity.class).setup().get();
        // If setup had finished the activity, the buttons clicked below would belong to a closing
        // screen.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_login_email).performClick();
        // Each getNextStartedActivity call takes one recorded intent, so the sign-up intent is
        // read on its own after the second click.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivityV2.class.getName(), login.getComponent().getClassName());

        activity.findViewById(R.id.btn_sign_up).performClick();
        Intent signUp = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
    }
}
