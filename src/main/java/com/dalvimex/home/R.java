package com.dalvimex.home;

// app resources

public final class R {
  private R() {}

  public static final class bool {
    public static int light_bars = 0x7f020003;
    private bool() {}
  }

  public static final class color {
    public static int bg = 0x7f030002;
    public static int fg = 0x7f030005;
    public static int muted = 0x7f030006;
    private color() {}
  }

  public static final class drawable {
    public static int ic_notification_icon = 0x7f050006;
    public static int launch_bg = 0x7f050007;
    public static int splash = 0x7f050015;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_maskable = 0x7f090001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0b0000;
    public static int AppTheme_Launch = 0x7f0b0001;
    private style() {}
  }
}
