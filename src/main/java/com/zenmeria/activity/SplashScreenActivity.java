/*
 * Shows a full-screen image for about half a second on a background thread, then opens the main
 * screen. Finishing the splash keeps it off the back stack.
 */
package com.zenmeria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.zenmeria.R;

public class SplashScreenActivity extends AppCompatActivity {

    ImageView imageView;

    Thread splashThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        imageView = findViewById(R.id.splash);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        splashThread = new Thread() {
            @Override
            public void run() {
                int waited = 0;
                // Five 100 ms sleeps make the 500 ms wait; waited only grows after a sleep
                // completes.
                while (waited < 500) {
                    try {
                        sleep(100);
                        waited += 100;
                    } catch (InterruptedException e) {
                        // an interrupted sleep is simply retried
                    } catch (Throwable e) {
                        // On any other error the splash is closed before the error is rethrown, so
                        // the main screen is never started.
                        finish();
                        throw e;
                    }
                }
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(i);
                // Finishing means Back from the main screen does not return to the splash.
                finish();
            }
        };
        splashThread.start();
    }
}
