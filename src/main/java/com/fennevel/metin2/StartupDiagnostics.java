/*
 * Records timestamped startup messages in an app-private text file and shows a report dialog on
 * request. The dialog joins the last process exit reason (Android 11 and later only) with the end
 * of that file and of three logs in a given diagnostics directory. record appends to the file and
 * empties it once it passes 16 KiB. show reads each file back through tail, which keeps only its
 * last bytes so the dialog stays bounded. Errors while recording are ignored; an error while
 * building the report ends the report early with a note.
 */
package com.fennevel.metin2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

final class StartupDiagnostics {
    static void record(Context context, String message) {
        try {
            File report = new File(context.getFilesDir(), "startup-report.txt");
            // Opening without append truncates the file, so it grows at most slightly past 16384
            // bytes before starting over.
            if (report.length() > 16 * 1024) new FileOutputStream(report, false).close();
            try (FileOutputStream output = new FileOutputStream(report, true)) {
                // Each entry is epoch milliseconds, a space and the message, then a newline.
                output.write((System.currentTimeMillis() + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
    }

    static String tail(File file, int maxBytes) throws IOException {
        if (!file.isFile()) return "";
        try (RandomAccessFile log = new RandomAccessFile(file, "r")) {
            // For a 10000-byte file and maxBytes 6000, start is 4000 and 6000 bytes are read; a
            // 3000-byte file gives start 0 and is read whole.
            long start = Math.max(0, log.length() - maxBytes);
            log.seek(start);
            byte[] bytes = new byte[(int) (log.length() - start)];
            log.readFully(bytes);
            // The cut can land inside a multi-byte UTF-8 character, which then decodes as a
            // replacement character.
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    static void show(android.app.Activity activity, File diagnosticsDirectory) {
        StringBuilder text = new StringBuilder("Gamepixel " + BuildConfig.VERSION_NAME + " / APK " + BuildConfig.VERSION_CODE + "\n");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.app.ActivityManager manager = (android.app.ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                // Pid 0 asks for exits of any process of the package, and maxNum 1 keeps only the
                // most recent one.
                List<android.app.ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 1);
                if (!exits.isEmpty()) {
                    android.app.ApplicationExitInfo exit = exits.get(0);
                    // Codes without a label are shown as their number.
                    String reason = exit.getReason() == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE ? "Motor çökmesi"
                            : exit.getReason() == android.app.ApplicationExitInfo.REASON_CRASH ? "Uygulama hatası"
                            : exit.getReason() == android.app.ApplicationExitInfo.REASON_LOW_MEMORY ? "Bellek yetersiz"
                            : exit.getReason() == android.app.ApplicationExitInfo.REASON_ANR ? "Yanıt vermedi"
                            : "Kod " + exit.getReason();
                    text.append("Son kapanış: ").append(reason).append(" · ").append(new Date(exit.getTimestamp())).append('\n');
                }
            }
            text.append("\nAçılış ölçümleri:\n").append(tail(new File(activity.getFilesDir(), "startup-report.txt"), 6000));
            text.append("\nOyuna Başla sonrası motor ölçümleri:\n").append(tail(new File(diagnosticsDirectory, "native-startup.txt"), 4000));
            String graphics = tail(new File(diagnosticsDirectory, "d3d9emu.log"), 12000);
            text.append("\nGrafik motoru günlüğü:\n").append(graphics.isEmpty() ? "Henüz grafik günlüğü yok.\n" : graphics);
            String log = tail(new File(diagnosticsDirectory, "syserr.txt"), 10000);
            text.append("\nOyun günlüğü (önceki oturumları da içerebilir):\n").append(log.isEmpty() ? "Henüz hata günlüğü yok." : log);
        } catch (Exception e) {
            text.append("\nRaporun bir bölümü okunamadı.");
        }
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(12);
        view.setTextIsSelectable(true);
        view.setPadding(20, 16, 20, 16);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(view);
        // A null listener makes the button simply dismiss the dialog.
        new AlertDialog.Builder(activity).setTitle("Açılış raporu").setView(scroll).setPositiveButton("Kapat", null).show();
    }
}
