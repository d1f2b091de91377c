package com.vallalio.building_block_robot;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int launch_background=0x7f07008a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher=0x7f0d0000;
  }

  public static final class style {
    private style() {}

    public static final int LaunchTheme=0x7f1100e8;

    public static final int NormalTheme=0x7f1100f3;
  }
}
