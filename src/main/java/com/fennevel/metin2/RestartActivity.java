package com.fennevel.metin2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import java.io.File;

/**
 * Runs in its own process (":restart"), since the game process ends itself: waits for the old
 * game process to end, then opens the game again.
 */
public class RestartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra("game_pid", 0);
        // A pid that is not above 0, or this process itself, is never killed.
        if (pid > 0 && pid != Process.myPid()) {
            File process = new File("/proc/" + pid);
            try {
                for (int waited = 0; process.exists() && waited < 3000; waited += 100) Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (process.exists()) Process.killProcess(pid);
        }
        startActivity(new Intent(this, Metin2Activity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
