/*
 * Robolectric tests of the relay server that MainActivity runs when Relay_Mode is on, and of the
 * client side that reads it. They cover HTTP and WebSocket endpoints, credentials, the browser web
 * client, remote file downloads and live views. Each test writes preferences and camera rows into
 * the shared application database, then builds one or more MainActivity instances with open. Two
 * instances in one process stand for two phones: phone A serves, and phone B reaches A's cameras
 * through relay entries. MjpegCamera and RtspCamera stubs play the cameras, and plain sockets fake
 * broken servers. Background work is awaited with waitFor, and tearDown ends every phone and
 * closes every socket a test opened.
 */
package com.sylatix.hyakume20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import app.core.JpegStreamReader;
import app.core.StringIds;
import app.core.ViewIds;
import stubs.MjpegCamera;
import stubs.RtspCamera;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {

    /**
     * The credentials that open writes to Relay_Auth; requests carrying them are accepted by the
     * server.
     */
    private static final String OK = "user:pass";
    private MjpegCamera camera;
    private RtspCamera rtsp;
    /**
     * Every activity built by open, kept so tearDown can pause, stop and destroy each even when an
     * assertion fails.
     */
    private final List<ActivityController<MainActivity>> phones = new ArrayList<>();
    /**
     * The relay server's port, picked by freePort and handed to the app through Server_Port; get
     * and text address it.
     */
    private int port;
    /**
     * A raw listening socket for tests that fake a server or sit between the app and a camera.
     */
    private ServerSocket gate;
    /**
     * Connections accepted on that socket, read by tests to know when the app has connected.
     */
    private final AtomicInteger accepted = new AtomicInteger();

    @After
    public void tearDown() throws IOException {
        for (ActivityController<MainActivity> phone : phones) phone.pause().stop().destroy();
        if (camera != null) camera.close();
        if (rtsp != null) rtsp.close();
        if (gate != null) gate.close();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a port; the socket closes at once so the app can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void addCamera(String name, String host, int port, String user, String pass, int index, int relay) {
        // MJPG is the type when none is given.
        addCamera(name, host, port, user, pass, index, relay, "MJPG");
    }

    private static void addCamera(String name, String host, int port, String user, String pass, int index, int relay, String type) {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.openOrCreateDatabase("data1", 0, null);
        // index is the row's place in the camera list, and relay 1 marks an entry that reaches its
        // camera through another phone's relay server; the path is always /video.
        new CameraManager(app).insertCamera(db, name, host, port, "/video", user, pass, MainActivity.CAMERA_LIST, index, relay, type);
        db.close();
    }

    /** Phone B keeps its own list: phone A's rows go (A keeps the list it loaded). */
    private static void clearCameras() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("data1", 0, null);
        // Both phones share this one database, so a phone opened later sees only rows added after
        // this.
        db.delete("cameras", null, null);
        db.close();
    }

    private static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(StringIds.prefsName), 0);
    }

    /** The thumbnail a camera's row shows, or null. */
    private static Drawable thumb(ListView list, int row) {
        // getView builds a fresh row view; its left compound drawable is the thumbnail, null until
        // one has loaded.
        return ((TextView) list.getAdapter().getView(row, null, list)).getCompoundDrawables()[0];
    }

    /** Taps a row of the list: the live view it opens, once its relay server answered. */
    private static Intent tap(MainActivity main, int row) throws InterruptedException {
        ListView list = main.findViewById(R.id.cameraList);
        list.performItemClick(null, row, 0);
        // peek leaves the intent in place, so the get below returns it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private MainActivity open(boolean relayMode, boolean web) {
        Application app = RuntimeEnvironment.getApplication();
        // commit stores the values before buildActivity, so the new activity reads them at setup.
        app.getSharedPreferences(app.getString(StringIds.prefsName), 0).edit().putBoolean("Relay_Mode", relayMode)
                .putInt("Server_Port", port).putString("Relay_Auth", OK).putBoolean("Relay_Web", web).commit();
        // setup runs create, start and resume; the controller is kept for tearDown.
        phones.add(Robolectric.buildActivity(MainActivity.class).setup());
        return phones.get(phones.size() - 1).get();
    }

    /** Main screen with the relay server on a free port and the MJPEG camera "Front Door" in its list. */
    private MainActivity start(boolean web) throws IOException {
        camera = new MjpegCamera().start();
        port = freePort();
        addCamera("Front Door", "127.0.0.1", camera.port(), "", "", 0, 0);
        return open(true, web);
    }

    /** Idles the main looper in step with real time until done, at most 20 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 100 ms looper time plus 100 ms sleep; the final assert fails
        // the test if done never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private byte[] get(String path, String auth) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            // Basic authentication: the user:password text in Base64; null sends no header.
            if (auth != null) c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            // Any IOException, including the one HttpURLConnection throws for an error status,
            // gives an empty array, so text returns an empty string.
            return new byte[0];
        }
    }

    private String text(String path, String auth) {
        return new String(get(path, auth), StandardCharsets.UTF_8);
    }

    private void waitForSnapshot() throws InterruptedException {
        // Asked with the app's own client code, /auth3 lists relay image paths;
        // FrontDoor_relay.png appears once the server holds a snapshot of Front Door.
        waitFor(() -> text("/auth3?clientCode=Hyakume", OK).contains("/Images/FrontDoor_relay.png"));
    }

    @Test
    public void relayServerServesCamerasImagesPageAndSocket() throws Exception {
        MainActivity main = start(true);
        waitForSnapshot();
        assertTrue(text("/auth3", OK).contains("<p>Front Door</p>"));
        // Each camera is one <br>-separated line: the name, the 320×240 frame size, 0 and the
        // type, with more fields after the last bar.
        assertTrue(text("/getCameras", OK).startsWith("=CAMERAS=<br>Front Door|320|240|0|MJPG|"));
        // The heartbeat echoes the number in its path.
        assertEquals("SERVER ALIVE:4", text("/checkHeartbeat/4", OK));
        // Relay images are served without credentials.
        byte[] png = get("/Images/FrontDoor_relay.png", null);
        assertEquals(240, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
        String page = text("/webclient", null);
        assertTrue(page.startsWith("<!DOCTYPE html>"));
        assertTrue(page.contains("<title>" + main.getString(R.string.app_name) + "</title>"));
        assertTrue(text("/server.js", null).contains("/auth3"));
        // the file lists' entries call downloadImage and downloadVideo; the live picture has its controls
        assertTrue(text("/server.js", null).contains("function downloadVideo(") && page.contains("/Images/video_off.png"));

        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        WebSocketClient socket = new WebSocketClient(URI.create("ws://127.0.0.1:" + port + "/")) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { got.add(message); }
            @Override public void onMessage(ByteBuffer bytes) { got.add(bytes.remaining()); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        assertTrue(socket.connectBlocking(5, TimeUnit.SECONDS));
        // The socket first sends a greeting as text, then a 16-byte binary message.
        assertEquals("Server Connected", got.poll(5, TimeUnit.SECONDS));
        assertEquals(16, got.poll(5, TimeUnit.SECONDS));
        socket.closeBlocking();
    }

    @Test
    public void serverRefusesWrongCredentialsAndListsOnlyOwnLiveCameras() throws Exception {
        // A relay entry on a closed port: it is not offered again in /getCameras, and since it is
        // down it is not in /auth3 either.
        addCamera("Far Cam", "127.0.0.1", freePort(), "user", "pass", 1, 1);
        start(true);
        waitForSnapshot();
        // A missing header and a wrong password are refused alike.
        for (String auth : new String[]{null, "user:wrong"}) {
            assertEquals("LOGIN ERROR", text("/auth3", auth));
            assertEquals("Authorization Error", text("/getCameras", auth));
            assertEquals("Authorization Error", text("/checkHeartbeat/1", auth));
        }
        // a relay camera is not offered again, and only cameras that are up are in /auth3
        assertEquals(1, text("/getCameras", OK).split("<br>").length - 1);
        assertEquals(1, text("/auth3", OK).split("class=\"cam\"").length - 1);
        // an unknown relay image name falls back to the first camera
        byte[] png = get("/Images/Nobody_relay.png", null);
        // Width 320 is the MJPEG camera's frame, so the unknown name was answered with camera 0's
        // image.
        assertEquals(320, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertEquals("Invalid Request", text("/nothing", OK));
        assertEquals("not found!", text("/getBitmap/missing.png", OK));
        // A missing file reports size 0, not an error.
        assertEquals("0", text("/getFileSize/missing.mp4", OK));
    }

    @Test
    public void webClientOffAnswersOnlyTheApp() throws Exception {
        MainActivity main = start(false);
        // The disabled text comes from a string resource, and every browser-facing path answers
        // with it.
        String off = main.getString(StringIds.webClientDisabled);
        assertEquals(off, text("/webclient", OK));
        assertEquals(off, text("/getCameras", OK));
        assertEquals(off, text("/checkHeartbeat/2?clientCode=Browser", OK));
        // A request carrying the app's client code and version still gets the heartbeat.
        assertEquals("SERVER ALIVE:2", text("/checkHeartbeat/2?clientCode=Hyakume&clientVersion=20", OK));
        assertEquals("not found!", text("/getBitmap/missing.png", OK));
    }

    /** Taps the entry, waits for the list of local and remote files, picks item, returns the viewer it opens. */
    private Intent openRemote(MainActivity main, int entry, String item) throws InterruptedException {
        main.findViewById(entry).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) names.add(items.getAdapter().getItem(i));
        assertTrue(names.toString(), names.contains(item));
        // each relay server is asked once, however many entries point at it
        String file = item.substring(item.indexOf('/'));
        assertEquals(names.toString(), 1, names.stream().filter(name -> name.toString().endsWith(file)).count());
        items.performItemClick(null, names.indexOf(item), 0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void relayClientShowsThumbnailAndOpensRemoteFiles() throws Exception {
        // Both phones share this storage folder, so files written here are the ones phone A's
        // server offers.
        File store = new CameraManager(start(false)).getStorageDir();
        try (FileOutputStream out = new FileOutputStream(new File(store, "Snapshot/Front Door_1.png"))) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] clip = new byte[50000];
        // A pattern of i mod 256 instead of zeros, so the comparison after download catches
        // shifted or missing bytes.
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) i;
        Files.write(new File(store, "Video/clip.mp4").toPath(), clip);
        waitForSnapshot();
        // stored files go to the server's credentials only
        assertEquals("Authorization Error", text("/getBitmap/Front%20Door_1.png", null));
        assertEquals("Authorization Error", text("/getMP4/clip.mp4", "user:wrong"));
        // a second phone has a relay camera that points at this server (web client off)
        addCamera("Relay Cam", "127.0.0.1", port, "user", "pass", 1, 1);
        addCamera("Relay Cam 2", "127.0.0.1", port, "user", "pass", 2, 1);
        // Phone B runs no relay server of its own; it reads phone A's through its relay entries.
        MainActivity main = open(false, false);
        ListView list = main.findViewById(R.id.cameraList);
        // Row 1 is Relay Cam; its thumbnail arriving shows B has reached A's server.
        waitFor(() -> ((TextView) list.getAdapter().getView(1, null, list)).getCompoundDrawables()[0] != null);

        Intent image = openRemote(main, R.id.snapshotsButton, "remote:Relay Cam/Front Door_1.png");
        assertEquals(MyImageViewerLarge.class.getName(), image.getComponent().getClassName());
        MyImageViewerLarge viewer = Robolectric.buildActivity(MyImageViewerLarge.class, image).setup().get();
        assertEquals("Front Door_1.png", ((TextView) viewer.findViewById(R.id.imageName)).getText().toString());
        // Height 200 is that of the PNG written above, so the viewer decoded the remote file.
        assertEquals(200, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.largeImage)).getDrawable()).getBitmap().getHeight());

        Intent video = openRemote(main, R.id.videosButton, "remote:Relay Cam/clip.mp4");
        assertEquals("remote:clip.mp4", video.getStringExtra("REMOTE_NAME"));
        // The video is downloaded to a local file before the player opens, and it must match byte
        // for byte.
        assertArrayEquals(clip, Files.readAllBytes(new File(video.getStringExtra("VIDEOPATH")).toPath()));
        MyVideoPlayerLarge player = Robolectric.buildActivity(MyVideoPlayerLarge.class, video).setup().get();
        assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.portraitTitle)).getText().toString());
    }

    @Test
    public void relayClientErrorPaths() throws Exception {
        MainActivity main = start(true);
        List<Object> got = new ArrayList<>();
        int closed = freePort();
        // Four requests run at once: one to a closed port, one with wrong credentials, and a
        // bitmap and a file size from the closed port.
        new RelayRequestTask(main, "127.0.0.1:" + closed + "/getRelayInfo/image", 2000, OK, got::add, null, false);
        new RelayRequestTask(main, "127.0.0.1:" + port + "/checkHeartbeat/7", 2000, "user:wrong", got::add, null, false);
        new BitmapLoader(main, "127.0.0.1:" + closed + "/getBitmap/shot.png", OK, null, false, got::add);
        new MediaFetcher(main, "127.0.0.1:" + closed + "/getFileSize/clip.mp4", OK, null, false, got::add);
        waitFor(() -> got.size() >= 2);
        // After the two expected answers, another second and an idle give the other two time to
        // report; neither may.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertTrue(got.contains("Connect Error"));
        assertTrue(got.contains("Authorization Error"));
        // an unreachable server gives no bitmap and no file at all
        assertEquals(2, got.size());
    }

    /** A download cut off in its middle gives no file. */
    @Test
    public void mediaFetcherDeliversNoCutOffDownload() throws Exception {
        // A backlog of 50 lets the app's connections queue while the loop serves one at a time.
        gate = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = gate.accept()) {
                        s.getInputStream().read(new byte[4096]);
                        // a chunk of 4096 bytes announced, 100 sent, then the connection ends
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n" + "x".repeat(100)).getBytes());
                        accepted.incrementAndGet();
                    }
                }
            } catch (IOException ignored) {
            }
        }).start();
        List<byte[]> got = new CopyOnWriteArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new MediaFetcher(activity, "127.0.0.1:" + gate.getLocalPort() + "/getFileSize/clip.mp4", OK, null, false, got::add);
        // Waits until the fake server has answered twice, both times cut short.
        waitFor(() -> accepted.get() == 2);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // Whatever was delivered must be a size answer, never the truncated body; an empty list
        // passes too.
        for (byte[] bytes : got) assertTrue(new String(bytes, StandardCharsets.UTF_8).startsWith("SIZE:"));
    }

    /** Over TLS a relay server whose trusted certificate names another host is refused. */
    @Test
    public void relayRequestRefusesCertificateOfAnotherHost() throws Exception {
        File keys = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.p12");
        // keytool from the running JDK makes a self-signed RSA key pair whose certificate names a
        // host other than loopback.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keys.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=other.example",
                "-ext", "san=dns:other.example").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "changeit".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is both key material and trust, so the certificate is trusted; only its
        // host name does not match.
        tm.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 14);
            exchange.getResponseBody().write("SERVER ALIVE:1".getBytes());
            exchange.close();
        });
        server.start();
        try {
            List<Object> got = new ArrayList<>();
            // The last two arguments pass this SSLContext and ask for TLS.
            new RelayRequestTask(Robolectric.buildActivity(Activity.class).setup().get(),
                    "127.0.0.1:" + server.getAddress().getPort() + "/checkHeartbeat/1", 2000, OK, got::add, tls, true);
            waitFor(() -> !got.isEmpty());
            // The host name mismatch is reported as a connect error, the same as an unreachable
            // server.
            assertEquals("Connect Error", got.get(0));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Phone A runs the relay server (web client off) with an MJPEG and an H.264 camera; phone B has a
     * relay entry for each, in another order, and one for a camera A lacks.
     */
    @Test
    public void secondPhoneTestsShowsAndOpensTheRelayServersCameras() throws Exception {
        List<String> decoders = new CopyOnWriteArrayList<>();
        // The shadow decoder copies each input to its output and records the name of the thread
        // that fed it.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            decoders.add(Thread.currentThread().getName());
            out.put(in);
        }));
        rtsp = new RtspCamera().start();
        camera = new MjpegCamera().start();
        port = freePort();
        // The socket only finds a free UDP port, and it closes before the app binds that port for
        // RTP.
        try (DatagramSocket free = new DatagramSocket(0)) {
            prefs().edit().putInt("Default_Rtp_Port", free.getLocalPort()).putBoolean("Relay_Dialog_Dismissed", true)
                    .putInt("Thumbnail_Refresh_Interval", 2).commit();
        }
        addCamera("Front Door", "127.0.0.1", camera.port(), "", "", 0, 0);
        addCamera("Yard", "127.0.0.1", rtsp.port(), "", "", 1, 0, "H264");
        MainActivity a = open(true, false);
        // the surface the decoder renders to; a device's hardware renderer gives the view one
        ((MyGLTextureView) a.findViewById(R.id.mainStreamView)).setSurfaceTexture(new SurfaceTexture(0));
        // the H.264 camera's thumbnail: its first frame decoded, as in the form's test
        waitFor(() -> thumb(a.findViewById(R.id.cameraList), 1) != null);
        // phone A stays on its main screen; here it is held so that its thumbnails leave the RTP port to the relay
        phones.get(0).pause();

        // From here the database holds only phone B's relay entries, in another order than A's:
        // Yard first, Front Door second, Gate last.
        clearCameras();
        addCamera("Yard", "127.0.0.1", port, "user", "pass", 0, 1);
        addCamera("Front Door", "127.0.0.1", port, "user", "pass", 1, 1);
        addCamera("Gate", "127.0.0.1", port, "user", "pass", 2, 1);
        MainActivity b = open(false, false);
        ListView entries = b.findViewById(R.id.cameraList);
        // Both thumbnails arriving shows B reached A's server for each camera.
        waitFor(() -> thumb(entries, 0) != null && thumb(entries, 1) != null);

        // the form's test of a relay entry asks A over plain HTTP, as Relay_SSL says
        entries.getOnItemLongClickListener().onItemLongClick(entries, null, 1, 1);
        // Tapping the status view runs the form's test; it passes once the status reads the
        // completion text.
        b.findViewById(ViewIds.testStatus).performClick();
        waitFor(() -> b.getString(StringIds.testComplete).equals(((TextView) b.findViewById(ViewIds.testStatus)).getText().toString()));
        // Back closes the form before the list is tapped.
        b.onBackPressed();

        // the H.264 camera, A's camera 1, over the WebSocket: B's decoder gets A's header and frames
        Intent h264 = tap(b, 0);
        assertEquals(MyLargeCameraH264.class.getName(), h264.getComponent().getClassName());
        // INDEX is A's index for the camera, 1, not B's row 0.
        assertEquals(1, h264.getIntExtra("INDEX", -1));
        assertEquals("CLIENT", h264.getStringExtra("CLIENT"));
        MyLargeCameraH264 client = Robolectric.buildActivity(MyLargeCameraH264.class, h264).setup().get();
        // Half a second of real time passes before the view gets its surface.
        Thread.sleep(500);
        TextureView texture = client.findViewById(R.id.textureView);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Robolectric has no renderer to make the texture available, so the listener is called by
        // hand.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
        // Counts decoder inputs fed on the WebSocket client's read thread, that is, frames that
        // came over the socket.
        LongSupplier fromSocket = () -> decoders.stream().filter(name -> name.startsWith("WebSocketConnectReadThread")).count();
        waitFor(() -> fromSocket.getAsLong() > 2);
        // the socket outlives the server's 5 s read timeout while the view is open
        Thread.sleep(5500);
        // Frames must keep coming after the server's timeout: more than five further inputs.
        long fed = fromSocket.getAsLong();
        waitFor(() -> fromSocket.getAsLong() > fed + 5);
        client.findViewById(R.id.closeButton).performClick();
        waitFor(client::isFinishing);

        // the MJPEG camera, A's camera 0
        Intent mjpeg = tap(b, 1);
        assertEquals(MyLargeCameraMjpeg.class.getName(), mjpeg.getComponent().getClassName());
        // Front Door is A's camera 0, though B lists it second.
        assertEquals(0, mjpeg.getIntExtra("INDEX", -1));
        MyLargeCameraMjpeg live = Robolectric.buildActivity(MyLargeCameraMjpeg.class, mjpeg).setup().get();
        MyGLTextureView gl = live.findViewById(R.id.glTextureView);
        waitFor(() -> gl.getBmp().getWidth() == 320);
        live.findViewById(R.id.backButton).performClick();
        waitFor(live::isFinishing);

        // A has no camera named Gate: B says so and opens nothing
        ((ListView) b.findViewById(R.id.cameraList)).performItemClick(null, 2, 0);
        // The toast names the missing camera.
        waitFor(() -> ShadowToast.getLatestToast() != null && ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView())
                .getChildAt(1)).getText().toString().equals(b.getString(R.string.mainNoRelayCamera, "Gate")));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    /** Passes connections on to the camera; the first waits for release, as a busy camera answers late. */
    private int slowCamera(CountDownLatch release) throws IOException {
        gate = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    // Each accepted connection is paired with a fresh connection to the camera.
                    Socket in = gate.accept(), out = new Socket(InetAddress.getLoopbackAddress(), camera.port());
                    // Only the first connection, the first thumbnail request, is held back.
                    boolean first = accepted.getAndIncrement() == 0;
                    new Thread(() -> {
                        try {
                            // The held connection copies nothing until release, so the app sees a
                            // camera that has accepted but not yet answered.
                            if (first) release.await();
                            // One thread per direction copies bytes until either side closes.
                            new Thread(() -> pipe(out, in)).start();
                            pipe(in, out);
                        } catch (InterruptedException ignored) {
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }).start();
        return gate.getLocalPort();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            // transferTo copies until end of stream; an IOException just ends the copy.
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /**
     * A thumbnail request still connecting when a relay client asks for the camera stays a one-frame
     * request: the relayed stream goes on, and the stop leaves the main thread free.
     */
    @Test
    public void thumbnailInFlightWhenRelayStartsStaysOneFrame() throws Exception {
        camera = new MjpegCamera().start();
        port = freePort();
        CountDownLatch release = new CountDownLatch(1);
        prefs().edit().putInt("Thumbnail_Refresh_Interval", 2).commit();
        addCamera("Front Door", "127.0.0.1", slowCamera(release), "", "", 0, 0);
        MainActivity main = open(true, true);
        MyGLTextureView view = main.findViewById(R.id.mainStreamView);
        ListView list = main.findViewById(R.id.cameraList);
        // The first thumbnail request is now connected and held.
        waitFor(() -> accepted.get() == 1);
        // Relay setup for camera 0 happens while that request still waits.
        assertEquals("Setup Complete", text("/setupRelay/0", OK));
        ShadowLooper.idleMainLooper();
        // The main stream view must be running the relayed camera.
        waitFor(view::isRunning);
        // the client asks for the stream after a setup delay, as the relay client's live view does
        Thread.sleep(1000);
        HttpURLConnection video = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/startRelay").openConnection();
        video.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(OK.getBytes()));
        video.setReadTimeout(5000);
        // read as the relay client's live view reads it; a stalled stream times out
        try (JpegStreamReader frames = new JpegStreamReader(video.getInputStream())) {
            // Two frames of width 320 arrive while the thumbnail request is still held.
            for (int i = 0; i < 2; i++) assertEquals(320, frames.decodeBitmap(false).getWidth());
            // the camera now answers the thumbnail request made before the relay client asked
            release.countDown();
            waitFor(() -> thumb(list, 0) != null);
            // Ten more frames after the thumbnail arrived show that the late answer did not end
            // the relay; a stall would hit the 5 s read timeout.
            for (int i = 0; i < 10; i++) assertEquals(320, frames.decodeBitmap(false).getWidth());
        }
        assertEquals("closing connection", text("/stopRelay", OK));
        ShadowLooper.idleMainLooper();
        // Stopping the relay also stops the main stream view.
        assertFalse(view.isRunning());
    }

    @Test
    public void relayEntryThumbnailComesOnceItsServerHasOne() throws Exception {
        port = freePort();
        prefs().edit().putInt("Thumbnail_Refresh_Interval", 1).commit();
        // Phone B's only entry points at a port where nothing listens yet.
        addCamera("Front Door", "127.0.0.1", port, "user", "pass", 0, 1);
        ListView entries = open(false, false).findViewById(R.id.cameraList);
        // phone A starts its relay server after B loaded its list
        clearCameras();
        camera = new MjpegCamera().start();
        addCamera("Front Door", "127.0.0.1", camera.port(), "", "", 0, 0);
        open(true, false);
        // With a one-second refresh, B's thumbnail must arrive once A's server has a snapshot.
        waitFor(() -> thumb(entries, 0) != null);
    }

    /** The web client's live picture of an H.264 camera, its snapshot and recording, and stop. */
    @Test
    public void webClientRelaysTheH264CameraSavesSnapshotAndRecording() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        // Adds the encoder that LiveViewTest.addEncoder supplies, alongside the pass-through
        // decoder.
        LiveViewTest.addEncoder();
        rtsp = new RtspCamera().start();
        port = freePort();
        try (DatagramSocket free = new DatagramSocket(0)) {
            prefs().edit().putInt("Default_Rtp_Port", free.getLocalPort()).commit();
        }
        addCamera("Yard", "127.0.0.1", rtsp.port(), "", "", 0, 0, "H264");
        MainActivity main = open(true, true);
        ((MyGLTextureView) main.findViewById(R.id.mainStreamView)).setSurfaceTexture(new SurfaceTexture(0));
        File store = new CameraManager(main).getStorageDir();
        // The page names the stream path it will load, and /startWebRelay returns the same path.
        assertTrue(text("/webclient", null).contains("data-relay=\"/video\""));
        assertEquals("/video", text("/startWebRelay", OK));
        assertEquals("Setup Complete", text("/setupRelay/0", OK));
        ShadowLooper.idleMainLooper();
        // Waits until the camera has sent more than four NAL units before a browser reads.
        waitFor(() -> rtsp.nalUnitsSent() > 4);
        // a browser gets the camera's frames as JPEG pictures
        HttpURLConnection video = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/video").openConnection();
        // The response is a multipart stream whose parts replace one another.
        assertEquals("multipart/x-mixed-replace;boundary=h264_boundary", video.getContentType());
        try (InputStream in = video.getInputStream()) {
            String part = new String(in.readNBytes(200), StandardCharsets.ISO_8859_1);
            // 200 bytes reach the first part's header and the start of its JPEG data; FF D8 is the
            // JPEG start-of-image marker.
            assertTrue(part, part.contains("Content-Type: image/jpeg") && part.contains("\u00ff\u00d8"));
        }

        text("/takeSnapShot", OK);
        // Exactly one snapshot file must appear, and below, one non-empty recording.
        waitFor(() -> new File(store, "Snapshot").list().length == 1);
        text("/startRecord", OK);
        waitFor(() -> new File(store, "Video").listFiles().length == 1 && new File(store, "Video").listFiles()[0].length() > 0);
        text("/stopRecord", OK);
        String shot = new File(store, "Snapshot").list()[0], clip = new File(store, "Video").list()[0];
        // Both file names begin with the camera name and an underscore.
        assertTrue(shot.startsWith("Yard_") && clip.startsWith("Yard_"));
        assertTrue(text("/getImageList", OK).contains("downloadImage('" + shot + "')"));
        assertTrue(text("/getVideoList", OK).contains("downloadVideo('" + clip + "')"));
        // the web client's downloads go to the server's credentials only
        text("/setImageFile?image=" + URLEncoder.encode(shot, "UTF-8"), null);
        // Choosing the image needed no credentials, but fetching it does.
        assertEquals("Authorization Error", text("/getImageFile", null));
        assertArrayEquals(Files.readAllBytes(new File(store, "Snapshot/" + shot).toPath()), get("/getImageFile", OK));
        text("/setVideoFile?video=" + URLEncoder.encode(clip, "UTF-8"), OK);
        assertEquals("Authorization Error", text("/getVideoFile", "user:wrong"));
        assertArrayEquals(Files.readAllBytes(new File(store, "Video/" + clip).toPath()), get("/getVideoFile", OK));

        assertEquals("closing web connection", text("/stopWebRelay", OK));
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        int sent = rtsp.nalUnitsSent();
        Thread.sleep(300);
        // After the stop and a half-second settle, no NAL unit may be sent during a further 300
        // ms.
        assertEquals(sent, rtsp.nalUnitsSent());
    }
}
