/*
 * Robolectric tests of two main-screen features. The first is ONVIF discovery, run against
 * OnvifDevice stubs that answer on loopback. The second is the settings screen, whose every field
 * is typed, toggled, saved to the app's SharedPreferences and read back. setUp points the probe at
 * loopback before MainActivity is built, so the address is in place when the activity reads its
 * preferences; tearDown closes any stub or blocking socket so its port is free for the next test.
 * Small helpers wrap view lookup, clicking followed by two seconds of looper time, and reading the
 * latest dialog or toast.
 */
package com.sylatix.hyakume20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.core.StringIds;
import stubs.OnvifDevice;

@RunWith(RobolectricTestRunner.class)
public class OnvifAndSettingsTest {

    private MainActivity main;
    private SharedPreferences prefs;
    /**
     * Set only by tests that start a stub; tearDown closes it so its port is freed even when an
     * assertion fails.
     */
    private OnvifDevice device;
    /**
     * Holds the local UDP port the search needs, for the test that expects discovery to find
     * nothing.
     */
    private DatagramSocket blocker;

    @Before
    public void setUp() {
        // The file name comes from the app's string resource, so the test writes the same
        // preferences MainActivity reads.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(StringIds.prefsName), 0);
        // commit, not apply, so the value is stored before the activity is built below.
        prefs.edit().putString("Onvif_Probe_Address", "127.0.0.1").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (device != null) device.close();
        if (blocker != null) blocker.close();
    }

    /**
     * Generic so call sites get the view type they assign to without a cast.
     */
    private <T extends View> T v(int id) {
        return main.findViewById(id);
    }

    private void idle() {
        // Advances the looper clock two seconds, running any task posted within that span; no real
        // time passes.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private void click(int id) {
        v(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) v(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The latest dialog's message (the settings dialogs show it in their own layout). */
    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Finds the navigation arrow by type: every ImageButton child of the toolbar is clicked.
     */
    private void toolbarBack() {
        ViewGroup toolbar = v(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    /** Runs the main looper alongside the discovery threads, its clock keeping about real time,
     *  until a dialog or toast shows (at most 20 s). */
    private void awaitAnswer() throws InterruptedException {
        // Steps the looper in 100 ms slices and sleeps 100 ms between them so the discovery
        // threads get real time; on timeout it returns quietly and the caller's next assertion
        // fails.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog means the chooser opened, and a toast means the no-devices message;
            // either one ends the wait.
            if ((dialog != null && dialog.isShowing()) || ShadowToast.getLatestToast() != null) return;
            Thread.sleep(100);
        }
    }

    private String toastText() {
        ViewGroup layout = (ViewGroup) ShadowToast.getLatestToast().getView();
        // Child 1 of the toast's custom layout holds its message.
        return ((TextView) layout.getChildAt(1)).getText().toString();
    }

    /** The device answers 3 s after the search: the chooser waits for it and shows maker and model. */
    @Test
    public void onvifDiscoveryFindsDeviceAndFillsAddForm() throws Exception {
        // The stub listens on the discovery port and delays its answer by 3000 ms, so the wait
        // must outlast it.
        device = new OnvifDevice("Acme", "Cam 9", OnvifDevice.DISCOVERY_PORT).answerAfter(3000).start();
        click(R.id.discoverButton);
        awaitAnswer();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, list.getCount());
        // Each entry reads maker and model, then the device's address in parentheses.
        assertEquals("Acme Cam 9 (" + device.address() + ")", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(current() instanceof CameraEditFragment);
        // Choosing the device opens the camera form with its address split into four octet fields
        // and a port field.
        assertEquals("127", text(R.id.ipOctet1));
        assertEquals("0", text(R.id.ipOctet2));
        assertEquals("0", text(R.id.ipOctet3));
        assertEquals("1", text(R.id.ipOctet4));
        assertEquals("8080", text(app.core.ViewIds.portInput));
    }

    /** Two devices, one's address starting with the other's and one naming its elements with
     *  another prefix: both are listed, that one without maker and model. */
    @Test
    public void onvifDiscoveryListsEveryDevice() throws Exception {
        try (OnvifDevice other = new OnvifDevice("Acme", "Cam 10").start()) {
            // Its port is the other's divided by 10, so its address is a prefix of the other's:
            // with the other on port 43215 this one is on 4321.
            device = new OnvifDevice("Acme", "Cam 1", OnvifDevice.DISCOVERY_PORT).onPort(other.port() / 10).prefix("ns2").start();
            click(R.id.discoverButton);
            awaitAnswer();
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(2, list.getCount());
            // Order is not fixed, so both entries are checked as a set; the prefixed device's
            // empty maker and model leave two spaces before the parenthesis.
            assertTrue(Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)).containsAll(Arrays.asList(
                    "Acme Cam 10 (" + other.address() + ")", "  (" + device.address() + ")")));
        }
    }

    /** Without its local port the search reports nothing found at once. */
    @Test
    public void onvifDiscoveryWithoutItsPortReportsNoDevice() throws Exception {
        // Port 55000 is taken on loopback before the search, which must then report no devices
        // instead of opening the chooser.
        blocker = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 55000));
        click(R.id.discoverButton);
        awaitAnswer();
        assertEquals(main.getString(R.string.mainNoDevices), toastText());
        // No camera form is opened.
        assertNull(current());
    }

    /** A device gone before it is asked for maker and model counts as answered: nothing found. */
    @Test
    public void onvifDeviceGoneAfterTheProbeReportsNoDevice() throws Exception {
        device = new OnvifDevice("Acme", "Cam 9", OnvifDevice.DISCOVERY_PORT).start();
        click(R.id.discoverButton);
        // One second of real time lets the probe reach the stub before it is closed.
        Thread.sleep(1000);
        device.close();
        awaitAnswer();
        assertEquals(main.getString(R.string.mainNoDevices), toastText());
    }

    @Test
    public void settingsLoadSaveEveryPreferenceAndReload() {
        click(R.id.settingsButton);
        // These are the defaults on first open: network 192.168.0, MJPEG path /video, server port
        // 8080, no relay user, and the relay fields hidden.
        assertEquals("192", text(R.id.networkOctet1));
        assertEquals("168", text(R.id.networkOctet2));
        assertEquals("0", text(R.id.networkOctet3));
        assertEquals("/video", text(R.id.mjpegPath));
        assertEquals("8080", text(R.id.serverPort));
        assertEquals("", text(R.id.relayUsername));
        assertEquals(View.GONE, v(R.id.relayLayout).getVisibility());

        type(R.id.networkOctet1, "10");
        type(R.id.networkOctet2, "1");
        type(R.id.networkOctet3, "255");
        type(R.id.mjpegPath, "/mjpg");
        type(R.id.mjpegPort, "81");
        type(R.id.rtspPort, "554");
        type(R.id.rtpPort, "6000");
        // Each row toggles its switch or check once; the expected values below are the states each
        // must be in after that one click, so two of them end false.
        int[] rows = {R.id.relayModeRow, R.id.showOverlayRow, R.id.loggingRow, R.id.pollingSnapshotsRow, R.id.motionRow,
                R.id.viewTimeoutRow, R.id.cameraCycleRow, R.id.relayStartRow, R.id.relaySslRow, R.id.blankRelayRow,
                R.id.relayWebRow, R.id.recordVideoRow, R.id.saveSnapshotRow, R.id.enableH264Row};
        for (int row : rows) v(row).performClick();
        idle();
        // Relay mode now on reveals the relay fields, and the camera cycle row reveals its own.
        assertEquals(View.VISIBLE, v(R.id.relayLayout).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.cycleRowOne).getVisibility());
        type(R.id.relayUsername, "ann");
        type(R.id.relayPassword, "pw");
        type(R.id.serverPort, "9090");
        int[] spinners = {R.id.thumbnailSpinner, R.id.networkTimeoutSpinner, R.id.cycleDurationSpinner,
                R.id.cycleCountSpinner, R.id.timeoutSpinner, R.id.h264Spinner, R.id.jpegSpinner};
        // Every spinner is set to its last entry; the expected values below are those entries,
        // such as 60 for the thumbnail interval.
        for (int id : spinners) ((Spinner) v(id)).setSelection(((Spinner) v(id)).getCount() - 1);

        click(R.id.applyButton);
        // Apply asks for confirmation first; the positive answer writes the preferences and closes
        // the screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(current());
        // The three octets are joined with dots, so 10, 1 and 255 give 10.1.255, and the relay
        // user name and password are joined with a colon.
        String[] expected = {"Default_Network=10.1.255", "Default_Mjpeg_Path=/mjpg", "Relay_Auth=ann:pw",
                "Server_Port=9090", "Default_Mjpeg_Port=81", "Default_Rtsp_Port=554", "Default_Rtp_Port=6000",
                "Thumbnail_Refresh_Interval=60", "Network_Timeout=5000", "Camera_Cycle_Duration=300",
                "Camera_Cycle_Count=10", "Timeout_Value=300", "H264_Resolution_Percentage=100", "Jpeg_Quality=100",
                "Relay_Mode=true", "Show_Overlay=true", "Enable_Logging=true", "Save_Polling_Snapshots=true",
                "Enable_Motion=true", "Camera_View_Timeout=true", "Camera_Cycle=true", "Relay_Start=true",
                "Relay_SSL=true", "Blank_Relay=false", "Relay_Web=true", "Record_Video=true", "Save_Snapshot=true",
                "Enable_H264=false"};
        for (String pair : expected) {
            String[] kv = pair.split("=");
            // Values are compared as text, so ints and booleans alike go through String.valueOf;
            // the key is the failure message.
            assertEquals(kv[0], kv[1], String.valueOf(prefs.getAll().get(kv[0])));
        }

        // Reopening must read every value back from the preferences.
        click(R.id.settingsButton);
        assertEquals("10", text(R.id.networkOctet1));
        assertEquals("255", text(R.id.networkOctet3));
        assertEquals("/mjpg", text(R.id.mjpegPath));
        assertEquals("ann", text(R.id.relayUsername));
        assertEquals("9090", text(R.id.serverPort));
        assertEquals("6000", text(R.id.rtpPort));
        assertTrue(((CompoundButton) v(R.id.relayModeSwitch)).isChecked());
        assertTrue(!((CompoundButton) v(R.id.enableH264Check)).isChecked());
        assertEquals(View.VISIBLE, v(R.id.relayLayout).getVisibility());
        // Each spinner reopens on the entry saved for it.
        for (int id : spinners) assertEquals(((Spinner) v(id)).getCount() - 1, ((Spinner) v(id)).getSelectedItemPosition());
        // Nothing changed since opening, so the toolbar arrow closes the screen directly.
        toolbarBack();
        assertNull(current());
    }

    /** An octet over 255 is refused with a toast, blanks and relay rules with a dialog, and back
     *  offers to discard the changes without writing them. */
    @Test
    public void settingsRefuseInvalidInputAndDiscard() {
        click(R.id.settingsButton);
        Fragment settings = current();
        type(R.id.networkOctet2, "256");
        click(R.id.applyButton);
        // An octet over 255 is caught with a toast before any dialog, and its field turns the
        // error colour.
        assertEquals("Second IP Octet is greater than 255", toastText());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(main.getColor(R.color.errorText), ((TextView) v(R.id.networkOctet2)).getCurrentTextColor());

        type(R.id.networkOctet2, "");
        click(R.id.applyButton);
        // A blank octet is reported in the app's dialog layout instead; after OK the field has
        // focus and its colour is reset.
        assertEquals("Network IP Octet 2 is blank", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(v(R.id.networkOctet2).isFocused());
        assertEquals(main.getColor(R.color.normalText), ((TextView) v(R.id.networkOctet2)).getCurrentTextColor());

        type(R.id.networkOctet2, "5");
        // with Relay Mode off a blank Server Port is refused too, and back compares it unparsed
        type(R.id.serverPort, "");
        click(R.id.applyButton);
        assertEquals("Server Port not set", message());
        // Negative dismisses the report and leaves the screen open with its edits.
        answer(DialogInterface.BUTTON_NEGATIVE);
        main.onBackPressed();
        idle();
        // Back with unsaved edits asks first; the negative answer keeps the screen.
        assertEquals(main.getString(R.string.unsavedChangesTitle), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // With relay mode on, the relay checks apply: a blank user name is refused, and then a
        // server port of 80.
        click(R.id.relayModeRow);
        click(R.id.applyButton);
        assertEquals("Username is blank", message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        type(R.id.relayUsername, "ann");
        type(R.id.relayPassword, "pw");
        type(R.id.serverPort, "80");
        click(R.id.applyButton);
        assertEquals("Server Port must be greater than 80", message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // After all the refusals the same settings fragment instance is still shown.
        assertSame(settings, current());

        main.onBackPressed();
        idle();
        assertEquals(main.getString(R.string.unsavedChangesTitle), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Positive discards: the screen closes and the stored defaults stay as they were.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(current());
        assertEquals("192.168.0", prefs.getString("Default_Network", null));
        assertTrue(!prefs.getBoolean("Relay_Mode", false));
    }

    /** Tablet in landscape: the list takes half the width and the large Save dialog still saves. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void settingsOnTabletLandscapeSave() {
        click(R.id.settingsButton);
        // On a large landscape screen the scroll area is half the width, for example 640 of 1280
        // pixels.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels / 2, v(R.id.settingsScroll).getLayoutParams().width);
        type(R.id.mjpegPort, "8081");
        click(R.id.applyButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(current());
        // The port is stored as an int, not as text.
        assertEquals(8081, prefs.getInt("Default_Mjpeg_Port", 0));
    }
}
