/*
 * Provides a settings screen that loads stored network, streaming, relay and recording preferences
 * from a private SharedPreferences file into text fields, spinners, switches and checkboxes. It
 * records each loaded value as a baseline and writes the edited values back after validation.
 * onAttach creates the resource helper first, and onViewCreated then looks up every view through
 * the hosting activity, applies any fonts passed earlier through setCustomTypefaces, fills the
 * spinners from resource arrays and restores the stored values. The back arrow runs detectChanges
 * against the baseline and either offers a discard dialog or leaves the screen. The apply button
 * runs the octet range checks, then validateInputs, whose final dialog calls saveSettings.
 * statusListener must be set before the view is created, because onViewCreated calls it without a
 * null check.
 */
package com.sylatix.hyakume20;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import app.core.ArrayIds;
import app.core.ColorIds;
import app.core.DimenIds;
import app.ids.DrawableIds;
import app.core.LayoutIds;
import app.core.StringCallback;
import app.core.StringIds;
import app.ids.StyleIds;
import app.core.ViewIds;

public class NetworkSettingsFragment extends Fragment
{
  /**
   * Receives plain string status messages such as "FragmentStatus:false". It is invoked at the end
   * of onViewCreated, on back navigation, on discard and after saving, so it must be set through
   * setStatusListener before any of these run.
   */
  private StringCallback statusListener;
  private SharedPreferences prefs;
  /**
   * Set only by detectChanges and cleared by the discard branch of onErrorDialogClick;
   * hasUnsavedChanges returns whatever the last detectChanges call computed.
   */
  private boolean hasChanges = false;
  /**
   * Becomes true after saveSettings writes the preferences or after the user confirms discarding;
   * read from outside through isSaved.
   */
  private boolean saved = false;
  private boolean forceReload = false;
  /**
   * Created in onAttach, so it already exists when onViewCreated runs. It supplies strings,
   * colors, dimensions, screen size, fade animations, toasts and dialog styling for the whole
   * fragment.
   */
  private CameraManager resourceHelper;
  private EditText octetField1;
  private EditText octetField2;
  private EditText octetField3;
  private EditText mjpegPathField;
  private EditText mjpegPortField;
  private EditText rtspPortField;
  private EditText rtpPortField;
  private EditText serverPortField;
  private EditText usernameField;
  private EditText passwordField;
  private Spinner thumbnailSpinner;
  private Spinner networkTimeoutSpinner;
  private Spinner cycleDurationSpinner;
  private Spinner cycleCountSpinner;
  private Spinner timeoutSpinner;
  private Spinner h264Spinner;
  private Spinner jpegSpinner;
  /**
   * These value arrays run parallel to the spinner entries: the item at spinner position i is
   * stored as values[i] by saveSettings, and indexOfValue maps a stored value back to its
   * position.
   */
  private Integer[] thumbnailIntervalValues;
  private Integer[] networkTimeoutValues;
  private Integer[] cycleDurationValues;
  private Integer[] timeoutValues;
  private SwitchCompat cameraCycleSwitch;
  private SwitchCompat viewTimeoutSwitch;
  private SwitchCompat relayModeSwitch;
  private CheckBox relayStartCheck;
  private CheckBox relayWebCheck;
  private CheckBox showOverlayCheck;
  private CheckBox saveSnapshotCheck;
  private CheckBox relaySslCheck;
  private CheckBox recordVideoCheck;
  private CheckBox enableH264Check;
  private CheckBox blankRelayCheck;
  private CheckBox loggingCheck;
  private CheckBox pollingSnapshotsCheck;
  private CheckBox motionCheck;
  private RelativeLayout cycleRowOne;
  private RelativeLayout cycleRowTwo;
  private RelativeLayout relayLayout;
  private RelativeLayout viewTimeoutLayout;
  private TextInputLayout usernameInputLayout;
  private TextInputLayout passwordInputLayout;
  private RelativeLayout relayStartRow;
  private RelativeLayout relayWebRow;
  private RelativeLayout relaySslRow;
  private RelativeLayout blankRelayRow;
  /**
   * Holds the field that failed the last validateInputs check, so that choosing the Fix button in
   * the dialog can move focus back to it.
   */
  private EditText errorField;
  /**
   * onApplyClick resets this to true, and validateOctet clears it for any octet above 255;
   * validateInputs only runs while it stays true.
   */
  private boolean ipValid;
  /**
   * Becomes true only through setCustomTypefaces. That call must happen before onViewCreated, or
   * the view fonts and spinner fonts are left unchanged.
   */
  private boolean customFonts = false;
  private Typeface primaryTypeface;
  private Typeface secondaryTypeface;
  /**
   * Spinner positions captured just after the stored values are selected in onViewCreated;
   * detectChanges compares the current positions with these.
   */
  private int initialThumbnailPos;
  private int initialNetworkTimeoutPos;
  private int initialCycleDurationPos;
  private int initialCycleCountPos;
  private int initialTimeoutPos;
  private int initialH264Pos;
  private int initialJpegPos;
  /**
   * Baseline texts for the octet and path fields. They start as "" so they match the empty fields
   * when no network or path has been saved.
   */
  private String savedOctet1 = "";
  private String savedOctet2 = "";
  private String savedOctet3 = "";
  private String savedMjpegPath = "";
  /**
   * Assigned in onViewCreated from the loaded port numbers and credentials; detectChanges calls
   * equals on them, so it must not run before the view is set up.
   */
  private String savedMjpegPort;
  private String savedRtspPort;
  private String savedRtpPort;
  private String savedUsername;
  private String savedPassword;
  /**
   * Baseline checked states captured from the loaded preferences, one for each checkbox and switch
   * that detectChanges compares.
   */
  private boolean initialEnableH264;
  private boolean initialSaveSnapshot;
  private boolean initialRecordVideo;
  private boolean initialShowOverlay;
  private boolean initialRelaySsl;
  private boolean initialRelayWeb;
  private boolean initialRelayStart;
  private boolean initialViewTimeout;
  private boolean initialCameraCycle;
  private boolean initialRelayMode;
  private boolean initialLogging;
  private boolean initialPollingSnapshots;
  private boolean initialMotion;
  /**
   * Stays 0 when no server port was stored, since onViewCreated only assigns it for a positive
   * stored port.
   */
  private int initialServerPort;

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    // The helper needs a Context, and attach happens before view creation, so every later use in
    // onViewCreated and the dialogs finds it ready.
    resourceHelper = new CameraManager(context);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    return inflater.inflate(LayoutIds.settingsFragment, container, false);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // The preferences file name comes from a string resource; saveSettings writes back to this
    // same prefs object.
    prefs = requireActivity().getSharedPreferences(resourceHelper.getStringRes(StringIds.prefsName), Context.MODE_PRIVATE);

    // Views are found through the activity rather than the fragment's own view, so these ids must
    // be unique across the activity's whole view hierarchy.
    octetField1 = requireActivity().findViewById(ViewIds.networkOctet1);
    octetField2 = requireActivity().findViewById(ViewIds.networkOctet2);
    octetField3 = requireActivity().findViewById(ViewIds.networkOctet3);
    mjpegPathField = requireActivity().findViewById(ViewIds.mjpegPath);
    mjpegPortField = requireActivity().findViewById(ViewIds.mjpegPort);
    rtspPortField = requireActivity().findViewById(ViewIds.rtspPort);
    rtpPortField = requireActivity().findViewById(ViewIds.rtpPort);
    serverPortField = requireActivity().findViewById(ViewIds.serverPort);
    usernameField = requireActivity().findViewById(ViewIds.relayUsername);
    passwordField = requireActivity().findViewById(ViewIds.relayPassword);

    thumbnailSpinner = requireActivity().findViewById(ViewIds.thumbnailSpinner);
    networkTimeoutSpinner = requireActivity().findViewById(ViewIds.networkTimeoutSpinner);
    cycleDurationSpinner = requireActivity().findViewById(ViewIds.cycleDurationSpinner);
    cycleCountSpinner = requireActivity().findViewById(ViewIds.cycleCountSpinner);
    timeoutSpinner = requireActivity().findViewById(ViewIds.timeoutSpinner);
    h264Spinner = requireActivity().findViewById(ViewIds.h264Spinner);
    jpegSpinner = requireActivity().findViewById(ViewIds.jpegSpinner);

    cameraCycleSwitch = requireActivity().findViewById(ViewIds.cameraCycleSwitch);
    viewTimeoutSwitch = requireActivity().findViewById(ViewIds.viewTimeoutSwitch);
    relayModeSwitch = requireActivity().findViewById(ViewIds.relayModeSwitch);

    relayStartCheck = requireActivity().findViewById(ViewIds.relayStartCheck);
    relayWebCheck = requireActivity().findViewById(ViewIds.relayWebCheck);
    showOverlayCheck = requireActivity().findViewById(ViewIds.showOverlayCheck);
    saveSnapshotCheck = requireActivity().findViewById(ViewIds.saveSnapshotCheck);
    relaySslCheck = requireActivity().findViewById(ViewIds.relaySslCheck);
    recordVideoCheck = requireActivity().findViewById(ViewIds.recordVideoCheck);
    enableH264Check = requireActivity().findViewById(ViewIds.enableH264Check);
    blankRelayCheck = requireActivity().findViewById(ViewIds.blankRelayCheck);
    loggingCheck = requireActivity().findViewById(ViewIds.loggingCheck);
    pollingSnapshotsCheck = requireActivity().findViewById(ViewIds.pollingSnapshotsCheck);
    motionCheck = requireActivity().findViewById(ViewIds.motionCheck);

    cycleRowOne = requireActivity().findViewById(ViewIds.cycleRowOne);
    cycleRowTwo = requireActivity().findViewById(ViewIds.cycleRowTwo);

    ScrollView networkScrollView = requireActivity().findViewById(ViewIds.settingsScroll);

    relayLayout = requireActivity().findViewById(ViewIds.relayLayout);

    TextView titleLabel = requireActivity().findViewById(ViewIds.toolbarTitle);
    LinearLayout bottomPanel = requireActivity().findViewById(ViewIds.bottomPanel);
    Toolbar toolbar = requireActivity().findViewById(ViewIds.toolbar);

    // On large screens the scroll view is pushed down by 72dp and the toolbar panel is made 72dp
    // tall, keeping the list clear of the taller toolbar.
    if(resourceHelper.isLargeScreen())
    {
      ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)networkScrollView.getLayoutParams();

      marginParams.topMargin = resourceHelper.dpToPx(72.0f);

      networkScrollView.setLayoutParams(marginParams);

      LinearLayout buttonPanel = requireActivity().findViewById(ViewIds.toolbarLayout);

      ViewGroup.LayoutParams params = buttonPanel.getLayoutParams();

      params.height = resourceHelper.dpToPx(72.0f);

      toolbar.setMinimumHeight(144);
    }

    ImageView pathClearImage = requireActivity().findViewById(ViewIds.clearPathButton);

    viewTimeoutLayout = requireActivity().findViewById(ViewIds.viewTimeoutLayout);

    usernameInputLayout = requireActivity().findViewById(ViewIds.usernameInputLayout);

    passwordInputLayout = requireActivity().findViewById(ViewIds.passwordInputLayout);

    relayStartRow = requireActivity().findViewById(ViewIds.relayStartRow);
    relayWebRow = requireActivity().findViewById(ViewIds.relayWebRow);
    relaySslRow = requireActivity().findViewById(ViewIds.relaySslRow);
    blankRelayRow = requireActivity().findViewById(ViewIds.blankRelayRow);

    // Applied only when setCustomTypefaces was called first. Labels, titles and summaries get the
    // primary typeface.
    if(customFonts)
    {
      ((TextInputLayout)requireActivity().findViewById(ViewIds.pathInputLayout)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.networkLabel)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.mjpegPortLabel)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.mjpegPathLabel)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.rtspPortLabel)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.rtpPortLabel)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.cameraCycleLabel)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.enableH264Summary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.enableH264Title)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.saveSnapshotSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.saveSnapshotTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.recordVideoSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.recordVideoTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.showOverlaySummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.showOverlayTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.loggingSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.loggingTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.pollingSnapshotsSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.pollingSnapshotsTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.motionSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.motionTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.thumbnailSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.thumbnailTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.networkTimeoutSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.networkTimeoutTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.viewTimeoutSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.viewTimeoutTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.timeoutValue)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.cycleCountLabel)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.cycleDurationLabel)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.cycleCountText)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.cycleDurationText)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.timeoutSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.relayModeSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.relayModeTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.timeoutHeader)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.saveSnapshotHeader)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.saveSnapshotNote)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.saveLabel)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.saveHint)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.relaySectionTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.relaySectionSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.timeoutTitle)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.timeoutValueLabel)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.h264Label)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.h264Summary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.h264Title)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.jpegSummary)).setTypeface(primaryTypeface);
      ((TextView)requireActivity().findViewById(ViewIds.jpegTitle)).setTypeface(primaryTypeface);
      ((EditText)requireActivity().findViewById(ViewIds.mjpegPort)).setTypeface(primaryTypeface);
      ((EditText)requireActivity().findViewById(ViewIds.rtspPort)).setTypeface(primaryTypeface);
      ((EditText)requireActivity().findViewById(ViewIds.rtpPort)).setTypeface(primaryTypeface);

      titleLabel.setTypeface(primaryTypeface);

      // The editable network and port fields use the secondary typeface, while the relay
      // credential fields below keep the primary one.
      octetField1.setTypeface(secondaryTypeface);
      octetField2.setTypeface(secondaryTypeface);
      octetField3.setTypeface(secondaryTypeface);
      mjpegPathField.setTypeface(secondaryTypeface);
      mjpegPortField.setTypeface(secondaryTypeface);
      rtspPortField.setTypeface(secondaryTypeface);
      rtpPortField.setTypeface(secondaryTypeface);
      serverPortField.setTypeface(secondaryTypeface);

      usernameInputLayout.setTypeface(primaryTypeface);
      usernameField.setTypeface(primaryTypeface);
      passwordInputLayout.setTypeface(primaryTypeface);
      passwordField.setTypeface(primaryTypeface);
    }

    ImageView applyImage = requireActivity().findViewById(ViewIds.applyButton);

    // The apply button starts the chain onApplyClick, then validateOctet, then validateInputs,
    // then a save dialog, and finally saveSettings.
    applyImage.setOnClickListener(v -> onApplyClick(v));

    // findViewById returns null when no view carries the id, so the clear button is only wired up
    // when it is found.
    if(pathClearImage != null)
    {
      pathClearImage.setOnClickListener(v -> onPathClearClick(v));
    }

    // Each row click either flips the row's checkbox or switch, or opens the row's spinner, so
    // tapping anywhere on the row acts on its control.
    requireActivity().findViewById(ViewIds.showOverlayRow).setOnClickListener(v -> onShowOverlayRowClick(v));
    requireActivity().findViewById(ViewIds.loggingRow).setOnClickListener(v -> onLoggingRowClick(v));
    requireActivity().findViewById(ViewIds.pollingSnapshotsRow).setOnClickListener(v -> onPollingSnapshotsRowClick(v));
    requireActivity().findViewById(ViewIds.motionRow).setOnClickListener(v -> onMotionRowClick(v));
    requireActivity().findViewById(ViewIds.viewTimeoutRow).setOnClickListener(v -> onViewTimeoutRowClick(v));
    requireActivity().findViewById(ViewIds.cameraCycleRow).setOnClickListener(v -> onCameraCycleRowClick(v));
    requireActivity().findViewById(ViewIds.relayModeRow).setOnClickListener(v -> onRelayModeRowClick(v));
    requireActivity().findViewById(ViewIds.relayStartRow).setOnClickListener(v -> onRelayStartRowClick(v));
    requireActivity().findViewById(ViewIds.relaySslRow).setOnClickListener(v -> onRelaySslRowClick(v));
    requireActivity().findViewById(ViewIds.blankRelayRow).setOnClickListener(v -> onBlankRelayRowClick(v));
    requireActivity().findViewById(ViewIds.relayWebRow).setOnClickListener(v -> onRelayWebRowClick(v));
    requireActivity().findViewById(ViewIds.recordVideoRow).setOnClickListener(v -> onRecordVideoRowClick(v));
    requireActivity().findViewById(ViewIds.saveSnapshotRow).setOnClickListener(v -> onSaveSnapshotRowClick(v));
    requireActivity().findViewById(ViewIds.enableH264Row).setOnClickListener(v -> onEnableH264RowClick(v));
    requireActivity().findViewById(ViewIds.thumbnailRow).setOnClickListener(v -> onThumbnailRowClick(v));
    requireActivity().findViewById(ViewIds.networkTimeoutRow).setOnClickListener(v -> onNetworkTimeoutRowClick(v));
    requireActivity().findViewById(ViewIds.timeoutValue).setOnClickListener(v -> onTimeoutRowClick(v));
    requireActivity().findViewById(ViewIds.cycleCountText).setOnClickListener(v -> onCycleCountRowClick(v));
    requireActivity().findViewById(ViewIds.cycleDurationText).setOnClickListener(v -> onCycleDurationRowClick(v));
    requireActivity().findViewById(ViewIds.jpegRow).setOnClickListener(v -> onJpegRowClick(v));
    requireActivity().findViewById(ViewIds.h264Row).setOnClickListener(v -> onH264RowClick(v));

    // The activity is handed to the helper before getScreenSize and the later toast and dialog
    // calls use it.
    resourceHelper.setActivity(requireActivity());

    int[] screenSize = resourceHelper.getScreenSize(requireActivity());

    // Landscape is taken as width greater than height. For example, a 2400 by 1080 screen is
    // landscape, and the scroll view is then set to 1200 wide.
    boolean isLandscape = screenSize[0] > screenSize[1];

    // In landscape the settings list only takes half the screen width
    if(isLandscape)
    {
      // The width is set on the same layout params object that is then cast, given a new top
      // margin and set back on the view.
      networkScrollView.getLayoutParams().width = screenSize[0] / 2;

      ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)networkScrollView.getLayoutParams();

      marginParams.topMargin = resourceHelper.dpToPx(64.0f);

      networkScrollView.setLayoutParams(marginParams);
    }

    // Stored values come from integer array resources, while the spinner shows the matching string
    // array entries at the same positions.
    thumbnailIntervalValues = loadIntArray(ArrayIds.thumbnailIntervalValues);

    String[] thumbnailEntries = getResources().getStringArray(ArrayIds.thumbnailIntervalEntries);
    // These duration display strings are shared by the cycle duration spinner and the timeout
    // spinner further down.
    String[] cycleDurationEntries = getResources().getStringArray(ArrayIds.durationEntries);

    StringSpinnerAdapter thumbnailAdapter = new StringSpinnerAdapter(requireActivity(), LayoutIds.spinnerItem, thumbnailEntries);

    thumbnailSpinner.setAdapter(thumbnailAdapter);

    networkTimeoutValues = loadIntArray(ArrayIds.networkTimeoutValues);

    String[] networkTimeoutEntries = getResources().getStringArray(ArrayIds.networkTimeoutEntries);

    StringSpinnerAdapter networkTimeoutAdapter = new StringSpinnerAdapter(requireActivity(), LayoutIds.spinnerItem, networkTimeoutEntries);

    networkTimeoutSpinner.setAdapter(networkTimeoutAdapter);

    cycleDurationValues = loadIntArray(ArrayIds.cycleDurationValues);

    StringSpinnerAdapter cycleDurationAdapter = new StringSpinnerAdapter(requireActivity(), LayoutIds.spinnerItem, cycleDurationEntries);

    cycleDurationSpinner.setAdapter(cycleDurationAdapter);

    // Cycle counts are shown as the numbers themselves, and saveSettings reads the count back by
    // parsing the selected item's text.
    Integer[] cycleCountValues = loadIntArray(ArrayIds.cycleCountValues);

    IntegerSpinnerAdapter cycleCountAdapter = new IntegerSpinnerAdapter(requireActivity(), LayoutIds.spinnerItem, cycleCountValues);

    cycleCountSpinner.setAdapter(cycleCountAdapter);

    timeoutValues = loadIntArray(ArrayIds.timeoutValues);

    StringSpinnerAdapter cycleTimeoutAdapter = new StringSpinnerAdapter(requireActivity(), LayoutIds.spinnerItem, cycleDurationEntries);

    timeoutSpinner.setAdapter(cycleTimeoutAdapter);

    // The H.264 percentage and JPEG quality spinners also display their integers directly and are
    // saved by parsing the selected item.
    Integer[] h264Values = loadIntArray(ArrayIds.h264PercentageValues);
    Integer[] jpegValues = loadIntArray(ArrayIds.jpegQualityValues);

    IntegerSpinnerAdapter h264Adapter = new IntegerSpinnerAdapter(requireActivity(), LayoutIds.spinnerItem, h264Values);
    h264Spinner.setAdapter(h264Adapter);

    IntegerSpinnerAdapter jpegAdapter = new IntegerSpinnerAdapter(requireActivity(), LayoutIds.spinnerItem, jpegValues);
    jpegSpinner.setAdapter(jpegAdapter);

    // Spinner items get the primary typeface through their adapters, since the adapters create the
    // item views.
    if(customFonts)
    {
      thumbnailAdapter.setTypeface(primaryTypeface);
      networkTimeoutAdapter.setTypeface(primaryTypeface);
      cycleDurationAdapter.setTypeface(primaryTypeface);
      cycleCountAdapter.setTypeface(primaryTypeface);
      cycleTimeoutAdapter.setTypeface(primaryTypeface);
      h264Adapter.setTypeface(primaryTypeface);
      jpegAdapter.setTypeface(primaryTypeface);
    }

    // Each listener passes the chosen position to its adapter's setSelectedIndex, so the adapter
    // always knows the current selection.
    bindStringSpinner(thumbnailSpinner, thumbnailAdapter);
    bindStringSpinner(networkTimeoutSpinner, networkTimeoutAdapter);
    bindStringSpinner(cycleDurationSpinner, cycleDurationAdapter);
    bindIntSpinner(cycleCountSpinner, cycleCountAdapter);

    bindStringSpinner(timeoutSpinner, cycleTimeoutAdapter);

    bindIntSpinner(h264Spinner, h264Adapter);
    bindIntSpinner(jpegSpinner, jpegAdapter);

    // All relay views and the bottom panel start hidden, and the relay views are only shown
    // further down when relay mode was saved as on.
    relayLayout.setVisibility(View.GONE);

    usernameInputLayout.setVisibility(View.GONE);
    passwordInputLayout.setVisibility(View.GONE);

    relayStartRow.setVisibility(View.GONE);
    relayWebRow.setVisibility(View.GONE);
    relaySslRow.setVisibility(View.GONE);
    blankRelayRow.setVisibility(View.GONE);

    bottomPanel.setVisibility(View.GONE);

    // Fallbacks for keys that were never saved; the null, 0 and "-:-" values leave the matching
    // fields empty.
    String defaultNetwork = null;
    String defaultMjpegPath = null;
    String defaultRelayAuth = "-:-";

    // With 0 the server port field stays empty, because it is only filled for a stored port above
    // zero.
    int defaultServerPort = 0;

    // Fallback values are used when a key is absent. Each one is then passed to a prefs getter,
    // which returns the stored value if one exists.
    int defaultThumbnailInterval = 10;
    int defaultTimeout = 800;
    int defaultTimeoutValue = 30;

    int defaultMjpegPort = 8080;
    int defaultRtspPort = 5554;
    int defaultRtpPort = 8000;

    int defaultH264Perc = 70;
    int defaultJpegQuality = 50;

    int defaultCycleDuration = 30;
    int defaultCycleCount = 3;

    boolean defaultCameraCycle = false;
    boolean defaultViewTimeout = false;
    boolean defaultRelayMode = false;
    boolean defaultRelayStart = false;
    boolean defaultRelayWeb = false;
    boolean defaultShowOverlay = false;
    boolean defaultSaveSnapshot = false;
    boolean defaultRelaySsl = false;
    boolean defaultRecordVideo = false;
    boolean defaultEnableH264 = true;
    boolean defaultBlankRelay = true;
    boolean defaultMotion = false;
    boolean defaultSavePollingSnapshots = false;
    boolean defaultLogging = false;

    defaultNetwork = prefs.getString("Default_Network", defaultNetwork);
    defaultServerPort = prefs.getInt("Server_Port", defaultServerPort);
    defaultMjpegPath = prefs.getString("Default_Mjpeg_Path", defaultMjpegPath);

    defaultViewTimeout = prefs.getBoolean("Camera_View_Timeout", defaultViewTimeout);
    defaultCameraCycle = prefs.getBoolean("Camera_Cycle", defaultCameraCycle);
    defaultSaveSnapshot = prefs.getBoolean("Save_Snapshot", defaultSaveSnapshot);
    defaultRecordVideo = prefs.getBoolean("Record_Video", defaultRecordVideo);
    defaultShowOverlay = prefs.getBoolean("Show_Overlay", defaultShowOverlay);
    defaultRelayMode = prefs.getBoolean("Relay_Mode", defaultRelayMode);
    defaultRelayStart = prefs.getBoolean("Relay_Start", defaultRelayStart);
    defaultRelayWeb = prefs.getBoolean("Relay_Web", defaultRelayWeb);
    defaultRelaySsl = prefs.getBoolean("Relay_SSL", defaultRelaySsl);
    defaultEnableH264 = prefs.getBoolean("Enable_H264", defaultEnableH264);
    defaultBlankRelay = prefs.getBoolean("Blank_Relay", defaultBlankRelay);
    defaultLogging = prefs.getBoolean("Enable_Logging", defaultLogging);
    defaultSavePollingSnapshots = prefs.getBoolean("Save_Polling_Snapshots", defaultSavePollingSnapshots);
    defaultMotion = prefs.getBoolean("Enable_Motion", defaultMotion);

    defaultRelayAuth = prefs.getString("Relay_Auth", defaultRelayAuth);
    defaultThumbnailInterval = prefs.getInt("Thumbnail_Refresh_Interval", defaultThumbnailInterval);
    defaultTimeout = prefs.getInt("Network_Timeout", defaultTimeout);
    // When the stored value is not in the value array, indexOfValue returns 0 and the first entry
    // is selected. For example, a stored interval of 7 not listed in the array shows the first
    // entry.
    thumbnailSpinner.setSelection(indexOfValue(thumbnailIntervalValues, defaultThumbnailInterval));
    networkTimeoutSpinner.setSelection(indexOfValue(networkTimeoutValues, defaultTimeout));

    defaultCycleDuration = prefs.getInt("Camera_Cycle_Duration", defaultCycleDuration);
    defaultCycleCount = prefs.getInt("Camera_Cycle_Count", defaultCycleCount);
    defaultTimeoutValue = prefs.getInt("Timeout_Value", defaultTimeoutValue);

    cycleDurationSpinner.setSelection(indexOfValue(cycleDurationValues, defaultCycleDuration));
    cycleCountSpinner.setSelection(indexOfValue(cycleCountValues, defaultCycleCount));
    timeoutSpinner.setSelection(indexOfValue(timeoutValues, defaultTimeoutValue));

    defaultMjpegPort = prefs.getInt("Default_Mjpeg_Port", defaultMjpegPort);
    defaultRtspPort = prefs.getInt("Default_Rtsp_Port", defaultRtspPort);
    defaultRtpPort = prefs.getInt("Default_Rtp_Port", defaultRtpPort);
    defaultH264Perc = prefs.getInt("H264_Resolution_Percentage", defaultH264Perc);
    defaultJpegQuality = prefs.getInt("Jpeg_Quality", defaultJpegQuality);

    h264Spinner.setSelection(indexOfValue(h264Values, defaultH264Perc));

    jpegSpinner.setSelection(indexOfValue(jpegValues, defaultJpegQuality));

    // The baseline positions are read after setSelection, so an unchanged screen compares equal in
    // detectChanges, including the fallback-to-0 case.
    initialThumbnailPos = thumbnailSpinner.getSelectedItemPosition();
    initialNetworkTimeoutPos = networkTimeoutSpinner.getSelectedItemPosition();
    initialCycleDurationPos = cycleDurationSpinner.getSelectedItemPosition();
    initialCycleCountPos = cycleCountSpinner.getSelectedItemPosition();
    initialTimeoutPos = timeoutSpinner.getSelectedItemPosition();
    initialH264Pos = h264Spinner.getSelectedItemPosition();
    initialJpegPos = jpegSpinner.getSelectedItemPosition();

    // The checked states are set before any change listeners are attached below, so restoring them
    // triggers no fade animations; visibility is set directly just after.
    cameraCycleSwitch.setChecked(defaultCameraCycle);
    viewTimeoutSwitch.setChecked(defaultViewTimeout);
    relayModeSwitch.setChecked(defaultRelayMode);
    relayStartCheck.setChecked(defaultRelayStart);
    relayWebCheck.setChecked(defaultRelayWeb);
    showOverlayCheck.setChecked(defaultShowOverlay);
    saveSnapshotCheck.setChecked(defaultSaveSnapshot);
    relaySslCheck.setChecked(defaultRelaySsl);
    recordVideoCheck.setChecked(defaultRecordVideo);
    enableH264Check.setChecked(defaultEnableH264);
    blankRelayCheck.setChecked(defaultBlankRelay);
    loggingCheck.setChecked(defaultLogging);
    pollingSnapshotsCheck.setChecked(defaultSavePollingSnapshots);
    motionCheck.setChecked(defaultMotion);

    initialEnableH264 = defaultEnableH264;
    initialSaveSnapshot = defaultSaveSnapshot;
    initialRecordVideo = defaultRecordVideo;
    initialShowOverlay = defaultShowOverlay;
    initialViewTimeout = defaultViewTimeout;
    initialCameraCycle = defaultCameraCycle;
    initialRelaySsl = defaultRelaySsl;
    initialRelayWeb = defaultRelayWeb;
    initialRelayStart = defaultRelayStart;
    initialRelayMode = defaultRelayMode;
    initialLogging = defaultLogging;
    initialPollingSnapshots = defaultSavePollingSnapshots;
    initialMotion = defaultMotion;

    // Relay mode saved as on shows the relay section, both credential fields and the four relay
    // option rows at once, without animation.
    if(defaultRelayMode)
    {
      relayLayout.setVisibility(View.VISIBLE);

      usernameInputLayout.setVisibility(View.VISIBLE);
      passwordInputLayout.setVisibility(View.VISIBLE);

      relayStartRow.setVisibility(View.VISIBLE);
      relayWebRow.setVisibility(View.VISIBLE);
      relaySslRow.setVisibility(View.VISIBLE);
      blankRelayRow.setVisibility(View.VISIBLE);
    }

    if(defaultViewTimeout)
    {
      // Looks up the same view held in viewTimeoutLayout and makes it visible when the timeout was
      // saved as enabled.
      requireActivity().findViewById(ViewIds.viewTimeoutLayout).setVisibility(View.VISIBLE);
    }

    if(defaultCameraCycle)
    {
      cycleRowOne.setVisibility(View.VISIBLE);
      cycleRowTwo.setVisibility(View.VISIBLE);
    }

    // From here on every change, whether from a tap or from toggleCameraCycle, fades both cycle
    // rows in or out to match the new state.
    cameraCycleSwitch.setOnCheckedChangeListener
    (
      new CompoundButton.OnCheckedChangeListener()
      {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          if(buttonView.isChecked())
          {
            resourceHelper.fadeIn(cycleRowOne);
            resourceHelper.fadeIn(cycleRowTwo);
          }
          else
          {
            resourceHelper.fadeOut(cycleRowOne);
            resourceHelper.fadeOut(cycleRowTwo);
          }
        }
      }
    );

    // Shows or hides the view timeout value row through the helper's fades whenever the switch
    // changes.
    viewTimeoutSwitch.setOnCheckedChangeListener
    (
      new CompoundButton.OnCheckedChangeListener()
      {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          if(buttonView.isChecked())
          {
            resourceHelper.fadeIn(viewTimeoutLayout);
          }
          else
          {
            resourceHelper.fadeOut(viewTimeoutLayout);
          }
        }
      }
    );

    // Fades the whole relay section in or out together, with the same views that onViewCreated
    // shows directly when relay mode was saved as on.
    relayModeSwitch.setOnCheckedChangeListener
    (
      new CompoundButton.OnCheckedChangeListener()
      {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          if(buttonView.isChecked())
          {
            resourceHelper.fadeIn(relayLayout);

            resourceHelper.fadeIn(usernameInputLayout);
            resourceHelper.fadeIn(passwordInputLayout);

            resourceHelper.fadeIn(relayStartRow);
            resourceHelper.fadeIn(relayWebRow);
            resourceHelper.fadeIn(relaySslRow);
            resourceHelper.fadeIn(blankRelayRow);
          }
          else
          {
            resourceHelper.fadeOut(relayLayout);

            resourceHelper.fadeOut(usernameInputLayout);
            resourceHelper.fadeOut(passwordInputLayout);

            resourceHelper.fadeOut(relayStartRow);
            resourceHelper.fadeOut(relayWebRow);
            resourceHelper.fadeOut(relaySslRow);
            resourceHelper.fadeOut(blankRelayRow);
          }
        }
      }
    );

    // Relay_Auth is kept as "username:password", split at its first colon, and a "-" part is
    // read as empty. saveSettings writes the raw field texts back in the same colon-separated shape.
    String[] relayAuth = defaultRelayAuth.split(":", 2);

    if(relayAuth[0].equals("-"))
    {
      relayAuth[0] = "";
    }

    if(relayAuth[1].equals("-"))
    {
      relayAuth[1] = "";
    }

    // The port fields are always filled, and the baseline strings are built from the same ints, so
    // an untouched field equals its baseline.
    mjpegPortField.setText(String.valueOf(defaultMjpegPort));
    rtspPortField.setText(String.valueOf(defaultRtspPort));
    rtpPortField.setText(String.valueOf(defaultRtpPort));

    savedMjpegPort = String.valueOf(defaultMjpegPort);
    savedRtspPort = String.valueOf(defaultRtspPort);
    savedRtpPort = String.valueOf(defaultRtpPort);

    usernameField.setText(relayAuth[0]);
    passwordField.setText(relayAuth[1]);

    savedUsername = relayAuth[0];
    savedPassword = relayAuth[1];

    if(defaultNetwork != null)
    {
      // The network is stored as three dot-separated octets, for example "10.0.0", which fills
      // fields 1 to 3 and their baselines in order.
      String[] oct = TextUtils.split(defaultNetwork, "\\.");

      octetField1.setText(oct[0]);
      octetField2.setText(oct[1]);
      octetField3.setText(oct[2]);

      savedOctet1 = oct[0];
      savedOctet2 = oct[1];
      savedOctet3 = oct[2];
    }

    // The field and its baseline are only set for a positive stored port; otherwise the field
    // stays empty and initialServerPort stays 0.
    if(defaultServerPort > 0)
    {
      serverPortField.setText(String.valueOf(defaultServerPort));

      initialServerPort = defaultServerPort;
    }

    // Without a stored path, the field and its "" baseline both stay empty.
    if(defaultMjpegPath != null)
    {
      mjpegPathField.setText(defaultMjpegPath);

      savedMjpegPath = defaultMjpegPath;
    }

    toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), ColorIds.toolbarBackground));

    toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), ColorIds.toolbarTitle));

    titleLabel.setText(getResources().getString(StringIds.screenTitle));

    toolbar.setNavigationIcon(DrawableIds.backArrow);

    // Back navigation first recomputes hasChanges. With changes it shows the discard dialog;
    // without them it reports status and goes back at once.
    toolbar.setNavigationOnClickListener
    (
      new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          detectChanges();

          if(hasChanges)
          {
            String title = resourceHelper.getStringRes(StringIds.unsavedChangesTitle);
            Locale locale = Locale.US;
            String messageTemplate = resourceHelper.getStringRes(StringIds.unsavedChangesMessage);
            String quotedTitle = resourceHelper.quote(resourceHelper.getStringRes(StringIds.screenTitle));

            // The message template is formatted in Locale.US with the quoted screen title as its
            // single argument.
            String formatted = String.format(locale, messageTemplate, quotedTitle);

            String pos = resourceHelper.getStringRes(StringIds.discardButton);

            showMessageDialog(title, formatted, pos);
          }
          else
          {
            // Status is delivered before onBackPressed, while the fragment is still attached.
            statusListener.deliver("FragmentStatus:false");

            requireActivity().onBackPressed();
          }
        }
      }
    );

    // Called without a null check, so setStatusListener must have been called before the view was
    // created.
    statusListener.deliver("fragment:slide:fade");
  }

  public void setStatusListener(StringCallback statusListener)
  {
    this.statusListener = statusListener;
  }

  /**
   * Octet colors are reset first so errors from an earlier attempt clear. All three octets are
   * then checked, so each one over 255 turns red, and focus ends on the last bad one.
   */
  private void onApplyClick(View v)
  {
    ipValid = true;

    octetField1.setTextColor(resourceHelper.getColor(ColorIds.normalText));
    octetField2.setTextColor(resourceHelper.getColor(ColorIds.normalText));
    octetField3.setTextColor(resourceHelper.getColor(ColorIds.normalText));

    validateOctet(octetField1, "First IP Octet");
    validateOctet(octetField2, "Second IP Octet");
    validateOctet(octetField3, "Third IP Octet");

    // Blank and port checks run only when no octet exceeded 255, so at most one set of errors is
    // reported per tap.
    if(ipValid)
    {
      validateInputs();
    }
  }

  private void onPathClearClick(View v)
  {
    resetPathAndFocus();
  }

  private void onShowOverlayRowClick(View v)
  {
    toggleShowOverlay();
  }

  private void onLoggingRowClick(View v)
  {
    toggleLogging();
  }

  private void onPollingSnapshotsRowClick(View v)
  {
    togglePollingSnapshots();
  }

  private void onMotionRowClick(View v)
  {
    toggleMotion();
  }

  private void onViewTimeoutRowClick(View v)
  {
    toggleViewTimeout();
  }

  private void onCameraCycleRowClick(View v)
  {
    toggleCameraCycle();
  }

  private void onRelayModeRowClick(View v)
  {
    toggleRelayMode();
  }

  private void onRelayStartRowClick(View v)
  {
    toggleRelayStart();
  }

  private void onRelaySslRowClick(View v)
  {
    toggleRelaySsl();
  }

  private void onBlankRelayRowClick(View v)
  {
    toggleBlankRelay();
  }

  private void onRelayWebRowClick(View v)
  {
    toggleRelayWeb();
  }

  private void onRecordVideoRowClick(View v)
  {
    toggleRecordVideo();
  }

  private void onSaveSnapshotRowClick(View v)
  {
    toggleSaveSnapshot();
  }

  private void onEnableH264RowClick(View v)
  {
    toggleEnableH264();
  }

  private void onThumbnailRowClick(View v)
  {
    thumbnailSpinner.performClick();
  }

  private void onNetworkTimeoutRowClick(View v)
  {
    networkTimeoutSpinner.performClick();
  }

  private void onTimeoutRowClick(View v)
  {
    timeoutSpinner.performClick();
  }

  private void onCycleCountRowClick(View v)
  {
    cycleCountSpinner.performClick();
  }

  private void onCycleDurationRowClick(View v)
  {
    cycleDurationSpinner.performClick();
  }

  private void onJpegRowClick(View v)
  {
    jpegSpinner.performClick();
  }

  private void onH264RowClick(View v)
  {
    h264Spinner.performClick();
  }

  /**
   * Keeps the adapter's selected index in step with the spinner, for taps and for the setSelection
   * calls in onViewCreated alike.
   */
  private void bindStringSpinner(Spinner spinner, StringSpinnerAdapter adapter)
  {
    spinner.setOnItemSelectedListener
    (
      new AdapterView.OnItemSelectedListener()
      {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          adapter.setSelectedIndex(position);
        }

        public void onNothingSelected(AdapterView<?> parent) { }
      }
    );
  }

  /**
   * Same as bindStringSpinner, for spinners whose adapters hold integers.
   */
  private void bindIntSpinner(Spinner spinner, IntegerSpinnerAdapter adapter)
  {
    spinner.setOnItemSelectedListener
    (
      new AdapterView.OnItemSelectedListener()
      {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          adapter.setSelectedIndex(position);
        }

        public void onNothingSelected(AdapterView<?> parent)
        {

        }
      }
    );
  }

  /**
   * The negative Cancel button does nothing. The positive action is chosen by comparing the button
   * text with the save, fix and discard strings, so these three resource strings must differ.
   */
  private void onErrorDialogClick(String buttonText, DialogInterface dialog, int which)
  {
    if(which == AlertDialog.BUTTON_POSITIVE)
    {
      if(buttonText.equals(resourceHelper.getStringRes(StringIds.saveButton)))
      {
        saveSettings();
      }
      else if(buttonText.equals(resourceHelper.getStringRes(StringIds.fixButton)))
      {
        // errorField was set by the validateInputs check that opened this dialog.
        errorField.requestFocus();
      }
      else if(buttonText.equals(resourceHelper.getStringRes(StringIds.discardButton)))
      {
        // Discarding clears the change flag and marks the screen as done, so isSaved returns true
        // even though nothing was written.
        hasChanges = false;
        saved = true;

        statusListener.deliver("FragmentStatus:false");

        requireActivity().onBackPressed();
      }
    }
  }

  /**
   * Reads every control and writes all keys in one editor. The Integer.parseInt calls rely on
   * validateInputs having already rejected blank port fields.
   */
  private void saveSettings()
  {
    SharedPreferences.Editor editor = prefs.edit();

    // The octets are joined as "a.b.c", the same three-part shape that onViewCreated splits on
    // dots.
    String network = String.format(Locale.US, "%s.%s.%s", octetField1.getText().toString(), octetField2.getText().toString(), octetField3.getText().toString());
    String mjpegPath = mjpegPathField.getText().toString();
    // With relay mode off, the credentials may be blank; empty fields are then stored as ":",
    // which splits back into two empty strings on the next load.
    String relayAuth = String.format(Locale.US, "%s:%s", usernameField.getText(), passwordField.getText());

    // Each spinner position indexes its parallel value array, so the display array and the value
    // array must be the same length.
    int thumbnailInterval = thumbnailIntervalValues[thumbnailSpinner.getSelectedItemPosition()];
    int networkTimeout = networkTimeoutValues[networkTimeoutSpinner.getSelectedItemPosition()];
    int cycleDuration = cycleDurationValues[cycleDurationSpinner.getSelectedItemPosition()];
    // These spinners hold their values as items, so the selected item's text is parsed back to an
    // int.
    int cycleCount = Integer.parseInt(cycleCountSpinner.getSelectedItem().toString());
    int timeoutValue  = timeoutValues[timeoutSpinner.getSelectedItemPosition()];
    int h264Perc = Integer.parseInt(h264Spinner.getSelectedItem().toString());
    int jpegQuality = Integer.parseInt(jpegSpinner.getSelectedItem().toString());

    boolean viewTimeout = viewTimeoutSwitch.isChecked();
    boolean cameraCycle = cameraCycleSwitch.isChecked();
    boolean saveSnapshot = saveSnapshotCheck.isChecked();
    boolean recordVideo = recordVideoCheck.isChecked();
    boolean showOverlay = showOverlayCheck.isChecked();
    boolean relayMode = relayModeSwitch.isChecked();
    boolean relayStart = relayStartCheck.isChecked();
    boolean relayWeb = relayWebCheck.isChecked();
    boolean relaySsl = relaySslCheck.isChecked();
    boolean enableH264 = enableH264Check.isChecked();
    boolean blankRelay = blankRelayCheck.isChecked();
    boolean logging = loggingCheck.isChecked();
    boolean savePollingSnapshots = pollingSnapshotsCheck.isChecked();
    boolean motion = motionCheck.isChecked();

    int port = Integer.parseInt(serverPortField.getText().toString());
    int mjpegPort = Integer.parseInt(mjpegPortField.getText().toString());
    int rtspPort = Integer.parseInt(rtspPortField.getText().toString());
    int rtpPort = Integer.parseInt(rtpPortField.getText().toString());

    editor.putString("Default_Network", network);
    editor.putString("Relay_Auth", relayAuth);
    editor.putString("Default_Mjpeg_Path", mjpegPath);

    editor.putBoolean("Camera_View_Timeout", viewTimeout);
    editor.putBoolean("Camera_Cycle", cameraCycle);
    editor.putBoolean("Save_Snapshot", saveSnapshot);
    editor.putBoolean("Record_Video", recordVideo);

    editor.putBoolean("Show_Overlay", showOverlay);
    editor.putBoolean("Relay_Mode", relayMode);
    editor.putBoolean("Relay_Start", relayStart);
    editor.putBoolean("Relay_Web", relayWeb);
    editor.putBoolean("Relay_SSL", relaySsl);
    editor.putBoolean("Enable_H264", enableH264);
    editor.putBoolean("Blank_Relay", blankRelay);
    editor.putBoolean("Enable_Logging", logging);
    editor.putBoolean("Save_Polling_Snapshots", savePollingSnapshots);
    editor.putBoolean("Enable_Motion", motion);

    editor.putInt("Server_Port", port);
    editor.putInt("Thumbnail_Refresh_Interval", thumbnailInterval);
    editor.putInt("Network_Timeout", networkTimeout);
    editor.putInt("Camera_Cycle_Duration", cycleDuration);
    editor.putInt("Camera_Cycle_Count", cycleCount);
    editor.putInt("Timeout_Value", timeoutValue);

    editor.putInt("Default_Mjpeg_Port", mjpegPort);
    editor.putInt("Default_Rtsp_Port", rtspPort);
    editor.putInt("Default_Rtp_Port", rtpPort);

    editor.putInt("H264_Resolution_Percentage", h264Perc);
    editor.putInt("Jpeg_Quality", jpegQuality);

    // apply writes the changes in memory at once and saves them to disk in the background.
    editor.apply();

    // The keyboard is hidden through octetField1's window token before leaving the screen.
    InputMethodManager imm = (InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    if(imm != null)
    {
      imm.hideSoftInputFromWindow(octetField1.getWindowToken(), 0);
    }

    // Status is reported and the saved flag set before onBackPressed, so a caller reading isSaved
    // during back handling already sees true.
    statusListener.deliver("FragmentStatus:false");

    saved = true;

    requireActivity().onBackPressed();
  }

  public boolean isSaved()
  {
    return saved;
  }

  /**
   * Both dialog buttons share one listener that captures buttonText, which lets onErrorDialogClick
   * tell the save, fix and discard dialogs apart.
   */
  private void showMessageDialog(String title, String message, String buttonText)
  {
    DialogInterface.OnClickListener listener = (dialog, which) -> onErrorDialogClick(buttonText, dialog, which);

    AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity(), StyleIds.dialogTheme);

    View messageLayout = getLayoutInflater().inflate((resourceHelper.isLargeScreen()) ? LayoutIds.messageDialogLarge : LayoutIds.messageDialog, null);

    dialog.setView(messageLayout);

    TextView dialogMessageLabel = messageLayout.findViewById(ViewIds.dialogMessage);
    TextInputLayout dialogInputLayout = messageLayout.findViewById(ViewIds.dialogInput);

    // The layout's text input is hidden, because these dialogs only show a message.
    dialogInputLayout.setVisibility(View.GONE);

    dialogMessageLabel.setText(message);

    if(customFonts)
    {
      dialogMessageLabel.setTypeface(primaryTypeface);
    }

    if(resourceHelper.isLargeScreen())
    {
      dialogMessageLabel.setTextSize(20.0f);
    }

    dialog.setTitle(title).setNegativeButton(resourceHelper.getStringRes(StringIds.cancelButton), listener);

    // "missing" means the dialog has no positive button
    if(!buttonText.equals("missing"))
    {
      dialog.setPositiveButton(buttonText, listener);

      dialog.setIcon(ContextCompat.getDrawable(requireContext(), DrawableIds.dialogIcon));
    }

    // For the save dialog, the save icon replaces the icon set just above.
    if(buttonText.equals(resourceHelper.getStringRes(StringIds.saveButton)))
    {
      dialog.setIcon(ContextCompat.getDrawable(requireContext(), DrawableIds.saveIcon));
    }

    final AlertDialog alert = dialog.create();

    resourceHelper.styleDialog(alert);

    // The title, message and buttons are looked up after show, because before that the dialog has
    // not built its views.
    alert.show();

    TextView textTitle = alert.findViewById(androidx.appcompat.R.id.alertTitle);
    TextView textMessage = alert.findViewById(android.R.id.message);

    if(textTitle != null)
    {
      textTitle.setTextColor(resourceHelper.getColor(ColorIds.dialogTitle));
      textTitle.setPadding(4, 4, 0, 0);
    }

    if(customFonts)
    {
      if(textTitle != null)
      {
        textTitle.setTypeface(primaryTypeface, Typeface.BOLD);
      }

      if(textMessage != null)
      {
        textMessage.setTypeface(primaryTypeface);
      }

      resourceHelper.styleDialogButtons(alert, primaryTypeface);
    }

    if(resourceHelper.isLargeScreen())
    {
      if(textTitle != null)
      {
        textTitle.setTextSize(24.0f);
      }

      // The button text size comes from a dimension resource read through the helper, and each
      // button is null-checked because it may not exist.
      float textSize = resourceHelper.getIntRes(DimenIds.buttonTextSize);

      if(alert.getButton(AlertDialog.BUTTON_POSITIVE) != null)
      {
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(textSize);
      }

      if(alert.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
      {
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(textSize);
      }

      if(alert.getButton(AlertDialog.BUTTON_NEUTRAL) != null)
      {
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(textSize);
      }
    }
  }

  /**
   * Checks run in a fixed order, and the first failure sets errorField, shows a Fix dialog and
   * returns. When every check passes, the Save dialog is shown. The order is octets, then ports,
   * then path, then credentials, then server port.
   */
  private void validateInputs()
  {
    String fixIt = resourceHelper.getStringRes(StringIds.fixButton);

    if(octetField1.getText().length() == 0)
    {
      errorField = octetField1;

      showMessageDialog("Network", "Network IP Octet 1 is blank", fixIt);

      return;
    }

    if(octetField2.getText().length() == 0)
    {
      errorField = octetField2;

      showMessageDialog("Network", "Network IP Octet 2 is blank", fixIt);

      return;
    }

    if(octetField3.getText().length() == 0)
    {
      errorField = octetField3;

      showMessageDialog("Network", "Network IP Octet 3 is blank", fixIt);

      return;
    }

    if(mjpegPortField.getText().length() == 0)
    {
      errorField = mjpegPortField;

      showMessageDialog("Port", "Default Mjpeg Port is blank", fixIt);

      return;
    }

    if(rtspPortField.getText().length() == 0)
    {
      errorField = rtspPortField;

      showMessageDialog("Port", "Default RTSP Port is blank", fixIt);

      return;
    }

    if(rtpPortField.getText().length() == 0)
    {
      errorField = rtpPortField;

      showMessageDialog("Port", "Default RTP Port is blank", fixIt);

      return;
    }

    if(mjpegPathField.getText().length() == 0)
    {
      errorField = mjpegPathField;

      showMessageDialog("Path", "The Video Path is blank", fixIt);

      return;
    }

    // Relay credentials are required only when relay mode is on; the server port always.
    if(relayModeSwitch.isChecked() && usernameField.getText().length() == 0)
    {
      errorField = usernameField;

      showMessageDialog("Authentication", "Username is blank", fixIt);

      return;
    }

    if(relayModeSwitch.isChecked() && passwordField.getText().length() == 0)
    {
      errorField = passwordField;

      showMessageDialog("Authentication", "Password is blank", fixIt);

      return;
    }

    if(serverPortField.getText().length() == 0)
    {
      errorField = serverPortField;

      showMessageDialog("Network", "Server Port not set", fixIt);

      return;
    }

    // The text is known to be non-empty here. With relay mode on, a port of 80 fails this check
    // and 81 passes; with relay mode off, any number is accepted.
    if(relayModeSwitch.isChecked() && Integer.parseInt(serverPortField.getText().toString()) < 81)
    {
      errorField = serverPortField;

      showMessageDialog("Network", "Server Port must be greater than 80", fixIt);

      return;
    }

    // Reached only when every check passed; the Save button then leads to saveSettings through
    // onErrorDialogClick.
    String saveIt = resourceHelper.getStringRes(StringIds.saveButton);

    showMessageDialog(resourceHelper.getStringRes(StringIds.saveTitle), resourceHelper.getStringRes(StringIds.saveMessage), saveIt);
  }

  /**
   * Empty octets are skipped here and reported later by validateInputs. A value above 255 clears
   * ipValid, shows an error toast naming the octet, turns its text red and focuses it.
   */
  private void validateOctet(EditText octetField, String octetName)
  {
    if (!octetField.getText().toString().isEmpty())
    {
      int octetValue = Integer.parseInt(octetField.getText().toString());

      if (octetValue > 255)
      {
        ipValid = false;

        resourceHelper.showStyledToast(octetName.concat(" is greater than 255"), DrawableIds.errorIcon, Toast.LENGTH_SHORT);

        octetField.setTextColor(resourceHelper.getColor(ColorIds.errorText));

        octetField.requestFocus();
      }
    }
  }

  /**
   * Only stores the flag.
   */
  public void setForceReload(boolean forceReload)
  {
    this.forceReload = forceReload;
  }

  /**
   * Must be called before onViewCreated, which reads customFonts once while building the view.
   */
  public void setCustomTypefaces(Typeface primaryTypeface, Typeface secondaryTypeface)
  {
    this.customFonts = true;
    this.primaryTypeface = primaryTypeface;
    this.secondaryTypeface = secondaryTypeface;
  }

  /**
   * Shows the same discard dialog as the back arrow, but without calling detectChanges first.
   */
  public void showUnsavedChangesDialog()
  {
    String title = resourceHelper.getStringRes(StringIds.unsavedChangesTitle);
    Locale locale = Locale.US;
    String messageTemplate = resourceHelper.getStringRes(StringIds.unsavedChangesMessage);
    String quotedTitle = resourceHelper.quote(resourceHelper.getStringRes(StringIds.screenTitle));

    String formatted = String.format(locale, messageTemplate, quotedTitle);

    String pos = resourceHelper.getStringRes(StringIds.discardButton);

    showMessageDialog(title, formatted, pos);
  }

  /**
   * Compares every control with the baseline captured during view setup: text fields by string,
   * checkboxes and switches by state, spinners by position, and the server port by its text too.
   */
  public void detectChanges()
  {
    // Each field is compared with the baseline captured in onViewCreated, so typing a value and
    // then restoring the original counts as unchanged. The server port is compared as the text of
    // initialServerPort.
    hasChanges = (!(savedOctet1.equals(octetField1.getText().toString())))
              || (!savedOctet2.equals(octetField2.getText().toString()))
              || (!savedOctet3.equals(octetField3.getText().toString()))
              || (!savedMjpegPath.equals(mjpegPathField.getText().toString()))
              || (!savedRtspPort.equals(rtspPortField.getText().toString()))
              || (!savedRtpPort.equals(rtpPortField.getText().toString()))
              || (!savedMjpegPort.equals(mjpegPortField.getText().toString()))
              || (enableH264Check.isChecked() != initialEnableH264)
              || (saveSnapshotCheck.isChecked() != initialSaveSnapshot)
              || (recordVideoCheck.isChecked() != initialRecordVideo)
              || (showOverlayCheck.isChecked() != initialShowOverlay)
              || (relaySslCheck.isChecked() != initialRelaySsl)
              || (relayWebCheck.isChecked() != initialRelayWeb)
              || (relayStartCheck.isChecked() != initialRelayStart)
              || (loggingCheck.isChecked() != initialLogging)
              || (pollingSnapshotsCheck.isChecked() != initialPollingSnapshots)
              || (motionCheck.isChecked() != initialMotion)
              || (viewTimeoutSwitch.isChecked() != initialViewTimeout)
              || (cameraCycleSwitch.isChecked() != initialCameraCycle)
              || (relayModeSwitch.isChecked() != initialRelayMode)
              || (!String.valueOf(initialServerPort).equals(serverPortField.getText().toString()))
              || (initialThumbnailPos != thumbnailSpinner.getSelectedItemPosition())
              || (initialNetworkTimeoutPos != networkTimeoutSpinner.getSelectedItemPosition())
              || (initialCycleDurationPos != cycleDurationSpinner.getSelectedItemPosition())
              || (initialCycleCountPos != cycleCountSpinner.getSelectedItemPosition())
              || (initialTimeoutPos != timeoutSpinner.getSelectedItemPosition())
              || (initialH264Pos != h264Spinner.getSelectedItemPosition())
              || (initialJpegPos != jpegSpinner.getSelectedItemPosition())
              || (!savedUsername.equals(usernameField.getText().toString()))
              || (!savedPassword.equals(passwordField.getText().toString()));
  }

  /**
   * Returns the result of the last detectChanges call, not a fresh comparison, so callers should
   * call detectChanges first.
   */
  public boolean hasUnsavedChanges()
  {
    return hasChanges;
  }

  /**
   * Flipping the checkbox in code has the same effect as tapping it, and detectChanges later
   * compares it with its baseline.
   */
  private void toggleSaveSnapshot()
  {
    saveSnapshotCheck.setChecked(!saveSnapshotCheck.isChecked());
  }

  private void toggleRecordVideo()
  {
    recordVideoCheck.setChecked(!recordVideoCheck.isChecked());
  }

  private void toggleMotion()
  {
    motionCheck.setChecked(!motionCheck.isChecked());
  }

  private void toggleEnableH264()
  {
    enableH264Check.setChecked(!enableH264Check.isChecked());
  }

  private void toggleShowOverlay()
  {
    showOverlayCheck.setChecked(!showOverlayCheck.isChecked());
  }

  private void togglePollingSnapshots()
  {
    pollingSnapshotsCheck.setChecked(!pollingSnapshotsCheck.isChecked());
  }

  private void toggleLogging()
  {
    loggingCheck.setChecked(!loggingCheck.isChecked());
  }

  private void toggleBlankRelay()
  {
    blankRelayCheck.setChecked(!blankRelayCheck.isChecked());
  }

  private void toggleRelaySsl()
  {
    relaySslCheck.setChecked(!relaySslCheck.isChecked());
  }

  private void toggleRelayWeb()
  {
    relayWebCheck.setChecked(!relayWebCheck.isChecked());
  }

  /**
   * Toggling the three switches also fires their change listeners, so a row click animates the
   * dependent views just like a direct tap on the switch.
   */
  private void toggleRelayMode()
  {
    relayModeSwitch.setChecked(!relayModeSwitch.isChecked());
  }

  private void toggleCameraCycle()
  {
    cameraCycleSwitch.setChecked(!cameraCycleSwitch.isChecked());
  }

  private void toggleViewTimeout()
  {
    viewTimeoutSwitch.setChecked(!viewTimeoutSwitch.isChecked());
  }

  private void toggleRelayStart()
  {
    relayStartCheck.setChecked(!relayStartCheck.isChecked());
  }

  /**
   * Copies the int array resource into boxed Integers so it can feed IntegerSpinnerAdapter and
   * indexOfValue.
   */
  private Integer[] loadIntArray(int arrayId)
  {
    int[] raw = getResources().getIntArray(arrayId);
    Integer[] values = new Integer[raw.length];

    for (int i = 0; i < raw.length; ++i)
    {
      values[i] = raw[i];
    }

    return values;
  }

  /**
   * Linear search in which values[i] is unboxed and compared numerically with target. A missing
   * value yields 0; for example, looking up 45 in {30, 60, 90} returns position 0.
   */
  private int indexOfValue(Integer[] values, int target)
  {
    for (int i = 0; i < values.length; ++i)
    {
      if (values[i] == target)
      {
        return i;
      }
    }

    return 0;
  }

  private void resetPathAndFocus()
  {
    // Setting null text empties the path field before focusing it for new input.
    mjpegPathField.setText(null);

    mjpegPathField.requestFocus();

    InputMethodManager imm = (InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    // Newer versions request the keyboard for the focused path field with showSoftInput, while
    // older ones fall back to toggleSoftInput with a forced show.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
    {
      imm.showSoftInput(mjpegPathField, InputMethodManager.SHOW_IMPLICIT);
    }
    else
    {
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
  }
}
