/*
 * Runs the native game engine inside an SDL activity. onCreate loads the engine library, starts
 * the guard bridge, and exports the data directory, device id, emulator policy, renderer override
 * and whitelisted env.cfg switches to the native side through nativeSetenv. The game data check
 * comes after those exports. The static fields current and gameRunning are set before
 * super.onCreate so the static entry points can reach the live activity. The device-query entry
 * points return a neutral value when no activity exists or the system call fails. onDestroy clears
 * guard state and, unless the libraries failed to load, ends the process.
 */
package com.fennevel.metin2;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.ralnovan.guard.Guard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

import org.libsdl.app.SDLActivity;

public class Metin2Activity extends SDLActivity {
    private static final String TAG = "Metin2";

    // Switches that env.cfg may set besides the D3D9EMU_ ones.
    private static final String[] ENV_DIAGNOSTICS = {
            "ETER_RENDER_QUALITY",
            "ETER_LOGICAL_HEIGHT",
            "ETER_TERRAIN_LOD0",
            "ETER_PRECONVERT_MODELS",
    };

    /**
     * The activity the static entry points act on. Each reader copies it to a local once, so its
     * null check and its use see the same instance.
     */
    private static volatile Metin2Activity current;

    // True while the engine may receive calls; gates the low-memory forwarding.
    static volatile boolean gameRunning;

    @Override
    protected void onDestroy() {
        // Captured before super.onDestroy() runs. When SDL reported broken libraries, the process
        // is left alive instead of being exited.
        boolean brokenLibraries = SDLActivity.mBrokenLibraries;
        try {
            super.onDestroy();
        } finally {
            // This sits in finally so guard state is cleared and gameRunning dropped even if
            // super.onDestroy() throws. System.exit(0) then ends the process, so nothing after it
            // would run.
            GuardMobileBridge.reset();
            gameRunning = false;
            if (!brokenLibraries) {
                // Terminate the process explicitly so the next launch starts fresh.
                StartupDiagnostics.record(this, "Oyun kapandı; süreç yenileniyor");
                System.exit(0);
            }
        }
    }

    /* ---------------------------------------------------------------------
     * Diagnostic switches from env.cfg in the data directory.
     * ------------------------------------------------------------------- */

    /** Whether a key may be exported: everything when allowAny is set,
     *  otherwise D3D9EMU_ names and the ENV_DIAGNOSTICS list. */
    static boolean envAllowed(String key, boolean allowAny) {
        // The match is exact and case-sensitive. For example, D3D9EMU_ANYTHING and
        // ETER_TERRAIN_LOD0 pass either way, while CUSTOM_FLAG passes only when allowAny is true.
        return allowAny || key.startsWith("D3D9EMU_")
                || Arrays.asList(ENV_DIAGNOSTICS).contains(key);
    }

    /**
     * A missing file is skipped silently. A read error stops processing at that line, but pairs
     * already exported stay set.
     */
    private void applyEnvFile(File file) {
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                // Skips blanks, # comments, and lines with no '=' or an empty key (eq <= 0). For
                // example, '=x' is dropped, 'A=' exports A with an empty value, and 'A=b=c' yields
                // value 'b=c' because only the first '=' splits.
                if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                // applyEnvFile always passes false, so only whitelisted switches reach the engine.
                if (!envAllowed(key, false))
                {
                    Log.w(TAG, "env: " + key + " is not a diagnostic switch; ignored");
                    continue;
                }
                Log.i(TAG, "env: " + key + "=" + value);
                nativeSetenv(key, value);
            }
        } catch (Exception e) {
            Log.w(TAG, "could not read " + file + ": " + e);
        }
    }

    /**
     * Returns the trimmed first line, or null when the file is absent, empty or unreadable.
     * Callers must also treat an empty string as unset.
     */
    private static String readFirstLine(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (Exception e) {
            Log.w(TAG, "could not read " + file + ": " + e);
            return null;
        }
    }

    @Override
    protected String[] getLibraries() {
        return new String[] {
            "metin2client"
        };
    }

    @Override
    public void loadLibraries() {
        try {
            // The link failure is recorded for startup diagnostics, then rethrown so it still
            // propagates to the caller.
            super.loadLibraries();
        } catch (UnsatisfiedLinkError error) {
            StartupDiagnostics.record(this,
                    "Motor yüklenemedi: " + error.getMessage());
            throw error;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StartupDiagnostics.record(this, "Motor etkinliği açılıyor");
        // Assigned before super.onCreate() so the engine can reach this activity.
        gameRunning = true;
        current = this;
        super.onCreate(savedInstanceState);
        // super.onCreate() may mark the libraries broken. In that case the engine flag is dropped
        // again and nothing is exported, so onTrimMemory will not call into native code.
        if (SDLActivity.mBrokenLibraries) {
            gameRunning = false;
            StartupDiagnostics.record(this,
                    "SDL başlatılamadı; motor çağrıları durduruldu.");
            return;
        }
        StartupDiagnostics.record(this, "SDL kütüphaneleri yüklendi");
        GuardMobileBridge.initialize(this);
        Guard.startAsync();

        // Export the install layout to the native process.
        File dataDir = InstallerActivity.resolveDataDir(this);
        // The same absolute path serves as both ETER_DATA_DIR and HOME, so native code resolving
        // either one finds the install.
        final String dirPath = dataDir.getAbsolutePath();
        Log.i(TAG, "data directory: " + dirPath);
        nativeSetenv("ETER_DATA_DIR", dirPath);
        nativeSetenv("HOME", dirPath);                     // no /home on device
        nativeSetenv("TMPDIR", getCacheDir().getAbsolutePath());

        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty. In that case ETER_DEVICE_ID is left unset rather than
        // set to an empty value.
        if (deviceId != null && !deviceId.isEmpty()) {
            nativeSetenv("ETER_DEVICE_ID", deviceId);
        }
        nativeSetenv("ETER_EMULATOR_POLICY", BuildConfig.EMULATOR_POLICY);

        // Renderer override: the first line of dataDir/renderer.cfg.
        String renderer = readFirstLine(new File(dataDir, "renderer.cfg"));
        if (renderer != null && !renderer.isEmpty()) {
            Log.i(TAG, "renderer: " + renderer);
            nativeSetenv("D3D9EMU_RENDERER", renderer);
        }

        // Diagnostic switches from dataDir/env.cfg.
        applyEnvFile(new File(dataDir, "env.cfg"));

        // All environment exports happen before this check, so they are in place even when the
        // dialog appears. Because the dialog cannot be cancelled, finish() runs only through its
        // OK button.
        if (!new File(dataDir, "pack").isDirectory()) {
            // No game data: tell the user and close on confirmation.
            Log.e(TAG, "no pack/ directory in " + dirPath);
            new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.missing_data, dirPath))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> finish())
                .show();
        }
    }

    /** Starts RestartActivity with this process's pid so the game can be
     *  relaunched after a language change. */
    public static boolean requestRestart() {
        // Returns false when there is no activity or startActivity throws. A true result only
        // means the intent was handed to the system.
        Metin2Activity self = current;
        if (self == null) {
            return false;
        }
        try {
            Intent restart = new Intent(self, RestartActivity.class);
            restart.putExtra("game_pid", android.os.Process.myPid());
            restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            self.startActivity(restart);
            StartupDiagnostics.record(self, "Dil değişti; oyun yeniden başlatılıyor");
            return true;
        } catch (Exception error) {
            Log.w(TAG, "restart failed: " + error);
            return false;
        }
    }

    /* ---------------------------------------------------------------------
     * Display control: pick a display mode for the requested frame rate.
     * ------------------------------------------------------------------- */

    public static void setPreferredRefreshRate(int fps) {
        Metin2Activity self = current;
        // Non-positive rates and a missing activity are ignored. The window change is posted to
        // the UI thread, so this returns before the mode changes, and failures there are only
        // logged.
        if (self == null || fps <= 0) {
            return;
        }
        self.runOnUiThread(() -> {
            try {
                android.view.WindowManager.LayoutParams lp = self.getWindow().getAttributes();
                lp.preferredRefreshRate = fps;
                // Only modes at the current resolution are candidates.
                android.view.Display display = self.getWindowManager().getDefaultDisplay();
                android.view.Display.Mode cur = display.getMode();
                android.view.Display.Mode best = cur;
                android.view.Display.Mode atLeast = null; // smallest rate >= fps
                for (android.view.Display.Mode m : display.getSupportedModes()) {
                    if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                            || m.getPhysicalHeight() != cur.getPhysicalHeight()) {
                        continue;
                    }
                    // best tracks the fastest mode at the current resolution, starting from the
                    // current mode itself.
                    if (m.getRefreshRate() > best.getRefreshRate()) {
                        best = m;
                    }
                    // 0.5 tolerance: 59.98 satisfies a 60 request.
                    if (m.getRefreshRate() + 0.5f >= fps
                            && (atLeast == null
                                || m.getRefreshRate() < atLeast.getRefreshRate())) {
                        atLeast = m;
                    }
                }
                // Smallest rate covering the request; otherwise the fastest mode.
                android.view.Display.Mode chosen = atLeast != null ? atLeast : best;
                // Example with same-resolution modes of 60, 90 and 120 Hz: a 90 request picks 90,
                // and a 144 request finds no covering mode and falls back to 120. The mode id is
                // set together with preferredRefreshRate.
                lp.preferredDisplayModeId = chosen.getModeId();
                self.getWindow().setAttributes(lp);
            } catch (Exception error) {
                Log.w(TAG, "refresh rate request failed: " + error);
            }
        });
    }

    /** Thermal status clamped to 0..3 on API 29 and up, 0 elsewhere. */
    public static int thermalLevel() {
        Metin2Activity self = current;
        if (self == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0;
        }
        try {
            PowerManager power = (PowerManager) self.getSystemService(POWER_SERVICE);
            if (power == null) {
                return 0;
            }
            // The status values are the PowerManager THERMAL_STATUS_* constants. A status of 5
            // comes back as 3, and a missing service or any exception reports 0, the same as no
            // throttling.
            return Math.min(power.getCurrentThermalStatus(), 3);
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * Available memory above the system's low-memory threshold, in MB.
     * Returns -1 when the information is unavailable.
     */
    public static int memoryHeadroomMB() {
        Metin2Activity self = current;
        if (self == null) {
            return -1;
        }
        try {
            ActivityManager activities = (ActivityManager) self.getSystemService(ACTIVITY_SERVICE);
            if (activities == null) {
                return -1;
            }
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activities.getMemoryInfo(info);
            return memoryHeadroomMB(info.availMem, info.threshold);
        } catch (Exception error) {
            return -1;
        }
    }

    /**
     * Subtracts the threshold (negative treated as 0) from available memory, floors the result at
     * 0, shifts right by 20 to get whole MiB, and caps it at Integer.MAX_VALUE. Example:
     * 3,221,225,472 bytes available with a 1,073,741,824 threshold gives 2,147,483,648 >> 20 =
     * 2048. Available memory below the threshold gives 0.
     */
    static int memoryHeadroomMB(long availableBytes, long lowMemoryThresholdBytes) {
        if (availableBytes <= 0) {
            return -1;
        }
        long surplus = Math.max(0, availableBytes - Math.max(0, lowMemoryThresholdBytes));
        return (int)Math.min(Integer.MAX_VALUE, surplus >> 20);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // All three conditions must hold: the engine is flagged running, its libraries loaded, and
        // the trim level is severe enough. Otherwise nativeLowMemory is not called.
        if (gameRunning && !SDLActivity.mBrokenLibraries && trimWantsRelease(level)) {
            SDLActivity.nativeLowMemory();
        }
    }

    static boolean trimWantsRelease(int level) {
        // TRIM_MEMORY_RUNNING_LOW and every more severe level.
        return level >= TRIM_MEMORY_RUNNING_LOW;
    }

    /**
     * False also covers a missing activity, a missing service and any exception, so callers cannot
     * tell those cases from power save being off.
     */
    public static boolean powerSaveMode() {
        Metin2Activity self = current;
        if (self == null) {
            return false;
        }
        try {
            PowerManager power = (PowerManager) self.getSystemService(POWER_SERVICE);
            return power != null && power.isPowerSaveMode();
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * This and the guard, verification and secure-store methods below delegate straight to their
     * helpers and add no checks of their own. Only the secure-store calls use current, through
     * storeContext.
     */
    public static void guardBegin(String login) {
        GuardMobileBridge.begin(login);
    }

    public static boolean guardEnabled() {
        return GuardMobileBridge.enabled();
    }

    public static void mobileAppVerificationBegin(byte[] challenge, String endpoint) {
        MobileAppVerification.begin(challenge, endpoint);
    }

    public static byte[] mobileAppVerificationPoll() {
        return MobileAppVerification.poll();
    }

    public static void mobileAppVerificationReset() {
        MobileAppVerification.reset();
    }

    public static byte[] guardPoll(boolean encrypted) {
        return GuardMobileBridge.poll(encrypted);
    }

    public static void guardGrant(String enrollmentId, String code, String csrHash, long expiresAt) {
        GuardMobileBridge.onGrant(enrollmentId, code, csrHash, expiresAt);
    }

    public static void guardResult(String fingerprint,
            String leafPem,
            String chainPem,
            long expiresAt) {
        GuardMobileBridge.onResult(
                fingerprint, leafPem, chainPem, expiresAt);
    }

    public static void guardBind(String game, String connection,
            String session, String fingerprint, String build) {
        GuardMobileBridge.onBinding(
                game, connection, session, fingerprint, build);
    }

    public static void guardReset() {
        GuardMobileBridge.reset();
    }

    public static String guardFailure() {
        return GuardMobileBridge.failure();
    }


    public static boolean secureStoreSet(String key, byte[] value) {
        return SecureStore.put(storeContext(), key, value);
    }

    public static byte[] secureStoreGet(String key) {
        return SecureStore.get(storeContext(), key);
    }

    public static boolean secureStoreDelete(String key) {
        return SecureStore.remove(storeContext(), key);
    }

    /**
     * Prefers the live activity's application context and otherwise falls back to
     * SDLActivity.getContext(), so secure-store calls still receive a context when current is
     * null.
     */
    private static Context storeContext() {
        Metin2Activity self = current;
        return self != null ? self.getApplicationContext() : getContext();
    }
}
