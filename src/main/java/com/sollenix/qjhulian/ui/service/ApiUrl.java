/*
 * Holds endpoint URLs and folder names as mutable static strings. The login, registration and
 * bind-device URLs take their base from a system property when the class initializes, falling back
 * to a default host; every other URL is a fixed literal.
 */
package com.sollenix.qjhulian.ui.service;

public class ApiUrl {
    /**
     * System.getProperty is read once, during static initialization, so setting the property after
     * this class is loaded leaves these values unchanged.
     */
    public static String strLoginUrl = System.getProperty("qjhulian.mediahub.www", "https://www.mediahub.example") + "/user/postLogin";
    public static String strOnRegUrl = System.getProperty("qjhulian.mediahub.www", "https://www.mediahub.example") + "/user/OnReg";
    public static String strUpdatePass = "https://www.mediahub.example/user/updatePass";

    public static String strFileHttpsComm = "https://rtc.mediahub.example/Dev/";

    public static String strGetUsedUserMsgSerListUrl = "https://rtc.mediahub.example/Iot/CtlMediaServer/GetUsedUserMsgSerList";

    public static  String strOnDevComSet = "https://rtc.mediahub.example/Iot/Dev/OnDevComSet";


    public static  String strBindUserDev = System.getProperty("qjhulian.mediahub.rtc", "https://rtc.mediahub.example") + "/Iot/Dev/BindUserDev";
    public static  String strUnBindUserDev = "https://rtc.mediahub.example/Iot/Dev/UnBindUserDev";

    public static  String strGetUserDevAlarms = "https://api.mediahub.example:8000/Iot/Dev/GetUserDevAlarms";

    /**
     * Bare names with no host or slash, unlike the URL fields above.
     */
    public static  String strCapture = "Capture";
    public static  String strPlayerDir = "Player";
    public static  String strSnapshot = "snapshot";
    public static  String strDownDir = "Down";


}
