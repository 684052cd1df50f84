// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, not served for this build;
// firebase-messaging 22 no longer has it). There is no registration server: the stand-in keeps one
// instance id and one registration token per process. getToken() makes a new random token (with a
// new instance id when needed) when there is none; deleteInstanceId() invalidates both, so the next
// getToken() gives a different token.
package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private String id;
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The current registration token; a new one is made when there is none. */
    public synchronized String getToken() {
        if (token == null) {
            if (id == null) {
                id = random(11);
            }
            token = id + ":APA91b" + random(134);
        }
        return token;
    }

    /** Drops the instance id and its token; both are made anew by the next getToken(). */
    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }

    private static String random(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHABET[RANDOM.nextInt(ALPHABET.length)]);
        }
        return builder.toString();
    }
}
