/*
 * Collects view, drawable and other resource ids as public static, non-final ints. The hex-named
 * fields, together with slideImage0 to slideImage2, slideImage4 to slideImage10 and dialogIcon,
 * carry fixed literal integers interleaved in one block. From slideImage3 on, the fields copy R.id
 * and R.drawable entries when the class is first initialized. TutorialFragment reads the slide
 * images, slide covers, tutorial controls, dialog icon and dialog body ids. Since nothing is
 * final, an assignment anywhere changes the value every reader sees.
 */
package app.core;

/**
 * Abstract with no abstract members, so it cannot be instantiated directly and works only as a
 * static holder.
 */
public abstract class ViewIds {
    /**
     * Fixed literal integer; TutorialFragment reads none of the hex-named fields in this block.
     */
    public static int id7f0800b6 = 2131230902;
    public static int id7f080119 = 2131231001;
    public static int id7f0801c2 = 2131231170;
    public static int id7f0800b7 = 2131230903;
    public static int id7f08011b = 2131231003;
    public static int id7f0801c3 = 2131231171;
    public static int id7f0800b8 = 2131230904;
    public static int id7f08011e = 2131231006;
    public static int id7f0801c4 = 2131231172;
    public static int id7f0800b9 = 2131230905;
    /**
     * Literal id passed to helper.getDrawable as the image of slide 1, so it must resolve to a
     * drawable. It sits among the hex-named fields rather than next to the other slide images.
     */
    public static int slideImage1 = 2131231008;
    public static int id7f0801c5 = 2131231173;
    public static int id7f0800ba = 2131230906;
    public static int id7f080121 = 2131231009;
    public static int id7f0801c7 = 2131231175;
    public static int id7f0800bb = 2131230907;
    public static int id7f080139 = 2131231033;
    public static int id7f0801c8 = 2131231176;
    public static int id7f0800bc = 2131230908;
    public static int id7f08013a = 2131231034;
    public static int id7f0801ca = 2131231178;
    public static int id7f0800c2 = 2131230914;
    public static int id7f08013b = 2131231035;
    public static int id7f0801cc = 2131231180;
    public static int id7f0800c3 = 2131230915;
    public static int id7f08013c = 2131231036;
    public static int id7f0801cd = 2131231181;
    public static int id7f0800c4 = 2131230916;
    /**
     * Image for slide 7, a literal passed to helper.getDrawable when that slide is shown.
     */
    public static int slideImage7 = 2131231040;
    public static int id7f0801ce = 2131231182;
    public static int id7f0800c5 = 2131230917;
    public static int id7f080167 = 2131231079;
    public static int id7f0801d1 = 2131231185;
    public static int id7f0800c6 = 2131230918;
    public static int id7f080168 = 2131231080;
    public static int id7f0801d2 = 2131231186;
    public static int id7f0800c7 = 2131230919;
    public static int id7f080169 = 2131231081;
    public static int id7f0801d4 = 2131231188;
    public static int id7f0800c8 = 2131230920;
    public static int id7f08016a = 2131231082;
    public static int id7f0801d5 = 2131231189;
    public static int id7f0800c9 = 2131230921;
    public static int id7f08016c = 2131231084;
    public static int id7f0801d6 = 2131231190;
    public static int id7f0800ca = 2131230922;
    public static int id7f08016d = 2131231085;
    public static int id7f0801d7 = 2131231191;
    public static int id7f0800cb = 2131230923;
    public static int id7f08016e = 2131231086;
    public static int id7f0801dd = 2131231197;
    public static int id7f0800cc = 2131230924;
    public static int id7f08016f = 2131231087;
    public static int id7f0801e1 = 2131231201;
    public static int id7f0800cd = 2131230925;
    /**
     * Literal icon id that showConfirmDialog hands to ContextCompat.getDrawable, so it must name a
     * drawable. DrawableIds.dialogIcon is a separate field and does not feed this dialog.
     */
    public static int dialogIcon = 2131231090;
    public static int id7f0801e5 = 2131231205;
    public static int id7f0800ce = 2131230926;
    public static int id7f080173 = 2131231091;
    public static int id7f0801e9 = 2131231209;
    public static int id7f0800cf = 2131230927;
    public static int id7f080174 = 2131231092;
    public static int id7f0801ec = 2131231212;
    public static int id7f0800d0 = 2131230928;
    public static int id7f080176 = 2131231094;
    public static int id7f0801ef = 2131231215;
    public static int id7f0800d1 = 2131230929;
    public static int id7f080177 = 2131231095;
    public static int id7f0801f0 = 2131231216;
    public static int id7f0800d2 = 2131230930;
    public static int id7f080178 = 2131231096;
    public static int id7f0801f1 = 2131231217;
    public static int id7f0800d5 = 2131230933;
    public static int id7f080179 = 2131231097;
    public static int id7f0801f2 = 2131231218;
    /**
     * Image for slide 2. Like the other literal slide images, it is looked up only when showSlide
     * reaches that index.
     */
    public static int slideImage2 = 2131230934;
    public static int id7f080187 = 2131231111;
    public static int id7f0801f3 = 2131231219;
    public static int id7f080079 = 2131230841;
    public static int id7f0800d8 = 2131230936;
    public static int id7f08018a = 2131231114;
    public static int id7f0801f4 = 2131231220;
    public static int id7f08007a = 2131230842;
    public static int id7f0800d9 = 2131230937;
    public static int id7f08018b = 2131231115;
    public static int id7f08007b = 2131230843;
    public static int id7f0800da = 2131230938;
    public static int id7f08018c = 2131231116;
    /**
     * Image for slide 5. Slide order comes only from the list built in onViewCreated, not from
     * where these fields sit or from their values.
     */
    public static int slideImage5 = 2131230844;
    public static int id7f0800db = 2131230939;
    public static int id7f08018d = 2131231117;
    public static int id7f08007d = 2131230845;
    public static int id7f0800dc = 2131230940;
    public static int id7f08018f = 2131231119;
    public static int id7f08007e = 2131230846;
    public static int id7f0800de = 2131230942;
    public static int id7f080192 = 2131231122;
    public static int id7f08007f = 2131230847;
    public static int id7f0800df = 2131230943;
    public static int id7f080194 = 2131231124;
    public static int id7f080083 = 2131230851;
    public static int id7f0800e1 = 2131230945;
    public static int id7f080195 = 2131231125;
    public static int id7f080085 = 2131230853;
    public static int id7f0800ea = 2131230954;
    public static int id7f080196 = 2131231126;
    public static int id7f080088 = 2131230856;
    public static int id7f0800f1 = 2131230961;
    /**
     * Image for the last slide, index 10; showSlide also hides the next arrow when this slide is
     * shown.
     */
    public static int slideImage10 = 2131231127;
    public static int id7f080091 = 2131230865;
    public static int id7f0800f3 = 2131230963;
    public static int id7f08019a = 2131231130;
    /**
     * Image for slide 6.
     */
    public static int slideImage6 = 2131230866;
    public static int id7f0800f4 = 2131230964;
    public static int id7f08019b = 2131231131;
    public static int id7f080095 = 2131230869;
    public static int id7f0800f6 = 2131230966;
    public static int id7f08019d = 2131231133;
    public static int id7f080096 = 2131230870;
    public static int id7f0800f7 = 2131230967;
    public static int id7f08019e = 2131231134;
    public static int id7f080097 = 2131230871;
    public static int id7f0800f9 = 2131230969;
    public static int id7f08019f = 2131231135;
    public static int id7f080098 = 2131230872;
    public static int id7f080104 = 2131230980;
    public static int id7f0801a0 = 2131231136;
    /**
     * Image for slide 4.
     */
    public static int slideImage4 = 2131230873;
    public static int id7f080105 = 2131230981;
    public static int id7f0801a2 = 2131231138;
    /**
     * Image for the first slide, shown when the tutorial opens at index 0 with the previous arrow
     * hidden.
     */
    public static int slideImage0 = 2131230874;
    public static int id7f080106 = 2131230982;
    public static int id7f0801a6 = 2131231142;
    public static int id7f08009e = 2131230878;
    public static int id7f080107 = 2131230983;
    public static int id7f0801a7 = 2131231143;
    public static int id7f08009f = 2131230879;
    public static int id7f080108 = 2131230984;
    public static int id7f0801aa = 2131231146;
    public static int id7f0800a1 = 2131230881;
    public static int id7f080111 = 2131230993;
    public static int id7f0801ab = 2131231147;
    public static int id7f0800a3 = 2131230883;
    public static int id7f080113 = 2131230995;
    public static int id7f0801b6 = 2131231158;
    public static int id7f0800a9 = 2131230889;
    public static int id7f080114 = 2131230996;
    public static int id7f0801b7 = 2131231159;
    public static int id7f0800ab = 2131230891;
    public static int id7f080115 = 2131230997;
    public static int id7f0801b8 = 2131231160;
    public static int id7f0800b0 = 2131230896;
    public static int id7f080116 = 2131230998;
    /**
     * Image for slide 8.
     */
    public static int slideImage8 = 2131231164;
    public static int id7f0800b5 = 2131230901;
    public static int id7f080118 = 2131231000;
    /**
     * Image for slide 9, the last of the literal slide-image fields.
     */
    public static int slideImage9 = 2131231165;
    /**
     * Image for slide 3.
     */
    public static int slideImage3 = R.drawable.slide_image3;
    /**
     * From here each field copies an R entry of the same or a similar name, so its value is taken
     * at class initialization rather than from a literal in this file.
     */
    public static int splashImage = R.id.splashImage;
    /**
     * Message TextView inside both dialog layouts. showConfirmDialog sets its text, font and size
     * without a null check, so each layout must contain it.
     */
    public static int inflatedMessage = R.id.inflatedMessage;
    /**
     * TextInputLayout in the dialog layouts. The exit dialog hides it because it shows only a
     * message, but the lookup must still succeed since it is not null-checked.
     */
    public static int inputLayout = R.id.inputLayout;
    /**
     * Id of the ImageView that shows each slide and receives swipes. It is distinct from
     * slideImage0 to slideImage10, which are the drawables placed into it.
     */
    public static int slideImage = R.id.slideImage;
    /**
     * nextButton through textLayout are looked up from the activity in onViewCreated and used
     * without null checks, so both tutorial layouts must contain all of them.
     */
    public static int nextButton = R.id.nextButton;
    public static int prevButton = R.id.prevButton;
    public static int slideText = R.id.slideText;
    /**
     * Clicking this button fades out the caption, the button itself, navLayout and textLayout.
     */
    public static int closeButton = R.id.closeButton;
    public static int navLayout = R.id.navLayout;
    public static int textLayout = R.id.textLayout;
    /**
     * Cover views for slides 0 to 10, in array order. showSlide fades cover i to transparent while
     * slide i is shown and restores the previous cover to full opacity. The array built from these
     * ids must have the same length as the slide list, 11.
     */
    public static int slideCover0 = R.id.slideCover0;
    public static int slideCover1 = R.id.slideCover1;
    public static int slideCover2 = R.id.slideCover2;
    public static int slideCover3 = R.id.slideCover3;
    public static int slideCover4 = R.id.slideCover4;
    public static int slideCover5 = R.id.slideCover5;
    public static int slideCover6 = R.id.slideCover6;
    public static int slideCover7 = R.id.slideCover7;
    public static int slideCover8 = R.id.slideCover8;
    public static int slideCover9 = R.id.slideCover9;
    /**
     * Last cover, index 10; showing its slide hides the next arrow.
     */
    public static int slideCover10 = R.id.slideCover10;
    /**
     * The ids from here through usernameLayout come from R.id, and TutorialFragment reads none of
     * them.
     */
    public static int toolbar = R.id.toolbar;
    public static int videoView = R.id.videoView;
    public static int portraitTitle = R.id.portraitTitle;
    public static int landscapeTitle = R.id.landscapeTitle;
    public static int previewIcon = R.id.previewIcon;
    public static int applyButton = R.id.applyButton;
    public static int blankRelayCheck = R.id.blankRelayCheck;
    public static int blankRelayRow = R.id.blankRelayRow;
    public static int bottomPanel = R.id.bottomPanel;
    public static int cameraCycleLabel = R.id.cameraCycleLabel;
    public static int cameraCycleRow = R.id.cameraCycleRow;
    public static int cameraCycleSwitch = R.id.cameraCycleSwitch;
    public static int clearPathButton = R.id.clearPathButton;
    public static int cycleCountLabel = R.id.cycleCountLabel;
    public static int cycleCountSpinner = R.id.cycleCountSpinner;
    public static int cycleCountText = R.id.cycleCountText;
    public static int cycleDurationLabel = R.id.cycleDurationLabel;
    public static int cycleDurationSpinner = R.id.cycleDurationSpinner;
    public static int cycleDurationText = R.id.cycleDurationText;
    public static int cycleRowOne = R.id.cycleRowOne;
    public static int cycleRowTwo = R.id.cycleRowTwo;
    public static int dialogInput = R.id.dialogInput;
    public static int dialogMessage = R.id.dialogMessage;
    public static int enableH264Check = R.id.enableH264Check;
    public static int enableH264Row = R.id.enableH264Row;
    public static int enableH264Summary = R.id.enableH264Summary;
    public static int enableH264Title = R.id.enableH264Title;
    public static int h264Label = R.id.h264Label;
    public static int h264Row = R.id.h264Row;
    public static int h264Spinner = R.id.h264Spinner;
    public static int h264Summary = R.id.h264Summary;
    public static int h264Title = R.id.h264Title;
    public static int jpegRow = R.id.jpegRow;
    public static int jpegSpinner = R.id.jpegSpinner;
    public static int jpegSummary = R.id.jpegSummary;
    public static int jpegTitle = R.id.jpegTitle;
    public static int loggingCheck = R.id.loggingCheck;
    public static int loggingRow = R.id.loggingRow;
    public static int loggingSummary = R.id.loggingSummary;
    public static int loggingTitle = R.id.loggingTitle;
    public static int mjpegPath = R.id.mjpegPath;
    public static int mjpegPathLabel = R.id.mjpegPathLabel;
    public static int mjpegPort = R.id.mjpegPort;
    public static int mjpegPortLabel = R.id.mjpegPortLabel;
    public static int motionCheck = R.id.motionCheck;
    public static int motionRow = R.id.motionRow;
    public static int motionSummary = R.id.motionSummary;
    public static int motionTitle = R.id.motionTitle;
    public static int networkLabel = R.id.networkLabel;
    public static int networkOctet1 = R.id.networkOctet1;
    public static int networkOctet2 = R.id.networkOctet2;
    public static int networkOctet3 = R.id.networkOctet3;
    public static int networkTimeoutRow = R.id.networkTimeoutRow;
    public static int networkTimeoutSpinner = R.id.networkTimeoutSpinner;
    public static int networkTimeoutSummary = R.id.networkTimeoutSummary;
    public static int networkTimeoutTitle = R.id.networkTimeoutTitle;
    public static int passwordInputLayout = R.id.passwordInputLayout;
    public static int pathInputLayout = R.id.pathInputLayout;
    public static int pollingSnapshotsCheck = R.id.pollingSnapshotsCheck;
    public static int pollingSnapshotsRow = R.id.pollingSnapshotsRow;
    public static int pollingSnapshotsSummary = R.id.pollingSnapshotsSummary;
    public static int pollingSnapshotsTitle = R.id.pollingSnapshotsTitle;
    public static int recordVideoCheck = R.id.recordVideoCheck;
    public static int recordVideoRow = R.id.recordVideoRow;
    public static int recordVideoSummary = R.id.recordVideoSummary;
    public static int recordVideoTitle = R.id.recordVideoTitle;
    public static int relayLayout = R.id.relayLayout;
    public static int relayModeRow = R.id.relayModeRow;
    public static int relayModeSummary = R.id.relayModeSummary;
    public static int relayModeSwitch = R.id.relayModeSwitch;
    public static int relayModeTitle = R.id.relayModeTitle;
    public static int relayPassword = R.id.relayPassword;
    public static int relaySectionSummary = R.id.relaySectionSummary;
    public static int relaySectionTitle = R.id.relaySectionTitle;
    public static int relaySslCheck = R.id.relaySslCheck;
    public static int relaySslRow = R.id.relaySslRow;
    public static int relayStartCheck = R.id.relayStartCheck;
    public static int relayStartRow = R.id.relayStartRow;
    public static int relayUsername = R.id.relayUsername;
    public static int relayWebCheck = R.id.relayWebCheck;
    public static int relayWebRow = R.id.relayWebRow;
    public static int rtpPort = R.id.rtpPort;
    public static int rtpPortLabel = R.id.rtpPortLabel;
    public static int rtspPort = R.id.rtspPort;
    public static int rtspPortLabel = R.id.rtspPortLabel;
    public static int saveHint = R.id.saveHint;
    public static int saveLabel = R.id.saveLabel;
    public static int saveSnapshotCheck = R.id.saveSnapshotCheck;
    public static int saveSnapshotHeader = R.id.saveSnapshotHeader;
    public static int saveSnapshotNote = R.id.saveSnapshotNote;
    public static int saveSnapshotRow = R.id.saveSnapshotRow;
    public static int saveSnapshotSummary = R.id.saveSnapshotSummary;
    public static int saveSnapshotTitle = R.id.saveSnapshotTitle;
    public static int serverPort = R.id.serverPort;
    public static int settingsScroll = R.id.settingsScroll;
    public static int showOverlayCheck = R.id.showOverlayCheck;
    public static int showOverlayRow = R.id.showOverlayRow;
    public static int showOverlaySummary = R.id.showOverlaySummary;
    public static int showOverlayTitle = R.id.showOverlayTitle;
    public static int thumbnailRow = R.id.thumbnailRow;
    public static int thumbnailSpinner = R.id.thumbnailSpinner;
    public static int thumbnailSummary = R.id.thumbnailSummary;
    public static int thumbnailTitle = R.id.thumbnailTitle;
    public static int timeoutHeader = R.id.timeoutHeader;
    public static int timeoutSpinner = R.id.timeoutSpinner;
    public static int timeoutSummary = R.id.timeoutSummary;
    public static int timeoutTitle = R.id.timeoutTitle;
    public static int timeoutValue = R.id.timeoutValue;
    public static int timeoutValueLabel = R.id.timeoutValueLabel;
    public static int toolbarLayout = R.id.toolbarLayout;
    public static int toolbarTitle = R.id.toolbarTitle;
    public static int usernameInputLayout = R.id.usernameInputLayout;
    public static int viewTimeoutLayout = R.id.viewTimeoutLayout;
    public static int viewTimeoutRow = R.id.viewTimeoutRow;
    public static int viewTimeoutSummary = R.id.viewTimeoutSummary;
    public static int viewTimeoutSwitch = R.id.viewTimeoutSwitch;
    public static int viewTimeoutTitle = R.id.viewTimeoutTitle;
    public static int recordPanel = R.id.recordPanel;
    public static int snackbarAnchor = R.id.snackbarAnchor;
    public static int glTextureView = R.id.glTextureView;
    public static int videoFrame = R.id.videoFrame;
    public static int recordButton = R.id.recordButton;
    public static int snapshotButton = R.id.snapshotButton;
    public static int savedIcon = R.id.savedIcon;
    public static int recordingIndicator = R.id.recordingIndicator;
    public static int recordTime = R.id.recordTime;
    public static int backButton = R.id.backButton;
    public static int fadeOverlay = R.id.fadeOverlay;
    public static int cameraName = R.id.cameraName;
    public static int authLabel = R.id.authLabel;
    public static int authSwitch = R.id.authSwitch;
    public static int cameraOptionsLayout = R.id.cameraOptionsLayout;
    public static int clearNameButton = R.id.clearNameButton;
    public static int dialogInputLayout = R.id.dialogInputLayout;
    public static int fallbackCheckbox = R.id.fallbackCheckbox;
    public static int fallbackLabel = R.id.fallbackLabel;
    public static int h264UnavailableLayout = R.id.h264UnavailableLayout;
    public static int hostLabel = R.id.hostLabel;
    public static int ipOctet1 = R.id.ipOctet1;
    public static int ipOctet2 = R.id.ipOctet2;
    public static int ipOctet3 = R.id.ipOctet3;
    public static int ipOctet4 = R.id.ipOctet4;
    public static int itemText = R.id.itemText;
    public static int nameInput = R.id.nameInput;
    public static int nameInputLayout = R.id.nameInputLayout;
    public static int passwordInput = R.id.passwordInput;
    public static int passwordLayout = R.id.passwordLayout;
    public static int pathInput = R.id.pathInput;
    public static int pathLayout = R.id.pathLayout;
    public static int portInput = R.id.portInput;
    public static int portInputLayout = R.id.portInputLayout;
    public static int portLabel = R.id.portLabel;
    public static int protocolLabel = R.id.protocolLabel;
    public static int protocolLayout = R.id.protocolLayout;
    public static int protocolSpinner = R.id.protocolSpinner;
    public static int relayCheckbox = R.id.relayCheckbox;
    public static int relayLabel = R.id.relayLabel;
    public static int relayOptions = R.id.relayOptions;
    public static int saveButton = R.id.saveButton;
    public static int scrollView = R.id.scrollView;
    public static int snapshotImage = R.id.snapshotImage;
    public static int statusIcon = R.id.statusIcon;
    public static int testStatus = R.id.testStatus;
    public static int topBar = R.id.topBar;
    public static int usernameInput = R.id.usernameInput;
    public static int usernameLayout = R.id.usernameLayout;
    /**
     * The final five fields copy R.drawable entries, not R.id ones. errorIcon and snapshotFlash
     * share their sources with the same-named fields in DrawableIds, so both classes hold equal
     * values for them.
     */
    public static int infoIcon = R.drawable.infoIcon;
    public static int snapshotFlash = R.drawable.snapshotFlash;
    public static int recordOn = R.drawable.recordOn;
    public static int recordOff = R.drawable.recordOff;
    public static int errorIcon = R.drawable.errorIcon;
}
