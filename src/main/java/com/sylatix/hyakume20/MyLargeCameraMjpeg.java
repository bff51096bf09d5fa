/*
 * Shows one MJPEG camera full screen, either straight from the camera or through a relay server,
 * and can save snapshots and record the shown frames to video. onCreate parses the intent's URL
 * into host, port and path, sizes the GL view to the screen height and builds a CameraStream.
 * After 500 ms it either starts a local SnapshotFetcher or asks the relay to set up; relay
 * progress then arrives as status strings through statusListener. frameLoop asks the renderer to
 * redraw every 50 ms until exiting is set, and back or onDestroy stop the loop, the recording and
 * the view.
 */
package com.sylatix.hyakume20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import app.core.ColorIds;
import app.ids.DrawableIds;
import app.core.IntegerIds;
import app.core.LayoutIds;
import app.core.StringCallback;
import app.core.StringIds;
import app.core.ViewIds;

public class MyLargeCameraMjpeg extends AppCompatActivity {

    /**
     * Timers
     */
    private Handler handler;

    /**
     * Main views
     */
    FrameLayout frameLayout;
    private TextView messageText;
    private ImageView recordIcon;
    private ImageView snapshotIcon;
    private ImageView saveIcon;
    private ImageView blinkIcon;
    private MyGLTextureView glView;
    private SnapshotRenderer renderer;

    /**
     * Classes
     */
    private CameraStream cameraStream;
    private ScreenRecorder recorder;
    private CameraManager helper;

    /**
     * Properties
     */
    private String cameraName;
    private String credentials;
    private String hostPort;
    private SSLContext sslContext;
    private boolean useSsl;
    /**
     * Once true, frameLoop stops reposting itself. It is set on back, in onDestroy, and when
     * requestRender throws.
     */
    private boolean exiting;
    /**
     * True once a fetcher has been started; stopStreamAndFinish clears it before finishing.
     */
    private boolean streaming = false;
    /**
     * Set by the "Setup Complete" status. Until then, each "closing connection" status repeats the
     * relay setup request.
     */
    private boolean setupComplete = false;

    /**
     * Relay properties
     */
    private String user;
    private String pass;
    private boolean relay;
    /**
     * Relay slot placed in the setup URL, so index 3 gives "host:port/setupRelay/3".
     */
    private int index;
    /**
     * Milliseconds from setup completion to starting the relay fetcher, read from the
     * relaySetupDelay resource.
     */
    private int setupDelay;

    /**
     * Dimensions
     */
    private int width;
    private int height;

    private long startTime;
    private TextView nameView;
    private String appName;

    /**
     * Static, and reassigned in each onCreate so HeartbeatTask status strings reach this
     * instance's onStatusMessage.
     */
    private static StringCallback statusListener;

    /**
     * Points the stream at /startRelay with a 10 s timeout. The fetcher is scheduled after
     * setupDelay and frameLoop 2000 ms earlier, so with a setupDelay of 5000 rendering starts at
     * 3000 ms and fetching at 5000 ms.
     */
    private void startRelayStream() {
        cameraStream.setPath("/startRelay");
        cameraStream.setTimeout(10000);
        new Handler(Looper.getMainLooper()).postDelayed(() -> launchStreamTask(), setupDelay);
        new Handler(Looper.getMainLooper()).postDelayed(frameLoop, setupDelay - 2000);
        helper.showStyledToast("Setting up the fullscreen stream", DrawableIds.toastInfo, 1);
    }

    private void launchStreamTask() {
        // This path passes useSsl directly. startLocalStream passes cameraStream.isConnected()
        // instead, which onCreate set to the same value.
        new SnapshotFetcher(this, glView, cameraStream, sslContext, useSsl);
        streaming = true;
        helper.fadeInDelayed(nameView, 1000, 100);
    }

    private void onSnapshotClick(View v) {
        takeSnapshot();
    }

    private void onRecordAreaClick(View v) {
        toggleRecording();
    }

    private void onRecordIconClick(View v) {
        toggleRecording();
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Statuses are matched by exact text. "closing connection" before setup completes sends the
     * same setup request again, so requests repeat until "Setup Complete" arrives. "Encoder Error"
     * ends recording with the failure message.
     */
    private void onStatusMessage(String status) {

        if (status.equals("closing connection") && !setupComplete) {
            String url = String.format(Locale.US, "%s/setupRelay/%d", hostPort, index);
            new HeartbeatTask(this, url, 2000, credentials, statusListener, sslContext, useSsl);
        }

        if (status.equals("Setup Complete")) {
            setupComplete = true;
            startRelayStream();
        }

        if (status.equals("Encoder Error")) {
            stopRecording(false);
        }
    }

    /**
     * First relay setup request, posted 500 ms after onCreate; later retries come from
     * onStatusMessage. The credentials sent are "user:pass".
     */
    private void requestRelaySetup() {
        String url = String.format(Locale.US, "%s/setupRelay/%d", hostPort, index);
        new HeartbeatTask(this, url, 2000, credentials, statusListener, sslContext, useSsl);
    }

    private void startLocalStream() {
        new SnapshotFetcher(this, glView, cameraStream, sslContext, cameraStream.isConnected());
        streaming = true;
        helper.fadeInDelayed(nameView, 1000, 500);
        // Called directly rather than posted, so the first redraw happens now and the loop then
        // repeats every 50 ms.
        frameLoop.run();
    }

    private void saveSnapshot(Bitmap bmp) {
        helper.saveSnapshot(bmp, cameraStream, saveIcon, appName, true);
    }

    private void showOverlay() {
        messageText.setText("");
        messageText.setVisibility(View.VISIBLE);
    }

    private void hideOverlay() {
        messageText.setVisibility(View.GONE);
    }

    private void takeSnapshot() {
        cameraStream.setName(cameraName);
        // The frame is read before the flash starts. Saving is posted to the main looper, so it
        // runs only after this click handler returns.
        Bitmap bmp = glView.getBmp();
        helper.flashImage(snapshotIcon, DrawableIds.snapshotFlash);
        new Handler(Looper.getMainLooper()).post(() -> saveSnapshot(bmp));
    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // Android 11 and later use the insets controller; older versions fall back to system UI
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().getInsetsController().hide(WindowInsets.Type.statusBars()); // hide status bar
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        }
    }

    private final boolean debugEnabled = false;


    /**
     * The GL view only draws when asked, so this loop is what makes new frames appear on screen.
     */
    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            // Clearing pending posts here does not end the loop by itself: the finally block still
            // reposts unless exiting is set.
            if (!streaming) {
                handler.removeCallbacks(frameLoop);
            }
            try {
                renderer.requestRender();
            } catch (Exception e) {
                helper.logWarning("Ran into a problem!");
                // A renderer failure sets exiting, so this pass is the last.
                exiting = true;
            } finally {
                // 50 ms between redraws, about 20 per second.
                int delay = 50;
                if (!exiting) {
                    handler.postDelayed(frameLoop, delay);
                }
            }
        }
    };

    private void startRecording() {
        LinearLayout panel = findViewById(ViewIds.recordPanel);
        panel.setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();
        helper.setImageResource(recordIcon, DrawableIds.recordActive);
        new Handler(Looper.getMainLooper()).postDelayed(() -> showOverlay(), 500);
        cameraStream.setName(cameraName);
        // The recorder gets the source width and height fields, not the screen-scaled size used by
        // the view.
        recorder.configure(width, height, cameraStream.getSnapshot(), cameraStream.getName());
        blinkIcon.setVisibility(View.VISIBLE);
        // The running flag must be set before recordTimer.run, because the timer only reposts
        // itself while the recorder is running.
        recorder.setRunning(true);
        recorder.start();
        recordTimer.run();
    }

    /**
     * Clears streaming and pauses rendering before finishing. finish is delayed by 1000 ms for a
     * relay or by the finishDelay resource otherwise, so a result set right after this call still
     * applies. A relay also gets a stopRelay request on the stream's host and port with a 10 s
     * timeout.
     */
    private void stopStreamAndFinish() {
        /** Boolean used to kill frame loop */
        streaming = false;
        if (recorder.isRunning()) { // Stop recording if the recorder is running
            stopRecording(true);
        }
        glView.pauseRendering();
        if (relay) { // does this concern a relay stream?
            String message = String.format(Locale.US, helper.getStringRes(StringIds.stoppingRelayFormat), helper.quote(cameraName));
            helper.showStyledToast(message, DrawableIds.toastInfo, 0);
            String url = String.format(Locale.US, "%s:%d/stopRelay", cameraStream.getHost(), cameraStream.getPort());
            new HeartbeatTask(this, url, 10000, helper.formatCameraKey(cameraStream), statusListener, sslContext, cameraStream.isConnected());
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1000);
        } else {
            long stopDelay = helper.getIntRes(IntegerIds.finishDelay);
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, stopDelay);
        }
    }

    /**
     * Clearing the running flag lets recordTimer stop on its next tick, and that tick also hides
     * the blink icon. Passing false, as the "Encoder Error" status does, shows an error toast
     * instead of the saved path.
     */
    private void stopRecording(boolean success) {
        LinearLayout panel = findViewById(ViewIds.recordPanel);
        panel.setVisibility(View.GONE);
        helper.setImageResource(recordIcon, DrawableIds.recordIdle);
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideOverlay(), 500);
        recorder.setRunning(false);
        blinkIcon.setVisibility(View.INVISIBLE);
        if (success) {
            String path = recorder.getOutputPath();
            String message = String.format(Locale.US, "Video saved to: %s", path);
            helper.showSnackbar(message);
        } else {
            helper.showStyledToast("Problem configuring the h.264 video encoder. Video recording canceled", DrawableIds.toastError, 0);
        }
    }

    private void toggleRecording() {
        if (recorder.isRunning()) {
            stopRecording(true);
        } else {
            startRecording();
        }
    }

    @Override
    public void onBackPressed() {
        // exiting is set and frameLoop's posts are removed first, so the loop cannot post again.
        // The CANCELED result with data "LARGE" is set while finish is still pending.
        exiting = true;
        handler.removeCallbacks(frameLoop);
        stopStreamAndFinish();
        Intent intent = new Intent();
        intent.setData(Uri.parse("LARGE"));
        setResult(Activity.RESULT_CANCELED, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        helper = new CameraManager(this);
        String fileString = helper.getStringRes(StringIds.prefsName);
        SharedPreferences sharedpreferences = getSharedPreferences(fileString, Context.MODE_PRIVATE);
        appName = intent.getStringExtra("APP_NAME");
        cameraName = intent.getStringExtra("NAME");
        String url = intent.getStringExtra("URL");
        int width = intent.getIntExtra("WIDTH", 0);
        int height = intent.getIntExtra("HEIGHT", 0);
        user = intent.getStringExtra("USER");
        pass = intent.getStringExtra("PASS");
        relay = intent.getBooleanExtra("RELAY", false);
        index = intent.getIntExtra("INDEX", 0);
        useSsl = intent.getBooleanExtra("SSL", false);
        /** Timeout preference */
        int timeout = sharedpreferences.getInt("Network_Timeout", 800);
        handler = new Handler(Looper.getMainLooper());
        /** Remove action and status bars */
        hideSystemUi();
        setContentView(LayoutIds.activityLargeCamera);
        helper.setAnchorView(findViewById(ViewIds.snackbarAnchor));
        boolean customFont = helper.getStringRes(StringIds.useCustomFont).equals("yes");
        glView = findViewById(ViewIds.glTextureView);
        renderer = new SnapshotRenderer(MyLargeCameraMjpeg.this, glView);
        glView.setEGLContextClientVersion(2); // Use OpenGL ES 2.0
        glView.setRenderer(renderer); // Setting an OpenGL renderer
        // Render only when there is a change in the drawing data
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        /** Setup video recording */
        frameLayout = findViewById(ViewIds.videoFrame);
        recordIcon = findViewById(ViewIds.recordButton);
        snapshotIcon = findViewById(ViewIds.snapshotButton);
        saveIcon = findViewById(ViewIds.savedIcon);
        blinkIcon = findViewById(ViewIds.recordingIndicator);
        messageText = findViewById(ViewIds.recordTime);
        ImageView backIcon = findViewById(ViewIds.backButton);
        helper.fadeInDelayed(findViewById(ViewIds.fadeOverlay), 1000, 1000);
        recorder = new ScreenRecorder(this);
        recorder.setGlView(glView);
        // Both buttons start hidden and appear only when the Record_Video and Save_Snapshot
        // preferences are on.
        recordIcon.setVisibility(View.GONE);
        snapshotIcon.setVisibility(View.GONE);
        /** Check to see if the video record preference is set to true */
        if (sharedpreferences.getBoolean("Record_Video", false)) {
            recordIcon.setVisibility(View.VISIBLE);
        }
        boolean saveEnabled = sharedpreferences.getBoolean("Save_Snapshot", false);
        LinearLayout panel = findViewById(ViewIds.recordPanel);
        if (saveEnabled) {
            snapshotIcon.setVisibility(View.VISIBLE);
        }
        snapshotIcon.setOnClickListener(v -> onSnapshotClick(v));
        panel.setOnClickListener(v -> onRecordAreaClick(v));
        recordIcon.setOnClickListener(v -> onRecordIconClick(v));
        backIcon.setOnClickListener(v -> onBackClick(v));
        helper.setActivity(MyLargeCameraMjpeg.this);
        int[] screenSize = helper.getScreenSize(MyLargeCameraMjpeg.this);
        float windowH = screenSize[1];
        this.width = width;
        this.height = height;
        // Keeps the source aspect ratio at full screen height. For example, a 640x480 source on a
        // 1080-pixel-high screen gives ratio 1.333, so the view is 1440 by 1080.
        float refRatio = (float) width / (float) height;
        width = (int)(windowH * refRatio);
        height = (int)windowH; // scale width and height to gl displayed texture
        nameView = findViewById(ViewIds.cameraName); //main label
        nameView.setText(cameraName);
        if (customFont) {
            String fontPath = String.format(Locale.US, "fonts/%s", helper.getStringRes(StringIds.customFontFile));
            Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);
            nameView.setTypeface(typeface);
        }
        nameView.setVisibility(View.GONE);
        credentials = String.format(Locale.US, "%s:%s", user, pass);
        /** Extract host name and build uri */
        Objects.requireNonNull(url);
        url = url.replace("http://", "http:++");
        int slashIndex = url.indexOf("/");
        url = url.replace("http:++", "http://");
        /** Host name and port */
        hostPort = url.substring(0, slashIndex).replace("http://", "");
        /** Enable SSL */
        if (useSsl) {
            sslContext = helper.createTrustContext();
            // This adds one character after slashIndex was taken. The path search below therefore
            // starts at slashIndex rather than using it, and still finds the path's slash at 22.
            url = url.replace("http:", "https:");
        }
        /** Parse the host name two part string for host and port */
        String[] hostInfo = TextUtils.split(hostPort, ":");
        String host = hostInfo[0];
        // a url without a port: a relay server's at its scheme's port, as its requests go; a camera at the default MJPEG port
        int port = hostInfo.length > 1 ? Integer.parseInt(hostInfo[1])
                : relay ? (useSsl ? 443 : 80) : sharedpreferences.getInt("Default_Mjpeg_Port", 8080);
        this.setupDelay = getApplicationContext().getResources().getInteger(IntegerIds.relaySetupDelay);
        String path = url.substring(url.indexOf("/", slashIndex));
        recorder.setUseTextureView(false);
        statusListener = message -> onStatusMessage(message);
        /** Create camera object and set objects properties  */
        cameraStream = new CameraStream("CAMLARGE", host, port, path, user, pass, "LIST_0", 0, "MJPEG", false);
        // The connected flag carries useSsl; startLocalStream and the stopRelay request read it
        // back as their TLS choice.
        cameraStream.setConnected(useSsl);
        cameraStream.setWidth(width);
        cameraStream.setHeight(height);
        cameraStream.setTimeout(timeout);
        streaming = true; //keeps the frame loop running
        renderer.setSize(width, height);
        glView.getLayoutParams().width = width;
        glView.getLayoutParams().height = height;
        // Fills the view with the background color at the scaled size until the first frame
        // arrives.
        glView.setBmp(renderer.createColorBitmap(width, height, helper.getColor(ColorIds.streamBackground)));
        // Both paths wait 500 ms before their first network step.
        if (relay) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> requestRelaySetup(), 500);
        } else {
            cameraStream.setBoundary("ignore");
            new Handler(Looper.getMainLooper()).postDelayed(() -> startLocalStream(), 500);
        }
    }

    @Override
    protected void onDestroy() {
        // back pressed or not, the frame loop, the record timer and the recording end with the view
        exiting = true;
        handler.removeCallbacks(frameLoop);
        recorder.setRunning(false);
        glView.stopStream();
        super.onDestroy();
    }

    /**
     * Runs every 500 ms while recording and toggles the blink icon each tick.
     */
    private Runnable recordTimer = new Runnable() {
        @Override public void run() {
            try {
                long now = System.currentTimeMillis();
                long duration = now - startTime;
                String timeString = helper.formatDuration(duration);
                if (recorder.isRunning()) {
                    // Text is only written when the icon turns visible, so the elapsed time
                    // updates once a second. For example, a duration of 12500 ms is written on the
                    // tick that shows the icon.
                    if (blinkIcon.getVisibility() == View.INVISIBLE) {
                        messageText.setText(timeString);
                        blinkIcon.setVisibility(View.VISIBLE);
                    } else {
                        blinkIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } finally {
                // Rescheduling stops once the recorder is no longer running, leaving the blink
                // icon hidden.
                if (recorder.isRunning()) {
                    new Handler(Looper.getMainLooper()).postDelayed(recordTimer, 500);
                } else {
                    blinkIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    };
}
