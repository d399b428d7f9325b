package app.quiz.render;

/**
 * Communicate enabled features to all classes
 */
public class FeatureFlags {

    /**
     * All three features start enabled and change only through the matching setter. Nothing here
     * notifies other classes when a flag changes.
     */
    private boolean answerEnabled = true;

    private boolean jokerEnabled = true;

    private boolean introEnabled = true;

    public boolean getIntroEnabled() {
        return introEnabled;
    }

    public boolean getAnswerEnabled() {
        return answerEnabled;
    }

    public boolean getJokerEnabled() {
        return jokerEnabled;
    }

    public void setIntroEnabled(boolean introEnabled) {
        this.introEnabled = introEnabled;
    }

    public void setAnswerEnabled(boolean answerEnabled) {
        this.answerEnabled = answerEnabled;
    }

    public void setJokerEnabled(boolean jokerEnabled) {
        this.jokerEnabled = jokerEnabled;
    }
}
