package norlenor.inapp;

/**
 * These are all the drawables defined in the folder /res/drawable-*
 */
@SuppressWarnings("PMD.VariableNamingConventions")
public final class DrawableIds {
    /**
     * The id corresponding to the notification_action_background icon
     */
    public static final int notification_action_background = 2131100131;

    /**
     * The id corresponding to the notification_bg icon
     */
    public static final int notification_bg = 2131100132;

    /**
     * The id corresponding to the notification_bg_low icon
     */
    public static final int notification_bg_low = 2131100133;

    /**
     * The id corresponding to the notification_bg_low_normal icon
     */
    public static final int notification_bg_low_normal = 2131100134;

    /**
     * The id corresponding to the notification_bg_low_pressed icon
     */
    public static final int notification_bg_low_pressed = 2131100135;

    /**
     * The id corresponding to the notification_bg_normal icon
     */
    public static final int notification_bg_normal = 2131100136;

    /**
     * The id corresponding to the notification_bg_normal_pressed icon
     */
    public static final int notification_bg_normal_pressed = 2131100137;

    /**
     * The id corresponding to the notification_icon_background icon
     */
    public static final int notification_icon_background = 2131100138;

    /**
     * The id corresponding to the notification_template_icon_bg icon
     */
    public static final int notification_template_icon_bg = 2131100139;

    /**
     * The id corresponding to the notification_template_icon_low_bg icon
     */
    public static final int notification_template_icon_low_bg = 2131100140;

    /**
     * The id corresponding to the notification_tile_bg icon
     */
    public static final int notification_tile_bg = 2131100141;

    /**
     * The id corresponding to the notify_panel_notification_icon_bg icon
     */
    public static final int notify_panel_notification_icon_bg = 2131100142;

    /**
     * The id corresponding to the common_full_open_on_phone icon
     */
    public static final int common_full_open_on_phone = 2131100097;

    /**
     * The id corresponding to the common_google_signin_btn_icon_dark icon
     */
    public static final int common_google_signin_btn_icon_dark = 2131100098;

    /**
     * The id corresponding to the common_google_signin_btn_icon_dark_focused icon
     */
    public static final int common_google_signin_btn_icon_dark_focused = 2131100099;

    /**
     * The id corresponding to the common_google_signin_btn_icon_dark_normal icon
     */
    public static final int common_google_signin_btn_icon_dark_normal = 2131100100;

    /**
     * The id corresponding to the common_google_signin_btn_icon_dark_normal_background icon
     */
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131100101;

    /**
     * The id corresponding to the common_google_signin_btn_icon_disabled icon
     */
    public static final int common_google_signin_btn_icon_disabled = 2131100102;

    /**
     * The id corresponding to the common_google_signin_btn_icon_light icon
     */
    public static final int common_google_signin_btn_icon_light = 2131100103;

    /**
     * The id corresponding to the common_google_signin_btn_icon_light_focused icon
     */
    public static final int common_google_signin_btn_icon_light_focused = 2131100104;

    /**
     * The id corresponding to the common_google_signin_btn_icon_light_normal icon
     */
    public static final int common_google_signin_btn_icon_light_normal = 2131100105;

    /**
     * The id corresponding to the common_google_signin_btn_icon_light_normal_background icon
     */
    public static final int common_google_signin_btn_icon_light_normal_background = 2131100106;

    /**
     * The id corresponding to the common_google_signin_btn_text_dark icon
     */
    public static final int common_google_signin_btn_text_dark = 2131100107;

    /**
     * The id corresponding to the common_google_signin_btn_text_dark_focused icon
     */
    public static final int common_google_signin_btn_text_dark_focused = 2131100108;

    /**
     * The id corresponding to the common_google_signin_btn_text_dark_normal icon
     */
    public static final int common_google_signin_btn_text_dark_normal = 2131100109;

    /**
     * The id corresponding to the common_google_signin_btn_text_dark_normal_background icon
     */
    public static final int common_google_signin_btn_text_dark_normal_background = 2131100110;

    /**
     * The id corresponding to the common_google_signin_btn_text_disabled icon
     */
    public static final int common_google_signin_btn_text_disabled = 2131100111;

    /**
     * The id corresponding to the common_google_signin_btn_text_light icon
     */
    public static final int common_google_signin_btn_text_light = 2131100112;

    /**
     * The id corresponding to the common_google_signin_btn_text_light_focused icon
     */
    public static final int common_google_signin_btn_text_light_focused = 2131100113;

    /**
     * The id corresponding to the common_google_signin_btn_text_light_normal icon
     */
    public static final int common_google_signin_btn_text_light_normal = 2131100114;

    /**
     * The id corresponding to the common_google_signin_btn_text_light_normal_background icon
     */
    public static final int common_google_signin_btn_text_light_normal_background = 2131100115;

    /**
     * The id corresponding to the googleg_disabled_color_18 icon
     */
    public static final int googleg_disabled_color_18 = 2131100120;

    /**
     * The id corresponding to the googleg_standard_color_18 icon
     */
    public static final int googleg_standard_color_18 = 2131100121;

    /**
     * The id corresponding to the ic_menu_close_clear_cancel icon
     */
    public static final int ic_menu_close_clear_cancel = 2131100122;
}
