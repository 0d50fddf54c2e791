package com.quamera.haazri;

public final class R {
  private R(){}
  public static final class string { private string(){}
    public static int app_name = 0x7f0e001c;
    public static int ch_locate = 0x7f0e0026, ch_shift = 0x7f0e002a, ch_owner = 0x7f0e0028, ch_alert = 0x7f0e0024, ch_zone = 0x7f0e002c;
    public static int ch_locate_desc = 0x7f0e0027, ch_shift_desc = 0x7f0e002b, ch_owner_desc = 0x7f0e0029, ch_alert_desc = 0x7f0e0025, ch_zone_desc = 0x7f0e002d;
    public static int locate_title = 0x7f0e0047, locate_text = 0x7f0e0046, shift_title = 0x7f0e004b, shift_text = 0x7f0e004a;
    public static int gcm_defaultSenderId = 0x7f0e0041, google_api_key = 0x7f0e0042, google_app_id = 0x7f0e0043, project_id = 0x7f0e0048, google_storage_bucket = 0x7f0e0045, google_crash_reporting_api_key = 0x7f0e0044;
  }
  public static final class mipmap { private mipmap(){}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0002;
    public static int ic_launcher_foreground = 0x7f0c0001;
  }
  public static final class color { private color(){}
    public static int ic_launcher_background = 0x7f050040;
  }
  public static final class drawable { private drawable(){}
    public static int ic_stat_locate = 0x7f070072;
  }
  public static final class style { private style(){}
    public static int Theme_Haazri = 0x7f0f010a;
  }
}
