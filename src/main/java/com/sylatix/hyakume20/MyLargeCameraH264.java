/*
 * Plays one camera's H.264 stream full screen, either straight over RTSP or through a relay
 * server, with snapshot, record and close controls. onCreate parses the intent and builds the
 * CameraStream. Once the TextureView's surface exists, startStreaming hands camera, view and
 * surface to the RtspStreamer. In relay mode a FrameSocketClient feeding the same streamer is
 * opened, and two seconds later a setupRelay request starts a handshake answered in onRelayStatus.
 * The ScreenRecorder's running flag drives the record toggle and the blinking timer, and back or
 * close both end in stopAndExit.
 */
package com.sylatix.hyakume20;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import app.core.MenuItem;
import app.core.ViewerIds;
import app.core.IntegerIds;
import app.core.ViewerLayoutIds;
import app.core.ResultCallback;
import app.core.StringCallback;
import app.core.StringIds;
import app.core.ViewIds;

public class MyLargeCameraH264 extends AppCompatActivity {

    private CameraManager helper;
    private ImageView snapshotButton;
    private ImageView thumbnailView;
    private ImageView blinkIndicator;
    private ImageView recordButton;
    private ScreenRecorder recorder;
    private boolean isH264;
    private final boolean isDestroyed = false;
    private Surface surface;

    private RtspStreamer stream;

    private String appName;

    private String cameraName;
    private String username;
    private String password;
    private boolean isRelay;
    private boolean isConfigured = false;
    /**
     * Latched when the relay reports "Setup Complete"; until then a "closing connection" status
     * re-sends the setup request.
     */
    private boolean setupComplete = false;
    /**
     * Holds "user:pass" built in onCreate and is sent with every setupRelay request.
     */
    private String credentials;
    private TextureView textureView;
    /**
     * Hold the stream's native size from the intent, not the scaled view size, and are what the
     * recorder is configured with.
     */
    private int videoWidth;
    private int videoHeight;
    private FrameSocketClient relaySocket;
    /**
     * Wall-clock milliseconds when recording began; blinkRunnable subtracts it to show the elapsed
     * time.
     */
    private long recordStartTime;
    private CameraStream camera;
    private int cameraIndex;
    private String hostAddress;
    private String relayMode;
    private TextView statusText;
    private TextView titleView;
    private SharedPreferences prefs;
    private SSLContext sslContext;
    private boolean useSsl;
    /**
     * Null until onCreate assigns it, which happens before the delayed relay setup can run.
     */
    private StringCallback statusCallback = null;

    /**
     * Reschedules itself every 500 ms on the main thread while recording, and writes the elapsed
     * time only on ticks that make the indicator visible, so the text changes about once a second.
     * startRecording shows the indicator before the first run, so that run hides it and the first
     * time appears 500 ms later. Once the recorder stops, the finally block stops rescheduling and
     * hides the indicator.
     */
    private final Runnable blinkRunnable = new Runnable() {
        public void run() {
            try {

                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - recordStartTime;
                String formattedTime = helper.formatDuration(elapsedTime);

            if (recorder.isRunning()) {
                if (blinkIndicator.getVisibility() == View.INVISIBLE) {
                    statusText.setText(formattedTime);
                    blinkIndicator.setVisibility(View.VISIBLE);
                } else
                    blinkIndicator.setVisibility(View.INVISIBLE);

            }

        }
            finally {
                if (recorder.isRunning()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                } else
                    blinkIndicator.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Reached only after "Setup Complete"; it points the camera at the startRelay path with a
     * 10-second timeout.
     */
    private void startRelay() {
        camera.setPath("/startRelay");
        camera.setTimeout(10000);
        helper.showStyledToast("Setting up the fullscreen stream", ViewIds.infoIcon, 1);
    }

    /**
     * Called through the RtspStreamer callback; only a "Client Ready" title is forwarded over the
     * relay socket, and other titles are ignored.
     */
    private void onClientReadyEvent(MenuItem event) {

        if (event.title.equals("Client Ready")) {
            relaySocket.send("Client Ready");
            helper.logWarning("Rtps Client Ready");
        }
    }

    private void onSnapshotClick(View view) {

        takeSnapshot();

    }

    private void onOverlayClick(View view) {

        toggleRecording();

    }

    private void onRecordClick(View view) {

        toggleRecording();

    }

    private void onCloseClick(View view) {

        onBackPressed();

    }

    /**
     * Matches exact status strings, and any other string does nothing. "closing connection" before
     * setup completes re-sends the same request as startRelaySetup. "Setup Complete" latches
     * setupComplete and starts the relay. "Encoder Error" ends a recording with the failure
     * message.
     */
    private void onRelayStatus(String message) {

        if (message.equals("closing connection")) {
            if (!setupComplete) {
                String url = String.format(Locale.US, "%s/setupRelay/%d", hostAddress, cameraIndex);
                new RelayRequestTask(this, url, 2000, credentials, statusCallback, sslContext, useSsl);
            }
        }

        if (message.equals("Setup Complete")) {
            setupComplete = true;
            startRelay();
        }

        if (message.equals("Encoder Error")) {
            stopRecording(false);
        }
    }

    /**
     * Posted 2000 ms after the relay socket connects; the request uses a 2000 ms timeout and
     * reports back through statusCallback.
     */
    private void startRelaySetup() {
        helper.logWarning("Starting Relay");
        String url = String.format(Locale.US, "%s/setupRelay/%d", hostAddress, cameraIndex);
        new RelayRequestTask(this, url, 2000, credentials, statusCallback, sslContext, useSsl);
    }

    private void saveSnapshot(Bitmap bitmap) {

        helper.saveSnapshot(bitmap, camera, thumbnailView, appName, true);

    }

    private void showStatusText() {

        // Cleared so no stale duration shows before the first blink tick writes one.
        statusText.setText("");
        statusText.setVisibility(View.VISIBLE);

    }

    private void hideStatusText() {

        statusText.setVisibility(View.GONE);

    }

    /**
     * Grabs the TextureView's current frame synchronously, so the image matches the moment of the
     * tap. Saving is posted to the main looper, so it runs after this click handler returns.
     */
    private void takeSnapshot() {
        camera.setName(cameraName);

        Bitmap bitmap = textureView.getBitmap();
        helper.flashImage(snapshotButton, ViewIds.snapshotFlash);

        new Handler(Looper.getMainLooper()).post(() -> saveSnapshot(bitmap));
    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.hide(WindowInsets.Type.statusBars());

        } else {

            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * The recorder is configured with the native stream size and camera name before its running
     * flag is set. The flag must be on before blinkRunnable.run, or its first pass would stop
     * rescheduling.
     */
    private void startRecording() {

        findViewById(ViewerIds.recordingOverlay).setVisibility(View.VISIBLE);
        recordStartTime = System.currentTimeMillis();



        helper.setImageResource(recordButton, ViewIds.recordOn);

        new Handler(Looper.getMainLooper()).postDelayed(this::showStatusText, 500);

        camera.setName(cameraName);
        recorder.configure(videoWidth, videoHeight, camera.getSnapshot(), camera.getName());
        blinkIndicator.setVisibility(View.VISIBLE);
        recorder.setRunning(true);
        recorder.start();

//blink and track the duration text
        blinkRunnable.run();

    }

    private void stopAndExit() {

        isConfigured = false;

        if (recorder.isRunning()) {
            stopRecording(true);
        }

        stream.sendTeardown();

        if (isRelay) {
            String msg = String.format(Locale.US, helper.getStringRes(StringIds.stoppingRelayFormat), helper.quote(cameraName));
            helper.showStyledToast(msg, ViewIds.infoIcon, 0);

            String url = String.format(Locale.US, "%s:%d/stopRelay", camera.getHost(), camera.getPort());
            new RelayRequestTask(this, url, 10000, helper.formatCameraKey(camera), statusCallback, sslContext, camera.isConnected());

            new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1000);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, helper.getInteger(IntegerIds.finishDelay));
        }
    }

    /**
     * A true argument means a normal stop and shows the output path; false comes from "Encoder
     * Error" and shows an error toast instead. Clearing the running flag ends the blink loop on
     * its next tick.
     */
    private void stopRecording(boolean success) {

        findViewById(ViewerIds.recordingOverlay).setVisibility(View.INVISIBLE);
        helper.setImageResource(recordButton, ViewIds.recordOff);

        new Handler(Looper.getMainLooper()).postDelayed(this::hideStatusText, 500);

        recorder.setRunning(false);
        blinkIndicator.setVisibility(View.GONE);

        if (success) {
            String msg = String.format(Locale.US, "Video saved to: %s", recorder.getOutputPath());
            helper.showSnackbar(msg);
        } else {
            helper.showStyledToast("Problem configuring the h.264 video encoder. Video recording canceled", ViewIds.errorIcon, 0);
        }
    }

    /**
     * The record button and the recording overlay both call this, and the recorder's running flag
     * is the only toggle state.
     */
    private void toggleRecording() {

        if (recorder.isRunning()) {
            stopRecording(true);
        } else {
            startRecording();
        }
    }

    /**
     * Called from onSurfaceTextureAvailable, so surface is set by then. relayMode has already been
     * forced to "CLIENT" or "NONE" in onCreate. The port is the Default_Rtp_Port preference or the
     * resource default.
     */
    void startStreaming() {

        helper.fadeInDelayed(titleView, 1000, 1000);

        int port = prefs.getInt("Default_Rtp_Port", helper.getInteger(IntegerIds.defaultRtpPort));
        stream.setMode(relayMode);
        stream.start(camera, textureView, surface, port);

    }

    /**
     * Super is not called; the result is set and stopAndExit's delayed finish closes the activity.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.setData(Uri.parse("LARGE"));
        setResult(RESULT_CANCELED, data);

        stopAndExit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        helper = new CameraManager(this);

//hydrate user settings - or the defaults if user hasn't saved
        prefs = getSharedPreferences(
                helper.getStringRes(StringIds.prefsName), MODE_PRIVATE);

//get data from the intent
        appName = intent.getStringExtra("APP_NAME");
        cameraName = intent.getStringExtra("NAME");
        String url = intent.getStringExtra("URL");
        // These locals shadow the fields: the fields keep the native size, and the locals are
        // scaled below to fill the screen height.
        int videoWidth = intent.getIntExtra("WIDTH", 0);
        int videoHeight = intent.getIntExtra("HEIGHT", 0);
        username = intent.getStringExtra("USER");
        password = intent.getStringExtra("PASS");
        String type = intent.getStringExtra("CAMTYPE");
        isRelay = intent.getBooleanExtra("RELAY", false);
        cameraIndex = intent.getIntExtra("INDEX", 0);
        relayMode = intent.getStringExtra("CLIENT");
        useSsl = intent.getBooleanExtra("SSL", false);

        // Only the exact type "H264" creates the streamer and the texture listener; Objects.equals
        // tolerates a missing extra.
        isH264 = Objects.equals(type, "H264");

        ResultCallback callback;
        callback = (MenuItem event) -> MyLargeCameraH264.this.onClientReadyEvent(event);
        // The Network_Timeout preference, 800 ms by default, becomes the camera's timeout.
        int netTimeout = prefs.getInt("Network_Timeout", 800);

// hide system bars
        hideSystemUi();

        setContentView(ViewerLayoutIds.largeCameraH264);

        helper.setAnchorView(findViewById(ViewerIds.rootLayout));

        // The custom font is used only when the resource is exactly "yes".
        boolean customFont = helper.getStringRes(StringIds.useCustomFont).equals("yes");


        if (isH264) {
            stream = new RtspStreamer(this, callback, textureView);
            textureView = findViewById(ViewerIds.textureView);
            TextureView.SurfaceTextureListener mSurfaceTextureListener;

            mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    if (isH264) {
                        // Wraps the SurfaceTexture in the Surface handed to the streamer;
                        // streaming starts only once it exists.
                        MyLargeCameraH264.this.surface = new Surface(surface);

                        startStreaming();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    return;
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
                    return;
                }
            };

            textureView.getSurfaceTexture();
            textureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }

        recordButton = findViewById(ViewerIds.recordButton);
        snapshotButton = findViewById(ViewerIds.snapshotButton);
        thumbnailView = findViewById(ViewerIds.thumbnail);
        blinkIndicator = findViewById(ViewerIds.blinkIndicator);
        ImageView closeButton = findViewById(ViewerIds.closeButton);
        statusText = findViewById(ViewerIds.statusText);

        recorder = new ScreenRecorder(this);
        recorder.setTextureView(textureView);
        recorder.setFrameStream(stream);

        View titleView1 = findViewById(ViewerIds.overlayTitle);
        helper.fadeInDelayed(titleView1, 1000, 1000);

//buttons
        recordButton.setVisibility(View.GONE);
        snapshotButton.setVisibility(View.GONE);

        if (prefs.getBoolean("Record_Video", false)) {
            recordButton.setVisibility(View.VISIBLE);
        }

        if (prefs.getBoolean("Save_Snapshot", false)) {
            snapshotButton.setVisibility(View.VISIBLE);
        }

        LinearLayout overlayLayout = findViewById(ViewerIds.recordingOverlay);

        snapshotButton.setOnClickListener(this::onSnapshotClick);

        overlayLayout.setOnClickListener(this::onOverlayClick);

        recordButton.setOnClickListener(this::onRecordClick);

        closeButton.setOnClickListener(this::onCloseClick);

        helper.setActivity(this);

// Fill the screen. Keep aspect ratio.
        int[] screenSize = helper.getScreenSize(this);
        // For example, 1280x720 on a 1080-pixel-tall screen gives aspect 1.777 and a size of
        // 1920x1080, applied to the camera and textureView below.
        float aspect = (float) videoWidth / (float) videoHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        videoHeight = screenSize[1];
        videoWidth = (int) (videoHeight * aspect);


        titleView = findViewById(ViewerIds.cameraTitle);
        titleView.setText(cameraName);

        if (customFont) {

            String path = String.format(Locale.US, "fonts/%s", helper.getStringRes(StringIds.customFontFile));
            Typeface typeface = Typeface.createFromAsset(getAssets(), path);
            titleView.setTypeface(typeface);
        }

        // Hidden here; it fades in below for direct streams or in startStreaming.
        titleView.setVisibility(View.GONE);

        credentials = String.format(Locale.US, "%s:%s", username, password);

// Parse the host, port and path from the url
        Objects.requireNonNull(url);
        url = url.replace("http://", "http:++");

        int idx = url.indexOf("/");

        url = url.replace("http:++", "http://");

        hostAddress = url.substring(0, idx)
                .replace("http://", "");

        if (useSsl) {
            sslContext = helper.createTrustContext();
            url = url.replace("http:", "https:");
        }

        String[] urlParts = TextUtils.split(hostAddress, ":");

        String host = urlParts[0];
        // a url without a port: a relay server's at its scheme's port, as its requests go; a camera at the default RTSP port
        int port = urlParts.length > 1 ? Integer.parseInt(urlParts[1])
                : isRelay ? (useSsl ? 443 : 80) : prefs.getInt("Default_Rtsp_Port", 5554);

        // After the switch to "https:" the path slash moves one place right, but searching from
        // idx still finds it, giving "/live".
        String path = url.substring(url.indexOf("/", idx));

        // create the main camera object
        recorder.setUseTextureView(isH264);

        statusCallback = message -> MyLargeCameraH264.this.onRelayStatus(message);

        camera = new CameraStream("CAMLARGE",
                host, port, path, username, password, "LIST_0",
                0, "H264", false);

        // update the url and dimensions
        camera.setConnected(useSsl);
        camera.setWidth(videoWidth);
        camera.setHeight(videoHeight);
        camera.setTimeout(netTimeout);
        isConfigured = true;

        textureView.getLayoutParams().width = videoWidth;
        textureView.getLayoutParams().height = videoHeight;


        stream.setOutputActive(false);
        // Overwrites the CLIENT extra read earlier, and startStreaming uses this value.
        relayMode = isRelay ? "CLIENT": "NONE";

        if (!isRelay)
            helper.fadeInDelayed(titleView, 1000, 500);


// establish the socket connection for the relay
        if (isRelay) {

            String scheme = useSsl ? "wss" : "ws";

            try {

                String wsUrl = String.format(Locale.US, "%s://%s:%d", scheme, camera.getHost(), camera.getPort());

                relaySocket = new FrameSocketClient(new URI(wsUrl));

                if (useSsl) {
                SSLContext ctx = helper.createTrustContext();
                SocketFactory socketFactory = ctx.getSocketFactory();
                socketFactory.createSocket();
                relaySocket.setSocketFactory(socketFactory);
                }

                // The streamer is attached before connect is called.
                relaySocket.setFrameStream(stream);

                relaySocket.connect();

                helper.logWarning("WebSocket Client (Large) started");

            } catch (Exception ignored) {}

        }

// delay start for the relay
        if (isRelay) {
            new Handler(Looper.getMainLooper()).postDelayed(this::startRelaySetup, 2000);
        }
    }


    @Override
    protected void onDestroy() {

        // The null check covers direct mode and a socket that failed to be created.
        if (relaySocket != null) relaySocket.close();
        super.onDestroy();

    }
}
