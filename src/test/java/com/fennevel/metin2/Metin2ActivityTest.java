package com.fennevel.metin2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Metin2ActivityTest {
    @Test
    public void missingDataShowsDialogWhoseOkCloses() {
        Metin2Activity activity = Robolectric.buildActivity(Metin2Activity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains(InstallerActivity.resolveDataDir(activity).getAbsolutePath()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
