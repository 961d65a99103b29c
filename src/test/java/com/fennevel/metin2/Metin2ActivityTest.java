/*
 * Tests Metin2Activity and its helpers under Robolectric. Covered are startup with and without a
 * pack folder, the environment handed to the engine, restarts through RestartActivity,
 * refresh-rate mode choice, device status, memory-trim forwarding, the disabled guard, teardown
 * with broken libraries, and configuration changes. Engine calls are read back as log messages
 * under the "SDL" tag. envAllowed, memoryHeadroomMB and StartupDiagnostics are also tested
 * directly, with worked numbers.
 */
package com.fennevel.metin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Metin2ActivityTest {
    private static File dataDir() {
        return InstallerActivity.resolveDataDir(RuntimeEnvironment.getApplication());
    }

    /** What the SDL stand-in received in place of the engine. */
    private static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        // Keeps only the message text, in log order, so a test can look for an exact "setenv
        // NAME=value" entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) calls.add(item.msg);
        return calls;
    }

    private static Metin2Activity gameWithData() throws IOException {
        // A pack folder in the data directory lets the game start; without it, the missing-data
        // dialog is shown.
        new File(dataDir(), "pack").mkdirs();
        return Robolectric.buildActivity(Metin2Activity.class).setup().get();
    }

    @Test
    public void missingDataShowsDialogWhoseOkCloses() {
        Metin2Activity activity = Robolectric.buildActivity(Metin2Activity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The dialog names the absolute data directory, and pressing OK finishes the activity once
        // the main looper has run.
        assertTrue(message, message.contains(dataDir().getAbsolutePath()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startExportsTheEnvironmentToTheEngine() throws Exception {
        // The Android ID set here is expected back as ETER_DEVICE_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Only the trimmed first line, vulkan, is expected as D3D9EMU_RENDERER.
        Files.write(new File(dataDir(), "renderer.cfg").toPath(), " vulkan \nopengl\n".getBytes(StandardCharsets.UTF_8));
        // Comment lines are skipped, spaces around '=' are trimmed, LD_PRELOAD is filtered out,
        // and the "=bos" line has an empty name.
        Files.write(new File(dataDir(), "env.cfg").toPath(),
                "# tanı\nETER_RENDER_QUALITY = 2\nD3D9EMU_TRACE=1\nLD_PRELOAD=/x.so\n=bos\n".getBytes(StandardCharsets.UTF_8));
        Metin2Activity activity = gameWithData();
        List<String> calls = engineCalls();
        // The data directory, HOME, TMPDIR (the cache directory) and the emulator policy are
        // always exported, next to the allowed entries from env.cfg.
        assertTrue(calls.contains("setenv ETER_DATA_DIR=" + dataDir().getAbsolutePath()));
        assertTrue(calls.contains("setenv HOME=" + dataDir().getAbsolutePath()));
        assertTrue(calls.contains("setenv TMPDIR=" + activity.getCacheDir().getAbsolutePath()));
        assertTrue(calls.contains("setenv ETER_DEVICE_ID=a1b2c3"));
        assertTrue(calls.contains("setenv ETER_EMULATOR_POLICY=report"));
        assertTrue(calls.contains("setenv D3D9EMU_RENDERER=vulkan"));
        assertTrue(calls.contains("setenv ETER_RENDER_QUALITY=2"));
        assertTrue(calls.contains("setenv D3D9EMU_TRACE=1"));
        assertFalse(calls.toString(), calls.toString().contains("LD_PRELOAD"));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void restartGoesThroughRestartActivityBackToTheGame() throws Exception {
        Metin2Activity game = gameWithData();
        assertTrue(Metin2Activity.requestRestart());
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent carries this process's pid as game_pid.
        assertEquals(android.os.Process.myPid(), restart.getIntExtra("game_pid", -1));

        // Built from that intent, RestartActivity opens Metin2Activity again and finishes itself.
        RestartActivity activity = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        assertEquals(Metin2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartKillsAGameProcessThatOutlivesTheWait() throws Exception {
        // A real process that outlives the wait; the kill is checked through ShadowProcess, so the
        // process itself is destroyed in finally.
        Process old = new ProcessBuilder("sleep", "30").start();
        try {
            int pid = (int) old.pid();
            Robolectric.buildActivity(RestartActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), RestartActivity.class).putExtra("game_pid", pid)).setup();
            assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(pid));
        } finally {
            old.destroy();
        }
    }

    @Test
    public void refreshRatePicksTheSmallestModeCoveringTheRequest() throws Exception {
        Metin2Activity activity = gameWithData();
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        Display.Mode[] modes = new Display.Mode[3];
        float[] rates = {60, 90, 120};
        // Builds three modes with ids 1 to 3 at 60, 90 and 120 Hz, all at the current resolution.
        for (int i = 0; i < 3; i++)
            modes[i] = ShadowDisplayManager.ModeBuilder.modeBuilder(i + 1).setWidth(current.getPhysicalWidth())
                    .setHeight(current.getPhysicalHeight()).setRefreshRate(rates[i]).build();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        // 90 Hz matches mode 2 exactly; 144 Hz is higher than every mode, so mode 3 (120 Hz) is
        // chosen; idling applies the change posted to the main thread.
        Metin2Activity.setPreferredRefreshRate(90);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        Metin2Activity.setPreferredRefreshRate(144);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void deviceStatusComesFromTheSystemServices() throws Exception {
        Field current = Metin2Activity.class.getDeclaredField("current");
        current.setAccessible(true);
        // Clearing current leaves no activity, so each query returns its default: thermal level 0,
        // headroom -1, no power saving.
        current.set(null, null);
        assertEquals(0, Metin2Activity.thermalLevel());
        assertEquals(-1, Metin2Activity.memoryHeadroomMB());
        assertFalse(Metin2Activity.powerSaveMode());

        Metin2Activity activity = gameWithData();
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The test expects THERMAL_STATUS_SHUTDOWN to be reported as level 3.
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SHUTDOWN);
        shadowOf(power).setIsPowerSaveMode(true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1,610,612,736 available minus the 268,435,456 threshold is 1,342,177,280 bytes, which is
        // 1280 MiB.
        memory.availMem = 1_610_612_736L;
        memory.threshold = 268_435_456L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3, Metin2Activity.thermalLevel());
        assertEquals(1280, Metin2Activity.memoryHeadroomMB());
        assertTrue(Metin2Activity.powerSaveMode());
    }

    @Test
    public void lowMemoryIsForwardedFromRunningLowOn() throws Exception {
        Metin2Activity activity = gameWithData();
        // MODERATE is not forwarded; RUNNING_LOW and above reach the engine as "lowMemory".
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertFalse(engineCalls().contains("lowMemory"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(engineCalls().contains("lowMemory"));
    }

    @Test
    public void guardIsDisabledAndAStrayGrantLeavesAFailure() throws Exception {
        gameWithData();
        assertFalse(Metin2Activity.guardEnabled());
        Metin2Activity.guardBegin("oyuncu");
        // With the guard disabled, begin starts nothing, so a poll returns null.
        assertNull(Metin2Activity.guardPoll(true));
        Metin2Activity.guardGrant("e", "c", "h", 0);
        // The failure is set off the calling thread, so this polls every 10 ms for up to 5 s.
        for (int waited = 0; Metin2Activity.guardFailure() == null && waited < 5000; waited += 10) Thread.sleep(10);
        assertTrue(Metin2Activity.guardFailure(), Metin2Activity.guardFailure().startsWith("grant: IllegalArgumentException"));
    }

    @Test
    public void exitWithBrokenLibrariesKeepsTheProcessAndStopsEngineCalls() throws Exception {
        new File(dataDir(), "pack").mkdirs();
        ActivityController<Metin2Activity> controller = Robolectric.buildActivity(Metin2Activity.class).setup();
        assertTrue(Metin2Activity.gameRunning);
        // Only this path may run here: with loaded libraries onDestroy ends the process.
        SDLActivity.mBrokenLibraries = true;
        // Teardown must clear gameRunning; the flag is then reset so that a later trim runs
        // against a game that has stopped.
        controller.pause().stop().destroy();
        assertFalse(Metin2Activity.gameRunning);
        SDLActivity.mBrokenLibraries = false;
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // After destroy, even TRIM_MEMORY_COMPLETE is not forwarded to the engine.
        assertFalse(engineCalls().contains("lowMemory"));
        String report = StartupDiagnostics.tail(new File(controller.get().getFilesDir(), "startup-report.txt"), 100_000);
        // This path must not record an "Oyun kapandı" line in the startup report.
        assertFalse(report.contains("Oyun kapandı"));
    }

    @Test
    public void nightModeOrLanguageChangeKeepsTheGameRunning() throws Exception {
        new File(dataDir(), "pack").mkdirs();
        ActivityController<Metin2Activity> controller = Robolectric.buildActivity(Metin2Activity.class).setup();
        Metin2Activity game = controller.get();
        // Guards the test JVM: a recreation would destroy the game, which ends the process.
        SDLActivity.mBrokenLibraries = true;
        Configuration changed = new Configuration(game.getResources().getConfiguration());
        // Night mode and a German locale change together; the same instance must survive and the
        // game must keep running.
        changed.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        changed.setLocale(Locale.GERMANY);
        controller.configurationChange(changed);
        SDLActivity.mBrokenLibraries = false;
        assertTrue(game == controller.get() && Metin2Activity.gameRunning);
    }

    @Test
    public void environmentAndMemoryRules() {
        // Any D3D9EMU_ or ETER_ name passes, except ETER_DATA_DIR, which passes only when the
        // second argument is true.
        assertTrue(Metin2Activity.envAllowed("D3D9EMU_ANYTHING", false));
        assertTrue(Metin2Activity.envAllowed("ETER_TERRAIN_LOD0", false));
        assertFalse(Metin2Activity.envAllowed("ETER_DATA_DIR", false));
        assertTrue(Metin2Activity.envAllowed("ETER_DATA_DIR", true));

        assertEquals(1280, Metin2Activity.memoryHeadroomMB(1_610_612_736L, 268_435_456L));
        // Zero memory information means unknown, so the result is -1.
        assertEquals(-1, Metin2Activity.memoryHeadroomMB(0, 0));
        // Available below the threshold is clamped to 0, and with a negative threshold (-5) 1 MiB
        // counts as 1.
        assertEquals(0, Metin2Activity.memoryHeadroomMB(100L << 20, 200L << 20));
        assertEquals(1, Metin2Activity.memoryHeadroomMB(1L << 20, -5));
        // The headroom is capped at Integer.MAX_VALUE rather than overflowing the int.
        assertEquals(Integer.MAX_VALUE, Metin2Activity.memoryHeadroomMB(Long.MAX_VALUE, 0));
    }

    @Test
    public void startupReportRecordsAndTails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File report = new File(context.getFilesDir(), "startup-report.txt");
        StartupDiagnostics.record(context, "birinci");
        StartupDiagnostics.record(context, "ikinci");
        String lines = StartupDiagnostics.tail(report, 100_000);
        // Each recorded line is digits, a space and the text, appended in call order.
        assertTrue(lines, lines.matches("\\d+ birinci\n\\d+ ikinci\n"));
        // A report of 16 KiB + 1 byte is started afresh by the next record, so only the new line
        // remains.
        Files.write(report.toPath(), new byte[16 * 1024 + 1]);
        StartupDiagnostics.record(context, "yeni");
        assertTrue(StartupDiagnostics.tail(report, 100_000).matches("\\d+ yeni\n"));

        byte[] log = new byte[10_000];
        for (int i = 0; i < log.length; i++) log[i] = (byte) ('a' + i % 26);
        File file = new File(context.getFilesDir(), "syserr.txt");
        Files.write(file.toPath(), log);
        // A tail of 6000 bytes of a 10,000-byte file is bytes 4000 through 9999.
        assertArrayEquals(java.util.Arrays.copyOfRange(log, 4000, 10_000),
                StartupDiagnostics.tail(file, 6000).getBytes(StandardCharsets.UTF_8));
        // A missing file and a directory both give an empty string instead of an error.
        assertEquals("", StartupDiagnostics.tail(new File(context.getFilesDir(), "yok.txt"), 6000));
        assertEquals("", StartupDiagnostics.tail(context.getFilesDir(), 6000));
    }
}
