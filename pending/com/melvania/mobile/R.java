package com.melvania.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034176;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_brand_mark = 2131165292;
    public static int ic_launcher_background = 2131165299;
    public static int ic_launcher_foreground = 2131165300;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558428;
  }

  public static final class style {
    private style() {}

    public static int Theme_MelvaNia = 2131624207;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131755008;
    public static int network_security_config = 2131755009;
  }
}
