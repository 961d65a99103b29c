/*
 * Runs the game-data install from the UI. onCreate wires the buttons and starts an install at
 * once. install builds a DataInstaller and runs it on a single worker thread, and the worker
 * reports back through runOnUiThread: first with progress updates, then once with the outcome,
 * which finished shows. The error text passes from the listener's onError to finished through a
 * one-element array that the worker fills. Retry, a picked ZIP package and the first start all go
 * through install, which returns early while a worker is alive. onDestroy interrupts the worker.
 */
package com.fennevel.metin2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

/**
 * The launcher: installs or updates the game data through DataInstaller on one worker thread,
 * then offers to start the game.
 */
public class InstallerActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the document picker's result.
     */
    private static final int PICK_ARCHIVE = 1;

    /**
     * Bound in onCreate before install is first called; install and finished only toggle their
     * visibility and text.
     */
    private TextView status;
    private ProgressBar progress;
    private Button start;
    private Button retry;
    /** The one worker that runs DataInstaller; a new run waits until it has ended. */
    Thread worker;

    /** The app's external files folder, or its files folder when there is none. */
    static File resolveDataDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files folder is the fallback; the diagnostics report resolves the same folder.
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installer);
        status = findViewById(R.id.status);
        progress = findViewById(R.id.progress);
        start = findViewById(R.id.start);
        retry = findViewById(R.id.retry);
        // Start hands over to the game activity and finishes the launcher, so Back does not return
        // here.
        start.setOnClickListener(view -> {
            startActivity(new Intent(this, Metin2Activity.class));
            finish();
        });
        // Retry repeats the network or offline path; a null archive means no package was picked.
        retry.setOnClickListener(view -> install(null));
        // The picker's answer comes back in onActivityResult under PICK_ARCHIVE.
        findViewById(R.id.archive).setOnClickListener(view -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip"), PICK_ARCHIVE));
        findViewById(R.id.report).setOnClickListener(view -> StartupDiagnostics.show(this, resolveDataDir(this)));
        // Each creation starts an install straight away, so the data is checked or updated before
        // Start is offered.
        install(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a URI, starts nothing and leaves the screen as it is.
        if (requestCode == PICK_ARCHIVE && resultCode == RESULT_OK && data != null && data.getData() != null)
            install(data.getData());
    }

    @Override
    protected void onDestroy() {
        // The download stops here and resumes from its part file at the next start.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    /** Runs the network install, or with a package the install from it. */
    private void install(Uri archive) {
        // A request while the worker runs is ignored rather than queued, so this activity never
        // runs two installers at once.
        if (worker != null && worker.isAlive()) return;
        start.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        File dataDir = resolveDataDir(this);
        DataInstaller installer = new DataInstaller(dataDir, getFilesDir(), BuildConfig.MOBILE_DATA_URL);
        // A one-element array, because the anonymous listener cannot assign a local; it stays
        // empty when onError is never called.
        String[] error = {""};
        DataInstaller.Progress listener = new DataInstaller.Progress() {
            @Override
            public void onProgress(int chunk, int chunks, long done, long total, String text) {
                // onProgress is called on the worker thread, so view updates are posted to the UI
                // thread.
                runOnUiThread(() -> showProgress(chunk, chunks, done, total, text));
            }

            @Override
            public void onError(String text) {
                error[0] = text;
            }
        };
        worker = new Thread(() -> {
            boolean installed;
            if (archive != null) {
                // try-with-resources closes the picked document whether runArchive returns or
                // throws.
                try (InputStream input = getContentResolver().openInputStream(archive)) {
                    installed = installer.runArchive(input, listener);
                } catch (Exception e) {
                    // A failure to open or read the document becomes the shown error, with the
                    // install counted as failed.
                    listener.onError(e.getMessage());
                    installed = false;
                }
            } else if (BuildConfig.MOBILE_OFFLINE_INSTALL) {
                // Offline-install builds never contact the server; they only verify what is
                // already installed.
                installed = installer.verifyInstalled(listener);
            } else {
                installed = installer.run(listener);
                // Without the server, data that is already installed is checked and played.
                if (!installed && installer.catalogUnreachable && DataInstaller.hasGameData(dataDir))
                    installed = installer.verifyInstalled(listener);
            }
            // Runs after every branch, success or failure, recording the outcome with the
            // installer's version, size and timing counters for the diagnostics report.
            StartupDiagnostics.record(this, "Kurulum " + (installed ? "tamam" : "başarısız")
                    + " version=" + installer.version + " downloaded=" + installer.downloadedBytes
                    + " catalog_ms=" + installer.catalogMillis + " scan_ms=" + installer.scanMillis
                    + " prepare_ms=" + installer.prepareMillis + " commit_ms=" + installer.commitMillis
                    + " total_ms=" + installer.totalMillis);
            // installed is assigned in several branches, so the lambda needs an effectively final
            // copy.
            boolean result = installed;
            runOnUiThread(() -> finished(result, installer, error[0]));
        }, "installer");
        worker.start();
    }

    /**
     * Example: chunk 2 of 3, with 5,242,880 of 10,485,760 bytes done, adds "2 / 3 · 5 / 10 MB"
     * under the text. A total of 1 MiB or less shows no MB figure.
     */
    private void showProgress(int chunk, int chunks, long done, long total, String text) {
        StringBuilder line = new StringBuilder(text);
        if (chunks > 0) line.append("\n").append(chunk).append(" / ").append(chunks);
        if (total > 1_048_576) line.append(" · ").append(done / 1_048_576).append(" / ").append(total / 1_048_576).append(" MB");
        status.setText(line);
        // A total of 0 or less makes the bar indeterminate and leaves its value unchanged.
        progress.setIndeterminate(total <= 0);
        if (total > 0) {
            progress.setMax(1000);
            // The bar counts per mille, so the example above gives 500. The product is computed in
            // long, so large totals do not overflow before the division.
            progress.setProgress((int) (done * 1000 / total));
        }
    }

    private void finished(boolean installed, DataInstaller installer, String error) {
        // The worker can end after the activity is destroyed, for example after onDestroy
        // interrupted it; its views are then left alone.
        if (isDestroyed()) return;
        progress.setVisibility(View.GONE);
        if (installed) {
            // Release notes, when present, are set off by a blank line under the installed
            // message.
            String notes = installer.notes.isEmpty() ? "" : "\n\n" + installer.notes;
            status.setText(getString(R.string.installed, installer.version) + notes);
            start.setVisibility(View.VISIBLE);
        } else {
            status.setText(error);
            // A newer app is needed first: retrying cannot help.
            if (!installer.apkRequired) retry.setVisibility(View.VISIBLE);
        }
    }
}
