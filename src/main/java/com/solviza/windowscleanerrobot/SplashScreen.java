/*
 * Opens with a portrait splash screen that has no title bar, then uses a Timer task to start
 * MainActivity and finish itself.
 */
package com.solviza.windowscleanerrobot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a portrait splash without a title bar, then opens MainActivity after 3000 ms unless the
 * splash is left first.
 */
public class SplashScreen extends Activity {
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window features must be requested before setContentView, which is why this call comes
        // before the layout is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splashscreen);
        TimerTask tarea = new TimerTask() {
            // This runs on the Timer's background thread; startActivity may be called from there.
            public void run() {
                Intent intent = new Intent().setClass(SplashScreen.this, MainActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so back from MainActivity does
                // not return to it.
                finish();
            }
        };

        timer = new Timer();
        timer.schedule(tarea, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer drops the task if it has not run yet.
        timer.cancel();
    }


}
