/*
 * Robolectric tests of the full-screen live views MyLargeCameraMjpeg and MyLargeCameraH264, played
 * from local MJPEG and RTSP camera servers. setUp turns on snapshots and recording and finds the
 * storage folder whose Snapshot and Video subfolders the views write to; tearDown destroys the
 * main screen if one was opened, then closes the servers. A view is started either from the Intent
 * that MainActivity starts when a stored camera is tapped, or from an Intent built the same way.
 * Codecs registered through ShadowMediaCodec count or record what the views feed them. await polls
 * while background threads deliver frames and post results to the main looper.
 */
package com.sylatix.hyakume20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.core.StringIds;
import stubs.MjpegCamera;
import stubs.RtspCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private MjpegCamera mjpeg;
    private RtspCamera rtsp;
    /**
     * The folder is taken from CameraManager, so the tests look where the views write.
     */
    private File storage;
    /**
     * Set only by tapCamera; views built directly from an Intent are not kept here.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    @Before
    public void setUp() {
        prefs = context.getSharedPreferences(context.getString(StringIds.prefsName), Context.MODE_PRIVATE);
        // commit writes synchronously, so the views read these values when they are created.
        prefs.edit().putBoolean("Save_Snapshot", true).putBoolean("Record_Video", true).commit();
        storage = new CameraManager(context).getStorageDir();
    }

    @After
    public void tearDown() throws Exception {
        // its relay server and thumbnail loop stop with it
        if (mainScreen != null) mainScreen.pause().stop().destroy();
        if (mjpeg != null) mjpeg.close();
        if (rtsp != null) rtsp.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 100 ms real sleep and 100 ms of app clock, about 10 s on each.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    private File[] files(String folder) {
        return new File(storage, folder).listFiles();
    }

    /** Stores one camera, opens the main screen and taps the camera: the Intent of the live view. */
    private Intent tapCamera(int port, String path, String protocol) {
        // The camera is written straight into the database before MainActivity opens, so it is row
        // 0 of the list.
        SQLiteDatabase db = context.openOrCreateDatabase("data1", Context.MODE_PRIVATE, null);
        new CameraManager(context).insertCamera(db, "Cam", "127.0.0.1", port, path, "-", "-", MainActivity.CAMERA_LIST, 0, 0, protocol);
        db.close();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        ListView list = main.findViewById(R.id.cameraList);
        // The list is laid out by setup(), so child 0 exists and the click goes through the list's
        // item listener.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // the live view covers the main screen, as on a device
        mainScreen.pause();
        // Robolectric records the started activity without launching it; the test builds that
        // activity from this Intent.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The Intent MainActivity builds for a camera, for the views started without the main screen. */
    private Intent intent(Class<?> view, String url, boolean ssl) {
        // Mirrors the extras that the views read; CAMTYPE follows the view class, and credentials
        // default to "-".
        return new Intent(context, view).putExtra("APP_NAME", "app").putExtra("NAME", "Cam").putExtra("URL", url)
                .putExtra("WIDTH", 320).putExtra("HEIGHT", 240).putExtra("USER", "-").putExtra("PASS", "-")
                .putExtra("SSL", ssl).putExtra("CAMTYPE", view == MyLargeCameraH264.class ? "H264" : "MJPG").putExtra("CLIENT", "SERVER");
    }

    /** An H.264 encoder as the device lists it; it writes one byte per frame. */
    static void addEncoder() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        // Listed with a semi-planar YUV color format, so an encoder lookup through the codec list
        // finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        // 1 MiB input and 64-byte output buffers; each frame writes one byte and marks the rest of
        // its input as consumed.
        ShadowMediaCodec.addEncoder("avc.encoder", new ShadowMediaCodec.CodecConfig(1 << 20, 64, (in, out) -> {
            out.put(in.get());
            in.position(in.limit());
        }));
    }

    /** Taps record, waits for encoded frames in the mp4 of the Video folder, taps again. */
    private File record(View button) throws Exception {
        // The first click starts recording, and the wait needs exactly one non-empty file, so the
        // Video folder must start out empty.
        button.performClick();
        await(() -> files("Video").length == 1 && files("Video")[0].length() > 0);
        // The second click stops recording; idling runs the posted stop work before the file is
        // returned.
        button.performClick();
        ShadowLooper.idleMainLooper();
        return files("Video")[0];
    }

    @Test
    public void mjpegViewShowsFramesSavesSnapshotAndRecords() throws Exception {
        mjpeg = new MjpegCamera().start();
        addEncoder();
        Intent intent = tapCamera(mjpeg.port(), mjpeg.path(), "MJPG");
        assertEquals(MyLargeCameraMjpeg.class.getName(), intent.getComponent().getClassName());
        // Built from the Intent that MainActivity started, so the extras are the real ones.
        MyLargeCameraMjpeg view = Robolectric.buildActivity(MyLargeCameraMjpeg.class, intent).setup().get();
        MyGLTextureView gl = view.findViewById(R.id.glTextureView);
        // the placeholder is screen-sized, the camera's frames are 320 x 240
        await(() -> gl.getBmp().getWidth() == 320);

        // The file name starts with the camera's NAME, and its height, 240, matches the camera's
        // frame.
        view.findViewById(R.id.snapshotButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, files("Snapshot").length);
        assertTrue(files("Snapshot")[0].getName().startsWith("Cam_"));
        assertEquals(240, BitmapFactory.decodeStream(new FileInputStream(files("Snapshot")[0])).getHeight());

        File video = record(view.findViewById(R.id.recordButton));
        // The name is the camera name, eight digits, an underscore, six digits and ".mp4".
        assertTrue(video.getName().matches("Cam_\\d{8}_\\d{6}\\.mp4"));
        assertFalse(view.findViewById(R.id.recordPanel).isShown());

        view.findViewById(R.id.backButton).performClick();
        // A second of app clock lets the back handling finish the activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(view.isFinishing());
    }

    /** Closed, the view hangs up: the camera sends no more frames. */
    @Test
    public void mjpegViewStopsTheCameraStreamWhenDestroyed() throws Exception {
        mjpeg = new MjpegCamera().start();
        ActivityController<MyLargeCameraMjpeg> live = Robolectric.buildActivity(MyLargeCameraMjpeg.class,
                intent(MyLargeCameraMjpeg.class, "http://127.0.0.1:" + mjpeg.port() + mjpeg.path(), false)).setup();
        MyGLTextureView gl = live.get().findViewById(R.id.glTextureView);
        await(() -> gl.getBmp().getWidth() == 320);
        live.get().onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The back press alone is followed by the full lifecycle teardown.
        live.pause().stop().destroy();
        // The first pause lets frames already in flight arrive; the count must then stay still for
        // another 500 ms.
        Thread.sleep(500);
        int sent = mjpeg.framesSent();
        Thread.sleep(500);
        assertEquals(sent, mjpeg.framesSent());
    }

    /** Finished by the system while recording, not by back: the frame loop, record timer and recording end. */
    @Test
    public void mjpegViewDestroyedWithoutBackEndsItsLoopsAndRecording() throws Exception {
        mjpeg = new MjpegCamera().start();
        addEncoder();
        ActivityController<MyLargeCameraMjpeg> live = Robolectric.buildActivity(MyLargeCameraMjpeg.class,
                intent(MyLargeCameraMjpeg.class, "http://127.0.0.1:" + mjpeg.port() + mjpeg.path(), false)).setup();
        live.get().findViewById(R.id.recordButton).performClick();
        await(() -> files("Video").length == 1 && files("Video")[0].length() > 0);
        // The view is destroyed while recording, without back.
        live.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A ZERO next task time means nothing is left queued on the main looper, so no timer
        // reposts itself.
        assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
    }

    /** Closed while its camera sends nothing, the view still stops its stream at once. */
    @Test
    public void mjpegViewStopsTheStreamOfASilentCamera() throws Exception {
        // A server that never sends a frame; a backlog of 1 is enough for the single view.
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MyLargeCameraMjpeg view = Robolectric.buildActivity(MyLargeCameraMjpeg.class,
                    intent(MyLargeCameraMjpeg.class, "http://127.0.0.1:" + camera.getLocalPort() + "/video", false)).setup().get();
            MyGLTextureView gl = view.findViewById(R.id.glTextureView);
            // Gives the view time to connect, so accept below finds its connection.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            try (Socket client = camera.accept()) {
                // Sends only the multipart response head, so the stream waits for a frame that
                // never comes.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=b\r\n\r\n".getBytes());
                await(gl::isRunning);
                // stopStream runs on its own thread, so a stop that blocks on the silent socket
                // fails the test instead of hanging it.
                Thread stop = new Thread(gl::stopStream);
                stop.start();
                stop.join(5000);
                assertFalse(stop.isAlive());
            }
        }
    }

    @Test
    public void mjpegViewPlaysThroughTheMainScreensRelayServer() throws Exception {
        mjpeg = new MjpegCamera().start();
        int port;
        // The port is free once closed and becomes the main screen's relay server port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // With Relay_Mode on, the main screen serves its cameras on Server_Port, guarded by
        // Relay_Auth.
        prefs.edit().putBoolean("Relay_Mode", true).putInt("Server_Port", port).putString("Relay_Auth", "u:p").commit();
        // Opens the main screen with a stored camera; the Intent it starts is not used.
        tapCamera(mjpeg.port(), mjpeg.path(), "MJPG");
        // the other phone's relay camera: camera 0 of this main screen's server
        Intent intent = intent(MyLargeCameraMjpeg.class, "http://127.0.0.1:" + port + "/", false)
                .putExtra("RELAY", true).putExtra("USER", "u").putExtra("PASS", "p");
        MyLargeCameraMjpeg view = Robolectric.buildActivity(MyLargeCameraMjpeg.class, intent).setup().get();
        MyGLTextureView gl = view.findViewById(R.id.glTextureView), relay = main.findViewById(R.id.mainStreamView);
        await(() -> gl.getBmp().getWidth() == 320);
        // Serving the relay drives the main screen's stream view.
        assertTrue(relay.getRelay() && relay.isRunning());

        view.findViewById(R.id.backButton).performClick();
        // After the relay view closes, the main screen's stream view stops relaying and running.
        await(() -> view.isFinishing() && !relay.getRelay() && !relay.isRunning());
    }

    @Test
    public void h264ViewPlaysSavesSnapshotAndRecords() throws Exception {
        rtsp = new RtspCamera().start();
        addEncoder();
        AtomicInteger decoded = new AtomicInteger();
        // Counts the units fed to the decoder and consumes each one.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 16, 64, (in, out) -> {
            decoded.incrementAndGet();
            in.position(in.limit());
        }));
        // The port is free once the socket closes and is used as Default_Rtp_Port.
        try (DatagramSocket free = new DatagramSocket(0)) {
            prefs.edit().putInt("Default_Rtp_Port", free.getLocalPort()).commit();
        }
        Intent intent = tapCamera(rtsp.port(), "/live", "H264");
        assertEquals(MyLargeCameraH264.class.getName(), intent.getComponent().getClassName());
        // no frame of an H.264 camera was seen on the main screen: the view is given 640 x 480
        assertEquals(640, intent.getIntExtra("WIDTH", 0));
        MyLargeCameraH264 view = Robolectric.buildActivity(MyLargeCameraH264.class, intent).setup().get();
        TextureView texture = view.findViewById(R.id.textureView);
        // Robolectric makes no surface for a TextureView: give it one and tell its listener, as Android does
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        // More than two decoded units means the stream reached the decoder.
        await(() -> decoded.get() > 2);

        view.findViewById(R.id.snapshotButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, files("Snapshot").length);
        // The snapshot width follows the texture view's width.
        assertEquals(texture.getWidth(), BitmapFactory.decodeStream(new FileInputStream(files("Snapshot")[0])).getWidth());

        record(view.findViewById(R.id.recordButton));

        // The H.264 view closes through closeButton.
        view.findViewById(R.id.closeButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(view.isFinishing());
        // TEARDOWN ends the camera's stream
        Thread.sleep(300);
        int sent = rtsp.nalUnitsSent();
        Thread.sleep(300);
        assertEquals(sent, rtsp.nalUnitsSent());
    }

    /** Opens the H.264 view of the url and waits until its decoder took four NAL units; closes it. */
    private List<byte[]> playH264(String url) throws Exception {
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        // Keeps a copy of every unit the decoder receives, in order.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 16, 64, (in, out) -> {
            byte[] nal = new byte[in.remaining()];
            in.get(nal);
            decoded.add(nal);
        }));
        try (DatagramSocket free = new DatagramSocket(0)) {
            prefs.edit().putInt("Default_Rtp_Port", free.getLocalPort()).commit();
        }
        MyLargeCameraH264 view = Robolectric.buildActivity(MyLargeCameraH264.class, intent(MyLargeCameraH264.class, url, false)).setup().get();
        // Only the listener is told; that is enough for the view to start playing.
        view.<TextureView>findViewById(R.id.textureView).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // More than three recorded units means the decoder took at least four.
        await(() -> decoded.size() > 3);
        view.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return decoded;
    }

    @Test
    public void h264ViewDecodesSingleNalUnitPackets() throws Exception {
        rtsp = new RtspCamera().start();
        // Position 0 is not checked; positions 1 to 3 are.
        List<byte[]> decoded = playH264("http://127.0.0.1:" + rtsp.port() + "/live");
        // SPS + PPS + the first IDR picture, then the camera's next SPS, PPS and IDR, each sent alone or in fragments
        assertEquals(0x67, decoded.get(1)[4]);
        assertEquals(0x68, decoded.get(2)[4]);
        assertEquals(0x65, decoded.get(3)[4]);
    }

    @Test
    public void h264ViewPlaysWhenTheSdpComesInTwoReads() throws Exception {
        // The RTSP server splits its SDP over two writes.
        rtsp = new RtspCamera().splitSdp().start();
        playH264("http://127.0.0.1:" + rtsp.port() + "/live");
    }

    /** A url without a port: the camera is asked at the default RTSP port of the settings. */
    @Test
    public void h264ViewOfAUrlWithoutPortPlays() throws Exception {
        rtsp = new RtspCamera().start();
        prefs.edit().putInt("Default_Rtsp_Port", rtsp.port()).commit();
        // The url names no port, so the view uses Default_Rtsp_Port from the preferences.
        playH264("http://127.0.0.1/live");
    }

    /** The same for the MJPEG view: the camera is asked at the default MJPEG port of the settings. */
    @Test
    public void mjpegViewOfAUrlWithoutPortPlays() throws Exception {
        mjpeg = new MjpegCamera().start();
        prefs.edit().putInt("Default_Mjpeg_Port", mjpeg.port()).commit();
        MyLargeCameraMjpeg view = Robolectric.buildActivity(MyLargeCameraMjpeg.class,
                intent(MyLargeCameraMjpeg.class, "http://127.0.0.1" + mjpeg.path(), false)).setup().get();
        MyGLTextureView gl = view.findViewById(R.id.glTextureView);
        await(() -> gl.getBmp().getWidth() == 320);
    }

    @Test
    public void mjpegViewFollowsPreferencesSurvivesDownCameraAndCancelsRecordingWithoutEncoder() throws Exception {
        // With Save_Snapshot off, the snapshot button is gone while the record button stays.
        prefs.edit().putBoolean("Save_Snapshot", false).commit();
        int closedPort;
        try (ServerSocket free = new ServerSocket(0)) {
            // Nothing listens on this port, so the camera is down for the whole test.
            closedPort = free.getLocalPort();
        }
        MyLargeCameraMjpeg view = Robolectric.buildActivity(MyLargeCameraMjpeg.class,
                intent(MyLargeCameraMjpeg.class, "http://127.0.0.1:" + closedPort + "/video", false)).setup().get();
        assertEquals(View.GONE, view.findViewById(R.id.snapshotButton).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.recordButton).getVisibility());
        // Real and app time to let the failed connection settle before recording is tried.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        view.findViewById(R.id.recordButton).performClick();
        // The panel shows at once and then hides when recording is canceled.
        assertTrue(view.findViewById(R.id.recordPanel).isShown());
        await(() -> !view.findViewById(R.id.recordPanel).isShown());
        TextView message = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1);
        assertTrue(message.getText().toString().contains("Video recording canceled"));
        // Canceling leaves no file behind.
        assertEquals(0, files("Video").length);
    }

    @Test
    public void h264ViewAsksForThePathOfTheUrlWithSsl() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Timeouts keep accept and readLine from blocking the test forever.
            camera.setSoTimeout(10000);
            String url = "http://127.0.0.1:" + camera.getLocalPort() + "/live";
            MyLargeCameraH264 view = Robolectric.buildActivity(MyLargeCameraH264.class, intent(MyLargeCameraH264.class, url, true)).setup().get();
            TextureView texture = view.findViewById(R.id.textureView);
            // Making the surface available is what starts the connection to the server.
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
            try (Socket client = camera.accept()) {
                client.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // The first request is OPTIONS; the loop then skips its headers up to the blank
                // line.
                assertTrue(in.readLine().startsWith("OPTIONS "));
                while (!in.readLine().isEmpty()) ;
                // The reply carries CSeq 1, matching a first request.
                client.getOutputStream().write("RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n".getBytes());
                // The DESCRIBE request is sent to the url with "http" replaced by "rtsp", keeping
                // the path, even with SSL set.
                assertEquals("DESCRIBE " + url.replace("http", "rtsp") + " RTSP/1.0", in.readLine());
            }
        }
    }
}
