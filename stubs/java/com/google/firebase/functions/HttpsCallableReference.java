package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Firebase Functions' HttpsCallableReference: every call fails, there is no functions backend here. */
public class HttpsCallableReference {

    HttpsCallableReference() {
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new Exception("no Firebase Functions backend is configured"));
    }
}
