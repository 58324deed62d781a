package com.tencent.tcr.tcrardemo;

public final class R {
  private R() {}
  public static final class array {
    private array() {}
    public static final int pref_key_resolution_list=0x7f030000;
  }
  public static final class color {
    private color() {}
    public static final int black=0x7f06001e;
    public static final int purple_200=0x7f060073;
    public static final int purple_500=0x7f060074;
    public static final int purple_700=0x7f060075;
    public static final int teal_200=0x7f060082;
    public static final int teal_700=0x7f060083;
    public static final int white=0x7f060086;
  }
  public static final class drawable {
    private drawable() {}
    public static final int ic_launcher_background=0x7f08006f;
    public static final int ic_launcher_foreground=0x7f080070;
  }
  public static final class id {
    private id() {}
    public static final int connect_to_cloudxr_button=0x7f090050;
    public static final int gamepad=0x7f09006f;
    public static final int gamepadButton=0x7f090070;
    public static final int main=0x7f090085;
    public static final int resetSlideRotationButton=0x7f0900a1;
    public static final int settings=0x7f0900bc;
  }
  public static final class layout {
    private layout() {}
    public static final int activity_main=0x7f0c001e;
    public static final int settings_activity=0x7f0c004c;
    public static final int view_gamepadbutton=0x7f0c004e;
  }
  public static final class mipmap {
    private mipmap() {}
    public static final int ic_launcher=0x7f0d0000;
    public static final int ic_launcher_round=0x7f0d0001;
    public static final int xr_launcher=0x7f0d0002;
  }
  public static final class string {
    private string() {}
    public static final int app_name=0x7f0f0020;
    public static final int key_connect_to_cloudxr_zh=0x7f0f0053;
    public static final int pref_key_blend_background=0x7f0f0062;
    public static final int pref_key_blend_background_summary_off_zh=0x7f0f0063;
    public static final int pref_key_blend_background_summary_on_zh=0x7f0f0064;
    public static final int pref_key_blend_background_zh=0x7f0f0065;
    public static final int pref_key_connect_data_zh=0x7f0f0066;
    public static final int pref_key_experienceCode=0x7f0f0067;
    public static final int pref_key_experience_code_zh=0x7f0f0068;
    public static final int pref_key_resolution_zh=0x7f0f0069;
    public static final int pref_key_startup_zh=0x7f0f006a;
    public static final int pref_key_use_anchor=0x7f0f006b;
    public static final int pref_key_use_anchor_summary_off_zh=0x7f0f006c;
    public static final int pref_key_use_anchor_summary_on_zh=0x7f0f006d;
    public static final int pref_key_use_anchor_zh=0x7f0f006e;
    public static final int pref_key_userId=0x7f0f006f;
    public static final int pref_key_userId_zh=0x7f0f0070;
    public static final int title_activity_settings=0x7f0f0077;
  }
  public static final class xml {
    private xml() {}
    public static final int root_preferences=0x7f120003;
  }
}
