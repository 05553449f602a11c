/*
 * Shows a form for a new password and its confirmation and sends the change to the store server
 * for the signed-in user. The Update button validates the two fields locally, then checks
 * connectivity. When there is no connection, a dialog is shown whose OK button runs the same check
 * again. When online, an asynchronous Retrofit call is made; a successful reply leaves the screen
 * and any failure shows a toast. The host activity is captured once in onCreateView and used by
 * every later step.
 */
package ai.ixritra.aibooks.account.fragment;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.puppibook.app.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordFragment extends Fragment {

    private static final String TAG = "ChangePasswordFragment";

    /**
     * Host activity, cast from getActivity in onCreateView; it supplies the title bar, progress
     * dialog, toasts and back navigation, and the callbacks check it for null before use.
     */
    private AccountActivityV2 activity;

    private EditText editNewPassword;

    private EditText editConfirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        activity = (AccountActivityV2) getActivity();

        if (activity != null) {
            activity.getTxtTitle().setText(R.string.txt_change_password);

            editNewPassword = (EditText) rootView.findViewById(R.id.edit_new_password);
            editConfirm = rootView.findViewById(R.id.edit_confirm);

            // The Update button gets a listener only when a current user is stored, so without a
            // user, pressing it does nothing.
            Object result = OpenCartManager.getCurrentUser(activity);
            if (result != null) {
                TextView btnUpdate = rootView.findViewById(R.id.btn_update);
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "onClick: Update");
                        // Local validation runs first, so an invalid form never reaches the
                        // connectivity check or the network.
                        if (validateForm()) {
                            checkAndChangePassword();
                        }
                    }
                });
            }
        }

        return rootView;
    }

    /**
     * Checks in order and stops at the first failure, showing one toast: either field blank after
     * trimming, then the two fields not equal, then the length outside 6 to 20.
     */
    private boolean validateForm() {
        if (editNewPassword.getText().toString().trim().length() == 0) {
            ToastUtils.showToast(activity, getString(R.string.txt_password_cannot_be_empty));
            return false;
        }
        if (editConfirm.getText().toString().trim().length() == 0) {
            ToastUtils.showToast(activity, getString(R.string.txt_password_cannot_be_empty));
            return false;
        }
        String password   = editNewPassword.getText().toString();
        String cpassword  = editConfirm.getText().toString();
        if (!password.equals(cpassword)) {
            ToastUtils.showToast(activity, getString(R.string.txt_passwords_mismatch_));
            return false;
        }

        Log.i(TAG, "validateForm: password.length = " + password.length());
        // Length is measured on the untrimmed text, so surrounding spaces count: " abcde" has
        // length 6 and passes, while "abcde" has length 5 and is rejected.
        if (password.length() < 6 || password.length() > 20) {
            ToastUtils.showToast(activity, getString(R.string.txt_password_must_be_between_6_and_20_characters));
            return false;
        }

        return true;
    }

    private void changePassword() {
        Log.i(TAG, "changePassword:");

        // The user is read again at submit time; if it is null, no request is sent and no progress
        // dialog appears.
        final User user = OpenCartManager.getCurrentUser(activity);
        if (user != null) {
            final String newPassword = editNewPassword.getText().toString();
            final String cpassword = editConfirm.getText().toString();
            // The progress dialog is shown before the call is enqueued, and each callback hides
            // it.
            activity.showProgressDialog();
            Call<GetCustomerResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface()
                .changePassword("YOUR_API_KEY", user.getEmail(), newPassword, cpassword);
            // enqueue runs the request off the main thread, and Retrofit on Android delivers these
            // callbacks on the main thread, so touching views here is allowed.
            call.enqueue(new Callback<GetCustomerResponse>() {
                @Override
                public void onResponse(Call<GetCustomerResponse> call,
                                       Response<GetCustomerResponse> response) {
                    Log.i(TAG, "updateUser: onResponse: " + response);
                    if (activity != null) {
                        activity.hideProgressDialog();
                        // isSuccessful only means an HTTP 2xx status; the response body is not
                        // inspected before going back to the previous screen.
                        if (response.isSuccessful()) {
                            activity.onBackPressed();
                        } else {
                            ToastUtils.showToast(activity, activity.getString(R.string.txt_unable_to_change_password));
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetCustomerResponse> call,
                                      Throwable t) {
                    Log.i(TAG, "updateUser: onFailure: error = " + t.getMessage());
                    if (activity != null) {
                        activity.hideProgressDialog();
                        ToastUtils.showToast(activity, activity.getString(R.string.txt_unable_to_change_password));
                    }
                }
            });
        }

    }

    /**
     * Each OK press in the dialog calls this method again, so the user can retry as often as
     * needed until a connection exists.
     */
    private void checkAndChangePassword() {
        Log.i(TAG, "checkAndChangePassword:");
        if (NetworkUtils.isConnected(activity)) {
            changePassword();
        } else {
            // show No Internet dialog
            NoInternetDialog dialog = new NoInternetDialog(activity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndChangePassword();
                }
            });
            dialog.show();
        }
    }
}
