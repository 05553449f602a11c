/*
 * Lets a signed-in customer edit their first name, last name and phone, and delete their account,
 * through calls made via OpenCartManagerV2. On creation the screen first fetches the country list.
 * Whether that succeeds or fails, it then fetches the current customer's record and fills the
 * fields, splitting a stored phone such as "+44 7700900123" into a country code and a number. The
 * country list and the code-to-country map are shared by the picker popup, the prefill step and
 * the first-country default. Saving sends the fields back and finishes with RESULT_OK. Deleting
 * signs out of Firebase and returns to the launch screen.
 */
package ai.ixritra.aibooks.account;

import ai.ixritra.aibooks.account.adapter.CountryCodeAdapter;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.request.DeleteCustomerRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCountriesRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCustomerRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetCountriesResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.ixritra.aibooks.dialog.DeleteAccountDialog;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountEditActivity extends AppCompatActivity {
    private static final String TAG = AccountEditActivity.class.getSimpleName();

    private EditText editFirstName, editLastName, editPhone;
    private ImageView imgFlag;
    private TextView txtCountryCode;
    private LinearLayout frmPhoneNumber, frmCountryCode;

    /**
     * Country list filled by loadCountries; it backs the picker adapter, so a popup position
     * indexes straight into it, and its first entry is the default code when the customer has no
     * phone.
     */
    private List<DeliveryCountry> countries = new ArrayList<>();

    /**
     * Maps a phone code to its country so a stored "+code number" phone can restore the flag.
     * Countries that share a code collide, and the one later in the list wins.
     */
    private Map<String, DeliveryCountry> phoneCountryMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit);

        Window window = this.getWindow();
        // The status bar colour set on the next line only takes effect while the window draws the
        // system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getColor(R.color.colorBaseTopBarBG));

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        editFirstName = findViewById(R.id.edit_first_name);
        editLastName = findViewById(R.id.edit_last_name);
        editPhone = findViewById(R.id.edit_phone);

        imgFlag = findViewById(R.id.img_flag);
        txtCountryCode = findViewById(R.id.txt_country_code);

        frmPhoneNumber = findViewById(R.id.frm_phone_number);
        frmCountryCode = findViewById(R.id.frm_country_code);

        // Starts the load chain: countries first, then the customer, so phoneCountryMap is ready
        // before the stored phone is parsed.
        loadCountries();

        // Stays hidden until loadOpenCartUser gets a customer body; if that fetch fails, the
        // picker never appears. INVISIBLE keeps its space in the layout.
        frmCountryCode.setVisibility(View.INVISIBLE);

        frmCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each tap, anchored under the whole phone row so the list
                // lines up with the number field.
                final ListPopupWindow popupWindow = new ListPopupWindow(AccountEditActivity.this);
                popupWindow.setAnchorView(frmPhoneNumber);
                popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                        Log.i(TAG, "onItemClick: position = " + pos);

                        // The adapter gets the same countries list, so pos maps one-to-one onto a
                        // country.
                        DeliveryCountry country = countries.get(pos);

                        txtCountryCode.setText(country.getPhoneCode());

                        // The flag loads from the country's icon, and its resource id shows until
                        // the load finishes or if it fails.
                        Glide.with(imgFlag)
                                .load(country.getIcon()).placeholder(country.getIconResId()).centerCrop().into(imgFlag);

                        popupWindow.dismiss();
                    }
                });
                popupWindow.setAdapter(new CountryCodeAdapter(AccountEditActivity.this, countries));
                popupWindow.show();
            }
        });

        TextView btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Update");

                // With no stored current user the tap does nothing, and no request or progress
                // dialog starts.
                User user = OpenCartManager.getCurrentUser(AccountEditActivity.this);

                if (user != null) {
                    updateUser(user.getEmail());
                }
            }
        });

        TextView btnDeleteAccount = findViewById(R.id.btn_delete_account);
        btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Delete account");

                // The dialog calls back only after the user chooses; the request runs only on the
                // delete choice and only when a current user exists.
                new DeleteAccountDialog(AccountEditActivity.this, new DeleteAccountDialog.DialogListener() {
                    @Override
                    public void onDeleteAccountClicked() {
                        Log.i(TAG, "onDeleteAccountClicked+");
                        User user = OpenCartManager.getCurrentUser(AccountEditActivity.this);

                        if (user != null) {
                            showProgressDialog();

                            DeleteCustomerRequest request = new DeleteCustomerRequest();
                            request.setKey("YOUR_API_KEY");

                            request.setEmail(user.getEmail());

                            OpenCartManagerV2.getInstance().getOpenCartInterface().deleteCustomer(request).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    // The dialog is hidden before the status check, so it closes
                                    // on both success and error responses.
                                    Log.i(TAG, "onResponse: " + response);
                                    hideProgressDialog();

                                    if (response.isSuccessful()) {
                                        ToastUtils.showToast(AccountEditActivity.this, "Successfully deleted the account.");

                                        // Firebase sign-out happens only after the server confirms
                                        // the delete, so a failed delete leaves the session
                                        // intact.
                                        FirebaseAuth.getInstance().signOut();

                                        Intent intent = new Intent(AccountEditActivity.this, LaunchPhotocardActivity.class);
                                        // CLEAR_TOP with SINGLE_TOP reuses an existing launch
                                        // activity in the task and finishes the activities above
                                        // it, this one included. Otherwise a new one starts on
                                        // top.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    } else {
                                        ToastUtils.showToast(AccountEditActivity.this, "Failed to delete the account.");
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    hideProgressDialog();

                                    Log.i(TAG, "onFailure: error = " + t.getMessage());
                                    ToastUtils.showToast(AccountEditActivity.this, "Failed to delete the account.");
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelClicked() {
                        Log.i(TAG, "onCancelClicked+");
                    }
                }).show();
            }
        });
    }

    /**
     * Fetches delivery countries into countries and phoneCountryMap, then chains loadOpenCartUser
     * from both callbacks. Even a failed or empty country load still lets the name fields fill.
     */
    private void loadCountries() {
        GetCountriesRequest request = new GetCountriesRequest();
        request.setKey("YOUR_API_KEY");
        // Sends the device language code, for example "en" on an English locale.
        request.setLanguage(Locale.getDefault().getLanguage());

        OpenCartManagerV2.getInstance().getOpenCartInterface().getCountries(request).enqueue(new Callback<GetCountriesResponse>() {
            @Override
            public void onResponse(Call<GetCountriesResponse> call, Response<GetCountriesResponse> response) {
                Log.i(TAG, "loadCountries:onResponse: response = " + response);

                if (response.isSuccessful()) {
                    GetCountriesResponse body = response.body();

                    if (body != null) {
                        // The list is cleared before the refill so a repeat load does not
                        // duplicate rows. The map is only overwritten key by key.
                        countries.clear();
                        countries.addAll(body.getCountries());

                        for (DeliveryCountry country : countries) {
                            phoneCountryMap.put(country.getPhoneCode(), country);
                        }
                    }
                }

                // This runs after the success check, so a non-2xx or empty-body reply still goes
                // on to load the customer.
                User openCartUser = OpenCartManager.getCurrentUser(AccountEditActivity.this);

                if (openCartUser != null) {
                    loadOpenCartUser(openCartUser.getEmail());
                }
            }

            @Override
            public void onFailure(Call<GetCountriesResponse> call, Throwable t) {
                Log.i(TAG, "loadCountries:onFailure: error = " + t.getMessage());

                User openCartUser = OpenCartManager.getCurrentUser(AccountEditActivity.this);

                if (openCartUser != null) {
                    loadOpenCartUser(openCartUser.getEmail());
                }
            }
        });
    }

    /**
     * Reads the three fields, prefixes the chosen country code to a non-blank phone, and sends the
     * update. On a body it closes the screen with RESULT_OK; on any error it only hides the
     * progress dialog and stays open.
     */
    private void updateUser(String email) {
        Log.i(TAG, "updateUser+");
        String firstName = editFirstName.getText().toString();
        String lastName = editLastName.getText().toString();
        String phone = editPhone.getText().toString();

        // Builds the "code number" format that loadOpenCartUser splits on the first space; for
        // example, "+44" and "7700900123" give "+44 7700900123". A blank phone is sent as typed,
        // with no code.
        if (!phone.trim().isEmpty()) {
            phone = txtCountryCode.getText() + " " + phone;
        }

        showProgressDialog();
        OpenCartManagerV2.getInstance().getOpenCartInterface().updateUser("YOUR_API_KEY",
                email, firstName, lastName, phone).enqueue(new Callback<GetCustomerResponse>() {
            @Override
            public void onResponse(Call<GetCustomerResponse> call, Response<GetCustomerResponse> response) {
                Log.i(TAG, "updateUser:onResponse: " + response);

                if (response.isSuccessful()) {
                    GetCustomerResponse body = response.body();

                    if (body != null) {
                        // Built only for the log below; nothing else uses it.
                        String displayName = String.format("%s %s", body.getFirstname(), body.getLastname());

                        Log.i(TAG, "updateUser:onResponse: displayName = " + displayName);

                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                        if (user != null) {
                            // onComplete fires whether the reload succeeded or failed, so the
                            // screen always closes here. The failure listener only adds a log
                            // line.
                            user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    Log.i(TAG, "updateUser:reload:onComplete: isSuccessful = " + task.isSuccessful());
                                    hideProgressDialog();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.i(TAG, "updateUser:reload:onFailure: " + e.getMessage());
                                }
                            });
                        } else {
                            // With no Firebase user there is nothing to reload, so it closes
                            // straight away with the same result.
                            hideProgressDialog();
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        // An empty body counts as a failure: the dialog closes but the screen
                        // stays open.
                        hideProgressDialog();
                    }
                } else {
                    hideProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<GetCustomerResponse> call, Throwable t) {
                Log.i(TAG, "onFailure: error = " + t.getMessage());

                hideProgressDialog();
            }
        });
    }

    /**
     * Fetches the customer by email and fills the name fields and phone row. It then shows the
     * country picker, which needs a non-null body.
     */
    private void loadOpenCartUser(String email) {
        Log.i(TAG, "loadOpenCartUser+");
        GetCustomerRequest request = new GetCustomerRequest();

        request.setKey("YOUR_API_KEY");
        request.setEnv("prod");
        request.setEmail(email);

        OpenCartManagerV2.getInstance().getOpenCartInterface().getCustomer(request).enqueue(new Callback<GetCustomerResponse>() {
            @Override
            public void onResponse(Call<GetCustomerResponse> call, Response<GetCustomerResponse> response) {
                Log.i(TAG, "onResponse: " + response);

                if (response.isSuccessful()) {
                    GetCustomerResponse body = response.body();

                    if (body != null) {
                        editFirstName.setText(body.getFirstname());
                        editLastName.setText(body.getLastname());

                        String telephone = body.getTelephone();

                        Log.i(TAG, "onResponse: telephone = " + telephone);

                        // An empty stored phone skips parsing and goes to the first-country
                        // default instead.
                        if (!telephone.isEmpty()) {
                            String[] segments = telephone.split(" ");

                            // An all-space phone such as "   " splits into no segments, since
                            // split drops trailing empty strings, so the raw value is kept.
                            if (segments.length == 0) {
                                editPhone.setText(telephone);
                            } else if (segments[0].startsWith("+")) {
                                String code = segments[0];
                                // Removes the code and trims, so "+44 7700900123" leaves
                                // "7700900123" for the number field.
                                String phone = telephone.replace(code, "").trim();

                                // A known code also restores the flag; for an unknown code, such
                                // as one missing because the country load failed, only the code
                                // text is shown.
                                if (phoneCountryMap.containsKey(code)) {
                                    DeliveryCountry country = phoneCountryMap.get(code);

                                    if (country != null) {
                                        txtCountryCode.setText(country.getPhoneCode());

                                        Glide.with(imgFlag)
                                                .load(country.getIcon()).placeholder(country.getIconResId()).centerCrop().into(imgFlag);
                                    }
                                } else {
                                    txtCountryCode.setText(code);
                                }

                                editPhone.setText(phone);
                            } else {
                                editPhone.setText(telephone);
                            }

                        } else if (!countries.isEmpty()) {
                            // No saved phone: preselect the first country
                            DeliveryCountry country = countries.get(0);

                            // Preselects the first country only when there is no saved phone and
                            // the list loaded; with an empty list the code label stays as the
                            // layout sets it.
                            txtCountryCode.setText(country.getPhoneCode());

                            Glide.with(imgFlag)
                                    .load(country.getIcon()).placeholder(country.getIconResId()).centerCrop().into(imgFlag);
                        }

                        frmCountryCode.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetCustomerResponse> call, Throwable t) {
                // A failed customer fetch leaves the fields as they are and the country picker
                // hidden.
                Log.i(TAG, "onFailure: error = " + t.getMessage());
            }
        });
    }

    /**
     * Created on first use and then reused, so each show and hide pair acts on the same dialog.
     */
    public ProgressDialog mProgressDialog;

    /**
     * Progress Dialog
     */
    public void showProgressDialog() {
        // Lazy creation means the message and indeterminate style are set only once.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Please wait...");
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // The isShowing check lets callbacks call this more than once, or before any show, without
        // effect.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
