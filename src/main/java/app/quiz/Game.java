/*
 * Holds one match: who controls each round, which category and question are live, and each
 * player's answers, answer times, jokers and per-round scores, plus the phase and its elapsed
 * clock. The local controller drives a turn through beginTurn, then chooseCategories or
 * presentQuestion, chooseCategory, submitAnswer, scoreRound, markReady and advance. The protected
 * methods apply the same state changes without sending anything. Every phase change goes through
 * setPhase, which restarts the clock and notifies listener, and outgoing messages read phase only
 * after it is set. A game ends when the questions run out, or when any player is eliminated or
 * quits.
 */
package app.quiz;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Turn-based quiz state. Control actions run only when currentPlayer is localPlayerIndex, and each
 * one sends a tab-separated message through protocol.
 */
public class Game {

  private static final Logger LOGGER = Logger.getLogger(Game.class.getName());

  public enum Phase {
    START_TURN,
    SELECT_CATEGORY,
    COMMIT_CATEGORY,
    SHOW_QUESTION,
    SHOW_QUESTION_ANSWERS,
    COMMIT_ANSWER,
    AWAIT_REVEAL,
    REVEAL_ANSWERS,
    AWAIT_ADVANCE,
    GAME_OVER
  }

  /**
   * Questions for the rest of a turn block are drawn from this category; the previous one is
   * released when a new one is committed.
   */
  private Category committedCategory = null;
  private GameListener listener;
  private Question currentQuestion;
  private Phase phase;
  private GameProtocol protocol;
  /**
   * categories is the full pool. usedCategories gathers every category already offered, so it is
   * not offered again. pendingCategories holds the two on offer.
   */
  private List categories;
  private List usedCategories;
  private List pendingCategories;
  private Player[] players;
  private int numQuestions;
  private int turnSize;
  private int jokers;
  /**
   * scores[player][round]: -1 means not yet scored, 0 a wrong or beaten answer, and a positive
   * value the points won.
   */
  private int[][] scores;
  /**
   * Chosen index per player, reset to -1 by showQuestion, so -1 means no answer yet.
   */
  private int[] answers;
  private long[] answerTimes;
  private boolean[] jokerPlayed;
  private boolean[] ready;
  private boolean[] eliminated;
  private int round;
  private int currentPlayer;
  private int localPlayerIndex;
  /**
   * phaseStart is when the phase began, pausedTotal the milliseconds paused since then, and
   * pauseStart the start of the current pause, or 0 while running.
   */
  private long phaseStart, pausedTotal, pauseStart = 0;

  /**
   * Scores start at -1 through clearScores, phase stays null until the first setPhase, and the
   * local jokers counter starts at 3. currentPlayer starts as the owner of round 0, which is
   * player 0. turnSize must be positive, because playerForTurn divides by it.
   */
  public Game(GameListener listener, GameProtocol protocol, List categories, Player[] players, int localPlayerIndex, int numQuestions, int turnSize) {
    this.listener = listener;
    this.protocol = protocol;
    this.categories = categories;
    this.players = players;
    this.localPlayerIndex = localPlayerIndex;
    this.numQuestions = numQuestions;
    this.turnSize = turnSize;
    this.phase = null;
    this.jokers = 3;
    this.scores = new int[players.length][numQuestions];
    this.answers = new int[players.length];
    this.answerTimes = new long[players.length];
    this.jokerPlayed = new boolean[players.length];
    this.ready = new boolean[players.length];
    this.eliminated = new boolean[players.length];
    this.round = 0;
    this.currentPlayer = playerForTurn(0);
    this.usedCategories = new ArrayList();
    clearScores();
  }

  private void clearScores() {
    for (int i = 0; i < players.length; i++) {
      eliminated[i] = false;
      for (int j = 0; j < numQuestions; j++) scores[i][j] = -1;
    }
  }

  /**
   * Draws two unused categories with different names, allowing up to 101 draws each; when the
   * draws run out, the last candidate is kept anyway. offerCategories runs before sending, so the
   * message carries SELECT_CATEGORY.
   */
  private void chooseCategories() {
    if (currentPlayer != localPlayerIndex) {
      LOGGER.warning("Attempt to call selectCategoryControl without control");
      return;
    }
    int attempts = 0;
    Category c1 = null;
    boolean good;
    do {
      int index = (int)(Math.random() * categories.size());
      c1 = (Category)categories.get(index);
      good = true;
      good &= !usedCategories.contains(c1);
      if (++attempts > 100) break;
    } while(!good);

    attempts = 0;
    Category c2 = null;
    do {
      int index = (int)(Math.random() * categories.size());
      c2 = (Category)categories.get(index);
      good = true;
      good &= !c1.getName().equals(c2.getName());
      good &= !usedCategories.contains(c2);
      if (++attempts > 100) break;
    } while(!good);

    offerCategories(c1, c2);

    if (protocol != null) protocol.sendMessage(phase.name() + '\t' + c1.getName() + '\t' + c2.getName());
  }

  /**
   * Control changes every turnSize rounds and cycles through the players. With turnSize 3 and two
   * players, rounds 0-2 go to player 0, rounds 3-5 to player 1, and round 6 back to player 0.
   */
  private int playerForTurn(int turn) {
    return (turn / turnSize) % players.length;
  }

  /**
   * Each phase change clears the pause total and restarts the clock, so getElapsed measures from
   * this call.
   */
  private void setPhase(Phase phase) {
    this.phase = phase;
    pausedTotal = 0L;
    phaseStart = System.currentTimeMillis();
    listener.onPhaseChanged(phase);
  }

  /**
   * Runs once, since later calls already see GAME_OVER. The message reports only players 0 and 1,
   * with X for an eliminated player.
   */
  private void endGame() {
    if (phase != Phase.GAME_OVER) {
      setPhase(Phase.GAME_OVER);
      if (players.length >= 2) {
        String score1 = eliminated[0] ? "X" : String.valueOf(totalScore(players[0]));
        String score2 = eliminated[1] ? "X" : String.valueOf(totalScore(players[1]));
        if (protocol != null)
          protocol.sendMessage(GameProtocol.ControlMessage.GAMEOVER.name() + '\t' + localPlayerIndex + '\t' + score1 + '\t' + score2);
      }
    }
  }

  /**
   * Adds only positive entries, so unscored -1 rounds count as nothing; a null player gives -1.
   */
  public int totalScore(Player player) {
    if (player == null) return -1;
    int[] playerScores = scores[player.getPlayerIndex()];
    int result = 0;
    for (int score : playerScores) result += score > 0 ? score : 0;
    return result;
  }

  public int getRound() {
    return round;
  }

  public void resumeTurn() {
    if (currentPlayer == localPlayerIndex)
      beginTurn();
    else
      startTurn(-1);
  }

  public boolean allAnswered() {
    for (int answer : answers)
      if (answer == -1) return false;
    return true;
  }

  /**
   * Looks only at the current round.
   */
  public boolean wasCorrect(int playerIndex) {
    return scores[playerIndex][round] > 0;
  }

  public boolean hasPlayedJoker(Player player) {
    return player != null && jokerPlayed[player.getPlayerIndex()];
  }

  public boolean isEliminated(Player player) {
    return eliminated[player.getPlayerIndex()];
  }

  public boolean isPaused() {
    return pauseStart != 0;
  }

  public boolean isCurrentPlayer(int playerIndex) {
    return playerIndex == currentPlayer;
  }

  public void playJoker() {
    if (jokers > 0) markJoker(localPlayerIndex);
    if (protocol != null) protocol.sendMessage(GameProtocol.ControlMessage.JOKER.name() + '\t' + localPlayerIndex);
  }

  protected void markJoker(int playerIndex) {
    jokerPlayed[playerIndex] = true;
  }

  public void quit(Player player) {
    if (phase != Phase.GAME_OVER) {
      if (protocol != null) protocol.sendMessage(GameProtocol.ControlMessage.QUIT.name() + '\t' + player.getPlayerIndex());
      eliminate(player);
      endGame();
    }
  }

  /**
   * Pausing is ignored while a human remote player is present. Pausing twice, or resuming while
   * running, does nothing. Each resume adds the paused span to pausedTotal.
   */
  public void setPaused(boolean state) {
    Player remote = Player.findHumanRemote(players);
    if (remote != null)
      return;
    else if (state && !isPaused())
      pauseStart = System.currentTimeMillis();
    else if (!state && isPaused()) {
      pausedTotal += (System.currentTimeMillis() - pauseStart);
      pauseStart = 0L;
    }
  }

  /**
   * The local jokers counter drops once for each round in which the local player played a joker.
   */
  public void scoreRound() {
    if (jokerPlayed[localPlayerIndex]) jokers--;
    if (players.length == 1) {
      // A correct solo answer earns 40 plus up to 60, scaled down by answer time over 10 s. For
      // example, 2500 ms gives 0.75 * 60 + 40 = 85, or 170 with a joker.
      if (answers[0] == currentQuestion.getCorrectIndex()) {
        int BASE = 40;
        int TOTAL = 100;
        int RANGE = 10000;
        float discount = 1 - answerTimes[0] / (float)RANGE;
        int result = (int)(discount * (TOTAL - BASE)) + BASE;
        scores[0][round] = jokerPlayed[0] ? result * 2 : result;
      }
      else
        scores[0][round] = 0;
    } else {
      // Only the fastest correct player scores: 1 point, or 2 with a joker. Equal times go to the
      // lower index, because the comparison is strict.
      int winnerIndex = -1;
      long winTime = -1;
      for (int i = 0; i < players.length; i++) {
        if (answers[i] == currentQuestion.getCorrectIndex()) {
          long answerTime = answerTimes[i];
          if (answerTime < winTime || winTime < 0) {
            winTime = answerTime;
            winnerIndex = i;
          }
        }
      }
      for (int i = 0; i < players.length; i++)
        scores[i][round] = (i == winnerIndex) ? (jokerPlayed[i] ? 2 : 1) : 0;
    }
    setPhase(Phase.REVEAL_ANSWERS);
  }

  /**
   * Replaces any earlier offer with exactly these two categories.
   */
  protected void offerCategories(Category c1, Category c2) {
    pendingCategories = new ArrayList();
    pendingCategories.add(c1);
    pendingCategories.add(c2);
    setPhase(Phase.SELECT_CATEGORY);
  }

  /**
   * Clears answers, jokers and readiness before the phase change, so listeners see fresh
   * per-question state.
   */
  protected void showQuestion(Question question) {
    currentQuestion = question;
    for (int i = 0; i < players.length; i++) {
      answers[i] = -1;
      jokerPlayed[i] = false;
      ready[i] = false;
    }
    setPhase(Phase.SHOW_QUESTION);
  }

  public void showAnswers() {
    setPhase(Phase.SHOW_QUESTION_ANSWERS);
  }

  /**
   * Draws from committedCategory, so a category must already be committed. The serialized question
   * is sent after the phase change.
   */
  public void presentQuestion() {
    if (currentPlayer != localPlayerIndex) {
      LOGGER.warning("Attempt to call showQuestionControl without control");
      return;
    }

    showQuestion(committedCategory.drawQuestion());
    if (protocol != null) {
      try {
        // keeps the IOException handler below valid
        if (false) throw (IOException) null;
        String serialized = currentQuestion.serialize();
        protocol.sendMessage(phase.name() + '\t' + serialized);
      } catch (IOException ex) {
        listener.onMessage(ex.getMessage());
      }
    }
  }

  /**
   * A negative round leaves round and currentPlayer as they are and only re-enters START_TURN; a
   * non-negative one moves to that round and its owner.
   */
  protected void startTurn(int round) {
    if (round >= 0) {
      this.round = round;
      this.currentPlayer = playerForTurn(round);
      LOGGER.info("player " + localPlayerIndex + " start turn " + this.round);
    }
    setPhase(Phase.START_TURN);
  }

  /**
   * The first round of each turnSize block offers categories, and later rounds draw another
   * question from the committed category. With turnSize 3, rounds 0 and 3 offer, while rounds 1
   * and 2 present.
   */
  public void beginTurn() {
    if (currentPlayer != localPlayerIndex) {
      LOGGER.warning("Attempt to call startTurnControl without control");
      return;
    }
    startTurn(-1);
    if (protocol != null)
      protocol.sendMessage(phase.name() + '\t' + round);

    if ((round % turnSize) == 0)
      chooseCategories();
    else
      presentQuestion();
  }

  /**
   * Does nothing until every player is ready. If the next round belongs to the local player, it
   * moves there and begins that turn. Otherwise it only re-enters START_TURN, and round moves on
   * only through startTurn with a round number. After the last question the game ends.
   */
  public void advance() {
    for (boolean b : ready) if (!b) return;
    int nextRound = round + 1;
    if (nextRound < numQuestions) {
      int nextPlayer = playerForTurn(nextRound);
      if (nextPlayer == localPlayerIndex) {
        this.round = nextRound;
        this.currentPlayer = nextPlayer;
        beginTurn();
      }
      else
        startTurn(-1);
    } else
      endGame();
  }

  /**
   * With logEvent false only the flag is set; with true the phase becomes AWAIT_ADVANCE and the
   * readiness is sent.
   */
  public void markReady(Player player, boolean logEvent) {
    ready[player.getPlayerIndex()] = true;
    if (logEvent) {
      setPhase(Phase.AWAIT_ADVANCE);
      if (protocol != null) protocol.sendMessage(phase.name() + '\t' + player.getPlayerIndex());
    }
  }

  public void awaitReveal() {
    setPhase(Phase.AWAIT_REVEAL);
  }

  /**
   * The answer and its time are stored before any phase change, and a solo answer of -2 is scored
   * at once.
   */
  public void submitAnswer(Player player, int answerIndex, long answerTime, boolean logEvent) {
    answers[player.getPlayerIndex()] = answerIndex;
    answerTimes[player.getPlayerIndex()] = answerTime;
    if (logEvent) {
      setPhase(Phase.COMMIT_ANSWER);
      if (protocol != null)
        protocol.sendMessage(phase.name() + '\t' + player.getPlayerIndex() + '\t' + answerIndex + '\t' + answerTimes[player.getPlayerIndex()]);
    }
    if (players.length == 1 && answers[player.getPlayerIndex()] == -2)
      scoreRound();
  }

  /**
   * Both offered categories are marked used, not only the chosen one, so neither is offered again.
   */
  protected void commitCategory(Category c) {
    if (committedCategory != null) committedCategory.release();
    if (pendingCategories != null) {
      for (Iterator i = pendingCategories.iterator(); i.hasNext();)
        usedCategories.add(i.next());
    }
    committedCategory = c;
    setPhase(Phase.COMMIT_CATEGORY);
  }

  public void chooseCategory(Category c) {
    if (currentPlayer != localPlayerIndex) {
      LOGGER.warning("Attempt to call commitCategoryControl without control");
      return;
    }
    commitCategory(c);
    if (protocol != null) protocol.sendMessage(phase.name() + '\t' + committedCategory.getName());
  }

  /**
   * Any elimination ends the game, and after GAME_OVER neither flag nor phase changes.
   */
  public void eliminate(Player player) {
    if (phase != Phase.GAME_OVER) {
      eliminated[player.getPlayerIndex()] = true;
      endGame();
    }
  }

  /**
   * Hands the whole game to protocol.handleMessage; an IOException message goes to the listener.
   */
  public void save() {
    try {
      // keeps the IOException handler below valid
      if (false) throw (IOException) null;
      if (protocol != null) protocol.handleMessage(this);
    } catch (IOException ex) {
      listener.onMessage(ex.getMessage());
    }
  }

  /**
   * Exact, case-sensitive name match; returns null when absent.
   */
  public Category findCategory(String name) {
    for(Iterator i = categories.iterator(); i.hasNext();) {
      Category c = (Category)i.next();
      if (c.getName().equals(name)) return c;
    }
    return null;
  }

  /**
   * While the answers are shown, this is the elapsed phase time plus 400 ms, never below 0.
   * Otherwise it is the local player's recorded answer time.
   */
  public long getDisplayTime() {
    if (phase == Phase.SHOW_QUESTION_ANSWERS) {
      final int DELAY = 400;
      return Math.max(0, getElapsed() + DELAY);
    } else
      return answerTimes[localPlayerIndex];
  }

  public int getAnswer(int player) {
    return answers[player];
  }

  /**
   * Shows milliseconds as seconds with one decimal: 2500 becomes 2.5s.
   */
  public String formatTime(int player) {
    return (new DecimalFormat(".0's'")).format(answerTimes[player] / 1000.0);
  }

  public Question getCurrentQuestion() {
    return currentQuestion;
  }

  public Category getCommittedCategory() {
    return committedCategory;
  }

  public int getJokers() { return jokers; }

  public int getQuestionCount() {
    return numQuestions;
  }

  public Phase getPhase() {
    return phase;
  }

  /**
   * Running, this is now minus phaseStart minus pausedTotal. Paused, it is pauseStart minus
   * phaseStart, so the value stays fixed until resume.
   */
  public int getElapsed() {
    long end = pauseStart == 0 ? System.currentTimeMillis() - phaseStart : pauseStart;
    long start = pauseStart == 0 ? pausedTotal : phaseStart;
    return (int)(end - start);
  }

  public Player getPlayer(int index) {
    return players[index];
  }

  public Player[] getPlayers() { return players; }

  public int getScore(Player player, int round) {
    if (player == null) return -1;
    return scores[player.getPlayerIndex()][round];
  }

  public List getPendingCategories() {
    return pendingCategories;
  }

  /**
   * Counts rounds with a positive score; a null player gives -1.
   */
  public int countCorrect(Player player) {
    if (player == null) return -1;
    int[] playerScores = scores[player.getPlayerIndex()];
    int result = 0;
    for (int score : playerScores) result += score > 0 ? 1 : 0;
    return result;
  }
}
