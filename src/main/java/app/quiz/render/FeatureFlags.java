/*
 * Holds three on/off switches for sound, vibration and internal notifications, each starting
 * enabled and readable or changeable through its own getter and setter.
 */
package app.quiz.render;

/**
 * Communicate enabled features to all classes
 */
public class FeatureFlags {

    /**
     * All three flags default to true, so a new instance reports every feature as on until a
     * setter turns it off.
     */
    private boolean soundEnabled = true;

    private boolean vibrateEnabled = true;

    private boolean internalNotification = true;

    public boolean isInternalNotification() {
        return internalNotification;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public void setInternalNotification(boolean internalNotification) {
        this.internalNotification = internalNotification;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }
}
