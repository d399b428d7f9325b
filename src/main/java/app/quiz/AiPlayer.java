/*
 * Plays the computer's side of a Game: each playTurn call checks the current phase and makes the
 * next move once it is the computer's turn or enough time has passed. The Game is built with this
 * object as its listener and shares its GameProtocol, so incoming messages go in through receive
 * and outgoing ones come out through nextOutgoing. Skill sets both the answer delay and the chance
 * of answering correctly.
 */
package app.quiz;

import java.util.List;
import java.util.logging.Logger;

public class AiPlayer implements GameListener {
  private GameProtocol protocol;
  private long nextDelay;
  private Game game;
  // distinct random rounds in which the computer plays its joker
  private int[]    jokerRounds = new int[3];
  public AiPlayer (List categories, Player players[], int questionCount, int turnSize) {
    Player computer = Player.findComputer(players);
    this.protocol = new GameProtocol();
    this.game = new Game(this, protocol, categories, players, computer.getPlayerIndex(), questionCount, turnSize);
    pickJokerRounds();
  }

  private boolean isJokerRound() {
    boolean jokerRound = false;
    for (int i = 0; i < jokerRounds.length; i++) {
      jokerRound = jokerRound || jokerRounds[i] == game.getRound();
    }
    return jokerRound;
  }

  /**
   * Each slot draws a round from 0 to questionCount - 1 and redraws on a repeat, so the three
   * rounds are distinct; this needs at least three questions.
   */
  private void pickJokerRounds() {
    for (int i = 0; i < jokerRounds.length; i++) {
      boolean valid;
      do {
        int round = (int)(Math.random() * game.getQuestionCount());
        valid = true;
        for (int j = 0; j < i; j++) {
          valid = valid & round != jokerRounds[j];
        }
        if (valid) {
          jokerRounds[i] = round;
        }
      } while (!valid);
    }
  }

  @Override
  public void onMessage(String message) {
    LOG.warning("network error: " + message);
  }
  @Override
  public void onPhaseChanged(Game.Phase phase) {
    LOG.info("phase changed to " + phase);
  }

  public void receive(String message) {
    protocol.receive(message);
  }
  public void reset() {

  }

  public void playTurn() {
    Player computer = Player.findComputer(game.getPlayers());
    game.save();
    // With no phase set, the computer starts a turn only when it is the current player.
    if (game.getPhase() == null) {
      if (game.isCurrentPlayer(computer.getPlayerIndex())) {
        game.beginTurn();
      }
    }
    else if (game.getPhase() == Game.Phase.SELECT_CATEGORY) {
      if (game.isCurrentPlayer(computer.getPlayerIndex()) && game.getElapsed() > 1000) {
        List categories = game.getPendingCategories();
        int pick = (int) (Math.random() * categories.size());
        game.chooseCategory((Category)categories.get(pick));
      }
    }
    else if (game.getPhase() == Game.Phase.COMMIT_CATEGORY) {
      if (game.isCurrentPlayer(computer.getPlayerIndex()) && game.getElapsed() > 1000) {
        game.presentQuestion();
      }
    }
    else if (game.getPhase() == Game.Phase.SHOW_QUESTION) {
      if (game.getElapsed() > 2500) {
        // answer delay in ms, shorter for a higher skill
        if (computer.getSkill() <= 5) {
          // Skill 0 gives (0.5 + 0..0.16) * 10000 = 5000 to 6600 ms. Skill 5 gives 1000 to 2600
          // ms. Above 5 the delay is 700 to 1700 ms.
          this.nextDelay = (long)((.5f - computer.getSkill() * .08f + (float)(Math.random() * 0.16)) * 10000);
        }
        else {
          this.nextDelay = (long)(Math.random() * 1000) + 700;
        }
        game.showAnswers();
      }
      // Runs on every call in this phase, apart from the elapsed wait above, and hasPlayedJoker
      // keeps a second joker from being played.
      if (!game.hasPlayedJoker(computer) && isJokerRound()) {
        LOG.config("AI plays joker");
        game.playJoker();
      }
    }
    else if (game.getPhase() == Game.Phase.SHOW_QUESTION_ANSWERS) {
      // Skill 0 gives a 40% chance of the correct index. Skill 6 or more gives 1.0, so the answer
      // is always correct.
      float confidence = computer.getSkill() * .1f + .4f;
      int answer;
      // At skill 3 the chance is 3 * 0.1 + 0.4 = 0.7.
      if ((float)Math.random() < confidence) {
        answer = game.getCurrentQuestion().getCorrectIndex();
      }
      else {
        // Redraws until the index differs from the correct one, so the question needs at least two
        // choices.
        do {
          answer = (int) (Math.random() * game.getCurrentQuestion().getChoices().size());
        } while (answer == game.getCurrentQuestion().getCorrectIndex());
      }
      // The answer is drawn afresh on each call but submitted only once the display time passes
      // the nextDelay set when the answers were shown.
      long elapsed = game.getDisplayTime();
      if (elapsed > nextDelay) {
        game.submitAnswer(computer, answer, elapsed, true);
      }
    }
    else if (game.getPhase() == Game.Phase.COMMIT_ANSWER) {
      // Moves on only when every player has answered.
      if (game.allAnswered()) {
        game.awaitReveal();
      }
    }
    else if (game.getPhase() == Game.Phase.AWAIT_REVEAL) {
      if (game.getElapsed() > 1500) {
        game.scoreRound();
      }
    }
    else if (game.getPhase() == Game.Phase.REVEAL_ANSWERS) {
      game.markReady(computer, true);
    }
    else if (game.getPhase() == Game.Phase.AWAIT_ADVANCE) {
      game.advance();
    }
  }

  public String nextOutgoing() {
    return protocol.nextOutgoing();
  }

  private static final Logger LOG = Logger.getLogger(AiPlayer.class.getName());
}
