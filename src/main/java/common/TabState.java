/*
 * Holds one static string shared by all screens; it is empty until set.
 */
package common;

/**
 * The login tab to open: PinGenerateActivity sets it before it returns to LoginActivity.
 */
public class TabState {

    public static String currentTab = "";
}
