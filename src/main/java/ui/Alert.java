package ui;

/**
 * The type of the screens' dialog fields, which are declared and never used.
 */
public class Alert {
}
