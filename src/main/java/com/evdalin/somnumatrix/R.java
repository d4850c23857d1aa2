package com.evdalin.somnumatrix;

public final class R {
    public static final class string { public static final int app_name = 0x7f030000; }
    public static final class mipmap { public static final int icon = 0x7f020000, icon_fg = 0x7f020001; }
    public static final class color { public static final int night = 0x7f010001, iconbg = 0x7f010000; }
    public static final class style { public static final int Somnu = 0x7f040000; }
}
