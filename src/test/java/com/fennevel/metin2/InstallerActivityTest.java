package com.fennevel.metin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        DataServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        DataServer.stop();
    }

    @Test
    public void launcherRefusesAReleaseNotSignedByTheMakerAndOffersRetry() throws Exception {
        DataServer.release(DataServer.gameFiles(folder.newFolder("source"), 4), "4.0.21", 104);
        InstallerActivity activity = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        activity.worker.join(60_000);
        shadowOf(Looper.getMainLooper()).idle();
        String status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
        assertTrue(status, status.contains("imzası doğrulanamadı"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.start).getVisibility());
        assertTrue(new String(Files.readAllBytes(DataServer.ACCESS_LOG.toPath())).contains("GET /latest.android?t="));
    }
}
