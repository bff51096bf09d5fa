/*
 * Runs a form that adds or edits one saved camera: its name, four IPv4 octets, port, path,
 * credentials, relay and fallback flags and, when allowed, a stream protocol. The host calls the
 * setters, and setCamera for edits, before the view is built; onAttach creates the CameraManager
 * and opens the database, and onViewCreated fills the widgets from the camera or from stored
 * defaults and records the starting values. Saving validates the fields, asks for confirmation in
 * a dialog, then writes through insertCamera or updateCamera in onDialogButton. A connection test
 * builds a throwaway CameraStream and hands it to the stream view or the status callback; results
 * come back through onSnapshotReceived and showStatusIcon.
 */
package com.sylatix.hyakume20;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import app.core.ColorIds;
import app.core.DimenIds;
import app.ids.DrawableIds;
import app.core.LayoutIds;
import app.core.MenuItem;
import app.core.StringCallback;
import app.core.StringIds;
import app.ids.StyleIds;
import app.core.ViewIds;

/**
 * Widgets are looked up through requireActivity() rather than the fragment's own view, and mode,
 * cameraStore, statusCallback and streamView are used without null checks, so setMode,
 * setStatusCallback and setStreamView must be called before onViewCreated runs.
 */
public class CameraEditFragment extends Fragment {
    /**
     * Name of the list the camera belongs to; setCameraList supplies it for adds, and EDIT mode
     * replaces it with the loaded camera's list. It scopes the duplicate-name count and the new
     * camera's index.
     */
    private String cameraList;
    private String cameraName;
    private String ipAddress;
    /**
     * Only assigned in EDIT mode from the loaded camera, and only passed to updateCamera, so
     * together with cameraList it picks the row being overwritten.
     */
    private int cameraIndex;
    /**
     * Opened in onAttach and closed in onDestroy; every database call in this class goes through
     * cameraStore with this handle.
     */
    private SQLiteDatabase db;
    private EditText nameInput, portInput, pathInput, usernameInput, passwordInput, ipInput1, ipInput2, ipInput3, ipInput4;
    /**
     * inputsValid is set true at the start of each test or save and cleared by any failing
     * validator. previewBlocked is set false on every view creation and, while true, stops the
     * save-button logic. snapshotTaken marks that a test result is on screen, so the next octet
     * edit clears it.
     */
    private boolean relayEnabled = false, inputsValid, h264Enabled, exit, customFontsSet, fromOnvif, previewBlocked, originalAuthChecked, snapshotTaken;
    /**
     * Starting states of the relay and fallback checkboxes, read by detectChanges.
     */
    private boolean originalRelayChecked, originalFallbackChecked;
    /**
     * The original* strings are the field texts as onViewCreated left them, and detectChanges
     * compares each of them against the current text. titleText is quoted in the exit confirmation
     * message.
     */
    private String titleText, mode, originalName, originalPort, originalPath, originalUsername, originalPassword, originalOctet1, originalOctet2, originalOctet3, originalOctet4;
    private ImageView saveButton;
    /**
     * Receives relay heartbeat checks and MJPEG test-frame requests from testConnection.
     */
    private MyGLTextureView streamView;
    private TextInputLayout usernameLayout, passwordLayout;
    private SwitchCompat authSwitch;
    private ScrollView scrollView;
    private CheckBox relayCheckbox, fallbackCheckbox;
    private CameraManager cameraStore;
    private View pathLayout;
    /**
     * Spinner position at the end of setup; only meaningful when h264Enabled, because the spinner
     * exists only then.
     */
    private int originalProtocolIndex;
    /**
     * Stays null unless H.264 is enabled, so every read is guarded by h264Enabled or a null check.
     */
    private Spinner protocolSpinner;
    /**
     * The position of each entry is part of the logic: 0 is MJPEG, 1 is H.264 and 2 is relay.
     * saveCamera, buildTestCamera, onRelayChecked and onViewCreated all select or read by these
     * indexes.
     */
    private final String[] protocolOptions = {"Mjpeg (HTTP)", "H.264 (RTSP)", "Relay (HTTP)"};
    private InputMethodManager imm;
    private RelativeLayout cameraOptionsLayout;
    /**
     * Set true by markDeferredReady, which onViewCreated posts one second after setup.
     */
    private boolean deferredReady = false;
    /**
     * Recomputed by detectChanges, and cleared when the exit dialog is answered either way.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * cameraUnderEdit comes from setCamera and is read only in EDIT mode. testCamera holds the
     * last camera that testConnection built, and is exposed through getTestCamera.
     */
    private CameraStream cameraUnderEdit, testCamera;
    private Typeface typeface, monoTypeface;
    /**
     * Receives plain string messages such as "FragmentStatus:true", "TESTH264" and
     * "DismissAddDialog"; what happens next depends on the host.
     */
    private StringCallback statusCallback;

    /**
     * Dialog action tags. showDialog uses them to pick icons and buttons, and onDialogButton uses
     * them to pick what a click does.
     */
    private static final String DIALOG_ADD = "add1";
    private static final String DIALOG_RELAY = "relay1";
    /**
     * Set on the test camera only for direct MJPEG tests; H.264 tests get their own boundary
     * string.
     */
    private static final String MJPEG_BOUNDARY = "--mjpeg_boundary";


    /**
     * Keeps the toolbar title, the relay options panel and the protocol spinner in step with the
     * relay checkbox. CompoundButton only reports real changes, so this runs only when the checked
     * state actually flips.
     */
    private void onRelayChecked(
            TextView title, SharedPreferences pref, ImageView imageView, CompoundButton buttonView, boolean isChecked) {
        if (mode.equals("ADD")) {
            title.setText(isChecked ? "Add Relay Server" : "Add Camera");
        } else {
            title.setText(isChecked ? "Edit Relay Server" : "Edit Camera");
        }
        // Relay mode needs credentials, so auth is forced on; the relay info dialog appears only
        // in ADD mode and only until the Relay_Dialog_Dismissed preference is set.
        if (buttonView.isChecked()) {
            cameraStore.fadeIn(requireActivity().findViewById(ViewIds.relayOptions));
            if (mode.equals("ADD") && !pref.getBoolean("Relay_Dialog_Dismissed", false)) {
                showDialog("Relay Server", cameraStore.getStringRes(StringIds.relayServerInfo), DIALOG_RELAY);
            }
            authSwitch.setChecked(true);
            if (protocolSpinner != null) protocolSpinner.setSelection(2);
        } else {
            // Unchecking moves the spinner off the relay entry: if the selected label contains
            // "H.264" it stays on 1, otherwise it goes to 0. For example, with "Relay (HTTP)"
            // selected the spinner falls back to MJPEG.
            if (protocolSpinner != null) {
                if (protocolSpinner.getSelectedItem().toString().contains("H.264")) {
                    protocolSpinner.setSelection(1);
                } else protocolSpinner.setSelection(0);
            }
            cameraStore.fadeOut(requireActivity().findViewById(ViewIds.relayOptions));
        }
        // Any earlier test result no longer matches the new relay setting, so the status icon goes
        // back to idle.
        imageView.setImageDrawable(cameraStore.getDrawable(DrawableIds.snapshotIdle));
    }

    /**
     * Tapping the text label beside a control acts on that control, so the label works as a larger
     * touch target.
     */
    private void onAuthClick(View ignoredV) {
        toggleAuth();
    }

    private void onRelayClick(View ignoredV) {
        toggleRelay();
    }

    private void onFallbackClick(View ignoredV) {
        toggleFallback();
    }

    /**
     * Opens the spinner's dropdown as if the spinner itself had been tapped.
     */
    private void onProtocolClick(View ignoredV) {
        protocolSpinner.performClick();
    }

    /**
     * Restores the default test prompt; showTimedMessage posts this three seconds after showing a
     * result.
     */
    private void resetTitle(TextView tView) {
        tView.setText(cameraStore.getStringRes(StringIds.testSnapshot));
    }

    /**
     * Posted 500 ms after a confirmed save, so the save has time to report before the screen
     * closes.
     */
    private void goBack() {
        requireActivity().onBackPressed();
    }

    /**
     * which is the DialogInterface button constant (neutral -3, negative -2, positive -1), turned
     * into a string for the switch. Save and exit dialogs use their localized button labels as the
     * action tag, so those cases compare against getStringRes rather than against a constant.
     */
    private void onDialogButton(String action, DialogInterface dialog, int which) {
        String dialogAction = action, doAction = which + "";
        switch (doAction) {
            // ----------------------------------
            case "-3": // Neutral button
                // Neutral clicks only report that an info dialog was dismissed, for the add or
                // relay info dialogs.
                switch (dialogAction) {
                    case DIALOG_ADD:
                        statusCallback.deliver("DismissAddDialog");
                        break;
                    case DIALOG_RELAY:
                        statusCallback.deliver("DismissRelayDialog");
                        break;
                }
                break;
            // ----------------------------------
            case "-2": // Negative button
                // Cancelling the exit dialog clears hasUnsavedChanges but leaves the form open;
                // the next back click calls detectChanges and sets it again.
                if (dialogAction.equals(cameraStore.getStringRes(StringIds.exit))) {
                    hasUnsavedChanges = false;
                }
                // For the missing and duplicate dialogs, showDialog makes "ok" the negative
                // button, so this branch is their usual way out and returns focus to the name
                // field.
                if (action.equals(DIALOG_DUPLICATE) | action.equals(DIALOG_MISSING)) nameInput.requestFocus();
                break;
            case "-1": // Positive button
                // A confirmed save reads every field again at click time, so edits made while the
                // dialog was open are also saved.
                if (dialogAction.equals(cameraStore.getStringRes(StringIds.save))) {
                    cameraName = nameInput.getText().toString();
                    ipAddress = ipInput1.getText().toString();
                    ipAddress = String.format("%s.%s.%s.%s", ipInput1.getText().toString(), ipInput2.getText().toString(), ipInput3.getText().toString(), ipInput4.getText().toString());
                    String port = portInput.getText().toString();
                    String path = pathInput.getText().toString();
                    // The path is stored with a leading slash, so "video" becomes "/video" and
                    // "/video" stays unchanged.
                    if (!path.startsWith("/")) path = "/".concat(path);
                    String username = usernameInput.getText().toString();
                    String password = passwordInput.getText().toString();
                    boolean relay = relayCheckbox.isChecked();
                    boolean streamFallback = fallbackCheckbox.isChecked();
                    // An empty username or password is stored as "-", the marker that
                    // onViewCreated and testConnection read as no credentials.
                    username = TextUtils.isEmpty(username) ? "-" : username;
                    password = TextUtils.isEmpty(password) ? "-" : password;
                    // The confirm dialog only appears when inputsValid held, and that requires a
                    // non-empty port, which saveCamera then parses as an int.
                    saveCamera(cameraName, ipAddress, port, path, username, password, relay, streamFallback);
                    // exit is read by the host through isNavigateBack; the back navigation itself
                    // is delayed 500 ms.
                    exit = true;
                    new Handler(Looper.getMainLooper()).postDelayed(this::goBack, 500);

                } else if (DIALOG_MISSING.equals(action) || DIALOG_DUPLICATE.equals(action)) {
                    nameInput.requestFocus();
                } else if (dialogAction.equals(cameraStore.getStringRes(StringIds.exit))) {
                    // Confirmed exit discards the changes, reports FragmentStatus:false and
                    // navigates back at once, with no delay as there is after a save.
                    hasUnsavedChanges = false;
                    exit = true;
                    statusCallback.deliver("FragmentStatus:false");
                    requireActivity().onBackPressed();
                } else if (DIALOG_ADD.equals(action)) {
                    statusCallback.deliver("DismissAddDialog");
                } else if (DIALOG_RELAY.equals(action)) {
                    statusCallback.deliver("DismissRelayDialog");
                }
                break;
        }
    }

    /**
     * Packs the two checkboxes into relayMode: 0 means no relay, 1 means relay without fallback
     * and 2 means relay with fallback. For example, relay checked and fallback unchecked gives 1,
     * and the fallback box is ignored when relay is off.
     */
    private void saveCamera(String cameraName, String ipAddress, String port, String path, String username, String password, boolean relay, boolean streamFallback) {
        int relayMode = 0;
        if (relay) {
            relayMode = !streamFallback ? 1 : 2;
        }
        // Without H.264 enabled the protocol is always MJPG. With it enabled, the relay entry also
        // maps to MJPG, because relay mode is already carried by relayMode.
        String streamProtocol = "MJPG";
        if (h264Enabled) {
            switch (protocolSpinner.getSelectedItemPosition()) {
                case 0:
                    streamProtocol = "MJPG";
                    break;
                case 1:
                    streamProtocol = "H264";
                    break;
                case 2:
                    streamProtocol = "MJPG"; // Relay server
                    break;
            }
        }
        if (mode.equals("ADD")) {
            // A new camera gets the current count of cameras under cameraList as its index argument.
            // Edits keep cameraIndex taken from the loaded camera.
            cameraStore.insertCamera(
                    db,
                    cameraName,
                    ipAddress,
                    Integer.parseInt(port),
                    path,
                    username,
                    password,
                    cameraList,
                    cameraStore.countCamerasInList(db, cameraList),
                    relayMode,
                    streamProtocol);
        } else {
            // Overwrites the camera identified by cameraList and cameraIndex, both taken from the
            // camera loaded in onViewCreated, so a rename still updates the same entry.
            cameraStore.updateCamera(
                    db, cameraName, ipAddress,
                    Integer.parseInt(port),
                    path,
                    username,
                    password,
                    cameraList,
                    cameraIndex,
                    relayMode,
                    streamProtocol);
        }
        // Success is reported before the keyboard is hidden. The scroll view only supplies the
        // window token that hideSoftInputFromWindow needs.
        statusCallback.deliver("FragmentStatus:true");
        if (imm != null) {
            imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
        }
    }


    /**
     * s_id is a string resource id. The message shows for 3000 ms before resetTitle restores the
     * prompt.
     */
    private void showTimedMessage(int s_id) {
        TextView title = requireActivity().findViewById(ViewIds.testStatus);
        title.setText(cameraStore.getStringRes(s_id));
        new Handler(Looper.getMainLooper()).postDelayed(() -> resetTitle(title), 3000);
    }

    /**
     * @param action tag handed back to {@link #onDialogButton}; also selects the dialog's icon and buttons
     */
    private void showDialog(String title, String message, String action) {
        // Every button that uses this listener sends the dialog's action tag back to
        // onDialogButton, which sorts out what the click means.
        DialogInterface.OnClickListener dialogListener = (d, i) -> onDialogButton(action, d, i);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext(), StyleIds.alertDialog);
        // The layout's text input is hidden, because these dialogs only show a message.
        View dialogView = getLayoutInflater().inflate(
                cameraStore.isLargeScreen() ? LayoutIds.dialogMessageLarge :
                        LayoutIds.dialogMessage,
                null);
        alertDialogBuilder.setView(dialogView);
        TextView dialogMessage = dialogView.findViewById(ViewIds.dialogMessage);
        TextInputLayout textInputLayout = dialogView.findViewById(ViewIds.dialogInputLayout);
        textInputLayout.setVisibility(View.GONE);
        dialogMessage.setText(message);
        if (customFontsSet) {
            dialogMessage.setTypeface(typeface);
        }
        if (cameraStore.isLargeScreen()) dialogMessage.setTextSize(20f);
        alertDialogBuilder
                .setTitle(title)
                .setNegativeButton(cameraStore.getStringRes(StringIds.cancel), dialogListener);
        // By default the positive button is labelled with the action tag itself, which is how save
        // and exit dialogs show their localized labels. Missing and duplicate dialogs replace the
        // cancel button with "ok", because the builder keeps only the last negative button set.
        if (!action.equals(DIALOG_MISSING) & !action.equals(DIALOG_DUPLICATE)) {
            alertDialogBuilder.setPositiveButton(action, dialogListener);
        } else {
            alertDialogBuilder.setNegativeButton("ok", dialogListener);
        }
        alertDialogBuilder.setIcon(ContextCompat.getDrawable(requireContext(), DrawableIds.dialogDefault));
        // The "relay" tag comes from onSaveClick's missing-credentials check. It gets a single
        // "ok" with a null listener, which only closes the dialog and never reaches
        // onDialogButton.
        if (action.equals("relay")) {
            alertDialogBuilder.setTitle("Relay Authentication").setNegativeButton(null, null).setPositiveButton("ok", null);
        }
        if (action.equals(cameraStore.getStringRes(StringIds.save))) {
            alertDialogBuilder.setIcon(ContextCompat.getDrawable(requireContext(), DrawableIds.dialogSave));
        }
        // The add and relay info dialogs are made non-cancelable with a single "dismiss" button,
        // so they can only be closed through onDialogButton.
        if (action.equals(DIALOG_ADD)) {
            alertDialogBuilder.setIcon(ContextCompat.getDrawable(requireContext(), DrawableIds.dialogAdd));
            alertDialogBuilder.setCancelable(false).setNegativeButton(null, null).setPositiveButton(cameraStore.getStringRes(StringIds.dismiss), dialogListener);
        }
        if (action.equals("clear")) {
            alertDialogBuilder.setIcon(ContextCompat.getDrawable(requireContext(), DrawableIds.dialogDefault));
            alertDialogBuilder.setCancelable(false).setNegativeButton(cameraStore.getStringRes(StringIds.cancel), null).setPositiveButton("clear", dialogListener);
        }
        if (action.equals(DIALOG_RELAY)) {
            alertDialogBuilder.setIcon(ContextCompat.getDrawable(requireContext(), DrawableIds.dialogRelay));
            alertDialogBuilder.setCancelable(false).setNegativeButton(null, null).setPositiveButton(cameraStore.getStringRes(StringIds.dismiss), dialogListener);
        }
        // Styling is applied after create, but the title and message views and the buttons exist
        // only once the dialog is shown, so those lookups come after show() and are null-checked.
        AlertDialog dialog = alertDialogBuilder.create();
        cameraStore.styleDialog(dialog);
        dialog.show();
        TextView sub = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (sub != null) {
            sub.setTextColor(cameraStore.getColor(ColorIds.dialogTitle));
            sub.setPadding(4, 4, 0, 0);
        }
        if (customFontsSet) {
            if (sub != null) sub.setTypeface(typeface, Typeface.BOLD);
            if (messageView != null) messageView.setTypeface(typeface);
            cameraStore.styleDialogButtons(dialog, typeface);
        }
        if (cameraStore.isLargeScreen()) {
            if (sub != null) sub.setTextSize(24f);
            // The dimension resource is read as an int and passed to setTextSize(float), which
            // treats it as scaled pixels.
            float shared = cameraStore.getIntRes(DimenIds.dialogButtonTextSize);
            if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(shared);
            if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(shared);
            if (dialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null)
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(shared);
        }
    }

    /**
     * Auth cannot be switched off while a username is typed. With "admin" in the field the switch
     * stays on and a warning appears. With no username it flips, except that switching off is
     * refused while relay is checked.
     */
    private void toggleAuth() {
        if (usernameInput.getText().length() > 0) {
            authSwitch.setChecked(true);
            cameraStore.showStyledToast("Username/password present", DrawableIds.toastWarning, 0);
        } else {
            if (relayCheckbox.isChecked() && authSwitch.isChecked()) {
                cameraStore.showStyledToast("Relay Server requires authentication", DrawableIds.toastWarning, 0);
            } else {
                authSwitch.setChecked(!authSwitch.isChecked());
            }
        }
    }

    private void toggleRelay() {
        relayCheckbox.setChecked(!relayCheckbox.isChecked());
    }

    private void toggleFallback() {
        fallbackCheckbox.setChecked(!fallbackCheckbox.isChecked());
    }

    /**
     * Clears earlier error colors first, so only fields that fail this run are shown in red.
     */
    private void testConnection(View ignoredV) {
        ipInput1.setTextColor(cameraStore.getColor(ColorIds.inputText));
        ipInput2.setTextColor(cameraStore.getColor(ColorIds.inputText));
        ipInput3.setTextColor(cameraStore.getColor(ColorIds.inputText));
        ipInput4.setTextColor(cameraStore.getColor(ColorIds.inputText));
        portInput.setTextColor(cameraStore.getColor(ColorIds.inputText));
        inputsValid = true;

        // Emptiness checks run before range checks, because validateOctet skips empty text and so
        // never parses an empty string. Each failing check requests focus, so the last failing
        // field ends up focused.
        validateNotEmpty(ipInput1, "First IP Octet");
        validateNotEmpty(ipInput2, "Second IP Octet");
        validateNotEmpty(ipInput3, "Third IP Octet");
        validateNotEmpty(ipInput4, "Fourth IP Octet");
        validateNotEmpty(portInput, "Port number");
        validateOctet(ipInput1, "First IP Octet");
        validateOctet(ipInput2, "Second IP Octet");
        validateOctet(ipInput3, "Third IP Octet");
        validateOctet(ipInput4, "Fourth IP Octet");
        // Any failure stops the test before the previous snapshot is cleared or a camera is built.
        if (!inputsValid) {
            return;
        }
        ImageView snapshotView = requireActivity().findViewById(ViewIds.snapshotImage);
        if (snapshotView != null) snapshotView.setImageBitmap(null);
        testCamera = buildTestCamera();
        // Relay tests need both credentials; "-" is the empty-credential marker set in
        // buildTestCamera. The relay flag is read back through isRelay, as in
        // onViewCreated.
        if (testCamera.getStreamType().equals("MJPG")) {
            // isConnected is the flag onViewCreated reads back as the fallback setting, and here
            // it is set on the relay test camera.
            if (testCamera.isRelay()) {
                testCamera.setConnected(true);
                if (testCamera.getPassword().equals("-") || testCamera.getUser().equals("-")) {
                    cameraStore.showStyledToast("Authentication is required for Relay Servers!", DrawableIds.toastWarning, 0);
                } else {
                    // The heartbeat result comes back through statusCallback, registered as the
                    // stream view's completion listener.
                    streamView.setOnTaskCompleted(statusCallback);
                    streamView.checkHeartbeat(testCamera, 0);
                }
            } else {
                // Direct MJPEG tests put the stream view into test mode and ask it for one frame
                // of the test camera.
                testCamera.setBoundary(MJPEG_BOUNDARY);
                streamView.setTestMode(true);
                streamView.requestFrame(testCamera);
            }
        } else {
            // H.264 tests are not run here; the host receives "TESTH264" and can fetch the camera
            // through getTestCamera.
            testCamera.setBoundary("--h264_boundary");
            statusCallback.deliver("TESTH264");
        }
    }

    /**
     * The label starts the toast text, so "Port number" gives "Port number is empty". A failure
     * also colors the field red, focuses it and clears inputsValid.
     */
    private void validateNotEmpty(EditText input, String octet) {
        if (input.getText().toString().isEmpty()) {
            inputsValid = false;
            cameraStore.showStyledToast(octet.concat(" is empty"), DrawableIds.toastWarning, 0);
            input.setTextColor(cameraStore.getColor(ColorIds.inputError));
            input.requestFocus();
        }
    }


    /**
     * Only values above 255 are rejected here, so "300" gives "First IP Octet is greater than
     * 255". Empty text is left to validateNotEmpty.
     */
    private void validateOctet(EditText octetEditText, String octet) {
        if (!octetEditText.getText().toString().isEmpty()) {
            if (Integer.parseInt(octetEditText.getText().toString()) > 255) {
                inputsValid = false;
                cameraStore.showStyledToast(octet.concat(" is greater than 255"), DrawableIds.toastWarning, 0);
                octetEditText.setTextColor(cameraStore.getColor(ColorIds.inputError));
                octetEditText.requestFocus();
            }
        }
    }

    /**
     * The clicked view's tag picks the field. "name" empties the name field and "mjpeg" resets the
     * path to "/" with the cursor after it; any other tag does nothing. Above API 29 the keyboard
     * is requested for the field, and older versions toggle it instead.
     */
    private void focusField(View view) {
        switch (view.getTag().toString()) {
            case "name":
                EditText nameField = requireActivity().findViewById(ViewIds.nameInput);
                nameField.setText("");
                nameField.requestFocus();
                if (Build.VERSION.SDK_INT > 29) {
                    imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                break;
            case "mjpeg":
                EditText pathField = requireActivity().findViewById(ViewIds.pathInput);
                pathField.setText("/");
                pathField.setSelection(pathField.getText().length());
                pathField.requestFocus();
                if (Build.VERSION.SDK_INT > 29) {
                    imm.showSoftInput(pathField, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                break;
        }
    }

    /**
     * Builds the test camera from the form in the same way saveCamera does, with some differences.
     * The path is used as typed, with no leading slash added. An empty port becomes 0 so parsing
     * cannot fail. The name, list and index are fixed test values, and the relay flag is passed
     * through directly. It also overwrites the cameraName and ipAddress fields.
     */
    private CameraStream buildTestCamera() {
        cameraName = nameInput.getText().toString();
        ipAddress = ipInput1.getText().toString();
        String streamProtocol = "MJPG";
        if (h264Enabled) {
            switch (protocolSpinner.getSelectedItemPosition()) {
                case 0:
                    streamProtocol = "MJPG";
                    break;
                case 1:
                    streamProtocol = "H264";
                    break;
                // Position 2, the relay entry, and any other position test as MJPG, matching
                // saveCamera.
                default:
                    streamProtocol = "MJPG";
                    break;
            }
        }
        ipAddress = String.format("%s.%s.%s.%s", ipInput1.getText().toString(), ipInput2.getText().toString(), ipInput3.getText().toString(), ipInput4.getText().toString());
        String cameraPort = portInput.getText().toString();
        String cameraPath = pathInput.getText().toString();
        String cameraUsername = usernameInput.getText().toString();
        String cameraPassword = passwordInput.getText().toString();
        boolean cameraRelay = relayCheckbox.isChecked();
        cameraPort = cameraPort.equals("") ? "0" : cameraPort;
        cameraUsername = TextUtils.isEmpty(cameraUsername) ? "-" : cameraUsername;
        cameraPassword = TextUtils.isEmpty(cameraPassword) ? "-" : cameraPassword;
        return new CameraStream("_SNAPSHOT_TEST", ipAddress, Integer.parseInt(cameraPort), cameraPath, cameraUsername, cameraPassword, "TEST", 0, streamProtocol, cameraRelay);
    }

    /**
     * Runs every field validator first, so red fields and toasts appear even when a name dialog is
     * then shown. Dialogs are considered in order (duplicate name, missing name, relay
     * credentials, then the save confirmation), and only one of them appears.
     */
    private void onSaveClick(View ignoredV) {
        int duplicates = 0;
        inputsValid = true;
        ipInput1.setTextColor(cameraStore.getColor(ColorIds.inputText));
        ipInput2.setTextColor(cameraStore.getColor(ColorIds.inputText));
        ipInput3.setTextColor(cameraStore.getColor(ColorIds.inputText));
        ipInput4.setTextColor(cameraStore.getColor(ColorIds.inputText));
        portInput.setTextColor(cameraStore.getColor(ColorIds.inputText));

        // The lookup uses the upper-cased name. In ADD mode originalName is empty, so any match
        // counts, while an edit that keeps the exact original name is never flagged.
        if (nameInput.getText().toString().length() > 0) {
            // Duplicates are counted on the upper-cased name within cameraList. A name equal to
            // originalName is not counted, so an edited camera keeping its name passes.
            duplicates = cameraStore.countCameraByName(db, nameInput.getText().toString().toUpperCase(), cameraList);
            if (nameInput.getText().toString().equals(originalName)) {
                duplicates = 0;
            }
        }
        validateNotEmpty(ipInput1, "First IP Octet");
        validateNotEmpty(ipInput2, "Second IP Octet");
        validateNotEmpty(ipInput3, "Third IP Octet");
        validateNotEmpty(ipInput4, "Fourth IP Octet");
        validateNotEmpty(portInput, "Port number");
        validateOctet(ipInput1, "First IP Octet");
        validateOctet(ipInput2, "Second IP Octet");
        validateOctet(ipInput3, "Third IP Octet");
        validateOctet(ipInput4, "Fourth IP Octet");

        if (duplicates > 0) {
            showDialog("Camera Name", "This camera's name is a duplicate", DIALOG_DUPLICATE);
        } else if (nameInput.getText().toString().isEmpty()) {
            showDialog("Camera Name", "This camera's name is missing", DIALOG_MISSING);

        } else if (relayCheckbox.isChecked() && (TextUtils.isEmpty(usernameInput.getText()) || TextUtils.isEmpty(passwordInput.getText()))) {
            showDialog("Relay Mode", "Relay Server is enabled, but the Camera Authentication is missing/incomplete", "relay");

        } else if (inputsValid) {
            // The confirmation text is a format resource filled with the quoted name under
            // Locale.US. Its positive button carries the save label that onDialogButton checks
            // for.
            String confirmTemplate = cameraStore.getStringRes(StringIds.saveConfirmFormat);
            String message = String.format(
                    Locale.US,
                    confirmTemplate,
                    cameraStore.quote(nameInput.getText().toString())
            );
            showDialog(cameraStore.getStringRes(StringIds.saveTitle), message, cameraStore.getStringRes(StringIds.save));

        }
    }

    /**
     * Recomputes the change flag first, so the confirmation appears only when some field differs
     * from its starting value.
     */
    private void onBackClick(View ignoredV) {
        detectChanges();
        if (hasUnsavedChanges) {
            showDialog("Exit without saving", String.format(Locale.US, cameraStore.getStringRes(StringIds.exitConfirmFormat), cameraStore.quote(titleText)), cameraStore.getStringRes(StringIds.exit));
        } else {
            statusCallback.deliver("FragmentStatus:false");
            requireActivity().onBackPressed();
        }
    }

    /**
     * Posted one second after onViewCreated finishes.
     */
    private void markDeferredReady() {
        deferredReady = true;
    }

    /**
     * Focus changes on the name field and on the fourth octet both recompute the save button's
     * visibility.
     */
    private void onNameFocusChanged(View ignoredV, boolean ignoredHasFocus) {
        updatePreviewVisibility();
    }

    private void onPreviewFocusChanged(View ignoredV, boolean ignoredHasFocus) {
        updatePreviewVisibility();
    }

    /**
     * Shows or hides the username and password layouts together. Since the checked state starts
     * false, they start hidden until auth is turned on.
     */
    private void onAuthChecked(CompoundButton compButton, boolean ignoredIsChecked) {

        if (compButton.isChecked()) {
            cameraStore.fadeIn(usernameLayout);
            cameraStore.fadeIn(passwordLayout);
        } else {
            cameraStore.fadeOut(usernameLayout);
            cameraStore.fadeOut(passwordLayout);
        }
    }

    /**
     * Required before onViewCreated in EDIT mode, which reads every stored value from this camera.
     */
    public void setCamera(CameraStream camera) {
        this.cameraUnderEdit = camera;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CameraStream temp = cameraUnderEdit;
        int fallback = 0;
        int mjpegPort;
        int rtspPort;
        // The default streamType "MJPEG" is never tested directly; only contains("H264") matters,
        // so any other value leaves the spinner on MJPEG.
        String host = "", path = "", username = "", password = "", streamType = "MJPEG";
        // The preferences are handed to cameraStore before anything else uses it.
        SharedPreferences pref = requireActivity().getSharedPreferences(cameraStore.getStringRes(StringIds.prefsName), Context.MODE_PRIVATE);
        cameraStore.setPrefs(pref);
        // An edited camera has one stored port, so the MJPEG and RTSP ports both start from it and
        // switching protocol in the spinner keeps the same number.
        if (mode.equals("EDIT")) {
            previewBlocked = false;
            titleText = "Edit Camera";
            cameraName = temp.getName();
            host = temp.getHost();
            int port = temp.getPort();
            mjpegPort = port;
            rtspPort = port;
            path = temp.getPath();
            username = temp.getUser();
            password = temp.getPassword();
            cameraList = temp.getCameraList();
            cameraIndex = temp.getIndex();
            relayEnabled = temp.isRelay();
            streamType = temp.getStreamType();
            // The camera's connected flag holds the fallback setting, as in testConnection.
            fallback = temp.isConnected() ? 1 : 0;
        } else {
            // New cameras start from stored defaults: a three-part network prefix such as
            // "192.168.0", port 8080 for MJPEG or 5554 for RTSP, path "/video", no credentials
            // ("-") and fallback on.
            previewBlocked = false;
            titleText = "Add Camera";
            cameraName = "";
            host = pref.getString("Default_Network", "192.168.0");
            mjpegPort = pref.getInt("Default_Mjpeg_Port", 8080);
            rtspPort = pref.getInt("Default_Rtsp_Port", 5554);
            path = pref.getString("Default_Mjpeg_Path", "/video");
            streamType = "MJPEG";
            password = "-";
            username = "-";
            fallback = 1;
        }
        // port is the MJPEG port. It fills the port field, becomes originalPort, and is restored
        // when the spinner leaves H.264.
        int port = mjpegPort;
        imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView testStatus = requireActivity().findViewById(ViewIds.testStatus);
        ImageView statusIcon = requireActivity().findViewById(ViewIds.statusIcon);
        ImageView snapshotImage = requireActivity().findViewById(ViewIds.snapshotImage);

        if (customFontsSet) {
            ((TextInputLayout) requireActivity().findViewById(ViewIds.nameInputLayout)).setTypeface(typeface);
            ((TextInputLayout) requireActivity().findViewById(ViewIds.portInputLayout)).setTypeface(typeface);
            ((TextInputLayout) requireActivity().findViewById(ViewIds.usernameLayout)).setTypeface(typeface);
            ((TextInputLayout) requireActivity().findViewById(ViewIds.passwordLayout)).setTypeface(typeface);
            ((TextView) requireActivity().findViewById(ViewIds.hostLabel)).setTypeface(typeface);
            ((TextView) requireActivity().findViewById(ViewIds.protocolLabel)).setTypeface(typeface);
            ((TextView) requireActivity().findViewById(ViewIds.portLabel)).setTypeface(typeface);
            ((TextView) requireActivity().findViewById(ViewIds.relayLabel)).setTypeface(typeface);
            ((TextView) requireActivity().findViewById(ViewIds.fallbackLabel)).setTypeface(typeface);
            ((TextView) requireActivity().findViewById(ViewIds.authLabel)).setTypeface(typeface);
            ((TextView) requireActivity().findViewById(ViewIds.testStatus)).setTypeface(typeface);
            ((AppCompatEditText) requireActivity().findViewById(ViewIds.nameInput)).setTypeface(monoTypeface);
            ((AppCompatEditText) requireActivity().findViewById(ViewIds.pathInput)).setTypeface(monoTypeface);
            ((AppCompatEditText) requireActivity().findViewById(ViewIds.usernameInput)).setTypeface(monoTypeface);
            ((AppCompatEditText) requireActivity().findViewById(ViewIds.passwordInput)).setTypeface(monoTypeface);
            ((EditText) requireActivity().findViewById(ViewIds.ipOctet1)).setTypeface(monoTypeface);
            ((EditText) requireActivity().findViewById(ViewIds.ipOctet2)).setTypeface(monoTypeface);
            ((EditText) requireActivity().findViewById(ViewIds.ipOctet3)).setTypeface(monoTypeface);
            ((EditText) requireActivity().findViewById(ViewIds.ipOctet4)).setTypeface(monoTypeface);
            ((EditText) requireActivity().findViewById(ViewIds.portInput)).setTypeface(monoTypeface);
        }

        ipInput1 = requireActivity().findViewById(ViewIds.ipOctet1);
        ipInput2 = requireActivity().findViewById(ViewIds.ipOctet2);
        ipInput3 = requireActivity().findViewById(ViewIds.ipOctet3);
        ipInput4 = requireActivity().findViewById(ViewIds.ipOctet4);

        // The same watcher goes on the octets, the name, the path and the port; it decides by
        // field identity what each edit changes.
        addOctetWatcher(ipInput1, statusIcon, snapshotImage);
        addOctetWatcher(ipInput2, statusIcon, snapshotImage);
        addOctetWatcher(ipInput3, statusIcon, snapshotImage);
        addOctetWatcher(ipInput4, statusIcon, snapshotImage);
        usernameInput = requireActivity().findViewById(ViewIds.usernameInput);
        passwordInput = requireActivity().findViewById(ViewIds.passwordInput);
        relayCheckbox = requireActivity().findViewById(ViewIds.relayCheckbox);
        fallbackCheckbox = requireActivity().findViewById(ViewIds.fallbackCheckbox);
        pathLayout = requireActivity().findViewById(ViewIds.pathLayout);
        View layout = requireActivity().findViewById(ViewIds.h264UnavailableLayout);
        View layout1 = requireActivity().findViewById(ViewIds.protocolLayout);
        cameraOptionsLayout = requireActivity().findViewById(ViewIds.cameraOptionsLayout);
        TextView title = requireActivity().findViewById(ViewIds.toolbarTitle);
        // The preference only turns H.264 on when the app label does not contain "Basic". In every
        // disabled case the unavailable notice is shown and the spinner is never created.
        h264Enabled = pref.getBoolean("Enable_H264", false);

        String name = requireActivity().getApplicationInfo().loadLabel(requireActivity().getPackageManager()).toString();

        // An app label containing "FREE" or "GRAT" only changes the toolbar color.
        boolean isFree = name.contains("FREE") | name.contains("GRAT");
        if (name.contains("Basic")) {
            h264Enabled = false;
            layout.setVisibility(View.VISIBLE);
        } else if (!h264Enabled) {
            h264Enabled = false;
            layout.setVisibility(View.VISIBLE);
        }
        Toolbar myToolbar = requireActivity().findViewById(ViewIds.toolbar);

        myToolbar.setBackgroundColor(isFree ? ContextCompat.getColor(requireContext(), ColorIds.toolbarFree) : ContextCompat.getColor(requireContext(), ColorIds.toolbarBackground));

        title.setText(mode.equals("EDIT") ? cameraStore.getStringRes(StringIds.editCamera) : cameraStore.getStringRes(StringIds.addCamera));

        if (customFontsSet  ) title.setTypeface(typeface);

        saveButton = myToolbar.findViewById(ViewIds.saveButton);
        saveButton.setOnClickListener(this::onSaveClick);
        myToolbar.setNavigationIcon(DrawableIds.navigationBack);
        cameraStore.setActivity(requireActivity());
        // The screen counts as landscape when the first size value exceeds the second; the form's
        // scroll view then takes half of the first value as its width.
        int[] metrics = cameraStore.getScreenSize(requireActivity());
        boolean isLand = metrics[0] > metrics[1];

        myToolbar.setNavigationOnClickListener(this::onBackClick);
        myToolbar.setTitleTextColor(cameraStore.getColor(ColorIds.toolbarTitle));
        scrollView = requireActivity().findViewById(ViewIds.scrollView);
        usernameLayout = requireActivity().findViewById(ViewIds.usernameLayout);
        passwordLayout = requireActivity().findViewById(ViewIds.passwordLayout);
        // Credential and relay panels start hidden; the checkbox and switch states set near the
        // end of setup fade them in through their listeners when needed.
        usernameLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        requireActivity().findViewById(ViewIds.relayOptions).setVisibility(View.GONE);

        // Large screens get a 72 dp top bar and toolbar with the scroll view pushed down to match;
        // the minimum height is in raw pixels.
        if (cameraStore.isLargeScreen()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
            params.topMargin = cameraStore.dpToPx(72f);
            scrollView.setLayoutParams(params);
            LinearLayout topBar = requireActivity().findViewById(ViewIds.topBar);
            topBar.getLayoutParams().height = cameraStore.dpToPx(72f);
            myToolbar.getLayoutParams().height = cameraStore.dpToPx(72f);
            myToolbar.setMinimumHeight(144);
        }

        if (isLand) {
            scrollView.getLayoutParams().width = metrics[0] / 2;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
            params.topMargin = cameraStore.dpToPx(72f);
            scrollView.setLayoutParams(params);
        }

        pathInput = requireActivity().findViewById(ViewIds.pathInput);

        nameInput = requireActivity().findViewById(ViewIds.nameInput);
        portInput = requireActivity().findViewById(ViewIds.portInput);

        addOctetWatcher(nameInput, statusIcon, snapshotImage);
        nameInput.setOnFocusChangeListener(this::onNameFocusChanged);

        ipInput4.setOnFocusChangeListener(this::onPreviewFocusChanged);

        addOctetWatcher(pathInput, statusIcon, snapshotImage);
        addOctetWatcher(portInput, statusIcon, snapshotImage);

        String[] ipOctets;
        if (mode.equals("EDIT")) {
            nameInput.setText(cameraName);
            pathInput.setText(path);
            portInput.setText(String.valueOf(port));
            ipOctets = TextUtils.split(host, "\\.");
            usernameInput.setText(username.equals("-") ? null : username);
            passwordInput.setText(password.equals("-") ? null : password);
            ipInput1.setText(ipOctets[0]);
            ipInput2.setText(ipOctets[1]);
            ipInput3.setText(ipOctets[2]);
            ipInput4.setText(ipOctets[3]);
        } else {
            // The default network prefix supplies three octets and the fourth is left blank, so
            // the save button stays hidden until it is typed. The port is left alone when
            // fromOnvif, because applyOnvifDevice fills it.
            ipOctets = TextUtils.split(host, "\\.");
            ipInput1.setText(ipOctets[0]);
            ipInput2.setText(ipOctets[1]);
            ipInput3.setText(ipOctets[2]);
            ipInput4.setText("");
            pathInput.setText(path);
            if (!fromOnvif) portInput.setText(String.valueOf(port));
        }
        authSwitch = requireActivity().findViewById(ViewIds.authSwitch);
        // The test status text doubles as the test button.
        requireActivity().findViewById(ViewIds.clearNameButton).setOnClickListener((this::focusField));
        testStatus.setOnClickListener(this::testConnection);
        authSwitch.setOnCheckedChangeListener(this::onAuthChecked);
        // The protocol spinner exists only when H.264 is enabled. Relay wins over H.264 because
        // its selection is applied last. The starting index is recorded before the listener is
        // attached.
        if (h264Enabled) {
            layout1.setVisibility(View.VISIBLE);
            protocolSpinner = requireActivity().findViewById(ViewIds.protocolSpinner);
            StringSpinnerAdapter spinnerAdapter = new StringSpinnerAdapter(requireActivity(), LayoutIds.spinnerItem, protocolOptions);
            protocolSpinner.setAdapter(spinnerAdapter);
            if (customFontsSet) spinnerAdapter.setTypeface(typeface);
            if (streamType != null && streamType.contains("H264")) {
                protocolSpinner.setSelection(1);
            }
            if (streamType != null & relayEnabled) {
                protocolSpinner.setSelection(2);
            }
            originalProtocolIndex = protocolSpinner.getSelectedItemPosition();
            protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing H.264 hides the path, credential and relay sections, turns auth and
                    // relay off and puts in the RTSP port. Any other choice restores the MJPEG
                    // port, and the relay entry also turns auth and relay on and sets the relay
                    // path.
                    String selected = protocolSpinner.getSelectedItem().toString();
                    spinnerAdapter.setSelectedIndex(position);
                    statusIcon.setImageDrawable(cameraStore.getDrawable(DrawableIds.snapshotIdle));

                    if (selected.contains("H.264")) {
                        cameraOptionsLayout.setVisibility(View.GONE);
                        usernameLayout.setVisibility(View.GONE);
                        passwordLayout.setVisibility(View.GONE);
                        pathLayout.setVisibility(View.GONE);
                        requireActivity().findViewById(ViewIds.relayOptions).setVisibility(View.GONE);
                        authSwitch.setChecked(false);
                        relayCheckbox.setChecked(false);
                        if (!fromOnvif) portInput.setText(String.valueOf(rtspPort));
                        testStatus.setEnabled(true);
                    } else {
                        if (!fromOnvif) portInput.setText(String.valueOf(port));
                        if (selected.contains("Relay")) {
                            authSwitch.setChecked(true);
                            relayCheckbox.setChecked(true);
                            testStatus.setEnabled(true);
                            pathInput.setText(cameraStore.getStringRes(StringIds.relayPath));
                        } else {
                            relayCheckbox.setChecked(false);
                            testStatus.setEnabled(true);
                        }
                        cameraOptionsLayout.setVisibility(View.VISIBLE);
                        pathLayout.setVisibility(View.VISIBLE);
                        // Credential fields come back only if a username is already typed.
                        if (usernameInput.getText().toString().length() > 0) {
                            usernameLayout.setVisibility(View.VISIBLE);
                            passwordLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Attached after the spinner is set up, so onRelayChecked can move the spinner as soon as
        // the checkbox changes.
        relayCheckbox.setOnCheckedChangeListener((compButton, isChecked) -> onRelayChecked(title, pref, statusIcon, compButton, isChecked));
        requireActivity().findViewById(ViewIds.authLabel).setOnClickListener(this::onAuthClick);
        requireActivity().findViewById(ViewIds.clearPathButton).setOnClickListener(this::focusField);
        requireActivity().findViewById(ViewIds.relayLabel).setOnClickListener(this::onRelayClick);
        requireActivity().findViewById(ViewIds.fallbackLabel).setOnClickListener(this::onFallbackClick);
        requireActivity().findViewById(ViewIds.protocolLabel).setOnClickListener(this::onProtocolClick);
        // Auth starts off and turns on only when a real username is stored. Setting the relay box
        // here fires onRelayChecked, so in ADD mode with relay preset the relay info dialog can
        // appear.
        authSwitch.setChecked(false);
        if (!username.equals("-")) authSwitch.setChecked(true);
        relayCheckbox.setChecked(relayEnabled);
        fallbackCheckbox.setChecked(fallback == 1);
        // The starting values are captured only after every widget is filled and every listener
        // has run, so detectChanges sees no change for an untouched form.
        originalRelayChecked = relayEnabled;
        originalFallbackChecked = fallback == 1;
        originalAuthChecked = authSwitch.isChecked();
        originalOctet1 = ipInput1.getText().toString();
        originalOctet2 = ipInput2.getText().toString();
        originalOctet3 = ipInput3.getText().toString();
        originalOctet4 = ipInput4.getText().toString();
        originalName = cameraName;
        originalPort = String.valueOf(port);
        originalPath = path;
        originalUsername = usernameInput.getText().toString();
        originalPassword = passwordInput.getText().toString();

        // In ADD mode the add info dialog appears until its preference is dismissed, but not in
        // relay mode, which gets the relay dialog from onRelayChecked instead.
        if (mode.equals("ADD")) {
            nameInput.requestFocus();
            if (!pref.getBoolean("Add_Dialog_Dismissed", false)) {
                if (!relayEnabled) {
                    showDialog("Adding a Camera", cameraStore.getStringRes(StringIds.addCameraInfo), DIALOG_ADD);
                }
            }
        }
        // Once setup is done, the host is asked for discovered device data when opened from
        // discovery, then told to run the slide-in animation.
        if (fromOnvif) statusCallback.deliver("send:onvifdata");
        statusCallback.deliver("fragment:slide:fade");
        new Handler(Looper.getMainLooper()).postDelayed(this::markDeferredReady, 1000);
    }

    /**
     * onViewCreated tests for "EDIT" and saveCamera tests for "ADD", so only these two values
     * behave consistently.
     */
    public void setMode(String string) {
        mode = string;
    }

    public void setStreamView(MyGLTextureView view) {
        streamView = view;
    }

    /**
     * Presets relay mode for a new camera; EDIT mode replaces it with the loaded camera's setting.
     */
    public void setRelayEnabled(boolean bool) {
        relayEnabled = bool;
    }

    public void setCameraList(String string) {
        cameraList = string;
    }

    public void setStatusCallback(StringCallback callback) {
        statusCallback = callback;
    }

    /**
     * device.title must hold a dotted IPv4 address. Anything without exactly four parts only shows
     * a toast, and a valid address fills the octets and sets the port to 8080. It needs the view
     * to exist, since it writes to the octet fields.
     */
    public void applyOnvifDevice(MenuItem device) {
        String ipAddress = device.title;
        String[] octets = TextUtils.split(ipAddress, "\\.");
        if (octets.length != 4) {
            cameraStore.showStyledToast(String.format("Invalid IPv4 address: %s", ipAddress), DrawableIds.toastWarning, 1);
            return;
        }
        ipInput1.setText(octets[0]);
        ipInput2.setText(octets[1]);
        ipInput3.setText(octets[2]);
        ipInput4.setText(octets[3]);
        portInput.setText("8080");
    }

    /**
     * While true, neither setup nor a spinner change overwrites the port field, so a port filled
     * by applyOnvifDevice is kept.
     */
    public void setFromOnvif(boolean b) {
        fromOnvif = b;
    }

    /**
     * A null bitmap means the test failed: the failure icon and message are shown. Otherwise the
     * placeholder is replaced by the frame. Either way snapshotTaken is set, so the next octet
     * edit clears the result.
     */
    public void onSnapshotReceived(Bitmap bitmap) {
        snapshotTaken = true;
        if (bitmap == null) {
            showStatusIcon(cameraStore.getDrawable(DrawableIds.snapshotFailed));
            showTimedMessage(StringIds.snapshotFailed);
        } else {
            ImageView snapshotImage = requireActivity().findViewById(ViewIds.snapshotImage);
            snapshotImage.setImageDrawable(cameraStore.getDrawable(DrawableIds.snapshotPlaceholder));
            snapshotImage.setImageBitmap(bitmap);
            showTimedMessage(StringIds.snapshotReceived);
        }
    }

    /**
     * Sets snapshotTaken like onSnapshotReceived, so editing an octet later returns the icon to
     * idle.
     */
    public void showStatusIcon(Drawable drawable) {
        ImageView statusIcon = requireActivity().findViewById(ViewIds.statusIcon);
        statusIcon.setImageDrawable(drawable);
        snapshotTaken = true;
        showTimedMessage(StringIds.testComplete);
    }

    /**
     * Must be called before onViewCreated for the form to pick up the fonts; dialogs check
     * customFontsSet each time they are built.
     */
    public void setTypefaces(Typeface head_typeface, Typeface head_typeface_mono) {
        customFontsSet = true;
        typeface = head_typeface;
        monoTypeface = head_typeface_mono;
    }

    /**
     * Shows the same exit confirmation as onBackClick, but without calling detectChanges first and
     * with the title taken from a resource.
     */
    public void showExitDialog() {
        showDialog(cameraStore.getStringRes(StringIds.exitTitle), String.format(Locale.US, cameraStore.getStringRes(StringIds.exitConfirmFormat), cameraStore.quote(titleText)), cameraStore.getStringRes(StringIds.exit));
    }

    /**
     * The save button appears only when the name is non-empty and cameraStore.isBetween accepts
     * the fourth octet against 0 and 256; otherwise it is hidden.
     */
    void updatePreviewVisibility() {
        if (previewBlocked) return;
        if (nameInput.getText().length() > 0 && ipInput4.getText().length() > 0) {
            int ip = Integer.parseInt(ipInput4.getText().toString());
            saveButton.setVisibility(cameraStore.isBetween(ip, 0, 256) ? View.VISIBLE : View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tags for the two name dialogs, which get a single "ok" button wired as negative.
     */
    private static final String DIALOG_MISSING = "missing";
    private static final String DIALOG_DUPLICATE = "duplicate";


    /**
     * Edits to any of the four octets clear a displayed test result. Edits to the fourth octet or
     * the name repeat updatePreviewVisibility's check; for the path and port fields the watcher
     * makes no change.
     */
    private void addOctetWatcher(final EditText octetEditText, final ImageView icon, final ImageView snapshot) {
        octetEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (snapshotTaken && (octetEditText == ipInput1 || octetEditText == ipInput2 || octetEditText == ipInput3 || octetEditText == ipInput4)) {
                    icon.setImageDrawable(cameraStore.getDrawable(DrawableIds.snapshotIdle));
                    snapshot.setImageBitmap(null);
                    snapshotTaken = false;
                }
                if (octetEditText == ipInput4 && !previewBlocked) {
                    if (octetEditText.getText().length() > 0 && nameInput.getText().length() > 0) {
                        int ip = Integer.parseInt(octetEditText.getText().toString());
                        saveButton.setVisibility(cameraStore.isBetween(ip, 0, 256) ? View.VISIBLE : View.GONE);
                    } else {
                        saveButton.setVisibility(View.GONE);
                    }
                } else if (octetEditText == nameInput && !previewBlocked) {
                    if (octetEditText.getText().length() > 0 && ipInput4.getText().length() > 0) {
                        int ip = Integer.parseInt(ipInput4.getText().toString());
                        saveButton.setVisibility(cameraStore.isBetween(ip, 0, 256) ? View.VISIBLE : View.GONE);
                    } else {
                        saveButton.setVisibility(View.GONE);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }


    /**
     * onAttach runs before onViewCreated, so cameraStore and db are ready when setup reads
     * preferences and strings.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        cameraStore = new CameraManager(context);
        // db is opened here, before onViewCreated needs it, and closed in onDestroy.
        db = requireActivity().openOrCreateDatabase("data1", Context.MODE_PRIVATE, null);
    }

    /**
     * Requires onViewCreated to have run, since the original* values are compared directly. The
     * protocol counts only when H.264 is enabled, because otherwise there is no spinner. Retyping
     * identical text counts as no change.
     */
    public void detectChanges() {
        hasUnsavedChanges = !originalName.equals(nameInput.getText().toString())
                || !originalPort.equals(portInput.getText().toString())
                || !originalPath.equals(pathInput.getText().toString())
                || !originalUsername.equals(usernameInput.getText().toString())
                || !originalPassword.equals(passwordInput.getText().toString())
                || !originalOctet1.equals(ipInput1.getText().toString())
                || !originalOctet2.equals(ipInput2.getText().toString())
                || !originalOctet3.equals(ipInput3.getText().toString())
                || !originalOctet4.equals(ipInput4.getText().toString())
                || relayCheckbox.isChecked() != originalRelayChecked
                || fallbackCheckbox.isChecked() != originalFallbackChecked
                || (h264Enabled && originalProtocolIndex != protocolSpinner.getSelectedItemPosition())
                || !(authSwitch.isChecked() == originalAuthChecked);

    }

    /**
     * The layout is inflated without attaching it to the container; the fragment manager adds it,
     * and the widgets are then found through the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds.fragmentCameraEdit, container, false);
    }

    @Override
    public void onDestroy() {
        // Closes the handle opened in onAttach.
        db.close();
        super.onDestroy();
    }


    /**
     * Null until the first test that passes validation.
     */
    public CameraStream getTestCamera() {
        return testCamera;
    }

    /**
     * True once a save or an exit without saving has been confirmed.
     */
    public boolean isNavigateBack() {
        return exit;
    }

    /**
     * Returns the last value detectChanges stored; it does not recompute.
     */
    public boolean hasUnsavedChanges() {
        return hasUnsavedChanges;
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }


}
