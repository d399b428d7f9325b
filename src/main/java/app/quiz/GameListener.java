/*
 * Callbacks from Game: status or error text, and each new phase.
 */
package app.quiz;

public interface GameListener {
  void onMessage(String message);
  void onPhaseChanged(Game.Phase phase);
}
