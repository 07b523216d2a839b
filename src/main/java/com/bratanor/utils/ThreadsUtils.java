/*
 * Tells whether the calling thread is the main looper's thread.
 */
package com.bratanor.utils;

import android.os.Looper;

public class ThreadsUtils {

    public static boolean isUIThread() {
        return Looper.getMainLooper().getThread().equals(Thread.currentThread());
    }

}
