/*
 * Stand-in for SDL's Java side (org.libsdl.app.SDLActivity). The real class hosts the native game
 * engine, which can't be had here; this one keeps the members that Metin2Activity uses and loads
 * no native code. The native calls log what they receive under the tag "SDL", so a run reads them.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** True when the engine's libraries could not be loaded; no engine call is made then. */
    public static boolean mBrokenLibraries = true;

    private static Activity mSingleton;

    /** The libraries the engine consists of, loaded in this order. */
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    /** SDL loads each library here; the stand-in has no engine, so it only reports them. */
    public void loadLibraries() {
        for (String library : getLibraries()) {
            Log.i(TAG, "loadLibrary " + library);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mBrokenLibraries = false;
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError error) {
            mBrokenLibraries = true;
            Log.e(TAG, "library load failed: " + error.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        mSingleton = null;
        super.onDestroy();
    }

    public static Context getContext() {
        return mSingleton;
    }

    public static void nativeSetenv(String name, String value) {
        Log.i(TAG, "setenv " + name + "=" + value);
    }

    public static void nativeLowMemory() {
        Log.i(TAG, "lowMemory");
    }
}
