package com.zennono.nativeapp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050043;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070073;
    public static int ic_launcher_monochrome = 0x7f070074;
    public static int src_sports_v3_assets_cal_arm_forward = 0x7f070089;
    public static int src_sports_v3_assets_cal_grip = 0x7f07008a;
    public static int src_sports_v3_assets_cal_seated = 0x7f07008b;
    public static int src_sports_v3_assets_char_archery = 0x7f07008c;
    public static int src_sports_v3_assets_char_bowling = 0x7f07008d;
    public static int src_sports_v3_assets_det_slow_run = 0x7f07008e;
    public static int src_sports_v3_assets_pt_agong = 0x7f07008f;
    public static int src_sports_v3_assets_pt_agong_b = 0x7f070090;
    public static int src_sports_v3_assets_pt_ama = 0x7f070091;
    public static int src_sports_v3_assets_pt_ama_b = 0x7f070092;
    public static int src_sports_v3_assets_res_danger = 0x7f070093;
    public static int src_sports_v3_assets_res_safe = 0x7f070094;
    public static int src_sports_v3_assets_res_warn = 0x7f070095;
    public static int src_sports_v3_assets_scene_archery = 0x7f070096;
    public static int src_sports_v3_assets_scene_bowling = 0x7f070097;
    public static int src_sports_v3_assets_scene_fishing = 0x7f070098;
    public static int src_sports_v3_assets_scene_horse = 0x7f070099;
    public static int src_sports_v3_assets_select_archery = 0x7f07009a;
    public static int src_sports_v3_assets_spirits_bear = 0x7f07009b;
    public static int src_sports_v3_assets_spirits_cloudedleopard = 0x7f07009c;
    public static int src_sports_v3_assets_spirits_deer = 0x7f07009d;
    public static int src_sports_v3_assets_spirits_macaque = 0x7f07009e;
    public static int src_sports_v3_assets_spirits_magpie = 0x7f07009f;
    public static int src_sports_v3_assets_spirits_otter = 0x7f0700a0;
    public static int src_sports_v3_assets_spirits_outfits_bottom_hakka_pants = 0x7f0700a1;
    public static int src_sports_v3_assets_spirits_outfits_bottom_overalls = 0x7f0700a2;
    public static int src_sports_v3_assets_spirits_outfits_bottom_shorts = 0x7f0700a3;
    public static int src_sports_v3_assets_spirits_outfits_hat_beanie = 0x7f0700a4;
    public static int src_sports_v3_assets_spirits_outfits_hat_bucket = 0x7f0700a5;
    public static int src_sports_v3_assets_spirits_outfits_hat_cap = 0x7f0700a6;
    public static int src_sports_v3_assets_spirits_outfits_hat_douli = 0x7f0700a7;
    public static int src_sports_v3_assets_spirits_outfits_top_hakka_vest = 0x7f0700a8;
    public static int src_sports_v3_assets_spirits_outfits_top_poncho = 0x7f0700a9;
    public static int src_sports_v3_assets_spirits_outfits_top_tee = 0x7f0700aa;
    public static int src_sports_v3_assets_spirits_outfits_top_track = 0x7f0700ab;
    public static int src_sports_v3_assets_spirits_spoonbill = 0x7f0700ac;
    public static int src_sports_v3_assets_spirits_whitebox = 0x7f0700ad;
    public static int src_sports_v3_assets_tr_extra = 0x7f0700ae;
    public static int src_sports_v3_assets_tr_hug_knee = 0x7f0700af;
    public static int src_sports_v3_assets_tr_leg_raise = 0x7f0700b0;
    public static int src_sports_v3_assets_tr_press_alt = 0x7f0700b1;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f090005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int react_native_dev_server_ip = 0x7f0e006f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0007;
  }
}
