package com.google.firebase.functions;

/** Stand-in for Firebase Functions' FirebaseFunctions: there is no functions backend here. */
public class FirebaseFunctions {

    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference();
    }
}
