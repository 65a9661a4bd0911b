// A stand-in for FirebaseInstanceId (com.google.firebase:firebase-iid), whose real getInstance()
// needs a configured FirebaseApp and Google's servers: it hands out one token, made on first use
// and kept for the life of the process. It takes the place of the AAR's class of the same name.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
