/*
 * Stand-in for the circle progress view library (at.grabner.circleprogress), which no package
 * registry serves: the states that the app's listener switches on.
 */
package at.grabner.circleprogress;

public enum AnimationState {
    IDLE,
    SPINNING,
    START_ANIMATING_AFTER_SPINNING,
    ANIMATING
}
