package com.selvavo.iqosneon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background=0x7f040008;

    public static int ic_launcher_foreground=0x7f040009;

    public static int iqos_ed_aspen_green_charger=0x7f04000a;

    public static int iqos_ed_aspen_green_holder=0x7f04000b;

    public static int iqos_ed_breeze_blue_charger=0x7f04000c;

    public static int iqos_ed_breeze_blue_holder=0x7f04000d;

    public static int iqos_ed_electric_purple_charger=0x7f04000e;

    public static int iqos_ed_electric_purple_holder=0x7f04000f;

    public static int iqos_ed_garnet_red_charger=0x7f040010;

    public static int iqos_ed_garnet_red_holder=0x7f040011;

    public static int iqos_ed_midnight_black_charger=0x7f040012;

    public static int iqos_ed_midnight_black_holder=0x7f040013;

    public static int iqos_ed_minera_charger=0x7f040014;

    public static int iqos_ed_minera_holder=0x7f040015;

    public static int iqos_ed_remix_charger=0x7f040016;

    public static int iqos_ed_remix_holder=0x7f040017;

    public static int iqos_ed_seletti_charger=0x7f040018;

    public static int iqos_ed_seletti_holder=0x7f040019;

    public static int widget_bg=0x7f040027;

    public static int widget_cell_bg=0x7f040028;

    private drawable() {}
  }

  public static final class id {
    public static int widgetBrand=0x7f050058;

    public static int widgetCharger=0x7f050059;

    public static int widgetHolder=0x7f05005a;

    public static int widgetPuffs=0x7f05005b;

    public static int widgetRoot=0x7f05005c;

    public static int widgetStatus=0x7f05005d;

    private id() {}
  }

  public static final class layout {
    public static int widget_iqos_neon=0x7f070009;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;

    public static int ic_launcher_round=0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f090001;

    private string() {}
  }

  public static final class style {
    public static int Theme_IQOSNEON=0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f0c0000;

    public static int data_extraction_rules=0x7f0c0001;

    public static int iqos_neon_widget_info=0x7f0c0002;

    private xml() {}
  }
}
