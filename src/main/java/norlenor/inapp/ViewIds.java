/*
 * Fixed integer view ids gathered as constants. Each field is a static final int with a literal
 * value, so the compiler copies the number into any class that reads it, and a changed value takes
 * effect in a caller only after that caller is recompiled. The fields are listed in name order,
 * their values rise in that same order with gaps between some neighbours, and no two are equal.
 */
package norlenor.inapp;

/**
 * These are all the Generated View IDs.
 */
@SuppressWarnings("PMD.VariableNamingConventions")
public final class ViewIds {
    /**
     * Nothing derives one id from another, so each value stands alone and must be changed on its
     * own.
     */
    public static final int action0 = 2131165225;

    public static final int action_container = 2131165233;

    public static final int action_divider = 2131165235;

    public static final int action_image = 2131165236;

    public static final int action_text = 2131165242;

    public static final int actions = 2131165243;

    public static final int adjust_height = 2131165246;

    public static final int adjust_width = 2131165247;

    public static final int async = 2131165252;

    public static final int auto = 2131165253;

    public static final int blocking = 2131165256;

    public static final int button = 2131165265;

    public static final int button1 = 2131165266;

    public static final int button2 = 2131165267;

    public static final int button3 = 2131165268;

    public static final int cancel_action = 2131165270;

    public static final int chronometer = 2131165278;

    public static final int content_view = 2131165284;

    public static final int dark = 2131165287;

    public static final int end_padder = 2131165294;

    public static final int forever = 2131165306;

    public static final int icon = 2131165315;

    public static final int icon_group = 2131165316;

    public static final int icon_only = 2131165317;

    public static final int info = 2131165325;

    public static final int italic = 2131165326;

    public static final int layout_button_containter = 2131165328;

    public static final int light = 2131165332;

    public static final int line1 = 2131165333;

    public static final int line3 = 2131165334;

    public static final int media_actions = 2131165338;

    public static final int none = 2131165345;

    public static final int normal = 2131165346;

    public static final int notification_background = 2131165347;

    public static final int notification_main_column = 2131165348;

    public static final int notification_main_column_container = 2131165349;

    public static final int right_icon = 2131165361;

    public static final int right_side = 2131165362;

    public static final int standard = 2131165400;

    public static final int status_bar_latest_event_content = 2131165405;

    public static final int text = 2131165425;

    public static final int text2 = 2131165426;

    public static final int time = 2131165432;

    public static final int title = 2131165433;

    public static final int wide = 2131165452;
}
