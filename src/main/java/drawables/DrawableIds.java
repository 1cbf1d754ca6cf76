/*
 * Holds fixed int constants, one per drawable name, so other code can refer to each value by name;
 * the class is final and declares no instance members. The values are kept exactly as listed.
 */
package drawables;

public final class DrawableIds {

    public static final int abc_vector_test = 2131165263;
    /**
     * The notification_ and notify_ constants run in steps of one, in the alphabetical order of
     * their names, from this value to the last.
     */
    public static final int notification_action_background = 2131165357;
    public static final int notification_bg = 2131165358;
    public static final int notification_bg_low = 2131165359;
    public static final int notification_bg_low_normal = 2131165360;
    public static final int notification_bg_low_pressed = 2131165361;
    public static final int notification_bg_normal = 2131165362;
    public static final int notification_bg_normal_pressed = 2131165363;
    public static final int notification_icon_background = 2131165364;
    public static final int notification_template_icon_bg = 2131165365;
    public static final int notification_template_icon_low_bg = 2131165366;
    public static final int notification_tile_bg = 2131165367;
    public static final int notify_panel_notification_icon_bg = 2131165368;
}
