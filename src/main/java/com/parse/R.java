package com.parse;

public final class R {

  public static final class attr {

    public static final int font = 0x7f040149;
    public static final int fontProviderAuthority = 0x7f04014b;
    public static final int fontProviderCerts = 0x7f04014c;
    public static final int fontProviderFetchStrategy = 0x7f04014d;
    public static final int fontProviderFetchTimeout = 0x7f04014e;
    public static final int fontProviderPackage = 0x7f04014f;
    public static final int fontProviderQuery = 0x7f040150;
    public static final int fontStyle = 0x7f040151;
    public static final int fontWeight = 0x7f040152;
  }

  public static final class bool {

    public static final int abc_action_bar_embed_tabs = 0x7f050000;
  }

  public static final class color {

    public static final int notification_action_color_filter = 0x7f0600b6;
    public static final int notification_icon_bg_color = 0x7f0600b7;
    public static final int ripple_material_light = 0x7f0600c3;
    public static final int secondary_text_default_material_light = 0x7f0600c5;
  }

  public static final class dimen {

    public static final int compat_button_inset_horizontal_material = 0x7f070061;
    public static final int compat_button_inset_vertical_material = 0x7f070062;
    public static final int compat_button_padding_horizontal_material = 0x7f070063;
    public static final int compat_button_padding_vertical_material = 0x7f070064;
    public static final int compat_control_corner_material = 0x7f070065;
    public static final int notification_action_icon_size = 0x7f0700d7;
    public static final int notification_action_text_size = 0x7f0700d8;
    public static final int notification_big_circle_margin = 0x7f0700d9;
    public static final int notification_content_margin_start = 0x7f0700da;
    public static final int notification_large_icon_height = 0x7f0700db;
    public static final int notification_large_icon_width = 0x7f0700dc;
    public static final int notification_main_column_padding_top = 0x7f0700dd;
    public static final int notification_media_narrow_margin = 0x7f0700de;
    public static final int notification_right_icon_size = 0x7f0700df;
    public static final int notification_right_side_padding_top = 0x7f0700e0;
    public static final int notification_small_icon_background_padding = 0x7f0700e1;
    public static final int notification_small_icon_size_as_large = 0x7f0700e2;
    public static final int notification_subtext_size = 0x7f0700e3;
    public static final int notification_top_pad = 0x7f0700e4;
    public static final int notification_top_pad_large_text = 0x7f0700e5;
  }

  public static final class drawable {

    public static final int notification_action_background = 0x7f08018d;
    public static final int notification_bg = 0x7f08018e;
    public static final int notification_bg_low = 0x7f08018f;
    public static final int notification_bg_low_normal = 0x7f080190;
    public static final int notification_bg_low_pressed = 0x7f080191;
    public static final int notification_bg_normal = 0x7f080192;
    public static final int notification_bg_normal_pressed = 0x7f080193;
    public static final int notification_icon_background = 0x7f080194;
    public static final int notification_template_icon_bg = 0x7f080195;
    public static final int notification_template_icon_low_bg = 0x7f080196;
    public static final int notification_tile_bg = 0x7f080197;
    public static final int notify_panel_notification_icon_bg = 0x7f080198;
  }

  public static final class id {

    public static final int action_container = 0x7f09001b;
    public static final int action_divider = 0x7f09001e;
    public static final int action_image = 0x7f09001f;
    public static final int action_text = 0x7f090025;
    public static final int actions = 0x7f090026;
    public static final int async = 0x7f090040;
    public static final int blocking = 0x7f090046;
    public static final int chronometer = 0x7f090058;
    public static final int forever = 0x7f0900a5;
    public static final int icon = 0x7f0900d7;
    public static final int icon_group = 0x7f0900d8;
    public static final int info = 0x7f0900df;
    public static final int italic = 0x7f0900e1;
    public static final int line1 = 0x7f0900e8;
    public static final int line3 = 0x7f0900e9;
    public static final int normal = 0x7f090149;
    public static final int notification_background = 0x7f09014a;
    public static final int notification_main_column = 0x7f09014b;
    public static final int notification_main_column_container = 0x7f09014c;
    public static final int right_icon = 0x7f090187;
    public static final int right_side = 0x7f090188;
    public static final int tag_transition_group = 0x7f090206;
    public static final int text = 0x7f09020a;
    public static final int text2 = 0x7f09020b;
    public static final int time = 0x7f090215;
    public static final int title = 0x7f09021e;
  }

  public static final class integer {

    public static final int status_bar_notification_info_maxnum = 0x7f0a000e;
  }

  public static final class layout {

    public static final int notification_action = 0x7f0b005e;
    public static final int notification_action_tombstone = 0x7f0b005f;
    public static final int notification_template_custom_big = 0x7f0b0066;
    public static final int notification_template_icon_group = 0x7f0b0067;
    public static final int notification_template_part_chronometer = 0x7f0b006b;
    public static final int notification_template_part_time = 0x7f0b006c;
  }

  public static final class string {

    public static final int status_bar_notification_info_overflow = 0x7f0f0148;
  }

  public static final class style {

    public static final int TextAppearance_Compat_Notification = 0x7f100154;
    public static final int TextAppearance_Compat_Notification_Info = 0x7f100155;
    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f100157;
    public static final int TextAppearance_Compat_Notification_Time = 0x7f10015a;
    public static final int TextAppearance_Compat_Notification_Title = 0x7f10015c;
    public static final int Widget_Compat_NotificationActionContainer = 0x7f1001d6;
    public static final int Widget_Compat_NotificationActionText = 0x7f1001d7;
  }

  public static final class styleable {

    public static final int[] FontFamily = {
      0x7f04014b, 0x7f04014c, 0x7f04014d, 0x7f04014e,
      0x7f04014f, 0x7f040150
    };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamilyFont = {
      android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, 0x7f040149,
      0x7f040151, 0x7f040152
    };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_font = 3;

    public static final int FontFamilyFont_fontStyle = 4;

    public static final int FontFamilyFont_fontWeight = 5;
  }
}
