/*
 * Stand-in for the circle progress view library (at.grabner.circleprogress), which no package
 * registry serves: PERCENT shows the value, TEXT shows the text that was set.
 */
package at.grabner.circleprogress;

public enum TextMode {
    TEXT,
    PERCENT
}
