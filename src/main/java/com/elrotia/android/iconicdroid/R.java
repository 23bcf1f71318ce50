package com.elrotia.android.iconicdroid;

public final class R {
    public static final class raw {
        public static final int entypo = 2131099648;
        public static final int entypo_social = 2131099649;
        public static final int font_awesome = 2131099650;
        public static final int iconic = 2131099651;
    }
}
