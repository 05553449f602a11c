/*
 * Checks the typed e-mail and password locally, then signs in with FirebaseAuth. On success it
 * logs the login to two analytics helpers before closing. The forgot-password link sends the
 * e-mail to the store server through a Retrofit call instead. Both network paths share one lazily
 * built progress dialog, shown before the request and hidden in every callback. The sign-up link
 * replaces this screen with SignUpActivity rather than stacking it.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.opencart.OpenCartManager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.puppibook.app.R;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * E-mail and password login through Firebase. On success the e-mail is cached for the user and
 * the screen returns RESULT_OK.
 */
public class LoginActivityV2 extends AppCompatActivity {
    private static final String TAG = LoginActivityV2.class.getSimpleName();
    /**
     * Sent as the first argument of every forgot-password request.
     */
    private static final String MARKET_API_KEY = "YOUR_API_KEY";
    private EditText editEmail, editPassword;
    /**
     * Created on first use and reused after that. It is null until then, which hideProgressDialog
     * allows for.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_v2);
        editEmail = findViewById(R.id.edit_email);
        editPassword = findViewById(R.id.edit_password);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.txt_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });
        findViewById(R.id.txt_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() closes this screen without setResult, so its caller gets
                // RESULT_CANCELED from the sign-up path. SignInOptionsActivity checks for a
                // signed-in user in onResume instead.
                startActivity(new Intent(LoginActivityV2.this, SignUpActivity.class));
                finish();
            }
        });
    }

    private void login() {
        // Only the e-mail is trimmed; the password is sent exactly as typed, spaces included.
        final String email = editEmail.getText().toString().trim();
        String password = editPassword.getText().toString();
        // Patterns.EMAIL_ADDRESS also rejects an empty string, so a blank field stops here with a
        // toast.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastUtils.showToast(this, R.string.txt_invalid_email_address__please_try_again_);
            return;
        }
        // Any non-empty password passes this check. Whether it is correct is decided by the
        // Firebase sign-in.
        if (password.isEmpty()) {
            ToastUtils.showToast(this, R.string.txt_password_cannot_be_empty);
            return;
        }
        showProgressDialog();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // The dialog is hidden before either branch runs, so it does not stay up
                        // after a result.
                        hideProgressDialog();
                        if (task.isSuccessful()) {
                            // The uid comes from the current user, not the AuthResult. If that
                            // user is null, the e-mail is not cached, but the screen still returns
                            // RESULT_OK.
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            if (user != null) {
                                OpenCartManager.cacheEmailAndUid(LoginActivityV2.this, email, user.getUid());
                            }
                            UserDataAnalyticsUtilsV2.logLoginEvent("email");
                            AppsFlyerUtilsV2.trackLoginEvent(LoginActivityV2.this, "email");
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Firebase's own exception message is shown as is. A null exception
                            // falls back to the generic txt_oops_ text.
                            Log.i(TAG, "login: error = " + task.getException());
                            ToastUtils.showToast(LoginActivityV2.this, task.getException() != null
                                    ? task.getException().getMessage() : getString(R.string.txt_oops_));
                        }
                    }
                });
    }

    private void forgotPassword() {
        // Same check as login, so an empty or malformed address never reaches the server.
        final String email = editEmail.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastUtils.showToast(this, R.string.txt_invalid_email_address__please_try_again_);
            return;
        }
        showProgressDialog();
        // enqueue runs the request off the main thread. On Android, Retrofit delivers onResponse
        // and onFailure on the main thread, so the toasts and dialog calls in them are allowed
        // there.
        OpenCartManagerV2.getInstance().getOpenCartInterface().forgotPassword(MARKET_API_KEY, email).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgressDialog();
                // Any non-2xx reply is reported as an unregistered address, whatever the actual
                // status.
                if (response.isSuccessful()) {
                    // String.format puts the typed address into the resource text.
                    ToastUtils.showToast(LoginActivityV2.this, String.format(getString(R.string.txt_password_reset_email_is_sent_to_), email));
                } else {
                    ToastUtils.showToast(LoginActivityV2.this, getString(R.string.txt_this_email_address_is_not_registered_));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "forgotPassword:onFailure: error = " + t.getMessage());
                hideProgressDialog();
                ToastUtils.showToast(LoginActivityV2.this, getString(R.string.txt_oops_));
            }
        });
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            // The dialog is not cancelable and is indeterminate, so the user cannot dismiss it
            // while a request is running.
            progressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
            progressDialog.setMessage(getString(R.string.txt_please_wait___));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // The isShowing check skips dismiss when the dialog was never shown or is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
