/*
 * Plays a video from the app's raw resources, with the standard playback controls anchored to the
 * video view, and starts it as soon as the screen is created.
 */
package com.zenmeria.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenmeria.R;

/**
 * Plays the app's tutorial video.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        VideoView video = findViewById(R.id.videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        // An android.resource URI made of the package name and the resource id lets VideoView read
        // the raw resource directly.
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial));
        video.start();
    }
}
