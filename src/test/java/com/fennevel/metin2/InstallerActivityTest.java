package com.fennevel.metin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {
    @Test
    public void launcherRunsTheInstallerAndOffersRetry() throws Exception {
        InstallerActivity activity = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        activity.worker.join(60_000);
        shadowOf(Looper.getMainLooper()).idle();
        String status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
        assertFalse(status.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.start).getVisibility());
    }
}
