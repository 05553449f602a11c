/*
 * Lets the user type feedback and posts it to the OpenCart backend through Retrofit. A tap on
 * submit reads the text, shows an in-layout progress overlay and sends the call asynchronously.
 * The callback hides the overlay again. The listener's onSubmit is called and the dialog dismissed
 * only on a successful HTTP response; on an error status or a network failure the dialog stays
 * open with the typed text, so the user can retry.
 */
package ai.ixritra.aibooks.dialog;

import ai.dalridex.ixritra.opencart.OpenCartInterface;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.puppibook.app.R;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SubmitFeedbackDialog extends Dialog implements View.OnClickListener {

    public Context context;
    public Dialog d;
    TextView btnSubmit, txtFeed;
    RelativeLayout progressDialog;
    ClickListener listener;

    public SubmitFeedbackDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        setContentView(R.layout.dialog_submit_feedback);

        btnSubmit = findViewById(R.id.btn_submit);
        txtFeed = findViewById(R.id.txt_feed);
        progressDialog = findViewById(R.id.progress_dialog);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // The text is read at tap time and sent as is, including when it is empty.
                String feedText = txtFeed.getText().toString();
                sendFeedback(feedText);
                break;
        }
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    private void sendFeedback(String messageText) {

        // The overlay stays visible until one of the two callbacks below hides it.
        progressDialog.setVisibility(View.VISIBLE);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Full request and response bodies are logged only when the app is built debuggable;
        // otherwise logging is off.
        interceptor.setLevel((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        // A new OkHttp client and Retrofit instance are built on every submit, pointed at
        // OpenCartManager's base URL with Gson conversion.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(OpenCartManager.getBaseURL())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        OpenCartInterface oci = retrofit.create(OpenCartInterface.class);

        // With no logged-in user the feedback is sent with an empty email rather than being
        // blocked.
        User currentUser = OpenCartManager.getCurrentUser(context);
        String email = "";
        if (currentUser != null) {
            email = currentUser.getEmail();
        }

        // The subject is a fixed string; only the message and email vary per call.
        Call<Void> call = oci.sendFeedback("Feedback from aiBooks 2.0 Android", messageText, email);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                progressDialog.setVisibility(View.GONE);
                Log.i("ResponsePostFeed", response.code() + ":" + response.message());
                // A response with a status outside 2xx leaves the dialog open and the listener
                // uncalled; the code and message are only logged.
                if (response.isSuccessful()) {
                    listener.onSubmit();
                    dismiss();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // On a network failure the error is logged and the dialog stays open, so submit
                // can be tapped again.
                progressDialog.setVisibility(View.GONE);
                Log.i("ResponsePostFeed", "getOrderDetails:onFailure: error = " + t.getMessage());
            }
        });
    }

    public interface ClickListener {
        void onSubmit();
    }
}
