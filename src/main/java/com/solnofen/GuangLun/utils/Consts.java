/*
 * Shared integer codes for navigation actions, fragment kinds and menu items, string keys for
 * activity bundles and saved fragment state, and a helper for random colors.
 */
package com.solnofen.GuangLun.utils;

import android.graphics.Color;

import java.util.Random;

public class Consts {
    public static final int ACTION_NONE         = 0;
    public static final int ACTION_SCHEDULE_MANAGE   = 1;
    public static final int ACTION_COURSE_MANAGE     = 2;
    public static final int ACTION_AUDIO_PLAY   = 3;
    public static final int ACTION_USAGE        = 100;
    public static final int ACTION_ABOUT        = 101;
    public static final int ACTION_SETTING      = 102;

    /**
     * Fragment codes form a separate numbering from the action codes, so an equal value in the two
     * groups means different things.
     */
    public static final int FRG_BOOK_WND    = 1;
    public static final int FRG_SEC_BOOK_WND = 2;
    public static final int FRG_SCHEDULES_MGR = 11;
    public static final int FRG_COURSE_SCHEDULES = 12;
    public static final int FRG_HELP        = 101;
    public static final int FRG_ABOUT       = 102;
    public static final int FRG_SETTING     = 103;

    public static final int MENUITEM_SECBOOK_ID         = 1;
    public static final int MENUITEM_SCREEN_ROTATION    = 2;

    // For Bookview Activity
    public static final String BOOKVIEW_STATE = "BOOKVIEW_STATE";
    // in Bundle to share between activities
    public static final String MAP2A_ID = "map2a_id";

    // for Bookview Fragment instance saved
    public static final String SAVED_BIG_MODE = "SAVED_BIG_MODE";
    public static final String SAVED_SEGMENT_IDX = "SAVED_SEGMENT_IDX";
    public static final String SAVED_PAGE_IDX = "SAVED_PAGE_IDX";

    ///////////////////////////////////////////////////////////////////
    public static int randomColor() {// A random color
        // Each channel is drawn on its own from 0 to 254, and Color.rgb makes the color fully
        // opaque.
        Random random = new Random();
        int red = random.nextInt(255);
        int green = random.nextInt(255);
        int blue = random.nextInt(255);
        return (Color.rgb(red, green, blue));
    }
}
