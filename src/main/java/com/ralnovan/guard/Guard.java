/*
 * Starts a native component at most once per process: the first startAsync call wins the
 * compare-and-set, then a named background thread loads the library, calls the native start and
 * logs success, failure or a linkage error.
 */
package com.ralnovan.guard;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class Guard {
    private static final AtomicBoolean started = new AtomicBoolean();

    public static void startAsync() {
        if (!started.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                System.loadLibrary("turklokasyonguard");
                if (start()) Log.i(TAG, "Started");
                else Log.e(TAG, "Startup failed");
            } catch (LinkageError e) {
                Log.e(TAG, "Native library could not be loaded or called", e);
            }
        }, TAG).start();
    }

    private Guard() {}

    private static native boolean start();

    private static final String TAG = "RalnovanGuard";
}
