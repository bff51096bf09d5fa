/*
 * Runs the main screen. It reads the camera rows of one list from the data1 database into a
 * ListView, hosts the editor, settings, tutorial, reference and media screens in one fragment
 * container, and starts full-screen viewers as activities. One cameras list instance is shared
 * with the adapter, the thumbnail view and the relay HttpServer, and relayThumbs and the server's
 * relay index address it by position. String messages from fragments, loaders, ONVIF classes and
 * the server meet in onMessage and onFormMessage, and view events meet in onViewEvent.
 * applySettings must run before loadCameras, because it creates the server that loadCameras
 * updates.
 */
package com.sylatix.hyakume20;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import app.core.FileEntry;
import app.core.ImageFragment;
import app.core.MenuItem;
import app.core.NavMenuFragment;
import app.core.OnvifDeviceInfo;
import app.core.OnvifDiscovery;
import app.core.StringIds;
import app.core.TutorialFragment;
import app.core.VideoFragment;
import app.ids.DrawableIds;

/**
 * Main screen: the cameras of one camera list from data1, one entry for each other screen, and
 * the answers to the messages that the fragments, views and the relay server send back.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Name of the camera list in data1 that this screen reads and that the editor form is given.
     */
    static final String CAMERA_LIST = "Cameras";

    /**
     * Shared helper for preferences, string resources, camera rows, keys and toasts; it receives
     * prefs right after they are opened.
     */
    private CameraManager helper;
    private SharedPreferences prefs;
    /**
     * Opened in onCreate and closed in onDestroy; every camera read goes through it.
     */
    private SQLiteDatabase db;
    /**
     * Built once and handed to the view and to every relay request and loader, so all of them use
     * the same TLS setup.
     */
    private SSLContext sslContext;
    private MyGLTextureView streamView;
    /**
     * Replaced by a new instance on every applySettings, after the old one is stopped; startServer
     * starts the instance current at that moment.
     */
    private HttpServer server;
    /**
     * Non-null while the editor's H.264 test decodes; onViewEvent clears it on the test's first
     * frame or failure.
     */
    private RtspStreamer testStreamer;
    /**
     * Streams the relayed H.264 camera to relay clients; it is recreated together with the server
     * in applySettings.
     */
    private RtspStreamer relayStreamer;
    private ScreenRecorder recorder;
    /**
     * API level from the last "Client:" message, given to the relay streamer; it stays 0 until
     * such a message arrives.
     */
    private int clientApi;
    /**
     * The open camera form, or null once close runs; test results and ONVIF data reach a form only
     * while this is set.
     */
    private CameraEditFragment editFragment;
    /**
     * The ONVIF host picked in chooseDevice, kept until the form asks for it with
     * "send:onvifdata". While it is non-null, a newly opened form is marked as filled from ONVIF.
     */
    private MenuItem onvifDevice;
    /**
     * Always the same instance: it is cleared and refilled but never replaced, because the
     * adapter, the view and the server keep references to it.
     */
    private final ArrayList<CameraStream> cameras = new ArrayList<>();
    /**
     * Parallel to cameras: entry i receives the relay picture of cameras.get(i).
     */
    private final ArrayList<MenuItem> relayThumbs = new ArrayList<>();
    /**
     * Answers of ONVIF devices, each as "host|maker|model".
     */
    private final ArrayList<String> onvifDevices = new ArrayList<>();
    /**
     * Count of device answers still awaited; the chooser opens when it reaches 0.
     */
    private int onvifPending;
    private ArrayAdapter<CameraStream> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        helper = new CameraManager(this);
        // The prefs file name comes from a string resource, so helper has to exist first.
        prefs = getSharedPreferences(helper.getStringRes(StringIds.prefsName), MODE_PRIVATE);
        helper.setPrefs(prefs);
        // Server_Port marks a first run. If it is already stored, none of these defaults are
        // written, so saved settings are kept.
        if (!prefs.contains("Server_Port")) {
            // First-run defaults, which the settings screen shows.
            prefs.edit().putString("Relay_Auth", "-:-").putInt("Server_Port", 8080)
                    .putString("Default_Network", "192.168.0").putString("Default_Mjpeg_Path", "/video")
                    .putBoolean("Enable_H264", true).apply();
        }
        sslContext = helper.createTrustContext();
        db = openOrCreateDatabase("data1", MODE_PRIVATE, null);

        streamView = findViewById(R.id.mainStreamView);
        streamView.setActivity(this);
        streamView.setSharedPreferences(prefs);
        streamView.setSSLContext(sslContext);
        // Each result is posted to the UI thread before onViewEvent, which touches the adapter and
        // the form.
        streamView.setResultCallback(item -> runOnUiThread(() -> onViewEvent(item)));
        // heartbeat answers of the relay entries
        streamView.setOnTaskCompleted(this::onFormMessage);
        // Must come before loadCameras at the end of this method, which calls server.setCameras on
        // the server created here.
        applySettings();

        // Rows show the camera name and, once one exists, its snapshot as a left-hand drawable; a
        // null snapshot shows no image.
        adapter = new ArrayAdapter<CameraStream>(this, android.R.layout.simple_list_item_1, cameras) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                CameraStream camera = getItem(position);
                row.setText(camera.getName());
                row.setCompoundDrawablesWithIntrinsicBounds(camera.getSnapshot() == null ? null
                        : new BitmapDrawable(getResources(), camera.getSnapshot()), null, null, null);
                return row;
            }
        };
        ListView list = findViewById(R.id.cameraList);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> openCamera(cameras.get(position)));
        // Returning true consumes the long press, so the click listener does not also open the
        // camera.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showEditor("EDIT", cameras.get(position));
            return true;
        });

        findViewById(R.id.addButton).setOnClickListener(v -> showEditor("ADD", null));
        findViewById(R.id.discoverButton).setOnClickListener(v -> discover());
        findViewById(R.id.settingsButton).setOnClickListener(v -> {
            NetworkSettingsFragment settings = new NetworkSettingsFragment();
            settings.setStatusListener(this::onMessage);
            show(settings);
        });
        findViewById(R.id.tutorialButton).setOnClickListener(v -> {
            TutorialFragment tutorial = new TutorialFragment();
            tutorial.setTracker(this::onMessage);
            show(tutorial);
        });
        findViewById(R.id.referenceButton).setOnClickListener(v -> {
            NavMenuFragment menu = new NavMenuFragment();
            menu.setTracker(this::onMessage);
            show(menu);
        });
        // The arguments are the storage folder, the file extension to list, and the media type
        // asked of each relay server.
        findViewById(R.id.snapshotsButton).setOnClickListener(v -> chooseMedia("Snapshot", "png", "image"));
        findViewById(R.id.videosButton).setOnClickListener(v -> chooseMedia("Video", "mp4", "video"));
        // The list is filled last, once the adapter, the view and the server are all set.
        loadCameras();
    }

    /** Reads the camera list again and hands it to the thumbnail view and the relay server. */
    void loadCameras() {
        cameras.clear();
        cameras.addAll(helper.getCameras(db, CAMERA_LIST));
        adapter.notifyDataSetChanged();
        streamView.setSnapshotInterval(prefs.getInt("Thumbnail_Refresh_Interval", 5));
        streamView.setCameras(cameras);
        server.setCameras(cameras);
        // A thumb item is made for every camera, relay or not, so position i in both lists always
        // refers to the same camera.
        relayThumbs.clear();
        for (CameraStream camera : cameras) {
            // a relay entry's server answers the thumbnail cycle's heartbeat
            camera.setReady(camera.isRelay());
            relayThumbs.add(new MenuItem(camera.getName(), -1));
            // size() - 1 is the index of the camera just added.
            loadRelayThumb(relayThumbs.size() - 1);
        }
    }

    /** A relay entry's thumbnail: the picture its server has of the camera of that name. */
    private void loadRelayThumb(int index) {
        CameraStream camera = cameras.get(index);
        if (camera.isRelay()) {
            new RelaySnapshotLoader(this, (prefs.getBoolean("Relay_SSL", false) ? "https://" : "http://")
                    + hostPort(camera) + "/", camera.getName(),
                    String.valueOf(camera.getIndex()), helper.formatCameraKey(camera), relayThumbs.get(index),
                    this::onMessage, sslContext, prefs.getBoolean("Relay_SSL", false));
        }
    }

    private static String hostPort(CameraStream camera) {
        // Locale.US keeps the port in ASCII digits on any device locale: host "cam" and port 8080
        // give "cam:8080", with no scheme added.
        return String.format(Locale.US, "%s:%d", camera.getHost(), camera.getPort());
    }

    /** The relay server and the view take the saved settings: at the start and when Settings closes. */
    private void applySettings() {
        // The old server is stopped before a replacement is made; the new one is only created here
        // and is started in startServer.
        if (server != null) server.stop();
        // Port defaults to 8080, and server messages are posted to the UI thread before onMessage.
        server = new HttpServer(this, prefs.getInt("Server_Port", 8080), message -> runOnUiThread(() -> onMessage(message)));
        server.setCameras(cameras);
        // the H.264 relay: it sends the camera's frames once a client is ready
        relayStreamer = new RtspStreamer(this, item -> { }, streamView);
        relayStreamer.setMode("SERVER");
        relayStreamer.setServer(server);
        // The server reports its clients to relayStreamer, so the streamer must be the one created
        // together with this server.
        server.setClientCallback(relayStreamer);
        // Network_Timeout defaults to 800 when unset.
        streamView.setTimeout(prefs.getInt("Network_Timeout", 800));
        streamView.setHttpd(server);
        // With Relay_Mode off, the new server object exists but is never started here.
        if (prefs.getBoolean("Relay_Mode", false)) startServer();
    }

    private void startServer() {
        // The split limit of 2 keeps colons in the password: "user:pa:ss" gives "user" and
        // "pa:ss", and the default "-:-" gives "-" and "-". Text with no colon leaves the password
        // empty.
        String[] auth = prefs.getString("Relay_Auth", "-:-").split(":", 2);
        server.setUsername(auth[0]);
        server.setPassword(auth.length > 1 ? auth[1] : "");
        server.setAppName(helper.getStringRes(R.string.app_name));
        server.setWebClientEnabled(prefs.getBoolean("Relay_Web", false));
        // the web client's live picture of the relayed camera
        server.setRelayUrl("/video");
        server.setWebRelayUrl("/video");
        // A local copy, so the thread starts this server even if applySettings replaces the field
        // in the meantime.
        HttpServer starting = server;
        // NanoHTTPD's start waits until the port is bound, for ever when it cannot be
        new Thread(() -> {
            try {
                starting.start();
            } catch (Exception e) {
                // A failed start is only logged; the server field stays set to the unstarted
                // instance.
                helper.logWarning("Relay server: " + e.getMessage());
            }
        }).start();
    }

    private void show(Fragment fragment) {
        findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
        // commitNow makes the fragment current at once, so current() and onBackPressed see it
        // without waiting.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
    }

    private Fragment current() {
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void close(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        findViewById(R.id.fragmentContainer).setVisibility(View.GONE);
        editFragment = null;
        // Only closing the settings rebuilds the server and streamer with the saved values. Every
        // close reloads the cameras, since a closed form may have changed the list.
        if (fragment instanceof NetworkSettingsFragment) applySettings();
        loadCameras();
    }

    /**
     * mode is "ADD" or "EDIT". camera is null for a new entry, in which case the relay switch is
     * left unset.
     */
    void showEditor(String mode, CameraStream camera) {
        editFragment = new CameraEditFragment();
        editFragment.setMode(mode);
        editFragment.setCameraList(CAMERA_LIST);
        editFragment.setStreamView(streamView);
        editFragment.setStatusCallback(this::onFormMessage);
        if (camera != null) {
            editFragment.setCamera(camera);
            editFragment.setRelayEnabled(camera.isRelay());
        }
        // The form is marked as filled from ONVIF whenever a device is pending, even for "EDIT".
        editFragment.setFromOnvif(onvifDevice != null);
        show(editFragment);
    }

    /** A relay entry opens the camera of its name on its server, at the server's index and of its type. */
    private void openCamera(CameraStream camera) {
        if (!camera.isRelay()) {
            openCamera(camera, camera.getIndex(), camera.getStreamType());
            return;
        }
        String key = helper.formatCameraKey(camera);
        boolean ssl = prefs.getBoolean("Relay_SSL", false);
        // First step: ask the server for the index of the camera with this entry's name. Any
        // answer that is not all digits, such as an error text, ends with a warning toast. Both
        // requests wait up to 2000 and choose the scheme from Relay_SSL.
        new RelayRequestTask(this, hostPort(camera) + "/cameraIndex/" + camera.getName(), 2000, key, index -> {
            if (!index.matches("\\d+")) {
                helper.showStyledToast(getString(R.string.mainNoRelayCamera, camera.getName()), DrawableIds.toastWarning, 0);
                return;
            }
            // Second step: the server's camera list gives that camera's type. For example, with
            // index "2" the row "Door|640|480|2|H264|…" opens camera 2 as "H264"; if no row
            // matches, nothing opens.
            new RelayRequestTask(this, hostPort(camera) + "/getCameras", 2000, key, list -> {
                // name|width|height|index|type|lastUpdate
                for (String line : list.split("<br>")) {
                    String[] fields = line.split("\\|");
                    if (fields.length > 4 && fields[3].equals(index)) openCamera(camera, Integer.parseInt(index), fields[4]);
                }
            }, sslContext, ssl);
        }, sslContext, ssl);
    }

    private void openCamera(CameraStream camera, int index, String type) {
        // Only the exact type "H264" selects the H.264 viewer; any other or null type gets the
        // MJPEG viewer.
        boolean h264 = "H264".equals(type);
        Intent intent = new Intent(this, h264 ? MyLargeCameraH264.class : MyLargeCameraMjpeg.class);
        intent.putExtra("APP_NAME", helper.getStringRes(R.string.app_name));
        intent.putExtra("NAME", camera.getName());
        intent.putExtra("URL", camera.getUrl());
        // A camera whose frame was not seen yet has size 0: the views then take 640 x 480.
        intent.putExtra("WIDTH", camera.getWidth() > 0 ? camera.getWidth() : 640);
        intent.putExtra("HEIGHT", camera.getHeight() > 0 ? camera.getHeight() : 480);
        intent.putExtra("USER", camera.getUser());
        intent.putExtra("PASS", camera.getPassword());
        intent.putExtra("RELAY", camera.isRelay());
        // For relay entries this is the server's index; for local cameras it is the stored index.
        intent.putExtra("INDEX", index);
        intent.putExtra("SSL", prefs.getBoolean("Relay_SSL", false));
        intent.putExtra("CAMTYPE", type);
        // A relay entry's viewer acts as a client of its server; a local camera's viewer gets
        // "SERVER".
        intent.putExtra("CLIENT", camera.isRelay() ? "CLIENT" : "SERVER");
        startActivity(intent);
    }

    /** ONVIF: find the devices, ask each for maker and model, then fill the add form. */
    private void discover() {
        onvifDevices.clear();
        // Results come back through onMessage: first "onvifAddresses=", then one "onvifDevice="
        // message per host.
        new OnvifDiscovery(this, this::onMessage);
    }

    private void chooseDevice() {
        if (onvifDevices.isEmpty()) {
            helper.showStyledToast(helper.getStringRes(R.string.mainNoDevices), DrawableIds.toastWarning, 0);
            return;
        }
        // items keeps the raw strings, so the chosen label maps back to its device by position.
        String[] items = onvifDevices.toArray(new String[0]);
        // "host|maker|model" is shown as "maker model (host)"
        String[] labels = onvifDevices.stream().map(d -> d.replaceFirst("(.*?)\\|(.*)\\|(.*)", "$2 $3 ($1)")).toArray(String[]::new);
        new AlertDialog.Builder(this).setTitle(R.string.mainDiscover).setItems(labels, (d, which) -> {
            // Only the host part is kept, and any ":port" is dropped next: "cam:80|M|N" gives
            // "cam".
            String host = items[which].split("\\|")[0];
            onvifDevice = new MenuItem(host.split(":")[0], -1);
            showEditor("ADD", null);
        }).show();
    }

    /** Saved snapshots or videos, here and on each relay server in the list. */
    private void chooseMedia(String folder, String ext, String relayType) {
        // listFiles fills the helper's list that getListedFiles returns. The copy below starts at
        // entry 1, so entry 0 is never offered.
        helper.listFiles(new File(helper.getStorageDir(), folder), ext, this::onMessage);
        ArrayList<String> names = new ArrayList<>();
        ArrayList<FileEntry> entries = helper.getListedFiles();
        for (int i = 1; i < entries.size(); i++) names.add(entries.get(i).name);
        HashSet<String> servers = new HashSet<>();
        for (CameraStream camera : cameras) {
            // one request a relay server, however many of its cameras the list has
            if (!camera.isRelay() || !servers.add(hostPort(camera))) continue;
            new RelayRequestTask(this, hostPort(camera) + "/getRelayInfo/" + relayType, 2000, helper.formatCameraKey(camera), result -> {
                String[] parts = result.split("\\|");
                if (parts.length < 2 || !parts[0].equals("RELAY_FILES")) return;
                for (int i = 2; i < parts.length; i++) names.add("remote:" + camera.getName() + "/" + parts[i]);
            }, sslContext, prefs.getBoolean("Relay_SSL", false));
        }
        // When any relay entry exists, the dialog waits 2500 so answers can arrive. items is
        // copied at that point, so later answers are not shown. Without relay entries the dialog
        // opens at once, and an empty list gives a toast instead.
        getWindow().getDecorView().postDelayed(() -> {
            if (names.isEmpty()) {
                helper.showStyledToast(helper.getStringRes(R.string.mainNoFiles), DrawableIds.toastWarning, 0);
                return;
            }
            String[] items = names.toArray(new String[0]);
            new AlertDialog.Builder(this).setItems(items, (d, which) -> openMedia(folder, items[which])).show();
        }, cameras.stream().anyMatch(CameraStream::isRelay) ? 2500 : 0);
    }

    private void openMedia(String folder, String name) {
        String path = new File(new File(helper.getStorageDir(), folder), name).getPath();
        if (name.startsWith("remote:")) {
            // substring(7) skips "remote:", so "remote:Door/a.png" gives camera "Door" and file
            // "a.png". Every list entry with that name fetches the file.
            String cameraName = name.substring(7, name.indexOf('/')), file = name.substring(name.indexOf('/') + 1);
            for (CameraStream camera : cameras) {
                if (camera.getName().equals(cameraName)) fetchRemote(folder, camera, file);
            }
        } else if (folder.equals("Snapshot")) {
            ImageFragment image = new ImageFragment();
            image.setPath(path);
            image.setCallback(this::onMessage);
            show(image);
        } else {
            VideoFragment video = new VideoFragment();
            video.setVideoPath(path);
            video.setCallback(this::onMessage);
            show(video);
        }
    }

    private void fetchRemote(String folder, CameraStream camera, String file) {
        boolean ssl = prefs.getBoolean("Relay_SSL", false);
        // the loaders put the scheme in front themselves
        String base = hostPort(camera);
        // Uri.encode escapes the file name, including spaces and slashes, so it stays a single
        // path segment.
        String name = Uri.encode(file);
        if (folder.equals("Snapshot")) {
            new BitmapLoader(this, base + "/getBitmap/" + name, helper.formatCameraKey(camera),
                    sslContext, ssl, bitmap -> {
                // The picture is written as PNG to a fixed temporary file that each fetch
                // overwrites, and the viewer is given the path "remote".
                File tmp = new File(new File(helper.getStorageDir(), "Snapshot"), "tmpImage.png");
                if (!writeFile(tmp, null, bitmap)) return;
                startActivity(new Intent(this, MyImageViewerLarge.class).putExtra("IMAGEPATH", "remote")
                        .putExtra("REMOTE_NAME", "remote:" + file));
            });
        } else {
            new MediaFetcher(this, base + "/getFileSize/" + name, helper.formatCameraKey(camera),
                    sslContext, ssl, bytes -> {
                // The callback also receives status texts. Up to 9 bytes are read because
                // "PROGRESS:" has 9 characters; either status prefix returns without writing
                // anything.
                String text = new String(bytes, 0, Math.min(bytes.length, 9));
                if (text.startsWith("SIZE:") || text.startsWith("PROGRESS:")) return;
                File tmp = new File(new File(helper.getStorageDir(), "Video"), "tmpVideo.mp4");
                if (!writeFile(tmp, bytes, null)) return;
                startActivity(new Intent(this, MyVideoPlayerLarge.class).putExtra("VIDEOPATH", tmp.getPath())
                        .putExtra("REMOTE_NAME", "remote:" + file));
            });
        }
    }

    /**
     * Writes the bitmap as PNG when one is given, otherwise the bytes. The stream is closed either
     * way, and on false the callers stop before opening a viewer.
     */
    private boolean writeFile(File file, byte[] bytes, android.graphics.Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap != null) bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            else out.write(bytes);
            return true;
        } catch (Exception e) {
            helper.logWarning("Cannot write " + file);
            return false;
        }
    }

    /** H.264 connection test for the form: the camera is decoded once for a snapshot. */
    private void startH264Test() {
        // Its IDR reaches the form only if the test camera is named "_SNAPSHOT_TEST", the name
        // that startSnapshot and onViewEvent check.
        testStreamer = startSnapshot(editFragment.getTestCamera());
    }

    /** Decodes an H.264 camera onto the main screen's view until its first frame, reported as "IDR". */
    private RtspStreamer startSnapshot(CameraStream camera) {
        // only the form's test hands its decoding failure on to the form
        boolean test = camera.getName().equals("_SNAPSHOT_TEST");
        // The test's SNAPSHOT_ERROR becomes "_TESTBAD" so the form hears of the failure; other
        // cameras' events pass unchanged.
        RtspStreamer streamer = new RtspStreamer(this, item -> runOnUiThread(() -> onViewEvent(
                test && item.title.equals("SNAPSHOT_ERROR") ? new MenuItem("_TESTBAD", -1) : item)), streamView);
        streamer.setSnapshotMode(true);
        start(streamer, camera);
        return streamer;
    }

    private void start(RtspStreamer streamer, CameraStream camera) {
        SurfaceTexture texture = streamView.getSurfaceTexture();
        // If the view has no surface yet, a new SurfaceTexture on texture name 0 serves as the
        // decoder's target. Default_Rtp_Port defaults to 5000.
        streamer.start(camera, streamView, new Surface(texture != null ? texture : new SurfaceTexture(0)),
                prefs.getInt("Default_Rtp_Port", 5000));
    }

    /** Events of the thumbnail view and the H.264 test. */
    void onViewEvent(MenuItem event) {
        switch (event.title) {
            case "_TESTGOOD":
                // The test's picture comes from getTestBitmap, while the thumbnails' pictures come
                // from getBitmap.
                if (editFragment != null) editFragment.onSnapshotReceived(streamView.getTestBitmap());
                break;
            case "IDR":
                // the first decoded frame, rendered onto the view's surface: the H.264 test's or a thumbnail
                if (event.kind.equals("_SNAPSHOT_TEST")) {
                    // The frame is delivered only while testStreamer is set, so a late IDR after
                    // "_TESTBAD" reaches no form; the field is cleared either way.
                    if (editFragment != null && testStreamer != null) editFragment.onSnapshotReceived(streamView.getBitmap());
                    testStreamer = null;
                }
                // event.kind is a camera name, and each list entry with that name takes the frame.
                for (CameraStream camera : cameras) {
                    if (camera.getName().equals(event.kind)) camera.setFrame(streamView.getBitmap(), "up");
                }
                adapter.notifyDataSetChanged();
                break;
            case "SNAPSHOT":
                // an H.264 camera's turn in the thumbnail cycle, while this screen shows and the form's test does not decode:
                // a live view uses the same RTP port
                if (testStreamer == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    // iconId is the camera's position in cameras.
                    startSnapshot(cameras.get(event.iconId));
                }
                adapter.notifyDataSetChanged();
                break;
            case "_TESTBAD":
                if (editFragment != null) editFragment.onSnapshotReceived(null);
                // Clearing testStreamer lets the thumbnail cycle start H.264 snapshots again.
                testStreamer = null;
                break;
            default:
                // MDR, SNAPSHOT and CHECKSNAP: a camera's thumbnail may have changed.
                adapter.notifyDataSetChanged();
        }
    }

    /** Messages of the form and the view's relay heartbeats: the answer to index 1000 or a failure is the form's test result. */
    void onFormMessage(String message) {
        if (message.startsWith("SERVER ALIVE")) {
            // substring(13) skips "SERVER ALIVE " including its space, so "SERVER ALIVE 3" gives
            // 3; the rest must be a number.
            int index = Integer.parseInt(message.substring(13));
            if (editFragment != null && index == 1000) editFragment.showStatusIcon(helper.getDrawable(DrawableIds.toastInfo));
            // the thumbnail cycle's heartbeat of a relay entry: its picture may be there or newer now
            if (index < cameras.size()) loadRelayThumb(index);
        } else if (message.equals("Connect Error") || message.equals("Authorization Error")) {
            // A null snapshot tells the form that its test failed.
            if (editFragment != null) editFragment.onSnapshotReceived(null);
        } else {
            // Everything else is handled like any other screen message.
            onMessage(message);
        }
    }

    /** Messages of the fragments, the relay server and the ONVIF classes. */
    void onMessage(String message) {
        if (message.startsWith("FragmentStatus")) {
            // Any message beginning with "FragmentStatus" reloads the list.
            loadCameras();
        } else if (message.equals("DismissAddDialog")) {
            prefs.edit().putBoolean("Add_Dialog_Dismissed", true).apply();
        } else if (message.equals("DismissRelayDialog")) {
            prefs.edit().putBoolean("Relay_Dialog_Dismissed", true).apply();
        } else if (message.equals("TESTH264")) {
            startH264Test();
        } else if (message.startsWith("Client:")) {
            // "Client:21" sets 21, which is used the next time an H.264 camera is relayed.
            clientApi = Integer.parseInt(message.substring(7));
        } else if (message.equals("send:onvifdata")) {
            editFragment.applyOnvifDevice(onvifDevice);
            onvifDevice = null;
        } else if (message.startsWith("onvifAddresses=")) {
            // substring(15) skips "onvifAddresses=". An empty list splits into one empty string:
            // the chooser opens at once with its no-devices toast and nothing is awaited. "a,b"
            // awaits two answers.
            String[] hosts = message.substring(15).split(",");
            if (hosts[0].isEmpty()) chooseDevice();
            // the chooser shows once every device has answered or failed
            onvifPending = hosts[0].isEmpty() ? 0 : hosts.length;
            for (String host : hosts) {
                if (!host.isEmpty()) new OnvifDeviceInfo(host, this, this::onMessage);
            }
        } else if (message.startsWith("onvifDevice=")) {
            // An answer with nothing after "=" still counts down, so a failed device does not hold
            // the chooser back.
            if (message.length() > 12) onvifDevices.add(message.substring(12));
            if (--onvifPending == 0) chooseDevice();
        } else if (message.startsWith("png:")) {
            // substring(4) skips the four-character "png:" or "mp4:" prefix, leaving the file
            // path.
            startActivity(new Intent(this, MyImageViewerLarge.class).putExtra("IMAGEPATH", message.substring(4)));
        } else if (message.startsWith("mp4:")) {
            startActivity(new Intent(this, MyVideoPlayerLarge.class).putExtra("VIDEOPATH", message.substring(4)));
        } else if (message.equals("RELAY SNAPSHOT CAPTURED")) {
            // relayThumbs and cameras share positions, so thumb i fills camera i; thumbs without a
            // picture leave that camera's snapshot unchanged.
            for (int i = 0; i < cameras.size(); i++) {
                if (relayThumbs.get(i).getBitmap() != null) cameras.get(i).setSnapshot(relayThumbs.get(i).getBitmap());
            }
            adapter.notifyDataSetChanged();
        } else if (message.equals("Setting up Video Stream")) {
            // a relay client asked for a camera
            CameraStream camera = cameras.get(server.getRelayIndex());
            streamView.setSkipMode(true);
            if ("H264".equals(camera.getStreamType())) {
                // NAL units over the WebSocket to an app client, JPEG frames into the relay pipe otherwise
                camera.setBoundary("--h264_boundary");
                relayStreamer.setApiLevel(clientApi);
                relayStreamer.setScale(prefs.getInt("H264_Resolution_Percentage", 70));
                relayStreamer.setJpegQuality(prefs.getInt("Jpeg_Quality", 50));
                relayStreamer.setOutputActive(true);
                start(relayStreamer, camera);
            } else {
                // its frames go through the view into the server
                camera.setBoundary("--mjpeg_boundary");
                camera.setPaused(false);
                streamView.setRelay(true);
                streamView.fetchSnapshot(this, camera, sslContext);
            }
        } else if (message.equals("Stop the current stream") || message.equals("Stop the current web stream")
                || message.equals("Reset the current stream")) {
            // Every stop or reset ends both paths, MJPEG through the view and H.264 through the
            // streamer, and stops a running recording.
            streamView.stopStream();
            streamView.setRelay(false);
            streamView.setSkipMode(false);
            relayStreamer.setOutputActive(false);
            relayStreamer.sendTeardown();
            if (recorder != null) recorder.setRunning(false);
        } else if (message.equals("Take Snapshot") || message.equals("START RECORD")) {
            // the web client's controls act on the relayed camera, as its live view does
            Bitmap frame = relayFrame();
            // Nothing happens until a relayed frame exists.
            if (frame == null) return;
            CameraStream camera = cameras.get(server.getRelayIndex());
            if (message.equals("Take Snapshot")) {
                helper.saveSnapshot(frame, camera, null, helper.getStringRes(R.string.app_name), false);
                return;
            }
            // A new recorder is made for each START RECORD, sized to the current frame. The
            // texture path is used for H.264 only.
            recorder = new ScreenRecorder(this);
            recorder.setGlView(streamView);
            recorder.setTextureView(streamView);
            recorder.setFrameStream(relayStreamer);
            recorder.setUseTextureView("H264".equals(camera.getStreamType()));
            recorder.configure(frame.getWidth(), frame.getHeight(), frame, camera.getName());
            recorder.setRunning(true);
            recorder.start();
        } else if (message.equals("STOP RECORD") && recorder != null) {
            recorder.setRunning(false);
        }
    }

    /** The relayed camera's latest frame, or null when no camera is relayed. */
    private Bitmap relayFrame() {
        // Any index outside the list, whether negative or past its end, gives null.
        if (server.getRelayIndex() < 0 || server.getRelayIndex() >= cameras.size()) return null;
        if ("H264".equals(cameras.get(server.getRelayIndex()).getStreamType())) return relayStreamer.getSnapshot();
        try {
            // For MJPEG, the latest frame is decoded from the view's byte array.
            return streamView.getBitmapFromByteArray();
        } catch (Exception e) {
            return null; // no frame relayed yet
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = current();
        // hasUnsavedChanges reports the last comparison: compare the fields again first.
        if (fragment instanceof CameraEditFragment) ((CameraEditFragment) fragment).detectChanges();
        if (fragment instanceof NetworkSettingsFragment) ((NetworkSettingsFragment) fragment).detectChanges();
        // The checks run in this order. A tutorial asks for confirmation; a reference menu below
        // its top returns to the top; forms with unsaved edits ask first. Otherwise the fragment
        // closes, and with no fragment the activity's own back handling runs.
        if (fragment instanceof TutorialFragment && !((TutorialFragment) fragment).isExitConfirmed()) {
            ((TutorialFragment) fragment).confirmExit();
        } else if (fragment instanceof NavMenuFragment
                && !((NavMenuFragment) fragment).getTitle().equals(helper.getStringRes(StringIds.referenceTitle))) {
            ((NavMenuFragment) fragment).resetMenu();
        } else if (fragment instanceof CameraEditFragment && !((CameraEditFragment) fragment).isNavigateBack()
                && ((CameraEditFragment) fragment).hasUnsavedChanges()) {
            ((CameraEditFragment) fragment).showExitDialog();
        } else if (fragment instanceof NetworkSettingsFragment && !((NetworkSettingsFragment) fragment).isSaved()
                && ((NetworkSettingsFragment) fragment).hasUnsavedChanges()) {
            ((NetworkSettingsFragment) fragment).showUnsavedChangesDialog();
        } else if (fragment != null) {
            close(fragment);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The streams stop before the server, and the database closes last, just before super.
        streamView.stopThumbs();
        relayStreamer.sendTeardown();
        server.stop();
        db.close();
        super.onDestroy();
    }
}
