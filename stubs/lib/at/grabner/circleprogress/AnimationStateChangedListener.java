/*
 * Stand-in for the circle progress view library (at.grabner.circleprogress), which no package
 * registry serves.
 */
package at.grabner.circleprogress;

public interface AnimationStateChangedListener {
    void onAnimationStateChanged(AnimationState state);
}
