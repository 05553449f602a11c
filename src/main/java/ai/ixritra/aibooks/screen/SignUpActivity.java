/*
 * Runs the email sign-up screen. It collects name, email, password, the repeated password and an
 * optional birthday, checks them on the device, and asks whether the user wants the newsletter. It
 * then registers the customer through the OpenCart V2 interface. On success it signs into Firebase
 * with the same credentials, logs analytics events, sends a market update and finishes with
 * RESULT_OK. A 400 reply instead makes it ask Firebase how the email already signs in, which leads
 * the user to sign in, reset the password or use a social login. One shared ProgressDialog covers
 * each network round trip, and the birthYear, month and day fields carry the picked birthday from
 * the date picker to the request.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateMarketRequest;
import ai.ixritra.aibooks.checkout.opencart.response.RegisterUserResponse;
import ai.ixritra.aibooks.checkout.opencart.response.UpdateMarketResponse;
import ai.ixritra.aibooks.dialog.AiBooksAlertDialog;
import ai.ixritra.aibooks.dialog.AiBooksSimpleAlertDialog;
import ai.ixritra.aibooks.dialog.NewsLetterDialog;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.puppibook.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit enqueue callbacks and Firebase listeners that are registered with this activity run on
 * the main thread. Those activity-scoped Firebase listeners are removed when the activity stops,
 * so their dialogs and toasts never fire after the user has left the screen.
 */
public class SignUpActivity extends AppCompatActivity {

    private static final String TAG = "SignUpActivity";
    /**
     * Passed as the key argument in every OpenCart V2 call made here: registration, forgot
     * password and the market update.
     */
    private static final String MARKET_API_KEY = "YOUR_API_KEY";
    private FirebaseAuth mAuth;
    private EditText editFirstName, editLastName, editEmail, editPassword, editRepeatPassword, editBirthday;
    private ImageView ivClearBirthday;
    private TextView btnCreate, txtSignIn;
    /**
     * Created lazily by showProgressDialog and then reused for every request, so at most one
     * instance exists per activity.
     */
    public ProgressDialog mProgressDialog;
    /**
     * The last picked birthday, with the month zero-based as Calendar and DatePicker use it;
     * onCreate overwrites these starting values with today's date before any picker can open.
     */
    private int birthYear = 1990;
    private int month = 0;
    private int day = 1;
    /**
     * Turns the picked birthday into the server's year-month-day text, for example 2000-03-05.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * Binds the form views and wires their listeners; nothing is sent until the create button
     * passes validateForm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Window window = getWindow();
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds,
        // so this flag is set before the color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));

        mAuth = FirebaseAuth.getInstance();

        editFirstName = findViewById(R.id.edit_first_name);
        editLastName = findViewById(R.id.edit_last_name);
        editEmail = findViewById(R.id.edit_email);
        editPassword = findViewById(R.id.edit_password);
        editRepeatPassword = findViewById(R.id.edit_confirm_password);
        editBirthday = findViewById(R.id.edit_birthday);
        btnCreate = findViewById(R.id.btn_create_account);
        txtSignIn = findViewById(R.id.txt_sign_in);
        ivClearBirthday = findViewById(R.id.iv_clear_birthday);



        // Runs the whole chain: keyboard hide, validation, newsletter dialog and then
        // registration.
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAccountOC();
            }
        });

        // The sign-in link only closes this screen and returns to whatever activity started it.
        txtSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(v-> onBackPressed());

        // Seeds the picker with today's date, so the first time it opens it shows the current day.
        final Calendar cal = Calendar.getInstance();
        birthYear = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DATE);

        editBirthday.setOnClickListener(v -> {
            // Opens at the last picked date, or today if none, so reopening the picker keeps the
            // user's earlier choice.
            new DatePickerDialog(SignUpActivity.this, R.style.DatePickerTheme, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    birthYear = year;
                    month = monthOfYear;
                    day = dayOfMonth;
                    // Shows the date as day/month/year with the month shifted to one-based, for
                    // example 5 March 2000 gives "5/3/2000". This text only signals whether a
                    // birthday was given; the request is built from the fields.
                    editBirthday.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                    ivClearBirthday.setVisibility(View.VISIBLE);
                }
            }, birthYear, month, day).show();
        });

        // Emptying the text makes createAccountOC send an empty birthdate. The fields keep the old
        // date, which then only seeds the next picker.
        ivClearBirthday.setOnClickListener(v -> {
            editBirthday.getText().clear();
            ivClearBirthday.setVisibility(View.GONE);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");


        //check if there is any permission was denied permanent or not
        //then close all activity and naviage to launch photocard activity
        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(SignUpActivity.this, LaunchPhotocardActivity.class.getCanonicalName(), Constants.PERMISSIONS);
    }

    /**
     * Returns true only when there is an active network and it reports itself connected. A null
     * active network, or one that is still connecting or is disconnected, gives false.
     */
    private boolean isConnected() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            Log.i(TAG, "isConnected: getType = " + networkInfo.getTypeName() + " isConnected = " + networkInfo.isConnected());
            if (networkInfo.isConnected()) {
                isConnected = true;
            } else {
                Log.i(TAG, "isConnected: Not connected!");
            }
        } else {
            Log.i(TAG, "isConnected: Not connected!");
        }
        return isConnected;
    }

    /**
     * Shows the progress dialog and posts the registration. Every outcome ends by hiding the
     * dialog, either directly or inside the follow-up Firebase callback. newsLetter is 1 or 0 from
     * the newsletter dialog, and birthdate is yyyy-MM-dd or empty.
     */
    private void registerUser(String firstName, String lastName, final String email, final String password, String confirm, int newsLetter, String birthdate) {
        Log.i(TAG, "registerUser+");
        showProgressDialog();
        OpenCartManagerV2.getInstance().getOpenCartInterface().registerUser(MARKET_API_KEY, firstName, lastName, email, password, confirm, newsLetter, birthdate).enqueue(new Callback<RegisterUserResponse>() {
            @Override
            public void onResponse(Call<RegisterUserResponse> call, Response<RegisterUserResponse> response) {
                Log.i(TAG, "registerUser:onResponse: " + response);
                // Success needs both a 2xx status and a parsed body. A 2xx reply with no body only
                // hides the dialog and leaves the form open.
                if (response.isSuccessful()) {
                    RegisterUserResponse userResponse = response.body();
                    if (userResponse != null) {
                        Log.i(TAG, "registerUser:onResponse: customerId = " + userResponse.getCustomerId());
                        // Signs into Firebase with the email and password that were just
                        // registered, because the analytics, result and finish steps all wait for
                        // this sign-in.
                        mAuth.signInWithEmailAndPassword(email, password)
                                .addOnCompleteListener(SignUpActivity.this, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            // Sign in success
                                            Log.i(TAG, "registerUser: Login success!");
                                            // The sign-up events are recorded only after both the
                                            // server registration and the Firebase sign-in have
                                            // succeeded.
                                            UserDataAnalyticsUtilsV2.logSignUpEvent("email");
                                            AppsFlyerUtilsV2.trackSignUpEvent(SignUpActivity.this, "email");

                                            ToastUtils.showToast(SignUpActivity.this, R.string.txt_user_created_);

                                            FirebaseUser user = mAuth.getCurrentUser();
                                            if (user != null) {
                                                Log.i(TAG, "registerUser: Login email = " + user.getEmail());
                                                Log.i(TAG, "registerUser: Login name = " + user.getDisplayName());
                                            }

                                            // Called before finish. updateMarket only enqueues its
                                            // request and catches every error, so the screen
                                            // closes whatever the market call does.
                                            updateMarket();

                                            // Lets a caller that started this screen for a result
                                            // see that the account was created and the user is
                                            // signed in.
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        } else {
                                            // If sign-in fails after a successful registration
                                            // reply, the screen stays open with only a log line
                                            // and no message to the user.
                                            Log.i(TAG, "registerUser: Login error!");
                                        }
                                        // Runs on both branches, after finish on success, so the
                                        // dialog is always dismissed once the sign-in attempt
                                        // completes.
                                        hideProgressDialog();
                                    }
                                });
                    } else {
                        hideProgressDialog();
                    }
                } else {
                    // Only a 400 reply is treated as a possible existing account and checked with
                    // Firebase. Any other error code just hides the dialog with no message.
                    if (response.code() == 400) {
                        mAuth.fetchSignInMethodsForEmail(email)
                                .addOnCompleteListener(SignUpActivity.this, new OnCompleteListener<SignInMethodQueryResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
                                        // Hidden first because each branch below either shows a
                                        // dialog or a toast, or shows nothing when the result or
                                        // its method list is null.
                                        hideProgressDialog();
                                        if (task.isSuccessful()) {
                                            Log.i(TAG, "fetchSignInMethodsForEmail:success+");
                                            SignInMethodQueryResult result = task.getResult();
                                            if (result != null) {
                                                List<String> signInMethods = result.getSignInMethods();
                                                if (signInMethods != null) {
                                                    Log.i(TAG, "onComplete: signInMethods = " + signInMethods);
                                                    // An email with the password method gets the sign-in
                                                    // or forgot-password dialog. Any other list goes to
                                                    // the social-login dialog, for example one holding
                                                    // only a provider id, or an empty list.
                                                    if (signInMethods.contains(EmailAuthProvider.EMAIL_PASSWORD_SIGN_IN_METHOD)) {
                                                        new AiBooksAlertDialog(SignUpActivity.this, getString(R.string.txt_oops_), getString(R.string.txt_e_mail_address_is_already_registered), getString(R.string.txt_sign_in), getString(R.string.txt_forgot_password), new AiBooksAlertDialog.DialogListener() {
                                                            @Override
                                                            public void onOkClicked() {
                                                                Log.i(TAG, "onOkClicked: ");
                                                                Intent i = new Intent(SignUpActivity.this, LoginActivityV2.class);
                                                                // CLEAR_TOP with SINGLE_TOP means that if the login
                                                                // screen is already in the task, the activities
                                                                // above it, this one included, are closed and that
                                                                // instance is reused instead of stacking a new one.
                                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                startActivity(i);
                                                            }

                                                            @Override
                                                            public void onCancelClicked() {
                                                                Log.i(TAG, "onCancelClicked: ");
                                                                // Shown again because it was hidden when the sign-in
                                                                // method query returned.
                                                                showProgressDialog();
                                                                OpenCartManagerV2.getInstance().getOpenCartInterface().forgotPassword(MARKET_API_KEY, email).enqueue(new Callback<ResponseBody>() {
                                                                    @Override
                                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                                        Log.i(TAG, "forgotPassword:onResponse: response = " + response);
                                                                        hideProgressDialog();
                                                                        // Any non-2xx reply is reported to the user as an
                                                                        // unregistered email address.
                                                                        if (response.isSuccessful()) {
                                                                            ToastUtils.showToast(SignUpActivity.this, String.format(getString(R.string.txt_password_reset_email_is_sent_to_), email));
                                                                        } else {
                                                                            ToastUtils.showToast(SignUpActivity.this, getString(R.string.txt_this_email_address_is_not_registered_));
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                                        // A transport failure only logs and hides the
                                                                        // dialog; the user sees no message.
                                                                        Log.i(TAG, "forgotPassword:onFailure: error = " + t.getMessage());
                                                                        hideProgressDialog();
                                                                    }
                                                                });
                                                            }
                                                        }).show();
                                                    } else {
                                                        // The email is known to Firebase but not by
                                                        // password, so the only option offered is to go to
                                                        // the sign-in options screen.
                                                        new AiBooksSimpleAlertDialog(SignUpActivity.this, getString(R.string.txt_oops_), getString(R.string.txt_this_email_is_associated_with_a_previous_social_login), getString(R.string.txt_login), new AiBooksSimpleAlertDialog.DialogListener() {
                                                            @Override
                                                            public void onOkClicked() {
                                                                Intent i = new Intent(SignUpActivity.this, SignInOptionsActivity.class);
                                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                startActivity(i);
                                                            }
                                                        }).show();
                                                    }
                                                }
                                            }
                                        } else {
                                            // The method query itself failed; its exception
                                            // message is shown when one exists, otherwise only the
                                            // log records it.
                                            Exception ex = task.getException();
                                            Log.i(TAG, "fetchSignInMethodsForEmail:failure ex = ", ex);
                                            if (ex != null) {
                                                ToastUtils.showToast(SignUpActivity.this, ex.getMessage());
                                            }
                                        }
                                    }
                                });
                    } else {
                        // Non-400 error replies leave the form as typed so the user can retry.
                        hideProgressDialog();
                    }

                }
            }

            @Override
            public void onFailure(Call<RegisterUserResponse> call, Throwable t) {
                // Called for network or conversion failures; only logs and hides the dialog, with
                // no toast.
                Log.i(TAG, "registerUser:onFailure: " + t.getMessage());
                hideProgressDialog();
            }
        });
    }

    /**
     * Reads the form once validateForm passes, builds the birthday string, and lets the newsletter
     * answer decide the 1 or 0 passed to registerUser.
     */
    private void createAccountOC() {
        Log.i(TAG, "createAccountOC: ");
        // Hidden before any toast or dialog appears, whether or not validation passes.
        hideKeyboard();
        if (validateForm()) {

            String email = editEmail.getText().toString();
            String password = editPassword.getText().toString();
            String confirm = editRepeatPassword.getText().toString();
            String firstName = editFirstName.getText().toString();
            String lastName = editLastName.getText().toString();
            String birthDate;
            // The birthday is optional; an empty picker field sends an empty string rather than a
            // date.
            if (!editBirthday.getText().toString().isEmpty()) {
                Calendar calendar = Calendar.getInstance();
                // With the zero-based month, picking 5 March 2000 sets (2000, 2, 5), which formats
                // to 2000-03-05. The current time of day stays in the Calendar but the pattern
                // drops it.
                calendar.set(birthYear,month,day);
                birthDate = dateFormat.format(calendar.getTime());
            } else {
                birthDate = "";
            }
            // Checks the raw email against the same pattern validateForm already applied.
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                // When offline, no dialog appears and no message is shown; the tap simply ends
                // here.
                if (isConnected()) {
                    // The values read above are captured by the listener, so edits made while the
                    // dialog is open do not reach the request.
                    NewsLetterDialog dialog = new NewsLetterDialog(SignUpActivity.this, new NewsLetterDialog.DialogListener() {
                        @Override
                        public void onYesClicked() {
                            Log.i(TAG, "onYesClicked+");
                            registerUser(firstName, lastName, email, password, confirm, 1, birthDate);
                        }

                        @Override
                        public void onNoClicked() {
                            Log.i(TAG, "onNoClicked+");
                            registerUser(firstName, lastName, email, password, confirm, 0, birthDate);

                        }
                    });
                    dialog.show();

                }
            } else {
                ToastUtils.showToast(SignUpActivity.this, R.string.txt_invalid_email_address__please_try_again_);

            }
        }
    }

    /**
     * Asks Firebase to mail a verification link to the given user, shows a toast for either
     * outcome and hides the progress dialog. user must be non-null, because its methods are called
     * directly.
     */
    private void sendEmailVerification(final FirebaseUser user) {
        user.sendEmailVerification()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            ToastUtils.showToast(SignUpActivity.this, String.format(getString(R.string.txt_verification_email_sent_to__), user.getEmail()));
                        } else {
                            Log.e(TAG, "sendEmailVerification", task.getException());
                            ToastUtils.showToast(SignUpActivity.this, R.string.txt_failed_to_send_verification_email_);
                        }
                        hideProgressDialog();
                    }
                });
    }

    /**
     * Checks the fields in screen order and stops at the first failure with one toast, returning
     * true only when every check passes. The empty checks trim, so a field of only spaces counts
     * as empty, but equality and length use the raw password. For example, "abcde" fails the 6 to
     * 20 length check, "abcdef" passes, and 21 characters fail. An empty email and a malformed one
     * show the same message, and so do an empty password and an empty repeat.
     */
    private boolean validateForm() {
        boolean result = false;
        if (editFirstName.getText().toString().trim().length() != 0) {
            if (editLastName.getText().toString().trim().length() != 0) {
                if (editEmail.getText().toString().trim().length() != 0) {
                    if (isValidEmail(editEmail.getText())) {
                        if (editPassword.getText().toString().trim().length() != 0) {
                            if (editRepeatPassword.getText().toString().trim().length() != 0) {
                                String password = editPassword.getText().toString();
                                String repeatPassword = editRepeatPassword.getText().toString();
                                if (password.equals(repeatPassword)) {
                                    Log.i(TAG, "validateForm: password.length = " + password.length());
                                    if (password.length() >= 6 && password.length() <= 20) {
                                        result = true;
                                    } else {
                                        ToastUtils.showToast(SignUpActivity.this, getString(R.string.txt_password_must_be_between_6_and_20_characters));
                                    }
                                } else {
                                    ToastUtils.showToast(SignUpActivity.this, getString(R.string.txt_passwords_mismatch_));
                                }
                            } else {
                                ToastUtils.showToast(SignUpActivity.this, getString(R.string.txt_password_cannot_be_empty));
                            }
                        } else {
                            ToastUtils.showToast(SignUpActivity.this, getString(R.string.txt_password_cannot_be_empty));
                        }
                    } else {
                        ToastUtils.showToast(SignUpActivity.this, getString(R.string.txt_invalid_email));
                    }
                } else {
                    ToastUtils.showToast(SignUpActivity.this, getString(R.string.txt_invalid_email));
                }
            } else {
                ToastUtils.showToast(SignUpActivity.this, getString(R.string.txt_last_name_cannot_be_empty));
            }
        } else {
            ToastUtils.showToast(SignUpActivity.this, getString(R.string.txt_first_name_cannot_be_empty));
        }
        return result;
    }

    /**
     * When nothing has focus, a new View stands in so there is always a view to take a window
     * token from before the keyboard is hidden.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (currentFocus == null) {
            currentFocus = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    /**
     * Focuses the view if needed, asks the input method to show the keyboard, and sets the
     * window's soft input mode to visible. Any exception is printed and otherwise ignored.
     */
    public static void showKeyboardWithFocus(AppCompatActivity activity, View view) {
        try {
            if (!view.hasFocus()) {
                view.requestFocus();
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null or empty input returns false before the pattern is tried; any other text must fully
     * match Patterns.EMAIL_ADDRESS. The raw input is written to the log.
     */
    public static boolean isValidEmail(CharSequence target) {
        Log.i(TAG, "isValidEmail: target: " + target);
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Builds the indeterminate dialog only the first time and shows the same instance afterwards.
     * If showing throws, the error is logged instead of crashing.
     */
    public void showProgressDialog() {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Exception ex) {
            Log.i(TAG, "hideProgressDialog: error = " + ex.getMessage());
        }
    }

    /**
     * Does nothing when no dialog has been created or it is not showing, so every callback branch
     * can call it without checking.
     */
    public void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ex) {
            Log.i(TAG, "hideProgressDialog: error = " + ex.getMessage());
        }
    }

    /**
     * Sends the app's selected market for the signed-in OpenCart user, but only when more than one
     * market exists, a market is selected and a user is stored. The email comes from
     * OpenCartManager's stored user, not from Firebase. The reply is only logged.
     */
    private void updateMarket() {
        try {
            List<Market> markets = getStoryApplication().getMarkets();
            Log.i(TAG, "updateMarket: + markets: " + markets);
            if (markets.size() > 1) {
                Market market = getStoryApplication().getMarket();
                if (market != null) {
                    User user = OpenCartManager.getCurrentUser(this);
                    if (user != null) {
                        OpenCartManagerV2 openCartManagerV2 = OpenCartManagerV2.getInstance();
                        UpdateMarketRequest request = new UpdateMarketRequest();
                        request.setKey(MARKET_API_KEY);
                        request.setMarketId(market.getMarketId());
                        request.setEmail(user.getEmail());
                        Log.i(TAG, "updateMarket: user.getEmail(): " + user.getEmail() + ", selectedMarket.getMarketId(): " + market.getMarketId());

                        openCartManagerV2.getOpenCartInterface().updateMarket(request)
                                .enqueue(new Callback<UpdateMarketResponse>() {
                                    @Override
                                    public void onResponse(Call<UpdateMarketResponse> call, Response<UpdateMarketResponse> response) {
                                        Log.i(TAG, "updateMarket:onResponse: " + response);
                                    }

                                    @Override
                                    public void onFailure(Call<UpdateMarketResponse> call, Throwable t) {
                                        Log.i(TAG, "updateMarket:onFailure: error = " + t.getMessage());
                                    }
                                });
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Casts the application object, so the app's Application class must be StoryApplication, or
     * this call throws ClassCastException.
     */
    private StoryApplication getStoryApplication() {
        return ((StoryApplication) getApplication());
    }

}
