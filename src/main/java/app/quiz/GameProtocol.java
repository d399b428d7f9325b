/*
 * Carries messages between the game and remote players through two queues. Text from the network
 * enters through receive, and handleMessage applies it one message at a time. Applying some
 * messages queues an ACK, which the transport collects with nextOutgoing. Each message is
 * tab-separated: its head is a game phase name or a ControlMessage name, followed by integer or
 * text fields. The millisSince methods measure elapsed time against the queues' timestamps, which
 * reset and resetTimestamps restart. A message with missing fields, a bad number or an
 * out-of-range index is logged and dropped.
 */
package app.quiz;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class GameProtocol {

    private static final Logger logger = Logger.getLogger(GameProtocol.class.getName());


    /**
     * inbound holds remote text waiting for handleMessage, and outbound holds replies waiting for
     * nextOutgoing; each queue keeps its own added, polled and empty timestamps.
     */
    private MessageQueue inbound = new MessageQueue();
    private MessageQueue outbound = new MessageQueue();

    public GameProtocol() {

    }

    /**
     * These are message heads that are not game phases; their name() strings are compared with the
     * first token, so renaming a constant changes what is sent and accepted.
     */
    public enum ControlMessage {
        JOKER, ACK, QUIT, GAMEOVER
    }

    /**
     * Queues a message received from a remote player.
     */
    public void receive(String message) {
        inbound.enqueue(message);
    }

    /**
     * MessageQueue.clear also restarts each queue's timestamps, so every elapsed-time reading
     * starts again from about zero.
     */
    public void reset() {
        inbound.clear();
        outbound.clear();
    }

    public long millisSinceLastSent() {
        return System.currentTimeMillis() - outbound.getLastAddedTime();
    }

    /**
     * While outbound is empty this returns 0, and checkEmpty records the current time; once
     * messages are pending, the result counts from the last call that found it empty, e.g. empty
     * at 1000, then a message is queued, then a call at 1500 gives 500.
     */
    public long millisSinceOutboundIdle() {
        if ( outbound.checkEmpty()) return 0;
        return System.currentTimeMillis() - outbound.getLastEmptyTime();
    }

    /**
     * Only a poll that returns a message moves this timestamp, so polling an empty queue does not
     * restart the count.
     */
    public long millisSinceLastPolled() {
        return System.currentTimeMillis() - outbound.getLastPolledTime();
    }

    public long millisSinceLastReceived() {
        return System.currentTimeMillis() - inbound.getLastAddedTime();
    }


    /**
     * Applies the next inbound message to the game.
     * Some game phase changes are acknowledged to the other players.
     */
    public void handleMessage(Game game) {
        // Handles at most one message per call, so a caller drains the queue by calling
        // repeatedly; a null poll means nothing is waiting.
        String msg = inbound.poll();
        if (msg == null) return;

        // On end of game, there is nothing to do
        if ( game.getPhase() == Game.Phase.GAME_OVER) {
            return;
        }

        // Tab is the only separator, so a text field may contain spaces but not tabs; for example
        // "COMMIT_ANSWER\t1\t2\t3500" yields player 1, choice 2 and time 3500.
        StringTokenizer st = new StringTokenizer(msg, Character.toString ('\t'));
        try {
            String head = st.nextToken();
            if (head.equals(Game.Phase.START_TURN.name())) {
                int round = Integer.parseInt(st.nextToken());
                game.startTurn(round);
            }
            else if (head.equals(Game.Phase.SELECT_CATEGORY.name())) {
                // Both names are read before any game call, so a message missing the second name
                // changes nothing in the game.
                String c1name = st.nextToken();
                String c2name = st.nextToken();
                Category c1 = game.findCategory(c1name);
                Category c2 = game.findCategory(c2name);
                game.offerCategories(c1, c2);
                sendMessage(ControlMessage.ACK.name());
            }
            else if (head.equals(Game.Phase.COMMIT_CATEGORY.name())) {
                String cname = st.nextToken();
                Category cat = game.findCategory(cname);
                game.commitCategory(cat);
                // no ack required - next message will be showQuestion
            }
            else if (head.equals(Game.Phase.SHOW_QUESTION.name())) {
                // The whole question travels as a single token and is decoded by Question.parse.
                String s = st.nextToken();
                Question q = Question.parse(s);
                game.showQuestion(q);
                sendMessage(ControlMessage.ACK.name());
            }
            else if (head.equals(Game.Phase.COMMIT_ANSWER.name())) {
                int player = Integer.parseInt(st.nextToken());
                int choice = Integer.parseInt(st.nextToken());
                long timeTaken = Long.parseLong(st.nextToken());
                game.submitAnswer(game.getPlayer(player), choice, timeTaken, false);
                sendMessage(ControlMessage.ACK.name());
            }
            else if (head.equals(Game.Phase.AWAIT_ADVANCE.name())) {
                int player = Integer.parseInt(st.nextToken());
                // Unlike an answer, a ready mark is not acknowledged.
                game.markReady(game.getPlayer(player), false);
            }
            // control messages
            else if (head.equals(ControlMessage.JOKER.name())) {
                int player = Integer.parseInt(st.nextToken());
                // The raw index goes to markJoker, while QUIT and the phase messages look the
                // player up through getPlayer first.
                game.markJoker(player);
            }
            else if (head.equals(ControlMessage.QUIT.name())) {
                int player = Integer.parseInt(st.nextToken());
                game.eliminate(game.getPlayer(player));
            }
            else if (head.equals(ControlMessage.ACK.name())) {
                // Incoming ACKs are consumed and have no effect.
                ; // ignored
            }
            else {
                logger.warning("Receieved unknown message " + msg);
            }
        }
        catch (NoSuchElementException e) {
            logger.warning("Received incomplete message " + msg);
        }
        catch (NumberFormatException e) {
            logger.warning("Received malformed message " + msg);
        }
        catch (IndexOutOfBoundsException e) {
            logger.warning("Received message with invalid index " + msg);
        }
    }

    /**
     * Returns null when nothing is queued.
     */
    public String nextOutgoing() {
        return outbound.poll();
    }

    /**
     * Resets the timestamps of both queues, cancelling any pending timeouts.
     */
    public void resetTimestamps() {
        // Only timestamps change; queued messages stay in place.
        inbound.resetTimestamps();
        outbound.resetTimestamps();
    }


    /**
     * Every outgoing message, including each ACK from handleMessage, passes through here and
     * updates outbound's added time.
     */
    protected void sendMessage(String message) {
        outbound.enqueue(message);
    }

}
