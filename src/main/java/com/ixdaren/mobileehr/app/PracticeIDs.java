package com.ixdaren.mobileehr.app;

/**
 * The server's practice numbers of the practices the code treats specially (compared with
 * App.getPracticeID()). The numbers were chosen once for this build and the web-service stand-in.
 */
public class PracticeIDs
{
    public static final int ASHLEYBENZ = 1001;
    public static final int COMMUNITYMIDWIFERYPTY = 1002;
    public static final int GEELONG = 1003;
    public static final int GENTLEMUMMA = 1004;
    public static final int KIRAWAETFORD = 1005;
    public static final int LACTATIONCARECENTER = 1006;
    public static final int LAITSSENTIEL = 1007;
    public static final int MAMATOTO = 1008;
    public static final int MYMIDWIVESALUKURA = 1009;
    public static final int MYMIDWIVESBRISBANENORTH = 1010;
    public static final int MYMIDWIVESKIN = 1011;
    public static final int MYMIDWIVESWAMINDA = 1012;
    public static final int MYMIDWIVES_BRISBANE = 1013;
    public static final int MYMIDWIVES_MELBOURNE = 1014;
    public static final int MYMIDWIVES_TOOWOOMBA = 1015;
    public static final int MYMOBILEMIDWIFE = 1016;
    public static final int NICOLA = 1017;
    public static final int PRISTINEWOMENS = 1018;
    public static final int QUESTIONDALLAITEMENT = 1019;
    public static final int WITHYOUMIDWIFERY = 1020;
    public static final int WOMENSWELLNESS = 1021;
}
