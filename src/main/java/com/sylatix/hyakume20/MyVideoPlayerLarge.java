/*
 * Plays a saved video, either a local file or a remote temporary copy, full screen in a VideoView
 * with a MediaController. onCreate reads the path, hides the status bar, picks the title and
 * preview icon by screen orientation, and hands the path to the player. When the player reports
 * prepared, applyVideoLayout sizes the view to the screen and playback starts one second later.
 * Back sets a CANCELED result with data "LARGE", and stopAndFinish cancels the pending start,
 * stops playback and finishes.
 */
package com.sylatix.hyakume20;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.core.ColorIds;
import app.ids.DrawableIds;
import app.core.LayoutIds;
import app.core.ViewIds;

public class MyVideoPlayerLarge extends AppCompatActivity {

    private VideoView videoView;
    private int videoWidth;
    private int videoHeight;
    private TextView portraitTitle;
    private TextView landscapeTitle;
    private ImageView previewIcon;
    private String videoPath;
    private String fileName;
    private String remoteName;
    private CameraManager helper;
    /**
     * Set when the path contains "tmpVideo"; the title then comes from REMOTE_NAME instead of the
     * file name.
     */
    private boolean isRemote = false;
    /**
     * Holds the delayed playback start, so stopAndFinish can cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Applies layout transformation to video view
     */
    private void applyVideoLayout() {
        helper.setActivity(this);
        int[] screenSize = helper.getScreenSize(this);
        float windowW = screenSize[0];
        float windowH =  screenSize[1]; // landscape
        videoHeight = (int)windowH;
        float windowRatio = windowW / windowH;
        // windowH times windowW/windowH gives back windowW up to float rounding. A 2400x1080
        // screen thus gives a 2400 by 1080 view that fills the screen.
        videoWidth = (int)(windowH * windowRatio);
        videoView.getLayoutParams().width = videoWidth;
        videoView.getLayoutParams().height = videoHeight;
        if (videoWidth > videoHeight) {
            landscapeTitle.setVisibility(View.VISIBLE);
        } else {
            portraitTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs a video playback error and leaves the player to show its error dialog
     */
    private static boolean onVideoError(MediaPlayer videoMp, int what, int extra) {
        Log.w("SNAPSHOT", "Error!");
        return false;
    }

    private void startPlayback() {
        videoView.start();
    }

    /**
     * video ready callback listener
     */
    private void onVideoPrepared(MediaPlayer mp) {
        // Portrait videos also get the preview icon hidden.
        if (mp.getVideoHeight() > mp.getVideoWidth()) {
            previewIcon.setVisibility(View.GONE);
        }
        applyVideoLayout();
        // Posted on the shared handler so stopAndFinish can cancel it before it runs.
        handler.postDelayed(() -> startPlayback(), 1000);
    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        }
    }

    private void setupVideo() {
        videoView.setVideoPath(videoPath);
        // A path with no slash gives -1, so the whole path becomes the name;
        // "/sdcard/Movies/clip.mp4" gives "clip.mp4".
        int index = videoPath.lastIndexOf("/");
        if (!isRemote) {
            fileName = videoPath.substring(index + 1);
        }
        if (isRemote) {
            // Strips the "remote:" tag, so "remote:Porch" is shown as "Porch".
            portraitTitle.setText(remoteName.replace("remote:", ""));
            landscapeTitle.setText(remoteName.replace("remote:", ""));
        } else {
            portraitTitle.setText(fileName);
            landscapeTitle.setText(fileName);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before stopAndFinish calls finish, so it is the one returned.
        Intent intent = new Intent();
        intent.setData(Uri.parse("LARGE"));
        setResult(Activity.RESULT_CANCELED, intent);
        stopAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();
        helper = new CameraManager(getApplicationContext());
        videoPath = startIntent.getStringExtra("VIDEOPATH");
        remoteName = startIntent.getStringExtra("REMOTE_NAME");
        if (videoPath.contains("tmpVideo")) {
            isRemote = true;
        }
        setContentView(LayoutIds.activityVideoPlayer);
        hideSystemUi();
        helper.setActivity(MyVideoPlayerLarge.this);
        int[] screenSize = helper.getScreenSize(MyVideoPlayerLarge.this);
        float windowH =  screenSize[1]; // landscape
        videoHeight = (int)windowH;
        // The final view size is set by applyVideoLayout once the video is prepared.
        float videoRatio = (float)videoWidth / (float)videoHeight;
        videoWidth = (int)(windowH * videoRatio);
        Toolbar myToolbar = findViewById(ViewIds.toolbar);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this, ColorIds.toolbarTitle));
        myToolbar.setTitle("Saved Video");
        myToolbar.setVisibility(View.INVISIBLE);
        videoView = findViewById(ViewIds.videoView);
        portraitTitle = findViewById(ViewIds.portraitTitle);
        landscapeTitle = findViewById(ViewIds.landscapeTitle);
        previewIcon = findViewById(ViewIds.previewIcon);
        // The title and preview drawable are chosen by the screen's current orientation.
        if (screenSize[0] > screenSize[1]) {
            landscapeTitle.setVisibility(View.VISIBLE);
            previewIcon.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.previewLandscape));
        } else {
            portraitTitle.setVisibility(View.VISIBLE);
            previewIcon.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.previewPortrait));
        }
        previewIcon.setVisibility(View.GONE);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        setupVideo();
        videoView.setOnErrorListener((videoMp, what, extra) -> onVideoError(videoMp, what, extra));
        videoView.setOnPreparedListener((mp) -> onVideoPrepared(mp));
    }

    public void stopAndFinish() {
        // Removes every pending message, including the delayed start, which would otherwise run
        // against the videoView nulled below.
        handler.removeCallbacksAndMessages(null);
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView = null;
        finish();
    }
}
