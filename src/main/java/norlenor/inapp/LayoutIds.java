package norlenor.inapp;

/**
 * These are all the entries defined in the folder /res/layout-*
 */
@SuppressWarnings("PMD.VariableNamingConventions")
public final class LayoutIds {
    /**
     * The id corresponding to the in_app_dialog layout
     */
    public static final int in_app_dialog = 2131296296;

    /**
     * The id corresponding to the notification_action layout
     */
    public static final int notification_action = 2131296298;

    /**
     * The id corresponding to the notification_action_tombstone layout
     */
    public static final int notification_action_tombstone = 2131296299;

    /**
     * The id corresponding to the notification_media_action layout
     */
    public static final int notification_media_action = 2131296300;

    /**
     * The id corresponding to the notification_media_cancel_action layout
     */
    public static final int notification_media_cancel_action = 2131296301;

    /**
     * The id corresponding to the notification_template_big_media layout
     */
    public static final int notification_template_big_media = 2131296302;

    /**
     * The id corresponding to the notification_template_big_media_custom layout
     */
    public static final int notification_template_big_media_custom = 2131296303;

    /**
     * The id corresponding to the notification_template_big_media_narrow layout
     */
    public static final int notification_template_big_media_narrow = 2131296304;

    /**
     * The id corresponding to the notification_template_big_media_narrow_custom layout
     */
    public static final int notification_template_big_media_narrow_custom = 2131296305;

    /**
     * The id corresponding to the notification_template_custom_big layout
     */
    public static final int notification_template_custom_big = 2131296306;

    /**
     * The id corresponding to the notification_template_icon_group layout
     */
    public static final int notification_template_icon_group = 2131296307;

    /**
     * The id corresponding to the notification_template_lines_media layout
     */
    public static final int notification_template_lines_media = 2131296308;

    /**
     * The id corresponding to the notification_template_media layout
     */
    public static final int notification_template_media = 2131296309;

    /**
     * The id corresponding to the notification_template_media_custom layout
     */
    public static final int notification_template_media_custom = 2131296310;

    /**
     * The id corresponding to the notification_template_part_chronometer layout
     */
    public static final int notification_template_part_chronometer = 2131296311;

    /**
     * The id corresponding to the notification_template_part_time layout
     */
    public static final int notification_template_part_time = 2131296312;
}
