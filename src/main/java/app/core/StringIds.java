/*
 * Gathers integer identifiers under fixed names so other code can pass them by name. For example,
 * NavMenuFragment hands referenceTitle to getResources().getString for its title. The first part
 * holds integer literals written directly into the class, grouped under uppercase and lowercase
 * letter names with numeric suffixes. The last part copies values from the R.string fields of the
 * same package when the class is initialized. Every field is public, static and not final, so any
 * code can reassign one at run time, and readers see the current value because such fields are not
 * inlined as compile-time constants.
 */
package app.core;

//////////////////////////////////////////////////////////////////////////////////////////////////
//
// Class: StringIds
//
// >>>>> string resource identifiers
//
//////////////////////////////////////////////////////////////////////////////////////////////////

public abstract class StringIds
{
  /**
   * Uppercase groups follow the pattern letter, letter0, letter1, and within each group the
   * literal increases with the suffix: for example, stringA 2131886157, stringA0 2131886370,
   * stringA1 2131886546.
   */
  public static int stringA = 2131886157;
  public static int stringA0 = 2131886370;
  public static int stringA1 = 2131886546;
  public static int stringB = 2131886158;
  public static int stringB0 = 2131886371;
  public static int stringB1 = 2131886551;
  public static int stringC = 2131886159;
  public static int stringC0 = 2131886372;
  public static int stringC1 = 2131886552;
  public static int stringD = 2131886160;
  public static int stringD0 = 2131886376;
  public static int stringD1 = 2131886553;
  public static int stringE = 2131886161;
  public static int stringE0 = 2131886377;
  public static int stringE1 = 2131886554;
  public static int stringF = 2131886163;
  public static int stringF0 = 2131886378;
  public static int stringF1 = 2131886555;
  public static int stringG = 2131886164;
  public static int stringG0 = 2131886379;
  public static int stringG1 = 2131886556;
  public static int stringH = 2131886165;
  public static int stringH0 = 2131886384;
  public static int stringH1 = 2131886557;
  public static int stringI = 2131886166;
  public static int stringI0 = 2131886385;
  public static int stringI1 = 2131886558;
  public static int stringJ = 2131886167;
  public static int stringJ0 = 2131886386;
  public static int stringJ1 = 2131886559;
  public static int stringK = 2131886168;
  public static int stringK0 = 2131886387;
  public static int stringK1 = 2131886560;
  public static int stringL = 2131886169;
  public static int stringL0 = 2131886388;
  public static int stringL1 = 2131886561;
  public static int stringM = 2131886170;
  public static int stringM0 = 2131886389;
  public static int stringM1 = 2131886562;
  public static int stringN = 2131886171;
  public static int stringN0 = 2131886390;
  public static int stringN1 = 2131886563;
  public static int stringO = 2131886172;
  public static int stringO0 = 2131886428;
  public static int stringO1 = 2131886568;
  public static int stringP = 2131886173;
  public static int stringP0 = 2131886429;
  public static int stringP1 = 2131886569;
  public static int stringQ = 2131886174;
  public static int stringQ0 = 2131886430;
  public static int stringQ1 = 2131886574;
  public static int stringR = 2131886175;
  public static int stringR0 = 2131886431;
  public static int stringR1 = 2131886582;
  public static int stringS = 2131886178;
  public static int stringS0 = 2131886432;
  public static int stringS1 = 2131886583;
  public static int stringT = 2131886179;
  public static int stringT0 = 2131886433;
  public static int stringT1 = 2131886584;
  public static int stringU = 2131886180;
  public static int stringU0 = 2131886434;
  public static int stringU1 = 2131886587;
  public static int stringV = 2131886181;
  public static int stringV0 = 2131886435;
  public static int stringV1 = 2131886589;
  public static int stringW = 2131886185;
  public static int stringW0 = 2131886436;
  public static int stringW1 = 2131886590;
  public static int stringX = 2131886192;
  public static int stringX0 = 2131886437;
  public static int stringX1 = 2131886591;
  public static int stringY = 2131886193;
  public static int stringY0 = 2131886438;
  public static int stringY1 = 2131886592;
  public static int stringZ = 2131886194;
  public static int stringZ0 = 2131886439;
  public static int stringZ1 = 2131886593;  

  /**
   * Lowercase groups add a fourth member with suffix 2. The exceptions are w, x, y and z, which
   * stop at suffix 1, and j, which has no stringLowerJ1 and lists referenceTitle between
   * stringLowerJ0 and stringLowerJ2.
   */
  public static int stringLowerA = 2131886107;
  public static int stringLowerA0 = 2131886195;
  public static int stringLowerA1 = 2131886440;
  public static int stringLowerA2 = 2131886594;
  public static int stringLowerB = 2131886108;
  public static int stringLowerB0 = 2131886196;
  public static int stringLowerB1 = 2131886441;
  public static int stringLowerB2 = 2131886595;
  public static int stringLowerC = 2131886109;
  public static int stringLowerC0 = 2131886197;
  public static int stringLowerC1 = 2131886446;
  public static int stringLowerC2 = 2131886596;
  public static int stringLowerD = 2131886110;
  public static int stringLowerD0 = 2131886198;
  public static int stringLowerD1 = 2131886447;
  public static int stringLowerD2 = 2131886597;
  public static int stringLowerE = 2131886111;
  public static int stringLowerE0 = 2131886200;
  public static int stringLowerE1 = 2131886448;
  public static int stringLowerE2 = 2131886598;
  public static int stringLowerF = 2131886112;
  public static int stringLowerF0 = 2131886201;
  public static int stringLowerF1 = 2131886511;
  public static int stringLowerF2 = 2131886599;
  public static int stringLowerG = 2131886114;
  public static int stringLowerG0 = 2131886228;
  public static int stringLowerG1 = 2131886512;
  public static int stringLowerG2 = 2131886600;
  public static int stringLowerH = 2131886118;
  public static int stringLowerH0 = 2131886229;
  public static int stringLowerH1 = 2131886514;
  public static int stringLowerH2 = 2131886601;
  public static int stringLowerI = 2131886121;
  public static int stringLowerI0 = 2131886230;
  public static int stringLowerI1 = 2131886515;
  public static int stringLowerI2 = 2131886602;
  public static int stringLowerJ = 2131886123;
  public static int stringLowerJ0 = 2131886231;
  /**
   * NavMenuFragment passes this to getResources().getString when its view is created, on toolbar
   * navigation back to the label list and in resetMenu. A value that names no string resource
   * makes getString throw Resources.NotFoundException.
   */
  public static int referenceTitle = 2131886516;
  public static int stringLowerJ2 = 2131886603;
  public static int stringLowerK = 2131886124;
  public static int stringLowerK0 = 2131886238;
  public static int stringLowerK1 = 2131886517;
  public static int stringLowerK2 = 2131886604;
  public static int stringLowerL = 2131886133;
  public static int stringLowerL0 = 2131886239;
  public static int stringLowerL1 = 2131886518;
  public static int stringLowerL2 = 2131886611;
  public static int stringLowerM = 2131886134;
  public static int stringLowerM0 = 2131886240;
  public static int stringLowerM1 = 2131886519;
  public static int stringLowerM2 = 2131886612;
  public static int stringLowerN = 2131886135;
  public static int stringLowerN0 = 2131886241;
  public static int stringLowerN1 = 2131886520;
  public static int stringLowerN2 = 2131886613;
  public static int stringLowerO = 2131886136;
  public static int stringLowerO0 = 2131886289;
  public static int stringLowerO1 = 2131886521;
  public static int stringLowerO2 = 2131886614;
  public static int stringLowerP = 2131886137;
  public static int stringLowerP0 = 2131886315;
  public static int stringLowerP1 = 2131886522;
  public static int stringLowerP2 = 2131886615;
  public static int stringLowerQ = 2131886138;
  public static int stringLowerQ0 = 2131886360;
  public static int stringLowerQ1 = 2131886523;
  public static int stringLowerQ2 = 2131886617;
  public static int stringLowerR = 2131886139;
  public static int stringLowerR0 = 2131886361;
  public static int stringLowerR1 = 2131886530;
  public static int stringLowerR2 = 2131886620;
  public static int stringLowerS = 2131886140;
  public static int stringLowerS0 = 2131886362;
  public static int stringLowerS1 = 2131886531;
  public static int stringLowerS2 = 2131886621;
  public static int stringLowerT = 2131886141;
  public static int stringLowerT0 = 2131886363;
  public static int stringLowerT1 = 2131886532;
  public static int stringLowerT2 = 2131886622;
  public static int stringLowerU = 2131886142;
  public static int stringLowerU0 = 2131886364;
  public static int stringLowerU1 = 2131886534;
  public static int stringLowerU2 = 2131886624;
  public static int stringLowerV = 2131886143;
  public static int stringLowerV0 = 2131886365;
  public static int stringLowerV1 = 2131886537;
  public static int stringLowerV2 = 2131886625;
  public static int stringLowerW = 2131886144;
  public static int stringLowerW0 = 2131886366;
  public static int stringLowerW1 = 2131886538;
  public static int stringLowerX = 2131886146;
  public static int stringLowerX0 = 2131886367;
  public static int stringLowerX1 = 2131886539;
  public static int stringLowerY = 2131886149;
  public static int stringLowerY0 = 2131886368;
  public static int stringLowerY1 = 2131886542;
  public static int stringLowerZ = 2131886153;
  public static int stringLowerZ0 = 2131886369;
  public static int stringLowerZ1 = 2131886545;  
  /**
   * From here on, each field copies the matching R.string value of app.core.R at class
   * initialization, unlike the literals above. Reassigning one changes only this copy.
   */
  public static int exitMessage = R.string.exitMessage;
  public static int prefsName = R.string.prefsName;
  /**
   * Eleven caption identifiers, numbered 0 through 10 in order.
   */
  public static int slideCaption0 = R.string.slideCaption0;
  public static int slideCaption1 = R.string.slideCaption1;
  public static int slideCaption2 = R.string.slideCaption2;
  public static int slideCaption3 = R.string.slideCaption3;
  public static int slideCaption4 = R.string.slideCaption4;
  public static int slideCaption5 = R.string.slideCaption5;
  public static int slideCaption6 = R.string.slideCaption6;
  public static int slideCaption7 = R.string.slideCaption7;
  public static int slideCaption8 = R.string.slideCaption8;
  public static int slideCaption9 = R.string.slideCaption9;
  public static int slideCaption10 = R.string.slideCaption10;
  public static int cancelButton = R.string.cancelButton;
  public static int discardButton = R.string.discardButton;
  public static int fixButton = R.string.fixButton;
  public static int saveButton = R.string.saveButton;
  public static int saveMessage = R.string.saveMessage;
  public static int saveTitle = R.string.saveTitle;
  public static int screenTitle = R.string.screenTitle;
  public static int unsavedChangesMessage = R.string.unsavedChangesMessage;
  public static int unsavedChangesTitle = R.string.unsavedChangesTitle;
  public static int webClientDisabled = R.string.webClientDisabled;
  public static int webClientPage = R.string.webClientPage;
  public static int webClientHeader = R.string.webClientHeader;
  public static int authCameraFormat = R.string.authCameraFormat;
  public static int stoppingRelayFormat = R.string.stoppingRelayFormat;
  public static int useCustomFont = R.string.useCustomFont;
  public static int customFontFile = R.string.customFontFile;
  public static int addCamera = R.string.addCamera;
  public static int addCameraInfo = R.string.addCameraInfo;
  public static int cancel = R.string.cancel;
  public static int dismiss = R.string.dismiss;
  public static int editCamera = R.string.editCamera;
  public static int exit = R.string.exit;
  public static int exitConfirmFormat = R.string.exitConfirmFormat;
  public static int exitTitle = R.string.exitTitle;
  public static int relayPath = R.string.relayPath;
  public static int relayServerInfo = R.string.relayServerInfo;
  public static int save = R.string.save;
  public static int saveConfirmFormat = R.string.saveConfirmFormat;
  public static int snapshotFailed = R.string.snapshotFailed;
  public static int snapshotReceived = R.string.snapshotReceived;
  public static int testComplete = R.string.testComplete;
  public static int testSnapshot = R.string.testSnapshot;
}
