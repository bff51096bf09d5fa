package app.core;

/**
 * Most names spell their values in hex. The descriptive fields are the slide images passed to
 * helper.getDrawable through MenuItem and the dialog icon. Entries interleave several numeric
 * runs, so look them up by name and never derive one value from another. The descriptive names
 * don't follow value order either: slideImage4 is 2131230873 and slideImage0 is 2131230874, one
 * apart, while slideImage1 is 2131231008.
 */
public abstract class ViewIds {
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
     * Image for slide 1 in TutorialFragment.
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
     * Icon set on the exit dialog builder in TutorialFragment.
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
     * Image for slide 2.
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
     * Image for slide 5.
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
     * Image for the last slide, index 10.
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
     * Used by two slides, captions 0 and 3, so changing it alters both.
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
     * Image for slide 9.
     */
    public static int slideImage9 = 2131231165;
}
