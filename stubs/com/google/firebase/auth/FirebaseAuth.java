// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here): there is no
// authentication server, so signInWithCustomToken accepts any non-empty token. The signed-in
// user's uid is the token's "uid" claim when the token is a JWT (header.payload.signature with a
// base64url JSON payload), otherwise the token text itself. The Task completes on the main looper,
// as a real sign-in completes later; listeners (also activity-scoped ones) then run on the main
// thread through play-services-tasks. An empty token fails the Task. signOut clears the user.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.Charset;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCustomToken(final String token) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.trim().isEmpty()) {
                    source.setException(new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN",
                            "The custom token format is incorrect. Please check the documentation."));
                    return;
                }
                final FirebaseUser user = new FirebaseUser(uidOf(token.trim()));
                currentUser = user;
                source.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        });
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    private static String uidOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                String uid = new JSONObject(new String(json, Charset.forName("UTF-8"))).optString("uid", "");
                if (!uid.isEmpty()) {
                    return uid;
                }
            } catch (Exception e) {
                // Not a readable JWT: the token itself names the user.
            }
        }
        return token;
    }
}
