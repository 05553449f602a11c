package ai.ixritra.aibooks.screen;

import ai.dalridex.ixritra.opencart.OpenCartManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.puppibook.app.R;

/**
 * Sign-in choices: log in with e-mail and password, or create an account. The screen returns
 * RESULT_OK as soon as a user is signed in, whichever way that happened.
 */
public class SignInOptionsActivity extends AppCompatActivity {
    private static final String TAG = SignInOptionsActivity.class.getSimpleName();
    private static final int REQUEST_CODE_LOGIN = 100;
    private static final int REQUEST_CODE_SIGN_UP = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_options);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_login_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SignInOptionsActivity.this, LoginActivityV2.class), REQUEST_CODE_LOGIN);
            }
        });
        findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SignInOptionsActivity.this, SignUpActivity.class), REQUEST_CODE_SIGN_UP);
            }
        });
    }

    /**
     * Sign-up and login can also reach this screen again through CLEAR_TOP, without a result, so
     * the signed-in user is checked each time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        finishIfSignedIn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);
        finishIfSignedIn();
    }

    private void finishIfSignedIn() {
        if (OpenCartManager.getCurrentUser(this) != null) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
