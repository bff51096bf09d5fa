/*
 * Robolectric tests that drive MainActivity's add and edit camera form through clicks, dialogs and
 * toasts, then compare the rows written to the cameras table of the "data1" database. setUp starts
 * a local MjpegCamera and seeds the shared preferences, so the form's default network and port
 * lead to that camera; tearDown destroys the activity first and then closes the camera. The
 * helpers find views, click and advance the paused main looper, and poll conditions that
 * background threads change. They also read the latest dialog or toast and dump the cameras table
 * into one string for an exact match. Every test calls open() before it uses any view helper.
 */
package com.sylatix.hyakume20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.core.StringIds;
import app.core.ViewIds;
import app.ids.DrawableIds;
import stubs.MjpegCamera;
import stubs.RtspCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraEditTest {
    /**
     * A new server per test; its port is the form's default MJPEG port and appears in the rows the
     * tests expect.
     */
    private MjpegCamera cam;
    /**
     * Null until open() runs; tearDown checks for that.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Started before the preferences are written, because its port goes into
        // Default_Mjpeg_Port.
        cam = new MjpegCamera().start();
        Context context = RuntimeEnvironment.getApplication();
        // The file name comes from the app's own string resource, so this is the same preferences
        // file that MainActivity reads.
        prefs = context.getSharedPreferences(context.getString(StringIds.prefsName), Context.MODE_PRIVATE);
        // Saved cameras get thumbnails: the form's default network is the loopback (with Server_Port
        // set, MainActivity writes no defaults over it), its default port the MJPEG stand-in's.
        prefs.edit().putInt("Server_Port", 8080).putString("Default_Network", "127.0.0").putInt("Default_Mjpeg_Port", cam.port())
                .putBoolean("Add_Dialog_Dismissed", true).commit();
    }

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy before the server closes, so its own
        // teardown runs while the camera is still reachable.
        if (controller != null) controller.pause().stop().destroy();
        cam.close();
    }

    private void open() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // camera list and buttons can be found and clicked at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * The generic return lets callers assign to any View subtype without a cast; a wrong type
     * fails at the assignment with ClassCastException.
     */
    private <T extends View> T v(int id) {
        return main.findViewById(id);
    }

    private void click(int id) {
        v(id).performClick();
        // Clicks mostly post their work, such as fragment transactions and dialogs, so 50 ms of
        // app clock runs that work before the caller asserts.
        idle(50);
    }

    private static void idle(long ms) {
        // Moves Robolectric's main looper clock forward and runs the tasks that fall due; no real
        // time passes.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms real sleep, which lets network threads progress, plus 50 ms of
        // looper time, which delivers what they post: about 10 s on each clock.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        // Fails the test if the condition never became true within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /** Fills the add form: name, fourth octet and port (the first three octets come from Default_Network). */
    private void fill(String name, String octet4, int port) {
        ((EditText) v(ViewIds.nameInput)).setText(name);
        ((EditText) v(ViewIds.ipOctet4)).setText(octet4);
        ((EditText) v(ViewIds.portInput)).setText(String.valueOf(port));
    }

    /**
     * The most recent dialog shown anywhere in the test, which may still be an earlier one; the
     * cast needs an AppCompat AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        return ((TextView) dialog().findViewById(ViewIds.dialogMessage)).getText().toString();
    }

    private static void press(int button) {
        // The clicked button is taken from the latest dialog, so callers press only after the
        // dialog they expect is shown.
        dialog().getButton(button).performClick();
        // The longer idle gives the button's follow-up work, such as closing the form or saving,
        // time to run on the app clock.
        idle(600);
    }

    private static String toast() {
        // Reads the second child of the toast's custom view group, so it needs a toast built with
        // that layout.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString();
    }

    private Fragment form() {
        // Null once the form fragment is removed from the container, which the tests use as proof
        // that the form closed.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private String rows() {
        // Each row's columns are joined by "|" in the SELECT order and closed by ";"; an empty
        // table gives "".
        StringBuilder out = new StringBuilder();
        // try-with-resources closes the cursor and then the database, even when an assertion later
        // fails.
        try (SQLiteDatabase db = main.openOrCreateDatabase("data1", Context.MODE_PRIVATE, null);
             Cursor c = db.rawQuery("SELECT name, host, port, path, user, password, camera_list, camera_index,"
                     + " relay_mode, protocol FROM cameras", null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : "|").append(c.getString(i));
                out.append(";");
            }
        }
        return out.toString();
    }

    private static int closedPort() throws Exception {
        // Binds an ephemeral port and returns its number after closing, so nothing is listening
        // there when the app connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void addSavesIntoData1RejectsBadInputAndEditKeepsIt() {
        open();
        click(R.id.addButton);
        // The add button opens the form with the add title.
        assertEquals("Add Camera", text(ViewIds.toolbarTitle));
        fill("Porch", "1", cam.port());
        click(ViewIds.saveButton);
        // Save asks for confirmation first; nothing is written until the positive button is
        // pressed.
        assertEquals("Save the camera \"Porch\"?", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming closes the form.
        assertNull(form());
        // The host is Default_Network "127.0.0" plus octet "1"; empty user and password are stored
        // as "-", followed by list "Cameras", index 0, relay mode 0 and protocol MJPG.
        String saved = "Porch|127.0.0.1|" + cam.port() + "|/video|-|-|Cameras|0|0|MJPG;";
        assertEquals(saved, rows());
        ListView list = v(R.id.cameraList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Porch", ((CameraStream) list.getAdapter().getItem(0)).getName());

        click(R.id.addButton);
        // An empty name is refused with a dialog, and the form stays open for another try.
        fill("", "2", cam.port());
        click(ViewIds.saveButton);
        assertEquals("This camera's name is missing", dialogText());
        press(DialogInterface.BUTTON_NEGATIVE);
        // "pORCH" clashes with "Porch", so the duplicate check ignores case.
        fill("pORCH", "2", cam.port());
        click(ViewIds.saveButton);
        assertEquals("This camera's name is a duplicate", dialogText());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Keeps the last dialog to prove that the octet check adds no dialog of its own.
        AlertDialog last = dialog();
        // Octet 300 is refused with a toast only: the latest dialog is still the one kept above.
        fill("Garage", "300", cam.port());
        click(ViewIds.saveButton);
        assertEquals("Fourth IP Octet is greater than 255", toast());
        assertSame(last, dialog());
        // None of the three refusals wrote a row.
        assertEquals(saved, rows());

        main.onBackPressed();
        idle(50);
        // A long press on row 0 opens the form in edit mode, filled from the stored row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle(50);
        assertEquals("Edit Camera", text(ViewIds.toolbarTitle));
        assertEquals("Porch", text(ViewIds.nameInput));
        assertEquals("1", text(ViewIds.ipOctet4));
        assertEquals(String.valueOf(cam.port()), text(ViewIds.portInput));
        assertEquals("/video", text(ViewIds.pathInput));
        ((EditText) v(ViewIds.pathInput)).setText("cam");
        click(ViewIds.saveButton);
        press(DialogInterface.BUTTON_POSITIVE);
        // Editing updates the one row in place instead of adding a second row.
        assertEquals(saved.replace("/video", "/cam"), rows());
    }

    /** Connections the thumbnail cycle makes to a port in 30 s of the app's clock. */
    private static int visitsIn30s(AtomicInteger connections) throws InterruptedException {
        // The counter is also bumped by the accept thread, so only the difference over the window
        // counts.
        int before = connections.get();
        // 30 rounds of 20 ms real sleep and 1 s of app clock make 30 s for the thumbnail timer
        // while connections complete.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            idle(1000);
        }
        return connections.get() - before;
    }

    /** Closing a screen over the list reloads it, and the cycle keeps the set interval. */
    @Test
    public void thumbnailPaceHoldsAsScreensCloseAndAddedCameraGetsItsThumbnail() throws Exception {
        // Counts every connection the app makes to the gate port.
        AtomicInteger connections = new AtomicInteger();
        // A loopback server with a backlog of 50, so burst connections are queued, not refused.
        try (ServerSocket gate = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Accepts and closes each connection at once, counting it; the loop ends when closing
            // the gate makes accept throw.
            new Thread(() -> {
                try {
                    while (true) {
                        gate.accept().close();
                        connections.incrementAndGet();
                    }
                } catch (Exception e) {
                    // closed with the test
                }
            }).start();
            // the settings screen reads these without a fallback
            prefs.edit().putInt("Thumbnail_Refresh_Interval", 5).putString("Relay_Auth", "-:-")
                    .putString("Default_Mjpeg_Path", "/video").commit();
            // Gate is inserted before the activity opens, so the first load of the list already
            // contains it.
            try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("data1", Context.MODE_PRIVATE, null)) {
                new CameraManager(RuntimeEnvironment.getApplication()).insertCamera(db, "Gate", "127.0.0.1",
                        gate.getLocalPort(), "/video", "", "", MainActivity.CAMERA_LIST, 0, 0, "MJPG");
            }
            open();
            // The pace of the thumbnail cycle before any screen has closed over the list.
            int fresh = visitsIn30s(connections);
            assertTrue(fresh > 0);
            // Three trips to settings and one to the add form, each closed with back, so the list
            // is reloaded four times.
            for (int i = 0; i < 3; i++) {
                click(R.id.settingsButton);
                main.onBackPressed();
                idle(50);
            }
            click(R.id.addButton);
            main.onBackPressed();
            idle(50);
            int after = visitsIn30s(connections);
            // one more chain would double the visits
            assertTrue(fresh + " then " + after, after < fresh * 3 / 2);

            // Adds a second camera through the form, pointing at the MJPEG server.
            click(R.id.addButton);
            fill("Porch", "1", cam.port());
            click(ViewIds.saveButton);
            press(DialogInterface.BUTTON_POSITIVE);
            ListView list = v(R.id.cameraList);
            // Porch sits at position 1 after Gate; each poll builds a new row view and waits for
            // its left compound drawable, the thumbnail.
            waitFor(() -> ((TextView) list.getAdapter().getView(1, null, list)).getCompoundDrawables()[0] != null);
        }
    }

    @Test
    public void connectionTestShowsMjpegSnapshotAndFailsCleanlyOnWrongPort() throws Exception {
        open();
        click(R.id.addButton);
        fill("Porch", "1", cam.port());
        click(ViewIds.testStatus);
        // The connection test writes its snapshot into this view, on a background thread.
        ImageView snapshot = v(ViewIds.snapshotImage);
        waitFor(() -> snapshot.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) snapshot.getDrawable()).getBitmap() != null);
        // The bitmap is the camera's frame, 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth());
        assertEquals("Snapshot received", text(ViewIds.testStatus));

        // Same form, now aimed at a port where nothing listens.
        fill("Porch", "1", closedPort());
        click(ViewIds.testStatus);
        waitFor(() -> text(ViewIds.testStatus).equals("Snapshot failed"));
        // A failed test clears the bitmap but keeps the BitmapDrawable.
        assertNull(((BitmapDrawable) snapshot.getDrawable()).getBitmap());
        // The status icon must come from the snapshotFailed drawable resource.
        assertEquals(DrawableIds.snapshotFailed,
                shadowOf(((ImageView) v(ViewIds.statusIcon)).getDrawable()).getCreatedFromResId());
    }

    /** The thumbnail cycle's failures, of an H.264 camera and a relay entry, are not the form's test result. */
    @Test
    public void formShowsOnlyItsOwnTestResult() throws Exception {
        // Both stored cameras point at this closed port, so every thumbnail attempt fails.
        int closed = closedPort();
        try (DatagramSocket udp = new DatagramSocket(0)) {
            // The UDP socket only reserves a free number for Default_Rtp_Port; an interval of 1
            // makes the thumbnail cycle run often.
            prefs.edit().putInt("Default_Rtp_Port", udp.getLocalPort()).putInt("Thumbnail_Refresh_Interval", 1).commit();
        }
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("data1", Context.MODE_PRIVATE, null)) {
            CameraManager cameras = new CameraManager(RuntimeEnvironment.getApplication());
            // An H.264 camera with relay mode 0.
            cameras.insertCamera(db, "Yard", "127.0.0.1", closed, "/video", "", "", MainActivity.CAMERA_LIST, 0, 0, "H264");
            // A relay entry with relay mode 1, camera index 1 and credentials, for the heartbeat
            // noted below.
            cameras.insertCamera(db, "Far", "127.0.0.1", closed, "/video", "u", "p", MainActivity.CAMERA_LIST, 1, 1, "MJPG");
        }
        open();
        click(R.id.addButton);
        // Kept so that a drawable changed by the cycle would show up as a different object.
        Drawable icon = ((ImageView) v(ViewIds.statusIcon)).getDrawable();
        // each camera is visited 15 times: the relay entry's heartbeat comes every 11th visit
        for (int i = 0; i < 30; i++) {
            Thread.sleep(30);
            idle(1000);
            // Checked every simulated second, so a failure that shows for a moment is also caught.
            assertEquals("Test Snapshot", text(ViewIds.testStatus));
        }
        // The status icon object stayed the same through the whole window.
        assertSame(icon, ((ImageView) v(ViewIds.statusIcon)).getDrawable());

        main.onBackPressed();
        idle(50);
        ListView list = v(R.id.cameraList);
        // Opens the relay entry in the form; its own test against the closed port must report the
        // failure.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle(50);
        click(ViewIds.testStatus);
        waitFor(() -> text(ViewIds.testStatus).equals("Snapshot failed"));
    }

    @Test
    public void relayNeedsAuthAndItsInfoDialogCanBeDismissed() {
        open();
        click(R.id.addButton);
        fill("Relay", "1", cam.port());
        // Tapping the relay label turns the form into a relay server form, forces the auth switch
        // on and shows the info dialog.
        click(ViewIds.relayLabel);
        assertEquals("Add Relay Server", text(ViewIds.toolbarTitle));
        assertTrue(((CompoundButton) v(ViewIds.authSwitch)).isChecked());
        assertEquals(main.getString(StringIds.relayServerInfo), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button stores the dismissal in preferences.
        assertTrue(prefs.getBoolean("Relay_Dialog_Dismissed", false));
        // Turning auth off is refused with a toast while relay is set.
        click(ViewIds.authLabel);
        assertEquals("Relay Server requires authentication", toast());
        assertTrue(((CompoundButton) v(ViewIds.authSwitch)).isChecked());
        // The connection test is refused while credentials are missing.
        click(ViewIds.testStatus);
        assertEquals("Authentication is required for Relay Servers!", toast());
        ((EditText) v(ViewIds.usernameInput)).setText("u");
        // A username alone does not count as authentication.
        click(ViewIds.saveButton);
        assertEquals("Relay Server is enabled, but the Camera Authentication is missing/incomplete", dialogText());
        // Closes the warning; the form stays open for the password.
        press(DialogInterface.BUTTON_POSITIVE);
        click(ViewIds.authLabel);
        // The auth label reports existing credentials instead of turning auth off.
        assertEquals("Username/password present", toast());
        ((EditText) v(ViewIds.passwordInput)).setText("p");
        click(ViewIds.saveButton);
        press(DialogInterface.BUTTON_POSITIVE);
        // Relay mode is stored as 2, together with the entered credentials.
        assertEquals("Relay|127.0.0.1|" + cam.port() + "|/video|u|p|Cameras|0|2|MJPG;", rows());
        ListView list = v(R.id.cameraList);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle(50);
        assertEquals("Edit Relay Server", text(ViewIds.toolbarTitle));
        // A stored relay mode of 2 opens with both the relay and fallback checkboxes checked.
        assertTrue(((CompoundButton) v(ViewIds.relayCheckbox)).isChecked());
        assertTrue(((CompoundButton) v(ViewIds.fallbackCheckbox)).isChecked());
        assertEquals("u", text(ViewIds.usernameInput));
    }

    @Test
    public void backAsksBeforeDroppingChangesAndAddHelpShowsUntilDismissed() {
        // Overrides the setUp value so that the help dialog shows once.
        prefs.edit().putBoolean("Add_Dialog_Dismissed", false).commit();
        open();
        click(R.id.addButton);
        // The help dialog opens together with the form while no dismissal is stored.
        assertEquals(main.getString(StringIds.addCameraInfo), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("Add_Dialog_Dismissed", false));
        Toolbar toolbar = v(ViewIds.toolbar);
        // The toolbar's navigation icon is the only ImageButton child; clicking it leaves the
        // untouched form without asking.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle(50);
        assertNull(form());
        // Kept to prove that reopening the form shows no new help dialog.
        AlertDialog help = dialog();

        click(R.id.addButton);
        assertSame(help, dialog());
        ((EditText) v(ViewIds.nameInput)).setText("Porch");
        // With the name changed, back asks before it drops the changes.
        main.onBackPressed();
        idle(50);
        assertEquals("Leave \"Add Camera\" without saving your changes?", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(form());
        // Leaving discarded the form, so the table stays empty.
        assertEquals("", rows());
    }

    @Test
    public void h264SpinnerSwitchesTheFormAndTestsTheRtspCamera() throws Exception {
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        // A decoder that records each input buffer and copies it to the output, with 1 MiB
        // buffers.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> {
                    byte[] nal = new byte[in.remaining()];
                    in.get(nal);
                    decoded.add(nal);
                    out.put(nal);
                }));
        try (RtspCamera rtsp = new RtspCamera().start(); DatagramSocket udp = new DatagramSocket(0)) {
            int rtpPort = udp.getLocalPort();
            // Closed at once: only the free port number is kept, for Default_Rtp_Port.
            udp.close();
            // Enable_H264 shows the protocol choice, and the stored dismissal keeps the relay info
            // dialog from opening.
            prefs.edit().putBoolean("Enable_H264", true).putBoolean("Relay_Dialog_Dismissed", true)
                    .putInt("Default_Rtsp_Port", rtsp.port()).putInt("Default_Rtp_Port", rtpPort).commit();
            open();
            click(R.id.addButton);
            assertEquals(View.VISIBLE, v(ViewIds.protocolLayout).getVisibility());
            assertEquals(View.GONE, v(ViewIds.h264UnavailableLayout).getVisibility());
            fill("Front", "1", cam.port());
            Spinner spinner = v(ViewIds.protocolSpinner);
            // Index 2 sets up relay: relay and auth turn on and the path becomes "/startRelay".
            spinner.setSelection(2);
            idle(50);
            assertTrue(((CompoundButton) v(ViewIds.relayCheckbox)).isChecked());
            assertTrue(((CompoundButton) v(ViewIds.authSwitch)).isChecked());
            assertEquals("/startRelay", text(ViewIds.pathInput));
            // Index 1 is H.264: relay and auth turn off, the path field is hidden and the port
            // changes to Default_Rtsp_Port.
            spinner.setSelection(1);
            idle(600);
            assertFalse(((CompoundButton) v(ViewIds.relayCheckbox)).isChecked());
            assertFalse(((CompoundButton) v(ViewIds.authSwitch)).isChecked());
            assertEquals(View.GONE, v(ViewIds.pathLayout).getVisibility());
            assertEquals(String.valueOf(rtsp.port()), text(ViewIds.portInput));

            // the surface the decoder renders to; a device's hardware renderer gives the view one
            ((MyGLTextureView) v(R.id.mainStreamView)).setSurfaceTexture(new SurfaceTexture(0));
            // Kept to prove that the test puts the main view's layout width back.
            int width = v(R.id.mainStreamView).getLayoutParams().width;
            click(ViewIds.testStatus);
            // Waits for any result, then requires success.
            waitFor(() -> !text(ViewIds.testStatus).equals("Test Snapshot"));
            assertEquals("Snapshot received", text(ViewIds.testStatus));
            Bitmap shown = ((BitmapDrawable) ((ImageView) v(ViewIds.snapshotImage)).getDrawable()).getBitmap();
            // The snapshot is rendered at the width of the main stream view.
            assertEquals(v(R.id.mainStreamView).getWidth(), shown.getWidth());
            // the test leaves the main screen's view as it was
            assertEquals(width, v(R.id.mainStreamView).getLayoutParams().width);
            // the decoder was fed SPS + PPS + IDR, then the camera's next SPS, sent alone
            assertEquals(0x67, decoded.get(0)[4]);
            assertEquals(0x67, decoded.get(1)[4]);
            click(ViewIds.saveButton);
            press(DialogInterface.BUTTON_POSITIVE);
            // The hidden path field still holds "/startRelay" from index 2, and it is saved with
            // the H.264 row.
            assertEquals("Front|127.0.0.1|" + rtsp.port() + "|/startRelay|-|-|Cameras|0|0|H264;", rows());
        }
    }
}
