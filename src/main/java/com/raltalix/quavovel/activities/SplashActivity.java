/*
 * Launcher screen that shows the app icon while a worker thread downloads all content and fetches
 * the push provider. It then opens home on the UI thread and finishes itself, so back does not
 * return to it.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.synchro.ContentDownloader;

/**
 * Launcher: downloads the event's content off the main thread, then opens the home screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher);
        setContentView(logo);

        new Thread(() -> {
            // Blocking call on the worker thread, so home opens only after it returns.
            ContentDownloader.downloadAll(this, false, true);
            ((Quavovel) getApplicationContext()).getPushProvider();
            runOnUiThread(() -> {
                startActivity(new Intent(this, HomeActivity.class));
                // Finishing here removes the splash screen from the back stack.
                finish();
            });
        }, "splash").start();
    }
}
