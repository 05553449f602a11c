// Stand-in for Firebase Authentication's user (firebase-auth is not served): an e-mail account
// kept by the FirebaseAuth stand-in. Its name is the one the store holds for that customer, asked
// of the store (at "puppibook.store.url") on sign-in and on reload.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final long creationTimestamp = System.currentTimeMillis();
    private String displayName;

    FirebaseUser(String email) {
        this.email = email;
        this.uid = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes()).toString().replace("-", "");
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Takes the first and last name the store holds for this e-mail (none when it has no such customer). */
    void loadName() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("puppibook.store.url", "https://store.example/") + "api/v2/customer").openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            JsonObject request = new JsonObject();
            request.addProperty("email", email);
            try (OutputStream out = c.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                displayName = null;
                return;
            }
            try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject customer = JsonParser.parseReader(in).getAsJsonObject();
                String name = (customer.get("firstname").getAsString() + " " + customer.get("lastname").getAsString()).trim();
                displayName = name.isEmpty() ? null : name;
            }
        } catch (IOException | RuntimeException e) {
            // The store can't be reached: the name stays as it was.
        }
    }

    public String getPhoneNumber() {
        return null;
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata() {
            @Override
            public long getCreationTimestamp() {
                return creationTimestamp;
            }
        };
    }

    public Task<Void> reload() {
        loadName();
        return Tasks.forResult(null);
    }

    /** No mail is sent on this machine; the request is accepted. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
