/*
 * Splash screen shown at app launch. On the very first run it records a flag in private
 * preferences and sends a one-time download event. If the app packs a drawable named splash, it is
 * shown for SPLASH_TIMEOUT before the main activity opens. Otherwise the main activity opens at
 * once. In both cases this activity finishes, so it is not left on the back stack.
 */
package com.symerex.minecraft.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.symerex.minecraft.R;
import com.symerex.minecraft.analytics.CtgAnalyticsHelper;
import com.tortaza.sdk.analytics.EventTracker;

import java.util.Timer;
import java.util.TimerTask;

public class CtgLaunchActivity extends Activity {

    /**
     * Delay in milliseconds before the main screen opens.
     */
    private static final int SPLASH_TIMEOUT = 3000;
    private SharedPreferences settings;
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_activity);

        settings = getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        // Get first run
        doFirstRun();

        ImageView splashImage = (ImageView)findViewById(R.id.splash);
        // getIdentifier returns 0 when no drawable named splash exists, which selects the no-delay
        // branch.
        if (getResources().getIdentifier("splash", "drawable", getPackageName()) != 0) {
            splashImage.setImageResource(getResources().getIdentifier("splash", "drawable", getPackageName()));

            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread after the delay, not on the UI thread.
                    nextActivity(new Intent(CtgLaunchActivity.this, CtgMainActivity.class));
                }
            };
            timer = new Timer();
            // A single one-shot task. onDestroy cancels it if the activity goes away first.
            timer.schedule(task, SPLASH_TIMEOUT);
        } else {
            nextActivity(new Intent(CtgLaunchActivity.this, CtgMainActivity.class));
        }
    }

    private void nextActivity(final Intent intent) {
        // Finishing before starting the next activity means Back from the main screen does not
        // return to the splash.
        finish();
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left during the delay, by Back or a rotation, opens nothing.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void doFirstRun() {
        // The default of true makes a missing key count as a first run. Storing false makes the
        // DOWNLOAD event fire only once per preferences file.
        if (settings.getBoolean("isFirstRun", true)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isFirstRun", false);
            // commit writes synchronously, so the flag is on disk before the event is sent.
            editor.commit();

            EventTracker.getInstance(this).sendEvent(EventTracker.Event.DOWNLOAD, CtgAnalyticsHelper.constructParams(this));
        }
    }

}
