/*
 * Lets a signed-in user edit their name and phone number or delete their account, using customer
 * data that the hosting AccountActivityV2 has already loaded. The view starts with its buttons
 * disabled and the country-code selector hidden; loadData fills the form from the activity's
 * stored customer and only then turns the controls on. Update and delete each check connectivity,
 * take the email of the current OpenCart user and send a request through OpenCartManagerV2. A
 * successful update also reloads the Firebase user and, when several markets exist, reports the
 * selected market. A successful delete signs out of Firebase and returns to the launch screen.
 */
package ai.ixritra.aibooks.account.fragment;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.account.adapter.CountryCodeAdapter;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.request.DeleteCustomerRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateMarketRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.ixritra.aibooks.checkout.opencart.response.UpdateMarketResponse;
import ai.ixritra.aibooks.dialog.DeleteAccountDialog;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.puppibook.app.R;

import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountEditFragment extends Fragment {

    private static final String TAG = "AccountEditFragment";

    /**
     * Sent as the key of every OpenCart request made here: update, delete and market update.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    private EditText editFirstName;
    private EditText editLastName;
    private TextView txtEmail;
    private EditText editPhone;

    private ImageView imgFlag;
    private TextView txtCountryCode;
    private LinearLayout frmPhoneNumber;
    private LinearLayout frmCountryCode;
    private ListPopupWindow popupWindow;
    private TextView btnUpdate;
    private TextView btnDeleteAccount;

    /**
     * Set once in onCreateView from getActivity(); the cast means this fragment only works inside
     * AccountActivityV2, whose country list, phone map, stored customer and progress dialog all
     * the methods below use.
     */
    private AccountActivityV2 activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_edit, container, false);

        // When the activity is null, none of the view fields are bound and the inflated view is
        // returned as it is.
        activity = (AccountActivityV2) getActivity();
        if (activity != null) {
            activity.getTxtTitle().setText(R.string.txt_edit_profile);

            editFirstName = view.findViewById(R.id.edit_first_name);
            editLastName = view.findViewById(R.id.edit_last_name);
            editPhone = view.findViewById(R.id.edit_phone);
            txtEmail = view.findViewById(R.id.txt_email);

            imgFlag = view.findViewById(R.id.img_flag);
            txtCountryCode = view.findViewById(R.id.txt_country_code);
            frmPhoneNumber = view.findViewById(R.id.frm_phone_number);

            frmCountryCode = view.findViewById(R.id.frm_country_code);
            popupWindow = new ListPopupWindow(activity);
            // Kept hidden until loadData has put a country code in place, so the picker cannot be
            // opened over an empty field.
            frmCountryCode.setVisibility(View.INVISIBLE);
            frmCountryCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    } else {
                        // The listener and adapter are set again on every opening, both backed by
                        // activity.getCountries(), so a clicked position always indexes the same
                        // list the popup shows.
                        popupWindow.setAnchorView(frmPhoneNumber);
                        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Log.i(TAG, "onItemClick: position = " + position);
                                // The position maps straight into the activity's list; for
                                // example, tapping the third row takes getCountries().get(2), and
                                // its phone code and flag replace the current ones.
                                DeliveryCountry country = activity.getCountries().get(position);

                                txtCountryCode.setText(country.getPhoneCode());
                                Glide.with(imgFlag).load(country.getIcon()).placeholder(country.getIconResId()).centerCrop().into(imgFlag);

                                popupWindow.dismiss();
                            }
                        });

                        popupWindow.setAdapter(new CountryCodeAdapter(activity, activity.getCountries()));
                        popupWindow.show();
                    }
                }
            });

            btnUpdate = view.findViewById(R.id.btn_update);
            // Both buttons stay disabled until loadData finds a stored customer, so neither action
            // can run with an empty form.
            btnUpdate.setEnabled(false);
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Update");
                    checkAndUpdateUser();
                }
            });

            btnDeleteAccount = view.findViewById(R.id.btn_delete_account);
            btnDeleteAccount.setEnabled(false);
            btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Delete account");
                    // Nothing is deleted until the user confirms in the dialog; cancelling only
                    // logs.
                    DeleteAccountDialog dialog = new DeleteAccountDialog(activity, new DeleteAccountDialog.DialogListener() {
                        @Override
                        public void onDeleteAccountClicked() {
                            Log.i(TAG, "onDeleteAccountClicked+");
                            checkAndDeleteUser();
                        }

                        @Override
                        public void onCancelClicked() {
                            Log.i(TAG, "onCancelClicked+");
                        }
                    });
                    dialog.show();
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty country list means the activity has not finished loading yet, so loading is
        // retried once after 500 ms. If the list is still empty then, loadData runs anyway.
        if (activity.getCountries().isEmpty()) {
            //  Wait for activity initializes data
            btnUpdate.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            }, 500);
        } else {
            loadData();
        }
    }

    /**
     * Fills the form from the activity's GetCustomerResponse and does nothing when it is null,
     * which leaves the buttons disabled. The stored telephone is expected in the form "code
     * number", the same form updateUser writes.
     */
    private void loadData() {
        GetCustomerResponse getCustomerResponse = activity.getGetCustomerResponse();
        if (getCustomerResponse != null) {
            editFirstName.setText(getCustomerResponse.getFirstname());
            editLastName.setText(getCustomerResponse.getLastname());
            txtEmail.setText(getCustomerResponse.getEmail());

            String telephone = getCustomerResponse.getTelephone();
            Log.i(TAG, "loadOpenCartUser: telephone = " + telephone);
            if (telephone != null && !telephone.isEmpty()) {
                // For "+44 7700 900123" the first token is "+44". Removing it and trimming leaves
                // "7700 900123" for the number field, and "+44" selects the matching country when
                // the phone map has it.
                String[] codeNumberArr = telephone.split(" ");
                // The array is only empty when the telephone is made only of spaces, and then the
                // raw text is shown.
                if (codeNumberArr.length == 0) {
                    editPhone.setText(telephone);
                } else {

                    String phoneCode = codeNumberArr[0];
                    // A first token without a leading "+", such as "07700 900123", is taken as
                    // part of the number, and the whole telephone goes into the number field with
                    // the default code untouched.
                    if (phoneCode.startsWith("+")) {
                        String phoneNumber = telephone.replace(phoneCode, "").trim();

                        if (activity.getPhoneCountryMap().containsKey(phoneCode)) {
                            DeliveryCountry country = activity.getPhoneCountryMap().get(phoneCode);
                            if (country != null) {
                                txtCountryCode.setText(country.getPhoneCode());
                                Glide.with(imgFlag).load(country.getIcon()).placeholder(country.getIconResId()).centerCrop().into(imgFlag);
                            }
                        } else {
                            // A code that is not in the activity's map is still shown as text, but
                            // the flag image is left as it was.
                            txtCountryCode.setText(phoneCode);
                        }
                        editPhone.setText(phoneNumber);
                    } else {
                        editPhone.setText(telephone);
                    }
                }

            } else {
                // With no stored telephone, the first country in the activity's list becomes the
                // default code. This relies on the list having at least one entry by now.
                DeliveryCountry country = activity.getCountries().get(0);
                txtCountryCode.setText(country.getPhoneCode());
                Glide.with(imgFlag).load(country.getIcon()).placeholder(country.getIconResId()).centerCrop().into(imgFlag);
            }

            frmCountryCode.setVisibility(View.VISIBLE);
            btnUpdate.setEnabled(true);
            btnDeleteAccount.setEnabled(true);
        }
    }

    /**
     * Sends the edited names and phone for the given email. Every outcome path hides the progress
     * dialog shown here.
     */
    private void updateUser(final String email) {
        Log.i(TAG, "updateUser+");

        String firstName = editFirstName.getText().toString();
        String lastName = editLastName.getText().toString();
        String phone = editPhone.getText().toString();
        // A blank number is sent as typed, with no code. Otherwise the code is joined with one
        // space, for example "+44" and "7700 900123" become "+44 7700 900123", which is the form
        // loadData splits apart again.
        if (!phone.trim().isEmpty()) {
            phone = txtCountryCode.getText() + " " + phone;
        }

        activity.showProgressDialog();

        OpenCartManagerV2.getInstance().getOpenCartInterface().updateUser(API_KEY, email, firstName, lastName, phone).enqueue(new Callback<GetCustomerResponse>() {
            @Override
            public void onResponse(Call<GetCustomerResponse> call, Response<GetCustomerResponse> response) {
                Log.i(TAG, "updateUser:onResponse: " + response);
                if (response.isSuccessful()) {

                    GetCustomerResponse updatedResponse = response.body();
                    if (updatedResponse != null) {
                        // The server's reply replaces the activity's stored customer, so going
                        // back shows the updated values.
                        activity.setGetCustomerResponse(updatedResponse);

                        // Built only for the log line; the Firebase profile is not changed here.
                        String displayName = String.format("%s %s", updatedResponse.getFirstname(), updatedResponse.getLastname());
                        Log.i(TAG, "updateUser:onResponse: displayName = " + displayName);

                        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                        if (firebaseUser != null) {
                            // Reloading the Firebase user checks that the session is still valid
                            // before the flow goes on. The completion listener runs on both
                            // success and failure, so it decides the outcome, and the failure
                            // listener only adds a log line.
                            firebaseUser.reload()
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Log.i(TAG, "updateUser:reload:onComplete: isSuccessful = " + task.isSuccessful());
                                            activity.hideProgressDialog();
                                            if (task.isSuccessful()) {
                                                // The market update is fire-and-forget, so going
                                                // back does not wait for it.
                                                updateMarket();
                                                activity.onBackPressed();
                                            } else {
                                                // A failed reload is treated as an expired session:
                                                // the activity is closed, Firebase is signed out and
                                                // the sign-in screen is started.
                                                activity.finish();
                                                FirebaseAuth.getInstance().signOut();

                                                ToastUtils.showToast(activity, R.string.txt_your_session_has_expired__please_log_in_again);

                                                Intent signInIntent = new Intent(activity, SignInOptionsActivity.class);
                                                startActivity(signInIntent);
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.i(TAG, "updateUser:reload:onFailure: " +  e.getMessage());
                                            activity.hideProgressDialog();
                                        }
                                    });
                        } else {
                            activity.hideProgressDialog();
                        }

                    } else {
                        activity.hideProgressDialog();
                    }
                } else {
                    activity.hideProgressDialog();

                }
            }

            @Override
            public void onFailure(Call<GetCustomerResponse> call, Throwable error) {
                Log.i(TAG, "onFailure: error = " + error.getMessage());
                activity.hideProgressDialog();

            }
        });
    }

    /**
     * Requests deletion of the customer with this email, passing the device language taken from
     * the default Locale.
     */
    private void deleteUser(final String email) {
        Log.i(TAG, "deleteUser: email = " + email);

        DeleteCustomerRequest param = new DeleteCustomerRequest();
        param.setKey(API_KEY);
        param.setEmail(email);
        param.setLanguage(Locale.getDefault().getLanguage());

        activity.showProgressDialog();

        OpenCartManagerV2.getInstance().getOpenCartInterface().deleteCustomer(param).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.i(TAG, "deleteUser:onResponse: " + response);

                // The dialog is hidden before the result is checked, so it closes on every server
                // reply, whether it succeeded or not.
                activity.hideProgressDialog();

                if (response.isSuccessful()) {
                    ToastUtils.showToast(activity, R.string.txt_successfully_deleted_the_account_);

                    // Signing out before navigating means the launch screen starts with no
                    // Firebase user.
                    FirebaseAuth.getInstance().signOut();

                    Intent intent = new Intent(activity, LaunchPhotocardActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a running launch activity and removes any
                    // activities above it, including this account screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);


                } else {
                    ToastUtils.showToast(activity, R.string.txt_failed_to_delete_the_account_);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                activity.hideProgressDialog();
                Log.i(TAG, "deleteUser: onFailure: error = " + error.getMessage());
            }
        });
    }

    /**
     * Returns false when the back press was used up closing the country popup, so the first back
     * press closes the popup and only a later one leaves the screen.
     */
    public boolean allowBackPressed() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            return false;
        } else {
            return true;
        }
    }

    private void checkAndUpdateUser() {
        Log.i(TAG, "checkAndUpdateUser:");

        // While offline, a NoInternetDialog is shown whose OK button runs this check again. The
        // prompt repeats until a connection is found or the dialog is dismissed some other way.
        if (NetworkUtils.isConnected(activity)) {

            User user = OpenCartManager.getCurrentUser(activity);
            // With no current OpenCart user nothing happens, and the user gets no message.
            if (user != null) {
                updateUser(user.getEmail());
            }

        } else {
            NoInternetDialog dialog = new NoInternetDialog(activity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndUpdateUser();
                }
            });
            dialog.show();
        }
    }

    private void checkAndDeleteUser() {
        Log.i(TAG, "checkAndDeleteUser:");

        // Same offline retry loop as checkAndUpdateUser, but on success it leads to deleteUser.
        if (NetworkUtils.isConnected(activity)) {

            User user = OpenCartManager.getCurrentUser(activity);
            if (user != null) {
                deleteUser(user.getEmail());
            }

        } else {
            NoInternetDialog dialog = new NoInternetDialog(activity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndDeleteUser();
                }
            });
            dialog.show();
        }
    }

    /**
     * Sends the application's selected market to the server for the current user's email. It only
     * does so when more than one market exists, because with a single market there is no choice to
     * record.
     */
    private void updateMarket() {
        try {
            List<Market> markets = getStoryApplication().getMarkets();
            Log.i(TAG, "updateMarket: + markets: " + markets);

            if (markets.size() > 1) {
               Market selectedMarket = getStoryApplication().getMarket();
                if (selectedMarket != null) {
                    User user = OpenCartManager.getCurrentUser(getContext());
                    if (user != null) {

                        final OpenCartManagerV2 manager = OpenCartManagerV2.getInstance();
                        UpdateMarketRequest param = new UpdateMarketRequest();
                        param.setKey(API_KEY);
                        param.setMarketId(selectedMarket.getMarketId());
                        param.setEmail(user.getEmail());
                        Log.i(TAG, "updateMarket: user.getEmail(): " + user.getEmail() + ", selectedMarket.getMarketId(): " + selectedMarket.getMarketId());

                        // The reply is only logged; neither success nor failure changes app state.
                        manager.getOpenCartInterface().updateMarket(param).enqueue(new Callback<UpdateMarketResponse>() {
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
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts the host activity's Application to StoryApplication, which holds the market list and
     * the selected market.
     */
    private StoryApplication getStoryApplication() {
        return (StoryApplication) getActivity().getApplication();
    }
}
