/*
 * Runs InstallerActivity under Robolectric against the data server that DataServer starts once for
 * the whole class. Each test opens the activity, waits for its worker thread, and drains the main
 * looper. It then checks visible views, the startup-report dialog, or the activity launched by the
 * start button.
 */
package com.fennevel.metin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * As a class rule, the server is started before the first test and stopped after the last.
     */
    @ClassRule public static final DataServer SERVER = new DataServer();

    private static InstallerActivity open() throws InterruptedException {
        InstallerActivity activity = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        // join gives up after 60 s even if the worker is still running; idling the main looper
        // afterwards applies the UI updates the worker posted.
        activity.worker.join(60_000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherRefusesAReleaseNotSignedByTheMakerAndOffersRetry() throws Exception {
        // The public key returned by release is dropped, so the activity is given no copy of this
        // release's key; the test expects the signature refusal.
        DataServer.release(DataServer.gameFiles(folder.newFolder("source"), 4), "4.0.21", 104);
        InstallerActivity activity = open();
        String status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
        // The status line must show the Turkish refusal text, the retry button must be visible,
        // and the start button must be hidden.
        assertTrue(status, status.contains("imzası doğrulanamadı"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.start).getVisibility());
        // The access log proves the launcher asked the server for /latest.android with a t= query.
        assertTrue(new String(Files.readAllBytes(DataServer.ACCESS_LOG.toPath())).contains("GET /latest.android?t="));
    }

    @Test
    public void startupReportShowsRecordedLinesAndTheEngineLog() throws Exception {
        File dataDir = InstallerActivity.resolveDataDir(RuntimeEnvironment.getApplication());
        // An engine log written before opening must appear in the report dialog, after the
        // recorded installer lines.
        Files.write(new File(dataDir, "syserr.txt").toPath(), "motor: doku yüklenemedi".getBytes(StandardCharsets.UTF_8));
        InstallerActivity activity = open();
        activity.findViewById(R.id.report).performClick();
        // The dialog's view is a ScrollView whose first child holds the report text.
        ScrollView report = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String text = ((TextView) report.getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("Kurulum başarısız version="));
        assertTrue(text, text.contains("motor: doku yüklenemedi"));
    }

    @Test
    public void startButtonOpensTheGame() throws Exception {
        InstallerActivity activity = open();
        activity.findViewById(R.id.start).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Metin2Activity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
