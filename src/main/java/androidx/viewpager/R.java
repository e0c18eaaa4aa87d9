package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130968617;

    public static final int font = 2130968769;

    public static final int fontProviderAuthority = 2130968771;

    public static final int fontProviderCerts = 2130968772;

    public static final int fontProviderFetchStrategy = 2130968774;

    public static final int fontProviderFetchTimeout = 2130968775;

    public static final int fontProviderPackage = 2130968776;

    public static final int fontProviderQuery = 2130968777;

    public static final int fontStyle = 2130968779;

    public static final int fontVariationSettings = 2130968780;

    public static final int fontWeight = 2130968781;

    public static final int ttcIndex = 2130969038;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131099729;

    public static final int notification_icon_bg_color = 2131099730;

    public static final int ripple_material_light = 2131099740;

    public static final int secondary_text_default_material_light = 2131099742;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165265;

    public static final int compat_button_inset_vertical_material = 2131165266;

    public static final int compat_button_padding_horizontal_material = 2131165267;

    public static final int compat_button_padding_vertical_material = 2131165268;

    public static final int compat_control_corner_material = 2131165269;

    public static final int compat_notification_large_icon_max_height = 2131165270;

    public static final int compat_notification_large_icon_max_width = 2131165271;

    public static final int notification_action_icon_size = 2131165282;

    public static final int notification_action_text_size = 2131165283;

    public static final int notification_big_circle_margin = 2131165284;

    public static final int notification_content_margin_start = 2131165285;

    public static final int notification_large_icon_height = 2131165286;

    public static final int notification_large_icon_width = 2131165287;

    public static final int notification_main_column_padding_top = 2131165288;

    public static final int notification_media_narrow_margin = 2131165289;

    public static final int notification_right_icon_size = 2131165290;

    public static final int notification_right_side_padding_top = 2131165291;

    public static final int notification_small_icon_background_padding = 2131165292;

    public static final int notification_small_icon_size_as_large = 2131165293;

    public static final int notification_subtext_size = 2131165294;

    public static final int notification_top_pad = 2131165295;

    public static final int notification_top_pad_large_text = 2131165296;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131230841;

    public static final int notification_bg = 2131230842;

    public static final int notification_bg_low = 2131230843;

    public static final int notification_bg_low_normal = 2131230844;

    public static final int notification_bg_low_pressed = 2131230845;

    public static final int notification_bg_normal = 2131230846;

    public static final int notification_bg_normal_pressed = 2131230847;

    public static final int notification_icon_background = 2131230848;

    public static final int notification_template_icon_bg = 2131230850;

    public static final int notification_template_icon_low_bg = 2131230851;

    public static final int notification_tile_bg = 2131230852;

    public static final int notify_panel_notification_icon_bg = 2131230853;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131296307;

    public static final int action_divider = 2131296309;

    public static final int action_image = 2131296310;

    public static final int action_text = 2131296316;

    public static final int actions = 2131296317;

    public static final int async = 2131296328;

    public static final int blocking = 2131296338;

    public static final int chronometer = 2131296350;

    public static final int forever = 2131296390;

    public static final int icon = 2131296399;

    public static final int icon_group = 2131296400;

    public static final int info = 2131296406;

    public static final int italic = 2131296408;

    public static final int line1 = 2131296414;

    public static final int line3 = 2131296415;

    public static final int normal = 2131296426;

    public static final int notification_background = 2131296427;

    public static final int notification_main_column = 2131296428;

    public static final int notification_main_column_container = 2131296429;

    public static final int right_icon = 2131296448;

    public static final int right_side = 2131296449;

    public static final int tag_transition_group = 2131296502;

    public static final int tag_unhandled_key_event_manager = 2131296503;

    public static final int tag_unhandled_key_listeners = 2131296504;

    public static final int text = 2131296506;

    public static final int text2 = 2131296507;

    public static final int time = 2131296510;

    public static final int title = 2131296511;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131361797;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131492898;

    public static final int notification_action_tombstone = 2131492899;

    public static final int notification_template_custom_big = 2131492900;

    public static final int notification_template_icon_group = 2131492901;

    public static final int notification_template_part_chronometer = 2131492902;

    public static final int notification_template_part_time = 2131492903;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131689575;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131755247;

    public static final int TextAppearance_Compat_Notification_Info = 2131755248;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131755249;

    public static final int TextAppearance_Compat_Notification_Time = 2131755250;

    public static final int TextAppearance_Compat_Notification_Title = 2131755251;

    public static final int Widget_Compat_NotificationActionContainer = 2131755359;

    public static final int Widget_Compat_NotificationActionText = 2131755360;

    private style() {}
  }

  public static final class styleable {
    public static final int ColorStateListItem_alpha = 3;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_lStar = 2;

    public static final int ColorStateListItem_lStar = 4;

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFallbackQuery = 2;

    public static final int FontFamily_fontProviderFetchStrategy = 3;

    public static final int FontFamily_fontProviderFetchTimeout = 4;

    public static final int FontFamily_fontProviderPackage = 5;

    public static final int FontFamily_fontProviderQuery = 6;

    public static final int FontFamily_fontProviderSystemFontFamily = 7;

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    public static final int[] ColorStateListItem = new int[] {
      16843173, 16843551, 16844359, 2130968617, 2130968801
    };

    public static final int[] FontFamily = new int[] {
      2130968771, 2130968772, 2130968773, 2130968774,
      2130968775, 2130968776, 2130968777, 2130968778
    };

    public static final int[] FontFamilyFont = new int[] {
      16844082, 16844083, 16844095, 16844143, 16844144,
      2130968769, 2130968779, 2130968780, 2130968781, 2130969038
    };

    public static final int[] GradientColor = new int[] {
      16843165, 16843166, 16843169, 16843170,
      16843171, 16843172, 16843265, 16843275,
      16844048, 16844049, 16844050, 16844051
    };

    public static final int[] GradientColorItem = new int[] {
      16843173, 16844052
    };

    private styleable() {}
  }
}
