package com.google.firebase.functions;

/** Stand-in for Firebase Functions' HttpsCallableResult: never produced, since no call succeeds here. */
public class HttpsCallableResult {

    HttpsCallableResult() {
    }
}
