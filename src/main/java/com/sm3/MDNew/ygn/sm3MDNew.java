package com.sm3.MDNew.ygn;

import app.evsato.AppController;

/** The app's shared state: one AppController under every field name the screens use, and the build flags. */
public class sm3MDNew {
    /**
     * Null until an AppController is made. Screens that can start the process check core and
     * create one first.
     */
    public static AppController core, appUtils, helper, dfc, mainHelper, controller, appHelper;

    /** Developer build: internal codes and coordinates in titles, no tracking or registration. */
    public static boolean playDir = false;
    /** English-only build: second-language labels hidden. */
    public static boolean flag = false;
    /** Draw behind the system bars and pad by their insets. */
    public static boolean isEdgeToEdge = false;

    private sm3MDNew() {}
}
